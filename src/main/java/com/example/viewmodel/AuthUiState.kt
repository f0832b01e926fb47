/*
 * Holds one immutable snapshot of login form, session, subscription, plan, app-version,
 * legal-policy, payment and connection-diagnostics state for the UI. Every field has a default, so
 * a bare instance is a logged-out, idle screen with no messages. As a data class it is changed by
 * copying with new field values, and equality compares every field.
 */
package com.example.viewmodel

import com.example.cloudflare.AppConfig
import com.example.cloudflare.AppVersionInfo
import com.example.cloudflare.LegalPolicyItem
import com.example.cloudflare.PlanDetails
import com.example.cloudflare.UserAccount
import com.example.cloudflare.UserSubscription

/**
 * The class enforces no link between fields, so whoever updates it must keep isLoggedIn,
 * currentUser and the subscription flags in step. The nullable messages and isConnectionHealthy
 * default to null, a third state separate from false or an empty string.
 */
data class AuthUiState(
    val usernameInput: String = "",
    val passwordInput: String = "",
    val isRegisterMode: Boolean = false,
    val isPasswordVisible: Boolean = false,
    val isLoading: Boolean = false,
    val isGoogleLoading: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val currentUser: UserAccount? = null,
    val isLoggedIn: Boolean = false,
    val loginEventId: Long = 0L,
    val currentSubscription: UserSubscription? = null,
    val isSubscriptionActive: Boolean = false,
    val isDashboardPreviewActive: Boolean = false,
    val dashboardPreviewRemainingSeconds: Int = 0,
    val isPlanExpired: Boolean = false,             // True if subscription period ended
    val isCheckingSubscription: Boolean = false,    // True while querying subscription
    val planDetails: PlanDetails = PlanDetails(),
    val appConfig: AppConfig = AppConfig(),
    val activeAppVersion: AppVersionInfo = AppVersionInfo(),
    val userCurrentVersion: String = "1.0",
    val isUpdateRequired: Boolean = false,
    val isCheckingVersion: Boolean = false,
    val updateUrl: String = "https://downloads.example",
    val legalPolicies: List<LegalPolicyItem> = LegalPolicyItem.DEFAULT_POLICIES,
    val isLoadingLegalPolicies: Boolean = false,
    val isLoadingPlan: Boolean = false,
    val isProcessingPayment: Boolean = false,
    val paymentErrorMessage: String? = null,

    // 🛠️ Diagnostics state
    val isTestingConnection: Boolean = false,
    val connectionTestStatus: String? = null,
    val isConnectionHealthy: Boolean? = null,
    val lastLatencyMs: Double? = null
)
