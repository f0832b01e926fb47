package com.example.cloudflare

data class AppConfig(
    val supportEmail: String = DEFAULT_SUPPORT_EMAIL,
    val isAllowSignOut: Int = 1, // 1 = true (allowed), 0 = false (blocked)
    val googleWebClientId: String = "", // web client ID
    val planBoxHideSecond: Int = DEFAULT_PLAN_BOX_HIDE_SECONDS // seconds before the plan box hides
) {
    /**
     * Only exactly 1 allows sign-out; 0 or any other value blocks it.
     */
    val canSignOut: Boolean
        get() = isAllowSignOut == 1

    companion object {
        const val DEFAULT_SUPPORT_EMAIL = "support@mail.example"
        const val DEFAULT_PLAN_BOX_HIDE_SECONDS = 6
    }
}
