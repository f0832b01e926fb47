/*
 * Holds one user's subscription record and decides whether it has lapsed. It counts as expired
 * when the expiry text parses to a past moment, or when the status is anything but active, with
 * case ignored.
 */
package com.example.cloudflare

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class UserSubscription(
    val id: Long = 0,
    val username: String,
    val planName: String = "Base plan",
    val durationMonths: Int = 6,
    val paymentId: String = "",
    val status: String = "active",
    val amountInr: Int = 149,
    val startedAt: String = "",
    val expiresAt: String = "",
    val isActive: Boolean = true
) {
    val isExpired: Boolean get() = isSubscriptionExpired(expiresAt) || !status.equals("active", ignoreCase = true)

    companion object {
        fun isSubscriptionExpired(expiresAt: String): Boolean {
            val raw = expiresAt.trim()
            // A blank expiry counts as not expired.
            if (raw.isBlank()) return false
            val formats = listOf(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd",
                "dd-MM-yyyy HH:mm:ss",
                "dd-MM-yyyy"
            )
            for (pattern in formats) {
                try {
                    // Strict parsing rejects out-of-range fields such as month 13, so the next
                    // pattern gets tried.
                    val fmt = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
                    val parsed = fmt.parse(raw) ?: continue
                    return parsed.before(Date())
                } catch (e: Exception) {
                    // try next format
                }
            }
            // Text that matches no pattern counts as not expired.
            return false
        }
    }
}
