/*
 * Holds a stored user record with credential fields; isAccountActive is true only when the integer
 * flag equals 1, so any other value reads as inactive.
 */
package com.example.cloudflare

data class UserAccount(
    val id: Long = 0,
    val username: String,
    val passwordHash: String,
    val salt: String = "",
    val createdAt: String = "",
    val isActive: Int = 1,
    val currentVersion: String = DEFAULT_VERSION,
) {
    val isAccountActive: Boolean get() = isActive == 1

    companion object {
        const val DEFAULT_VERSION = "1.0"
    }
}
