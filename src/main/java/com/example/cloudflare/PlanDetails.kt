/*
 * Describes a purchasable plan whose defaults describe a six-month plan at 149 rupees. Computed
 * properties derive a paise amount, a rounded per-month price and a duration label from the
 * fields. The companion splits a raw feature string into a list and falls back to the default
 * features when the string yields nothing usable.
 */
package com.example.cloudflare

data class PlanDetails(
    val id: Long = 1,
    val planName: String = "Base plan",
    val amountInr: Int = 149,
    val durationMonths: Int = 6,
    val description: String = DEFAULT_DESCRIPTION,
    val features: List<String> = DEFAULT_FEATURES,
    val isActive: Boolean = true,
) {
    /**
     * Converts rupees to paise, so 149 gives 14900.
     */
    val amountPaise: Int get() = amountInr * 100

    /**
     * Rounds to the nearest rupee, so 149 over 6 months is 24.83 and gives 25; a zero or negative
     * duration returns the full amount instead of dividing.
     */
    val monthlyEquivalentInr: Int
        get() = if (durationMonths > 0) kotlin.math.round(amountInr.toDouble() / durationMonths.toDouble()).toInt() else amountInr

    val durationLabel: String
        get() = if (durationMonths == 1) "1 Month" else "$durationMonths Months"

    companion object {
        const val DEFAULT_DESCRIPTION = "Active subscription required to access low-latency USB acceleration, DNS benchmarks, and network diagnostic tools."
        val DEFAULT_FEATURES = listOf(
            "Full USB Tethering & Hotspot Turbo Acceleration",
            "Ultra-Low Latency Keep-Alive Network Service",
            "Real-time DNS Benchmark & Fast DNS Switching",
            "TTL & MTU Packet Fragmentation Optimization",
            "Active Connected Client & Interface Telemetry",
            "6 Months Full Access"
        )

        /**
         * Only one delimiter is used per string, so "a|b;c" yields "a" and "b;c"; entries that are
         * blank after trimming are dropped.
         */
        fun parseFeatures(rawFeatures: String): List<String> {
            val trimmed = rawFeatures.trim()
            if (trimmed.isBlank()) return DEFAULT_FEATURES
            // First delimiter found wins: pipe, then newline, then semicolon
            val delimiter = when {
                trimmed.contains("|") -> "|"
                trimmed.contains("\n") -> "\n"
                trimmed.contains(";") -> ";"
                else -> "|"
            }
            val parsed = trimmed.split(delimiter).map { it.trim() }.filter { it.isNotBlank() }
            return if (parsed.isNotEmpty()) parsed else DEFAULT_FEATURES
        }
    }
}
