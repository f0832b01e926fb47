/*
 * Describes an app version row, whose integer isActive flag counts as active only when it is
 * exactly 1.
 */
package com.example.cloudflare

data class AppVersionInfo(
    val rowId: Long = 1L,
    val versionName: String = DEFAULT_VERSION_NAME,
    val isActive: Int = 1 // 1 = active, 0 = inactive
) {
    fun isVersionActive(): Boolean = isActive == 1

    companion object {
        const val DEFAULT_VERSION_NAME = "1.0"
        const val UPDATE_URL = "https://updates.example"
    }
}
