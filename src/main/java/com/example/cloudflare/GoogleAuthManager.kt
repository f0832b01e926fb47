/*
 * Signs a user in with Google through Credential Manager and turns the outcome into a
 * GoogleCredentialResult for the caller to act on. signInWithGoogle first resolves a web client
 * ID, then builds requests, then parses the response into an email, ID token and display name. The
 * email is read from the token payload where possible. When no client ID qualifies, or Credential
 * Manager fails, it returns FallbackAccountPicker so the caller can launch
 * createGoogleAccountChooserIntent instead. No state is kept between calls, and each call
 * generates one hashed nonce shared by both of its requests.
 */
package com.example.cloudflare

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.example.BuildConfig
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

object GoogleAuthManager {
    private const val TAG = "GoogleAuthManager"

    /**
     * Dismissing the sheet gives Cancelled. A blank client ID or any other GetCredentialException
     * gives FallbackAccountPicker, and any other failure gives Error. The cancellation catch must
     * stay ahead of the GetCredentialException catch because it is a subclass of it.
     */
    suspend fun signInWithGoogle(activity: Activity, customWebClientId: String? = null): GoogleCredentialResult {
        try {
            val webClientId = resolveWebClientId(activity, customWebClientId)
            if (webClientId.isBlank()) {
                Log.i(TAG, "No OAuth Web Client ID configured; falling back to Google Account Picker")
                return GoogleCredentialResult.FallbackAccountPicker(
                    "OAuth Web Client ID not configured in BuildConfig/AppConfig"
                )
            }

            val credentialManager = CredentialManager.create(activity)
            val nonce = generateHashedNonce()

            val signInWithGoogleOption = GetSignInWithGoogleOption.Builder(webClientId)
                .setNonce(nonce)
                .build()

            val request = GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build()

            val response = try {
                // First try the Sign in with Google flow; fall back to the Google ID option if no credential is found.
                credentialManager.getCredential(activity, request)
            } catch (noCredential: NoCredentialException) {
                Log.w(TAG, "GetSignInWithGoogleOption returned NoCredentialException, trying GetGoogleIdOption", noCredential)
                // This option offers every Google account on the device, not only previously
                // authorised ones, and never auto-selects. It reuses the same nonce as the first
                // request.
                val googleIdOption = GetGoogleIdOption.Builder()
                    .setServerClientId(webClientId)
                    .setFilterByAuthorizedAccounts(false)
                    .setAutoSelectEnabled(false)
                    .setNonce(nonce)
                    .build()
                val fallbackRequest = GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build()
                // A NoCredentialException thrown here is not caught by the inner handler, so it
                // reaches the outer GetCredentialException catch and yields FallbackAccountPicker.
                credentialManager.getCredential(activity, fallbackRequest)
            }
            return parseCredentialResponse(response)
        } catch (e: GetCredentialCancellationException) {
            Log.d(TAG, "User cancelled Google Sign-In bottom sheet", e)
            return GoogleCredentialResult.Cancelled
        } catch (e: GetCredentialException) {
            Log.w(TAG, "CredentialManager getCredential failed (${e.type}): ${e.message}", e)
            return GoogleCredentialResult.FallbackAccountPicker(
                e.localizedMessage ?: "Credential Manager unavailable for current client configuration"
            )
        } catch (e: Throwable) {
            // Coroutine cancellation is rethrown so that cancelling the caller's scope is not
            // reported as a sign-in Error.
            if (e is CancellationException) throw e
            Log.e(TAG, "Unexpected error during Google Sign-In", e)
            return GoogleCredentialResult.Error(
                e.localizedMessage ?: "Google Sign-In failed. Please try again."
            )
        }
    }

