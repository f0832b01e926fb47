/*
 * Represents the four outcomes of a Google credential lookup: a success with an email and an
 * optional token and name, cancellation, an account-picker fallback with its reason, or an error.
 */
package com.example.cloudflare

/**
 * Result of a Google credential retrieval operation
 */
sealed class GoogleCredentialResult {
    data class Success(
        val email: String,
        val idToken: String? = null,
        val displayName: String? = null,
    ) : GoogleCredentialResult()

    data object Cancelled : GoogleCredentialResult()
    data class FallbackAccountPicker(val reason: String) : GoogleCredentialResult()
    data class Error(val message: String) : GoogleCredentialResult()
}
