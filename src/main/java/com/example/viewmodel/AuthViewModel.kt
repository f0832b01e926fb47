/*
 * Holds the sign-in, subscription, payment and app-version state behind one AuthUiState StateFlow.
 * That state is seeded at construction from values cached by CloudflareConfigManager, then
 * refreshed from Cloudflare D1 through CloudflareD1Client. Password login, registration and Google
 * sign-in follow one path: save the session, decide whether to show a timed dashboard preview to
 * users without an active subscription, then run checkSubscriptionForUser. That check can sign the
 * user out, flag a required update or start the preview. A loop repeats a quieter form of the
 * check every 15 seconds while someone is signed in. Razorpay checkout results come back through
 * onPaymentSuccess and onPaymentError.
 */
package com.example.viewmodel

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.cloudflare.AuthResult
import com.example.cloudflare.CloudflareConfig
import com.example.cloudflare.CloudflareConfigManager
import com.example.cloudflare.CloudflareD1Client
import com.example.cloudflare.GoogleAuthManager
import com.example.cloudflare.GoogleCredentialResult
import com.example.cloudflare.SubscriptionStatusResult
import com.example.cloudflare.UserSubscription
import com.razorpay.Checkout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Every coroutine here, including the expiration loop started in init, runs in viewModelScope, so
 * all of them stop when the ViewModel is cleared.
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Persists the session, the connection config and cached copies of remote data. The flows
     * below usually write a fetched value here and into _uiState together, so a later launch can
     * reseed the state from the cache.
     */
    private val configManager = CloudflareConfigManager(application)
    
    /**
     * Starts from the saved config and is replaced only by updateCloudflareConfig.
     */
    private val _cloudflareConfig = MutableStateFlow(configManager.getConfig())
    val cloudflareConfig: StateFlow<CloudflareConfig> = _cloudflareConfig.asStateFlow()

    /**
     * Receives a lambda rather than a config value, so the client can read whatever configManager
     * returns at call time, including a config saved later by updateCloudflareConfig.
     */
    internal val d1Client = CloudflareD1Client { configManager.getConfig() }

    /**
     * Kotlin runs property initializers in declaration order, so configManager must stay declared
     * above this one. Without a saved session the user version defaults to "1.0", so a logged-out
     * user is already flagged for update when the cached active version is, say, "2.0". The init
     * block then overwrites the session fields when a session exists.
     */
    internal val _uiState = MutableStateFlow(
        AuthUiState(
            planDetails = configManager.getCachedPlanDetails(),
            appConfig = configManager.getCachedAppConfig(),
            activeAppVersion = configManager.getCachedActiveAppVersion(),
            userCurrentVersion = configManager.getSavedSession()?.currentVersion ?: "1.0",
            isUpdateRequired = !doesVersionMatch(
                userVersion = configManager.getSavedSession()?.currentVersion ?: "1.0",
                activeVersionName = configManager.getCachedActiveAppVersion().versionName
            ),
            legalPolicies = configManager.getCachedLegalPolicies()
        )
    )
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    /**
     * The running preview countdown, if any. It is cancelled on version mismatch, an active
     * subscription, payment success, logout, an inactive account and before a new preview starts,
     * so at most one countdown runs at a time.
     */
    private var dashboardPreviewJob: Job? = null
    /**
     * Set by endDashboardPreviewEarly and cleared at the start of each login, register and Google
     * completion. While true, no new preview is started.
     */
    internal var isPreviewDismissedEarly: Boolean = false

    // A blank active version means no version requirement is enforced.
    private fun doesVersionMatch(userVersion: String, activeVersionName: String): Boolean {
        // Matching is trimmed and case-insensitive: " 1.2 " matches "1.2", and "1.2-Beta" matches
        // "1.2-beta". A blank user version fails against any non-blank active version.
        val activeTrimmed = activeVersionName.trim()
        if (activeTrimmed.isBlank()) return true
        val userTrimmed = userVersion.trim()
        return userTrimmed.isNotBlank() && userTrimmed.equals(activeTrimmed, ignoreCase = true)
    }

    /**
     * Restores a saved session from cache with no network wait. The remote check then corrects it.
     * Both branches end up in refreshPlanDetails, because checkSubscriptionForUser calls it too.
     */
    init {
        val saved = configManager.getSavedSession()
        if (saved != null) {
            // Read from the cache before any remote call, so a plan that lapsed while the app was
            // closed already shows as expired on the first frame.
            val isExp = configManager.isCachedSubscriptionExpired(saved.username)
            val cachedSub = configManager.getCachedSubscription(saved.username)
            val isSubActiveCached = cachedSub != null && cachedSub.isActive && !cachedSub.isExpired
            val activeAppVersion = configManager.getCachedActiveAppVersion()
            val isMismatch = !doesVersionMatch(saved.currentVersion, activeAppVersion.versionName)
            
            _uiState.update {
                it.copy(
                    currentUser = saved,
                    isLoggedIn = true,
                    usernameInput = saved.username,
                    currentSubscription = cachedSub,
                    isSubscriptionActive = isSubActiveCached,
                    isPlanExpired = isExp,
                    activeAppVersion = activeAppVersion,
                    userCurrentVersion = saved.currentVersion,
                    isUpdateRequired = isMismatch
                )
            }
            checkSubscriptionForUser(saved.username)
        } else {
            refreshPlanDetails()
        }

        // Started for every construction. It only acts once a user is logged in, so a later
        // sign-in is picked up without restarting it.
        startSubscriptionExpirationMonitor()
    }

    private fun startSubscriptionExpirationMonitor() {
        // The first check runs only after one full interval, 15,000 ms, because the delay comes
        // before the body. isActive ends the loop once viewModelScope is cancelled.
        viewModelScope.launch {
            while (isActive) {
                delay(EXPIRATION_CHECK_INTERVAL_MS)

                val currentState = _uiState.value
                val currentUser = currentState.currentUser
                // Read again on each pass, so logging out makes later passes skip until someone
                // signs in again. After the continue, currentUser is smart-cast to non-null for
                // the call below.
                val shouldVerifyRemote = currentState.isLoggedIn && currentUser != null
                if (!shouldVerifyRemote) continue

                val currentSub = currentState.currentSubscription
                // Drops a locally expired subscription before the remote round trip, so the UI
                // shows the lapse even if the network call fails.
                if (currentSub?.isExpired == true) {
                    configManager.clearSubscription()
                    _uiState.update {
                        it.copy(
                            currentSubscription = null,
                            isSubscriptionActive = false,
                            isPlanExpired = true
                        )
                    }
                }

                verifyRemoteSubscriptionQuietly(currentUser.username)
            }
        }
    }

    /**
     * Public form of the loop body for callers that want an immediate check. It returns quietly
     * when nobody is signed in. It then runs the full checkSubscriptionForUser, which shows the
     * checking flag, unlike the quiet loop. With its default argument, it never starts a preview.
     */
    fun verifyActiveSessionAndSubscription() {
        val currentState = _uiState.value
        val user = currentState.currentUser ?: return
        if (!currentState.isLoggedIn) return

        val localSub = currentState.currentSubscription
        if (localSub?.isExpired == true) {
            configManager.clearSubscription()
            _uiState.update {
                it.copy(
                    currentSubscription = null,
                    isSubscriptionActive = false,
                    isPlanExpired = true
                )
            }
        }

        checkSubscriptionForUser(user.username)
    }

    /**
     * Same sequence as checkSubscriptionForUser but without isCheckingSubscription or a plan
     * refresh: account status, then version, then app config, then subscription. Each fetch is
     * awaited in turn rather than in parallel.
     */
    private suspend fun verifyRemoteSubscriptionQuietly(username: String) {
        val snapshot = d1Client.getUserStatusSnapshot(username)
        // Only an explicit isActive of 0 signs the user out. A null snapshot, such as a failed
        // fetch, falls through and keeps the session.
        if (snapshot != null && snapshot.isActive == 0) {
            configManager.clearSession()
            _uiState.update {
                it.copy(
                    errorMessage = "Your account is inactive. Please contact support.",
                    currentUser = null,
                    isLoggedIn = false,
                    currentSubscription = null,
                    isSubscriptionActive = false,
                    isCheckingSubscription = false
                )
            }
            return
        }

        val activeVersion = d1Client.fetchActiveAppVersion()
        if (activeVersion != null) {
            configManager.saveActiveAppVersion(activeVersion)
        }
        // When the fetch returns null, the version already in state is reused, so a network
        // failure never clears a known requirement.
        val finalActiveVersion = activeVersion ?: _uiState.value.activeAppVersion

        // Falls back from the server's value to the session's value to the state's value. For
        // example, snapshot null and session "1.3" gives "1.3". The result is persisted even when
        // it came from a fallback.
        val fetchedUserVersion = snapshot?.currentVersion ?: _uiState.value.currentUser?.currentVersion ?: _uiState.value.userCurrentVersion
        configManager.saveUserCurrentVersion(fetchedUserVersion)

        val match = doesVersionMatch(fetchedUserVersion, finalActiveVersion.versionName)
        // A required update stops the preview countdown. The state update below also zeroes its
        // fields, so the update screen is not mixed with a running preview.
        if (!match) {
            dashboardPreviewJob?.cancel()
        }

        _uiState.update { s ->
            val u = s.currentUser?.copy(currentVersion = fetchedUserVersion)
            s.copy(
                currentUser = u,
                activeAppVersion = finalActiveVersion,
                userCurrentVersion = fetchedUserVersion,
                isUpdateRequired = !match,
                isDashboardPreviewActive = if (match) s.isDashboardPreviewActive else false,
                dashboardPreviewRemainingSeconds = if (match) s.dashboardPreviewRemainingSeconds else 0
            )
        }

        val appConfig = d1Client.fetchAppConfig()
        if (appConfig != null) {
            configManager.saveAppConfig(appConfig)
            _uiState.update { it.copy(appConfig = appConfig) }
        }

        // Error leaves the subscription fields untouched, so a transient failure keeps whatever
        // the cache and earlier checks set. NoSubscription, unlike Expired, leaves isPlanExpired
        // as it was.
        when (val result = d1Client.checkSubscriptionStatus(username)) {
            is SubscriptionStatusResult.Active -> {
                configManager.saveSubscription(result.subscription)
                _uiState.update {
                    it.copy(
                        currentSubscription = result.subscription,
                        isSubscriptionActive = true,
                        isPlanExpired = false
                    )
                }
            }
            is SubscriptionStatusResult.Expired -> {
                configManager.clearSubscription()
                _uiState.update {
                    it.copy(
                        currentSubscription = null,
                        isSubscriptionActive = false,
                        isPlanExpired = true
                    )
                }
            }
            is SubscriptionStatusResult.NoSubscription -> {
                configManager.clearSubscription()
                _uiState.update {
                    it.copy(
                        currentSubscription = null,
                        isSubscriptionActive = false
                    )
                }
            }
            is SubscriptionStatusResult.Error -> Unit
        }
    }

    fun refreshPlanDetails() {
        // Set before launching so the UI shows loading immediately. Every exit below, including
        // the catch, clears it again.
        _uiState.update { it.copy(isLoadingPlan = true) }
        viewModelScope.launch {
            try {
                // The four fetches run concurrently, but their results are awaited and applied in
                // a fixed order: config, version, policies, plans. An earlier section's state
                // lands even if a later await throws.
                val appConfigDeferred = async { fetchAppConfigForPlanRefresh(this@AuthViewModel) }
                val appVersionDeferred = async { fetchActiveVersionForPlanRefresh(this@AuthViewModel) }
                val legalPoliciesDeferred = async { fetchLegalPoliciesForPlanRefresh(this@AuthViewModel) }
                val planDetailsDeferred = async { fetchPlanDetailsForPlanRefresh(this@AuthViewModel) }

                val appConfig = appConfigDeferred.await()
                if (appConfig != null) {
                    configManager.saveAppConfig(appConfig)
                    _uiState.update { it.copy(appConfig = appConfig) }
                }

                val activeVersion = appVersionDeferred.await()
                if (activeVersion != null) {
                    configManager.saveActiveAppVersion(activeVersion)
                    _uiState.update { st ->
                        val userCurrentVersion = if (st.isLoggedIn) {
                            st.currentUser?.currentVersion ?: st.userCurrentVersion
                        } else {
                            "1.0"
                        }
                        val match = doesVersionMatch(userCurrentVersion, activeVersion.versionName)
                        // Cancelling inside the update lambda is harmless if update retries the
                        // lambda after a concurrent change, because cancelling an already
                        // cancelled job does nothing.
                        if (!match) dashboardPreviewJob?.cancel()
                        st.copy(
                            activeAppVersion = activeVersion,
                            isUpdateRequired = !match,
                            isDashboardPreviewActive = if (match) st.isDashboardPreviewActive else false,
                            dashboardPreviewRemainingSeconds = if (match) st.dashboardPreviewRemainingSeconds else 0
                        )
                    }
                }

                val legalPolicies = legalPoliciesDeferred.await()
                // A null or empty list keeps the cached policies rather than blanking them.
                if (!legalPolicies.isNullOrEmpty()) {
                    configManager.saveLegalPolicies(legalPolicies)
                    _uiState.update { it.copy(legalPolicies = legalPolicies) }
                }

                val planDetails = planDetailsDeferred.await()
                // A null result keeps the cached plan details and only ends the loading state.
                if (planDetails != null) {
                    configManager.savePlanDetails(planDetails)
                    _uiState.update {
                        it.copy(
                            planDetails = planDetails,
                            isLoadingPlan = false
                        )
                    }
                } else {
                    _uiState.update { it.copy(isLoadingPlan = false) }
                }
            } catch (throwable: Throwable) {
                Log.w(TAG, "Failed to refresh plan details from Cloudflare D1", throwable)
                _uiState.update { it.copy(isLoadingPlan = false) }
            }
        }
    }

    /**
     * Runs its two fetches one after the other, not in parallel. Only the policy result drives
     * isLoadingLegalPolicies, while the config fetch just refreshes appConfig on the way.
     */
    fun refreshLegalCompliancePolicies() {
        _uiState.update { it.copy(isLoadingLegalPolicies = true) }
        viewModelScope.launch {
            try {
                val appConfig = d1Client.fetchAppConfig()
                if (appConfig != null) {
                    configManager.saveAppConfig(appConfig)
                    _uiState.update { it.copy(appConfig = appConfig) }
                }

                val legalPolicies = d1Client.fetchLegalCompliancePolicies()
                if (!legalPolicies.isNullOrEmpty()) {
                    configManager.saveLegalPolicies(legalPolicies)
                    _uiState.update {
                        it.copy(
                            legalPolicies = legalPolicies,
                            isLoadingLegalPolicies = false
                        )
                    }
                } else {
                    _uiState.update { it.copy(isLoadingLegalPolicies = false) }
                }
            } catch (throwable: Throwable) {
                Log.w(TAG, "Failed to refresh Legal & Compliance policies from Cloudflare D1", throwable)
                _uiState.update { it.copy(isLoadingLegalPolicies = false) }
            }
        }
    }

    fun onUsernameChange(newUsername: String) {
        // Editing a field clears a stale error, so the message from the last attempt disappears as
        // the user types.
        _uiState.update { it.copy(usernameInput = newUsername, errorMessage = null) }
    }

    fun onPasswordChange(newPassword: String) {
        _uiState.update { it.copy(passwordInput = newPassword, errorMessage = null) }
    }

    fun toggleRegisterMode(isReg: Boolean) {
        _uiState.update { it.copy(isRegisterMode = isReg, errorMessage = null, successMessage = null) }
    }

    fun togglePasswordVisibility() {
        _uiState.update { it.copy(isPasswordVisible = !it.isPasswordVisible) }
    }

    fun clearMessages() {
        // Also clears the connection test text shown by testConnectionAndInitTable.
        _uiState.update { it.copy(errorMessage = null, successMessage = null, connectionTestStatus = null) }
    }

    fun clearPaymentError() {
        _uiState.update { it.copy(paymentErrorMessage = null) }
    }

    /**
     * The default is read from appConfig at call time without the login fallback of
     * DASHBOARD_PREVIEW_DURATION_SECONDS. So when checkSubscriptionForUser starts a preview and
     * planBoxHideSecond is 0, no preview is shown, whereas the sign-in paths would use 6 seconds.
     */
    private fun startDashboardPreviewForUnsubscribed(durationSeconds: Int = _uiState.value.appConfig.planBoxHideSecond) {
        // Cancelled first, so a second call replaces the running countdown instead of running two.
        dashboardPreviewJob?.cancel()

        if (isPreviewDismissedEarly) {
            _uiState.update { it.copy(isDashboardPreviewActive = false, dashboardPreviewRemainingSeconds = 0) }
            return
        }

        // A negative length such as -5 becomes 0 and takes the early return, which resets the
        // preview fields rather than leaving a stale countdown.
        val safeDuration = durationSeconds.coerceAtLeast(0)
        if (safeDuration <= 0) {
            _uiState.update { it.copy(isDashboardPreviewActive = false, dashboardPreviewRemainingSeconds = 0) }
            return
        }

        _uiState.update { it.copy(isDashboardPreviewActive = true, dashboardPreviewRemainingSeconds = safeDuration) }

        dashboardPreviewJob = viewModelScope.launch {
            // The countdown itself is delegated to countdownDashboardPreview and given this
            // ViewModel. Cancelling dashboardPreviewJob stops it.
            countdownDashboardPreview(safeDuration, this@AuthViewModel)
        }
    }

    fun endDashboardPreviewEarly() {
        // The flag stays set until the next sign-in attempt resets it. Until then, the
        // checkSubscriptionForUser branches will not restart the preview.
        isPreviewDismissedEarly = true
        dashboardPreviewJob?.cancel()
        _uiState.update { it.copy(isDashboardPreviewActive = false, dashboardPreviewRemainingSeconds = 0) }
    }

    fun login() {
        // Only the username is trimmed. The password is sent exactly as typed, and a password of
        // spaces is rejected by isBlank below.
        val user = _uiState.value.usernameInput.trim()
        val pass = _uiState.value.passwordInput

        if (user.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Please enter your username.") }
            return
        }
        if (pass.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Please enter your password.") }
            return
        }

        // Reset before the network call. The flag can only be true at the shouldShowPreview check
        // if the user dismissed a preview while this request was in flight.
        isPreviewDismissedEarly = false
        _uiState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }
        viewModelScope.launch {
            when (val result = d1Client.loginUser(user, pass)) {
                is AuthResult.Success -> {
                    val config = _uiState.value.appConfig
                    val activeVersion = _uiState.value.activeAppVersion
                    val match = doesVersionMatch(result.data.currentVersion, activeVersion.versionName)
                    val mismatch = !match

                    // Falls back to DASHBOARD_PREVIEW_DURATION_SECONDS when the config value is 0
                    // or negative. For example, planBoxHideSecond = 0 gives a 6-second preview.
                    val previewDuration = config.planBoxHideSecond.takeIf { it > 0 } ?: DASHBOARD_PREVIEW_DURATION_SECONDS
                    
                    configManager.saveSession(result.data)
                    val cachedSub = configManager.getCachedSubscription(result.data.username)
                    val isSubActive = cachedSub != null && cachedSub.isActive && !cachedSub.isExpired
                    // Uses only cached data, so the preview can start before any remote
                    // subscription check. An active cached plan, a version mismatch or an early
                    // dismissal suppresses it.
                    val shouldShowPreview = !isSubActive && match && previewDuration > 0 && !isPreviewDismissedEarly

                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            currentUser = result.data,
                            isLoggedIn = true,
                            passwordInput = "",
                            successMessage = result.message ?: "Logged in successfully!",
                            loginEventId = it.loginEventId + 1,
                            currentSubscription = cachedSub,
                            isSubscriptionActive = isSubActive,
                            isDashboardPreviewActive = shouldShowPreview,
                            dashboardPreviewRemainingSeconds = if (shouldShowPreview) previewDuration else 0,
                            isCheckingSubscription = true,
                            appConfig = config,
                            userCurrentVersion = result.data.currentVersion,
                            isUpdateRequired = mismatch
                        )
                    }

                    if (shouldShowPreview) {
                        startDashboardPreviewForUnsubscribed(previewDuration)
                    }

                    // The flag is the inverse of shouldShowPreview, so the remote check may start
                    // a preview only when none was started here. That check also refreshes
                    // version, plan details and account status.
                    checkSubscriptionForUser(result.data.username, startPreviewIfUnsubscribed = !shouldShowPreview)
                }
                is AuthResult.Error -> {
                    _uiState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
            }
        }
    }

    fun register() {
        val user = _uiState.value.usernameInput.trim()
        val pass = _uiState.value.passwordInput

        if (user.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Please choose a username.") }
            return
        }
        // Length limits apply to the trimmed username and the untrimmed password. For example, "ab
        // " fails at 2 characters, while a 4-character password passes even with spaces, as long
        // as it is not all blank.
        if (user.length < 3) {
            _uiState.update { it.copy(errorMessage = "Username must be at least 3 characters.") }
            return
        }
        if (pass.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Please choose a password.") }
            return
        }
        if (pass.length < 4) {
            _uiState.update { it.copy(errorMessage = "Password must be at least 4 characters.") }
            return
        }

        isPreviewDismissedEarly = false
        _uiState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }
        viewModelScope.launch {
            when (val result = d1Client.registerUser(user, pass)) {
                is AuthResult.Success -> {
                    val config = _uiState.value.appConfig
                    val activeVersion = _uiState.value.activeAppVersion
                    val match = doesVersionMatch(result.data.currentVersion, activeVersion.versionName)
                    val mismatch = !match

                    val previewDuration = config.planBoxHideSecond.takeIf { it > 0 } ?: DASHBOARD_PREVIEW_DURATION_SECONDS
                    // A new account is treated as unsubscribed, so unlike login this ignores any
                    // cached subscription. clearSubscription below drops whatever was stored
                    // before.
                    val shouldShowPreview = match && previewDuration > 0 && !isPreviewDismissedEarly

                    configManager.saveSession(result.data)
                    configManager.clearSubscription()
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            currentUser = result.data,
                            isLoggedIn = true,
                            passwordInput = "",
                            successMessage = result.message ?: "Account created successfully!",
                            loginEventId = it.loginEventId + 1,
                            currentSubscription = null,
                            isSubscriptionActive = false,
                            isDashboardPreviewActive = shouldShowPreview,
                            dashboardPreviewRemainingSeconds = if (shouldShowPreview) previewDuration else 0,
                            isPlanExpired = false,
                            isCheckingSubscription = true,
                            appConfig = config,
                            userCurrentVersion = result.data.currentVersion,
                            isUpdateRequired = mismatch
                        )
                    }

                    if (shouldShowPreview) {
                        startDashboardPreviewForUnsubscribed(previewDuration)
                    }

                    checkSubscriptionForUser(result.data.username, startPreviewIfUnsubscribed = !shouldShowPreview)
                }
                is AuthResult.Error -> {
                    _uiState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
            }
        }
    }

    fun signInWithGoogle(activity: Activity, onLaunchAccountPickerFallback: () -> Unit = {}) {
        _uiState.update { it.copy(isGoogleLoading = true, errorMessage = null, successMessage = null) }
        viewModelScope.launch {
            // The client ID comes from the app config in state at call time, so a refresh that has
            // not finished yet leaves the cached one in use.
            val clientId = _uiState.value.appConfig.googleWebClientId
            when (val result = GoogleAuthManager.signInWithGoogle(activity, clientId)) {
                is GoogleCredentialResult.Success -> {
                    completeGoogleSignIn(result.email, result.idToken)
                }
                is GoogleCredentialResult.Cancelled -> {
                    _uiState.update { it.copy(isGoogleLoading = false) }
                }
                is GoogleCredentialResult.FallbackAccountPicker -> {
                    // isGoogleLoading stays true here. The fallback flow must finish through
                    // completeGoogleSignIn, onGoogleSignInCancelled or onGoogleSignInFailed to
                    // clear it.
                    onLaunchAccountPickerFallback()
                }
                is GoogleCredentialResult.Error -> {
                    _uiState.update {
                        it.copy(
                            isGoogleLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
            }
        }
    }

    /**
     * Also called directly by the account-picker fallback, which is why it may receive no ID
     * token.
     */
    fun completeGoogleSignIn(emailId: String, googleIdToken: String? = null) {
        val cleanEmail = emailId.trim().lowercase(Locale.US)
        if (cleanEmail.isBlank()) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isGoogleLoading = false,
                    errorMessage = "Google Sign-In did not provide an email address."
                )
            }
            return
        }

        isPreviewDismissedEarly = false
        _uiState.update {
            it.copy(
                isGoogleLoading = true,
                errorMessage = null,
                successMessage = null
            )
        }

        viewModelScope.launch {
            when (val result = d1Client.loginOrRegisterGoogleUser(cleanEmail, googleIdToken)) {
                is AuthResult.Success -> {
                    val config = _uiState.value.appConfig
                    val activeVersion = _uiState.value.activeAppVersion
                    val match = doesVersionMatch(result.data.currentVersion, activeVersion.versionName)
                    val mismatch = !match

                    val previewDuration = config.planBoxHideSecond.takeIf { it > 0 } ?: DASHBOARD_PREVIEW_DURATION_SECONDS

                    configManager.saveSession(result.data)
                    val cachedSub = configManager.getCachedSubscription(result.data.username)
                    val isSubActive = cachedSub != null && cachedSub.isActive && !cachedSub.isExpired
                    val shouldShowPreview = !isSubActive && match && previewDuration > 0 && !isPreviewDismissedEarly

                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isGoogleLoading = false,
                            currentUser = result.data,
                            isLoggedIn = true,
                            usernameInput = result.data.username,
                            passwordInput = "",
                            successMessage = result.message ?: "Signed in with Google as ${result.data.username}!",
                            loginEventId = it.loginEventId + 1,
                            currentSubscription = cachedSub,
                            isSubscriptionActive = isSubActive,
                            isDashboardPreviewActive = shouldShowPreview,
                            dashboardPreviewRemainingSeconds = if (shouldShowPreview) previewDuration else 0,
                            isCheckingSubscription = true,
                            appConfig = config,
                            userCurrentVersion = result.data.currentVersion,
                            isUpdateRequired = mismatch
                        )
                    }

                    if (shouldShowPreview) {
                        startDashboardPreviewForUnsubscribed(previewDuration)
                    }

                    checkSubscriptionForUser(result.data.username, startPreviewIfUnsubscribed = !shouldShowPreview)
                }
                is AuthResult.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isGoogleLoading = false,
                            errorMessage = result.message
                        )
                    }
                }
            }
        }
    }

    fun onGoogleSignInCancelled() {
        _uiState.update { it.copy(isGoogleLoading = false) }
    }

    fun onGoogleSignInFailed(message: String) {
        _uiState.update {
            it.copy(
                isGoogleLoading = false,
                errorMessage = message
            )
        }
    }

    /**
     * A standalone version check. Unlike the subscription paths it neither cancels nor resets the
     * dashboard preview; it only updates the version fields.
     */
    fun checkAppVersionRequirements() {
        _uiState.update { it.copy(isCheckingVersion = true) }
        viewModelScope.launch {
            try {
                val username = _uiState.value.currentUser?.username
                val activeVersionDeferred = async { fetchActiveVersionForVersionCheck(this@AuthViewModel) }
                // The username may be null when logged out; it is passed on as is to
                // fetchUserSnapshotForVersionCheck.
                val userStatusDeferred = async {
                    fetchUserSnapshotForVersionCheck(this@AuthViewModel, username)
                }
                
                val activeVersion = activeVersionDeferred.await()
                val userStatus = userStatusDeferred.await()
                
                if (activeVersion != null) {
                    configManager.saveActiveAppVersion(activeVersion)
                }
                
                val finalActiveVersion = activeVersion ?: _uiState.value.activeAppVersion
                // A logged-out user is compared as "1.0" and nothing is persisted. For example,
                // with an active version of "1.0" and no session, isUpdateRequired becomes false.
                val userCurrentVersion = if (_uiState.value.isLoggedIn) {
                    userStatus?.currentVersion ?: _uiState.value.currentUser?.currentVersion ?: _uiState.value.userCurrentVersion
                } else {
                    "1.0"
                }
                
                if (_uiState.value.isLoggedIn) {
                    configManager.saveUserCurrentVersion(userCurrentVersion)
                }
                
                val match = doesVersionMatch(userCurrentVersion, finalActiveVersion.versionName)
                val mismatch = !match
                
                _uiState.update { st ->
                    val u = st.currentUser?.copy(currentVersion = userCurrentVersion)
                    st.copy(
                        activeAppVersion = finalActiveVersion,
                        userCurrentVersion = userCurrentVersion,
                        isUpdateRequired = mismatch,
                        isCheckingVersion = false,
                        currentUser = u
                    )
                }
            } catch (throwable: Throwable) {
                Log.w(TAG, "Failed to check app version requirements", throwable)
                _uiState.update { it.copy(isCheckingVersion = false) }
            }
        }
    }

    /**
     * Applies cached data first, then runs account, version and subscription checks against D1.
     * Each outcome updates state and the cache. startPreviewIfUnsubscribed lets sign-in callers
     * hand preview start-up to this method when they did not start one themselves.
     */
    fun checkSubscriptionForUser(username: String, startPreviewIfUnsubscribed: Boolean = false) {
        val isCachedExpired = configManager.isCachedSubscriptionExpired(username)
        val cachedSubscription = configManager.getCachedSubscription(username)
        val isCachedActive = cachedSubscription != null &&
            cachedSubscription.isActive &&
            !cachedSubscription.isExpired

        _uiState.update {
            it.copy(
                currentSubscription = cachedSubscription,
                isSubscriptionActive = isCachedActive,
                isPlanExpired = isCachedExpired || it.isPlanExpired,
                isCheckingSubscription = true
            )
        }

        // Starts its own coroutine, so plan details refresh alongside the checks below rather than
        // before them.
        refreshPlanDetails()

        viewModelScope.launch {
            // The snapshot and active-version fetches run concurrently. Both are awaited before
            // any decision, so the account status is known before the version is applied.
            val userSnapshotDeferred = async {
                fetchUserSnapshotForSubscriptionCheck(this@AuthViewModel, username)
            }
            val activeAppVersionDeferred = async {
                fetchActiveVersionForSubscriptionCheck(this@AuthViewModel)
            }

            val userSnapshot = userSnapshotDeferred.await()
            val activeVersionFromRemote = activeAppVersionDeferred.await()
            
            // An explicit isActive of 0 ends the session and stops the preview. The subscription
            // status is then not fetched.
            if (userSnapshot != null && userSnapshot.isActive == 0) {
                dashboardPreviewJob?.cancel()
                configManager.clearSession()
                _uiState.update {
                    it.copy(
                        errorMessage = "Your account is inactive. Please contact support.",
                        currentUser = null,
                        isLoggedIn = false,
                        currentSubscription = null,
                        isSubscriptionActive = false,
                        isDashboardPreviewActive = false,
                        dashboardPreviewRemainingSeconds = 0,
                        isCheckingSubscription = false
                    )
                }
                return@launch
            }

            if (activeVersionFromRemote != null) {
                configManager.saveActiveAppVersion(activeVersionFromRemote)
            }
            val finalActiveVersion = activeVersionFromRemote ?: _uiState.value.activeAppVersion

            val fetchedUserVersion = userSnapshot?.currentVersion ?: _uiState.value.currentUser?.currentVersion ?: _uiState.value.userCurrentVersion
            configManager.saveUserCurrentVersion(fetchedUserVersion)
            
            val match = doesVersionMatch(fetchedUserVersion, finalActiveVersion.versionName)
            // A required update stops the countdown, and the state update below zeroes its fields.
            // A later Expired or NoSubscription branch can still start a new preview, because its
            // guard looks only at the job and the dismissal flag.
            if (!match) dashboardPreviewJob?.cancel()
            _uiState.update { st ->
                val u = st.currentUser?.copy(currentVersion = fetchedUserVersion)
                st.copy(
                    currentUser = u,
                    activeAppVersion = finalActiveVersion,
                    userCurrentVersion = fetchedUserVersion,
                    isUpdateRequired = !match,
                    isDashboardPreviewActive = if (match) st.isDashboardPreviewActive else false,
                    dashboardPreviewRemainingSeconds = if (match) st.dashboardPreviewRemainingSeconds else 0
                )
            }

            when (val result = d1Client.checkSubscriptionStatus(username)) {
                is SubscriptionStatusResult.Active -> {
                    // An active subscription removes the preview, since the dashboard no longer
                    // needs a time limit.
                    dashboardPreviewJob?.cancel()
                    configManager.saveSubscription(result.subscription)
                    _uiState.update {
                        it.copy(
                            currentSubscription = result.subscription,
                            isSubscriptionActive = true,
                            isDashboardPreviewActive = false,
                            dashboardPreviewRemainingSeconds = 0,
                            isPlanExpired = false,
                            isCheckingSubscription = false
                        )
                    }
                }
                is SubscriptionStatusResult.Expired -> {
                    configManager.clearSubscription()
                    // A preview starts only when the caller allowed it, the user has not dismissed
                    // one and no countdown is running. For example, login passes false when it
                    // already started one.
                    val shouldStartPreview = startPreviewIfUnsubscribed &&
                        !isPreviewDismissedEarly &&
                        (dashboardPreviewJob?.isActive != true)

                    _uiState.update {
                        it.copy(
                            currentSubscription = null,
                            isSubscriptionActive = false,
                            isPlanExpired = true,
                            isCheckingSubscription = false
                        )
                    }

                    if (shouldStartPreview) {
                        startDashboardPreviewForUnsubscribed()
                    }
                }
                is SubscriptionStatusResult.NoSubscription -> {
                    configManager.clearSubscription()
                    val shouldStartPreview = startPreviewIfUnsubscribed &&
                        !isPreviewDismissedEarly &&
                        (dashboardPreviewJob?.isActive != true)

                    _uiState.update {
                        it.copy(
                            currentSubscription = null,
                            isSubscriptionActive = false,
                            isPlanExpired = isCachedExpired,
                            isCheckingSubscription = false
                        )
                    }

                    if (shouldStartPreview) {
                        startDashboardPreviewForUnsubscribed()
                    }
                }
                is SubscriptionStatusResult.Error -> {
                    val currentSubscription = _uiState.value.currentSubscription
                    // Keeps a cached subscription that has not expired yet when the server cannot
                    // be reached, so a network error does not revoke access. isActive is not
                    // consulted here.
                    val hasUsableCache = currentSubscription != null && !currentSubscription.isExpired
                    if (hasUsableCache) {
                        _uiState.update { it.copy(isCheckingSubscription = false) }
                        return@launch
                    }

                    configManager.clearSubscription()
                    val shouldStartPreview = startPreviewIfUnsubscribed &&
                        !isPreviewDismissedEarly &&
                        (dashboardPreviewJob?.isActive != true)

                    _uiState.update {
                        it.copy(
                            currentSubscription = null,
                            isSubscriptionActive = false,
                            isPlanExpired = currentSubscription?.isExpired == true || isCachedExpired,
                            isCheckingSubscription = false
                        )
                    }

                    if (shouldStartPreview) {
                        startDashboardPreviewForUnsubscribed()
                    }
                }
            }
        }
    }

    fun launchRazorpayCheckout(activity: Activity) {
        // Returns without changing state when nobody is signed in. Otherwise isProcessingPayment
        // stays true until onPaymentSuccess, onPaymentError or the catch below clears it.
        val user = _uiState.value.currentUser ?: return
        val plan = _uiState.value.planDetails

        _uiState.update { it.copy(isProcessingPayment = true, paymentErrorMessage = null) }

        try {
            val checkout = Checkout()
            checkout.setKeyID("YOUR_RAZORPAY_KEY_ID")

            val options = JSONObject().apply {
                put("name", "Sample App")
                put("description", "${plan.planName} for ${plan.durationLabel} (₹${plan.amountInr})")
                put("currency", "INR")
                // Razorpay takes the amount in the smallest currency unit, so the paise value is
                // sent rather than amountInr.
                put("amount", plan.amountPaise)
                
                val prefill = JSONObject().apply {
                    // Usernames with an "@" are used as the email. Others get a fixed domain, so
                    // "Alice" is prefilled as "alice@sample-app.example".
                    val emailId = if (user.username.contains("@")) {
                        user.username.lowercase()
                    } else {
                        user.username.lowercase() + "@sample-app.example"
                    }
                    put("email", emailId)
                    put("contact", "9876543210")
                }
                put("prefill", prefill)
                
                val theme = JSONObject().apply {
                    put("color", "#00F0FF")
                }
                put("theme", theme)
                
                val retry = JSONObject().apply {
                    put("enabled", true)
                    put("max_count", 4)
                }
                put("retry", retry)
            }

            // Opens the Razorpay screen. Its outcome arrives later through onPaymentSuccess or
            // onPaymentError, and the catch covers only failures while building or opening it.
            checkout.open(activity, options)
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to initiate Razorpay checkout", t)
            _uiState.update {
                it.copy(
                    isProcessingPayment = false,
                    paymentErrorMessage = "Payment failed"
                )
            }
        }
    }

    /**
     * Grants the plan locally from the payment ID alone, using the plan details in state at this
     * moment. The remote save happens afterwards in the background.
     */
    fun onPaymentSuccess(paymentId: String) {
        val user = _uiState.value.currentUser ?: return
        val username = user.username ?: return
        val plan = _uiState.value.planDetails

        // Dates use the device's default time zone. Locale.US keeps the digits ASCII whatever the
        // device language is.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val now = Date()
        val startDate = sdf.format(now)
        
        val calendar = Calendar.getInstance().apply {
            time = now
            // Calendar clamps to the last valid day, so starting on 31 January with a one-month
            // plan expires on the last day of February.
            add(Calendar.MONTH, plan.durationMonths)
        }
        val endDate = sdf.format(calendar.time)

        val newSubscription = UserSubscription(
            username = username,
            planName = plan.planName,
            durationMonths = plan.durationMonths,
            paymentId = paymentId,
            amountInr = plan.amountInr,
            startedAt = startDate,
            expiresAt = endDate,
            isActive = true
        )

        // Cancelled before saving so the preview cannot run on after the plan is active.
        dashboardPreviewJob?.cancel()
        configManager.saveSubscription(newSubscription)
        
        _uiState.update {
            it.copy(
                successMessage = "Payment successful! ${plan.planName} activated for ${plan.durationLabel.lowercase()}.",
                currentSubscription = newSubscription,
                isSubscriptionActive = true,
                isDashboardPreviewActive = false,
                dashboardPreviewRemainingSeconds = 0,
                isPlanExpired = false,
                isProcessingPayment = false
            )
        }

        viewModelScope.launch {
            try {
                // A failure here is only logged. The subscription stays active locally and in the
                // cache even if D1 never stores it.
                d1Client.saveSubscription(newSubscription)
            } catch (t: Throwable) {
                Log.w(TAG, "Remote subscription sync notice", t)
            }
        }
    }

    fun onPaymentError(errorCode: Int, response: String) {
        // The code and raw response go to the log only. The user sees a generic message.
        Log.w(TAG, "Razorpay payment error: code=$errorCode response=$response")
        _uiState.update {
            it.copy(
                isProcessingPayment = false,
                paymentErrorMessage = "Payment failed"
            )
        }
    }

    fun logout() {
        val currentConfig = _uiState.value.appConfig
        // When the config disallows sign-out the call does nothing and shows no message.
        // usernameInput is kept, so the login form still shows the last username.
        if (currentConfig.canSignOut) {
            dashboardPreviewJob?.cancel()
            configManager.clearSession()
            _uiState.update {
                it.copy(
                    currentUser = null,
                    isLoggedIn = false,
                    passwordInput = "",
                    successMessage = "Signed out successfully.",
                    currentSubscription = null,
                    isSubscriptionActive = false,
                    isDashboardPreviewActive = false,
                    dashboardPreviewRemainingSeconds = 0
                )
            }
        }
    }

    /**
     * All four values are trimmed before saving. d1Client picks up the new config through its
     * lambda without being rebuilt.
     */
    fun updateCloudflareConfig(accountId: String, databaseId: String, apiToken: String, workerUrl: String) {
        val updated = CloudflareConfig(
            accountId = accountId.trim(),
            databaseId = databaseId.trim(),
            apiToken = apiToken.trim(),
            workerUrl = workerUrl.trim()
        )
        configManager.saveConfig(updated)
        // Saved to the cache before emitting, so collectors and the client's lambda read the same
        // config.
        _cloudflareConfig.value = updated
    }

    fun testConnectionAndInitTable() {
        // isConnectionHealthy is reset to null, so the UI shows an unknown state while the test
        // runs instead of the previous result.
        _uiState.update {
            it.copy(
                isTestingConnection = true,
                connectionTestStatus = "Connecting to Cloudflare D1 SQLite database...",
                isConnectionHealthy = null
            )
        }
        viewModelScope.launch {
            // The latency from this call is stored in lastLatencyMs whether it succeeds or fails.
            val result = d1Client.initializeDatabaseTable()
            if (result.success) {
                _uiState.update {
                    it.copy(
                        isTestingConnection = false,
                        connectionTestStatus = "Connected! Users and subscriptions tables verified (${result.durationMs.toInt()} ms).",
                        isConnectionHealthy = true,
                        lastLatencyMs = result.durationMs
                    )
                }
            } else {
                _uiState.update {
                    it.copy(
                        isTestingConnection = false,
                        connectionTestStatus = "Connection error: ${result.errorMessage ?: "Unknown error"}",
                        isConnectionHealthy = false,
                        lastLatencyMs = result.durationMs
                    )
                }
            }
        }
    }

    companion object {
        private const val TAG = "AuthViewModel"
        /**
         * Public fallback length of the sign-in preview, used only when planBoxHideSecond is 0 or
         * less.
         */
        const val DASHBOARD_PREVIEW_DURATION_SECONDS = 6
        /**
         * Gap between passes of the expiration loop, also the wait before its first pass.
         */
        private const val EXPIRATION_CHECK_INTERVAL_MS = 15_000L
    }
}