    /**
     * Only Google ID token credentials are accepted; any other credential type becomes an Error.
     */
    private fun parseCredentialResponse(response: GetCredentialResponse): GoogleCredentialResult {
        val credential = response.credential
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
            val idToken: String = googleCredential.idToken
            val tokenEmail: String? = extractEmailFromIdToken(idToken)
            val credentialIdentifier: String = googleCredential.id.trim()
            val finalEmail: String = when {
                !tokenEmail.isNullOrBlank() && tokenEmail.contains("@") -> tokenEmail.lowercase(Locale.US)
                credentialIdentifier.contains("@") -> credentialIdentifier.lowercase(Locale.US)
                !tokenEmail.isNullOrBlank() -> tokenEmail.lowercase(Locale.US)
                else -> credentialIdentifier.lowercase(Locale.US)
            }
            if (finalEmail.isBlank()) {
                return GoogleCredentialResult.Error("Google Sign-In did not return a valid email address.")
            }
            return GoogleCredentialResult.Success(
                email = finalEmail,
                idToken = idToken,
                displayName = googleCredential.displayName
            )
        }
        return GoogleCredentialResult.Error("Unsupported credential type returned from Credential Manager.")
    }

    /**
     * Decodes the second dot-separated JWT segment as JSON and returns its trimmed "email" claim.
     * It returns null for null or blank input, fewer than two segments, a decode or JSON failure,
     * or a missing or blank claim.
     */
    fun extractEmailFromIdToken(idToken: String?): String? {
        if (idToken.isNullOrBlank()) return null
        return try {
            val parts = idToken.split(".")
            if (parts.size < 2) return null
            // JWT segments are base64url without padding, so these flags must match that encoding.
            val payloadBytes = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            val payloadJson = String(payloadBytes, Charsets.UTF_8)
            JSONObject(payloadJson).optString("email", "").trim().ifBlank { null }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to decode email from Google ID token", e)
            null
        }
    }

    /**
     * Builds a system account chooser limited to accounts of type "com.google", with no
     * preselected account and no forced prompt.
     */
    fun createGoogleAccountChooserIntent(): Intent {
        return AccountManager.newChooseAccountIntent(
            null,
            null,
            arrayOf("com.google"),
            false,
            null,
            null,
            null,
            null
        )
    }

    /**
     * Rejects blank values and placeholders starting with "YOUR_", in any letter case.
     */
    private fun isValidWebClientId(webClientId: String): Boolean {
        val trimmed = webClientId.trim()
        if (trimmed.isBlank()) return false
        if (trimmed.equals("YOUR_GOOGLE_WEB_CLIENT_ID", ignoreCase = true)) return false
        if (trimmed.startsWith("YOUR_", ignoreCase = true)) return false
        return true
    }

    /**
     * Checks the argument, then BuildConfig, then a string resource, in that order. It returns ""
     * when none passes, which signInWithGoogle treats as the account-picker fallback.
     */
    private fun resolveWebClientId(activity: Activity, customWebClientId: String?): String {
        val fromCustom = customWebClientId?.trim().orEmpty()
        if (isValidWebClientId(fromCustom)) return fromCustom

        // Any failure reading the BuildConfig field is treated as an empty value so the resource
        // lookup still runs.
        val fromBuildConfig = try {
            BuildConfig.GOOGLE_WEB_CLIENT_ID.trim()
        } catch (_: Throwable) {
            ""
        }
        if (isValidWebClientId(fromBuildConfig)) return fromBuildConfig

        // The resource is looked up by name at runtime, and getIdentifier returns 0 when it does
        // not exist.
        val resId = activity.resources.getIdentifier("default_web_client_id", "string", activity.packageName)
        if (resId != 0) {
            val fromGoogleServices = activity.getString(resId).trim()
            if (isValidWebClientId(fromGoogleServices)) return fromGoogleServices
        }

        return ""
    }

    /**
     * Takes 32 random bytes, encodes them as unpadded base64url (43 characters), hashes that text
     * with SHA-256 and returns the digest as 64 lowercase hex characters.
     */
    private fun generateHashedNonce(): String {
        val rawNonce = ByteArray(32)
        SecureRandom().nextBytes(rawNonce)
        val rawNonceBase64 = Base64.encodeToString(rawNonce, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val digest = MessageDigest.getInstance("SHA-256").digest(rawNonceBase64.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
