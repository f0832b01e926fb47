/*
 * Caches login session, subscription, plan, app settings, legal policies, active app version and a
 * worker URL in one private SharedPreferences file. Every save builds one editor and calls
 * apply(); every read fills missing keys with hard-coded defaults, so getters other than
 * getSavedSession and getCachedSubscription always return an object. Session and subscription data
 * are linked: saveSession drops a cached subscription that belongs to another username,
 * clearSession wipes both, and getCachedSubscription deletes an expired entry when it reads it.
 */
package com.example.cloudflare

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own beyond the preferences handle, so several instances over the same
 * Context read and write the same stored values.
 */
class CloudflareConfigManager(context: Context) {
    /**
     * MODE_PRIVATE keeps the file readable only by this app; every getter and setter below goes
     * through this one store.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getConfig(): CloudflareConfig {
        // Respect the saved URL only if it's set, not blank and uses https.
        // Otherwise use the default worker URL embedded in the application code.
        val savedUrl = prefs.getString(KEY_WORKER_URL, null)?.trim()
        val finalUrl = if (!savedUrl.isNullOrBlank() && savedUrl.startsWith("https://")) {
            savedUrl
        } else {
            DEFAULT_WORKER_URL
        }
        return CloudflareConfig(
            workerUrl = finalUrl
        )
    }

    fun saveConfig(config: CloudflareConfig) {
        val url = config.workerUrl.trim().takeIf { it.startsWith("https://") } ?: DEFAULT_WORKER_URL
        prefs.edit()
            .putString(KEY_WORKER_URL, url)
            .apply()
    }

    /**
     * Compares the cached subscription owner with the new username after trimming and ignoring
     * case, so a cached "Alice" survives a login as "alice ".
     */
    fun saveSession(user: UserAccount) {
        val previousSubscriptionOwner = prefs.getString(KEY_SUB_USERNAME, null)
        val sameSubscriptionOwner = previousSubscriptionOwner
            ?.equals(user.username.trim(), ignoreCase = true) == true

        val editor = prefs.edit()
            .putString(KEY_LOGGED_IN_USER, user.username.trim())
            .putLong(KEY_USER_ID, user.id)
            .putString(KEY_USER_CREATED_AT, user.createdAt)
            .putInt(KEY_USER_IS_ACTIVE, user.isActive)
            .putString(KEY_USER_CURRENT_VERSION, user.currentVersion.trim())

        // Also true when no subscription owner is stored; the removals then do nothing, and a
        // different user never inherits the previous user's cached plan.
        if (!sameSubscriptionOwner) {
            editor
                .remove(KEY_SUB_USERNAME)
                .remove(KEY_SUB_PLAN)
                .remove(KEY_SUB_DURATION_MONTHS)
                .remove(KEY_SUB_AMOUNT_INR)
                .remove(KEY_SUB_PAYMENT_ID)
                .remove(KEY_SUB_EXPIRES_AT)
                .remove(KEY_SUB_IS_ACTIVE)
        }
        // A single apply writes the session keys and the subscription removals together, so
        // readers do not see a new user paired with the old subscription.
        editor.apply()
    }

    /**
     * Removes the user and subscription keys only; the worker URL, plan details, app config, legal
     * policies and active version stay cached after logout.
     */
    fun clearSession() {
        prefs.edit()
            .remove(KEY_LOGGED_IN_USER)
            .remove(KEY_USER_ID)
            .remove(KEY_USER_CREATED_AT)
            .remove(KEY_USER_IS_ACTIVE)
            .remove(KEY_USER_CURRENT_VERSION)
            .remove(KEY_SUB_USERNAME)
            .remove(KEY_SUB_PLAN)
            .remove(KEY_SUB_DURATION_MONTHS)
            .remove(KEY_SUB_AMOUNT_INR)
            .remove(KEY_SUB_PAYMENT_ID)
            .remove(KEY_SUB_EXPIRES_AT)
            .remove(KEY_SUB_IS_ACTIVE)
            .apply()
    }

    /**
     * The stored active flag is false for a subscription that is already expired, so
     * getCachedSubscription returns null for it even before checking the expiry date.
     */
    fun saveSubscription(sub: UserSubscription) {
        prefs.edit()
            .putString(KEY_SUB_USERNAME, sub.username.trim())
            .putString(KEY_SUB_PLAN, sub.planName)
            .putInt(KEY_SUB_DURATION_MONTHS, sub.durationMonths)
            .putInt(KEY_SUB_AMOUNT_INR, sub.amountInr)
            .putString(KEY_SUB_PAYMENT_ID, sub.paymentId)
            .putString(KEY_SUB_EXPIRES_AT, sub.expiresAt)
            .putBoolean(KEY_SUB_IS_ACTIVE, sub.isActive && !sub.isExpired)
            .apply()
    }

    fun clearSubscription() {
        prefs.edit()
            .remove(KEY_SUB_USERNAME)
            .remove(KEY_SUB_PLAN)
            .remove(KEY_SUB_DURATION_MONTHS)
            .remove(KEY_SUB_AMOUNT_INR)
            .remove(KEY_SUB_PAYMENT_ID)
            .remove(KEY_SUB_EXPIRES_AT)
            .remove(KEY_SUB_IS_ACTIVE)
            .apply()
    }

    /**
     * Without a username it checks whatever subscription is cached; with one, a missing or other
     * user's subscription counts as not expired and returns false.
     */
    fun isCachedSubscriptionExpired(username: String? = null): Boolean {
        val cachedUser = username?.trim()
        if (!cachedUser.isNullOrBlank()) {
            val savedUser = prefs.getString(KEY_SUB_USERNAME, null)
            if (savedUser.isNullOrBlank() || !savedUser.equals(cachedUser, ignoreCase = true)) return false
        }

        // A blank or missing expiry date yields false without calling the expiry check, which also
        // covers the state right after clearSubscription.
        val expiresAt = prefs.getString(KEY_SUB_EXPIRES_AT, "").orEmpty()
        return expiresAt.isNotBlank() && UserSubscription.isSubscriptionExpired(expiresAt)
    }

    /**
     * Returns a subscription only when the trimmed username matches the cached owner ignoring
     * case, the stored active flag is true and the expiry date has not passed.
     */
    fun getCachedSubscription(username: String): UserSubscription? {
        val cachedUser = username.trim()
        if (cachedUser.isBlank()) return null
        val savedUser = prefs.getString(KEY_SUB_USERNAME, null)?.trim()
        if (savedUser.isNullOrBlank() || !savedUser.equals(cachedUser, ignoreCase = true)) return null

        val isActive = prefs.getBoolean(KEY_SUB_IS_ACTIVE, false)
        if (!isActive) return null

        // These defaults apply only when a key is missing even though the owner and active flag
        // exist, giving "Base plan", 6 months and 149 as fallback values.
        val planName = prefs.getString(KEY_SUB_PLAN, "Base plan") ?: "Base plan"
        val months = prefs.getInt(KEY_SUB_DURATION_MONTHS, 6)
        val amount = prefs.getInt(KEY_SUB_AMOUNT_INR, 149)
        val paymentId = prefs.getString(KEY_SUB_PAYMENT_ID, "") ?: ""
        val expiresAt = prefs.getString(KEY_SUB_EXPIRES_AT, "") ?: ""

        // Make sure it doesn't offline-cache expired entries
        if (UserSubscription.isSubscriptionExpired(expiresAt)) {
            // Deleting all subscription keys means the next call returns null at the owner check
            // and isCachedSubscriptionExpired returns false.
            clearSubscription()
            return null
        }

        // The username is the caller's trimmed value, not the stored casing, and isActive is true
        // because the inactive case already returned null.
        return UserSubscription(
            username = cachedUser,
            planName = planName,
            durationMonths = months,
            paymentId = paymentId,
            amountInr = amount,
            expiresAt = expiresAt,
            isActive = true
        )
    }

    /**
     * Features are flattened into one string joined by "|" and split back by
     * PlanDetails.parseFeatures when read.
     */
    fun savePlanDetails(plan: PlanDetails) {
        prefs.edit()
            .putLong(KEY_PLAN_ID, plan.id)
            .putString(KEY_PLAN_NAME, plan.planName)
            .putInt(KEY_PLAN_AMOUNT_INR, plan.amountInr)
            .putInt(KEY_PLAN_DURATION_MONTHS, plan.durationMonths)
            .putString(KEY_PLAN_DESCRIPTION, plan.description)
            .putString(KEY_PLAN_FEATURES, plan.features.joinToString("|"))
            .apply()
    }

    fun getCachedPlanDetails(): PlanDetails {
        val id = prefs.getLong(KEY_PLAN_ID, 1L)
        val name = prefs.getString(KEY_PLAN_NAME, "Base plan") ?: "Base plan"
        val amount = prefs.getInt(KEY_PLAN_AMOUNT_INR, 149)
        val months = prefs.getInt(KEY_PLAN_DURATION_MONTHS, 6)
        val desc = prefs.getString(KEY_PLAN_DESCRIPTION, "Active subscription required to access low-latency USB acceleration, DNS benchmarks, and network diagnostic tools.") ?: "Active subscription required to access low-latency USB acceleration, DNS benchmarks, and network diagnostic tools."
        val featStr = prefs.getString(KEY_PLAN_FEATURES, null)
        // A missing or blank string falls back to the defaults, so saving a plan with an empty
        // feature list joins to "" and later reads back DEFAULT_FEATURES.
        val feats = if (featStr.isNullOrBlank()) {
            PlanDetails.DEFAULT_FEATURES
        } else {
            PlanDetails.parseFeatures(featStr)
        }

        // isActive is always true for the cached plan; it is not stored by savePlanDetails.
        return PlanDetails(
            id = id,
            planName = name,
            amountInr = amount,
            durationMonths = months,
            description = desc,
            features = feats,
            isActive = true
        )
    }

    /**
     * Negative hide times are clamped, so a planBoxHideSecond of -3 is stored as 0.
     */
    fun saveAppConfig(appConfig: AppConfig) {
        prefs.edit()
            .putString(KEY_APP_SUPPORT_EMAIL, appConfig.supportEmail.trim())
            .putInt(KEY_APP_IS_ALLOW_SIGN_OUT, appConfig.isAllowSignOut)
            .putString(KEY_APP_GOOGLE_WEB_CLIENT_ID, appConfig.googleWebClientId.trim())
            .putInt(KEY_APP_PLAN_BOX_HIDE_SECOND, appConfig.planBoxHideSecond.coerceAtLeast(0))
            .apply()
    }

    /**
     * Every field has a fallback: a blank email becomes the default address, and any sign-out
     * value other than 1, such as 2, is read as 0.
     */
    fun getCachedAppConfig(): AppConfig {
        val savedEmail = prefs.getString(KEY_APP_SUPPORT_EMAIL, "support@mail.example")?.trim()
        val savedSignOut = prefs.getInt(KEY_APP_IS_ALLOW_SIGN_OUT, 1)
        val savedClientId = prefs.getString(KEY_APP_GOOGLE_WEB_CLIENT_ID, "")?.trim().orEmpty()
        val savedDelay = prefs.getInt(KEY_APP_PLAN_BOX_HIDE_SECOND, 6).coerceAtLeast(0)
        return AppConfig(
            supportEmail = savedEmail?.takeIf { it.isNotBlank() } ?: "support@mail.example",
            isAllowSignOut = if (savedSignOut == 1) 1 else 0,
            googleWebClientId = savedClientId,
            planBoxHideSecond = savedDelay
        )
    }

    /**
     * An empty list returns without writing, so the previous cache, or the defaults if none, keep
     * being served.
     */
    fun saveLegalPolicies(policies: List<LegalPolicyItem>) {
        if (policies.isEmpty()) return
        // If building the JSON throws, nothing is written, leaving the earlier stored array in
        // place.
        try {
            val array = JSONArray()
            policies.forEach { item ->
                val obj = JSONObject()
                obj.put("id", item.id)
                obj.put("policyKey", item.policyKey)
                obj.put("title", item.title)
                obj.put("subtitle", item.subtitle)
                obj.put("content", item.content)
                obj.put("displayOrder", item.displayOrder)
                obj.put("isActive", item.isActive)
                array.put(obj)
            }
            prefs.edit().putString(KEY_LEGAL_POLICIES_JSON, array.toString()).apply()
        } catch (e: Exception) {
            // Ignored; the previous cache is kept
        }
    }

    /**
     * Falls back to DEFAULT_POLICIES when nothing is stored, the JSON fails to parse, or the array
     * is empty.
     */
    fun getCachedLegalPolicies(): List<LegalPolicyItem> {
        val jsonStr = prefs.getString(KEY_LEGAL_POLICIES_JSON, null)
        if (jsonStr.isNullOrBlank()) return LegalPolicyItem.DEFAULT_POLICIES
        return try {
            val array = JSONArray(jsonStr)
            val list = mutableListOf<LegalPolicyItem>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                list.add(
                    LegalPolicyItem(
                        id = obj.optLong("id", (i + 1).toLong()),
                        policyKey = obj.optString("policyKey", "POLICY_${i + 1}"),
                        title = obj.optString("title", "Policy"),
                        subtitle = obj.optString("subtitle", ""),
                        content = obj.optString("content", ""),
                        displayOrder = obj.optInt("displayOrder", i + 1),
                        isActive = obj.optBoolean("isActive", true)
                    )
                )
            }
            list.takeIf { it.isNotEmpty() } ?: LegalPolicyItem.DEFAULT_POLICIES
        } catch (e: Exception) {
            LegalPolicyItem.DEFAULT_POLICIES
        }
    }

    fun saveActiveAppVersion(versionInfo: AppVersionInfo) {
        prefs.edit()
            .putLong(KEY_ACTIVE_APP_VERSION_ROWID, versionInfo.rowId)
            .putString(KEY_ACTIVE_APP_VERSION_NAME, versionInfo.versionName.trim())
            .apply()
    }

    /**
     * Without a saved entry this returns rowId 1 and name "1.0"; a blank saved name also becomes
     * "1.0".
     */
    fun getCachedActiveAppVersion(): AppVersionInfo {
        val rowId = prefs.getLong(KEY_ACTIVE_APP_VERSION_ROWID, 1L)
        val name = prefs.getString(KEY_ACTIVE_APP_VERSION_NAME, "1.0")?.trim()
            ?.takeIf { it.isNotBlank() } ?: "1.0"
        return AppVersionInfo(rowId, name, 1)
    }

    /**
     * Changes only the stored version string, which getSavedSession returns in the next restored
     * UserAccount.
     */
    fun saveUserCurrentVersion(version: String) {
        prefs.edit()
            .putString(KEY_USER_CURRENT_VERSION, version.trim())
            .apply()
    }

    /**
     * Returns null when no username is stored or the stored active flag is 0; any other flag value
     * restores the session.
     */
    fun getSavedSession(): UserAccount? {
        val username = prefs.getString(KEY_LOGGED_IN_USER, null) ?: return null
        val id = prefs.getLong(KEY_USER_ID, 1L)
        val createdAt = prefs.getString(KEY_USER_CREATED_AT, "") ?: ""
        val isActive = prefs.getInt(KEY_USER_IS_ACTIVE, 1)
        val currentVersion = prefs.getString(KEY_USER_CURRENT_VERSION, "1.0")?.trim()
            ?.takeIf { it.isNotBlank() } ?: "1.0"

        if (isActive == 0) return null // If blocked/inactive locally, treat as logged out

        // The hash and salt fields are blank because they are never written to preferences.
        return UserAccount(
            id = id,
            username = username,
            passwordHash = "",
            salt = "",
            createdAt = createdAt,
            isActive = isActive,
            currentVersion = currentVersion
        )
    }

    companion object {
        /**
         * Used both as the getConfig fallback and as the value saveConfig stores in place of a
         * non-https URL.
         */
        const val DEFAULT_WORKER_URL = "https://auth-worker.example"
        
        // Public Razorpay API key id
        const val PUBLIC_RAZORPAY_KEY_ID = "YOUR_RAZORPAY_KEY_ID"
        
        /**
         * Renaming the file or any key below makes earlier cached values unreachable, since reads
         * then fall back to defaults.
         */
        private const val PREFS_NAME = "cloudflare_d1_prefs"
        private const val KEY_WORKER_URL = "cf_worker_url"
        
        private const val KEY_LOGGED_IN_USER = "cf_logged_in_username"
        private const val KEY_USER_ID = "cf_user_id"
        private const val KEY_USER_CREATED_AT = "cf_user_created_at"
        private const val KEY_USER_IS_ACTIVE = "cf_user_is_active"
        private const val KEY_USER_CURRENT_VERSION = "cf_user_current_version"

        /**
         * These seven keys are removed in three places, saveSession, clearSession and
         * clearSubscription, so a new subscription key must be added to all three lists.
         */
        private const val KEY_SUB_USERNAME = "cf_sub_username"
        private const val KEY_SUB_PLAN = "cf_sub_plan"
        private const val KEY_SUB_DURATION_MONTHS = "cf_sub_duration_months"
        private const val KEY_SUB_AMOUNT_INR = "cf_sub_amount_inr"
        private const val KEY_SUB_PAYMENT_ID = "cf_sub_payment_id"
        private const val KEY_SUB_EXPIRES_AT = "cf_sub_expires_at"
        private const val KEY_SUB_IS_ACTIVE = "cf_sub_is_active"

        private const val KEY_PLAN_ID = "cf_plan_id"
        private const val KEY_PLAN_NAME = "cf_plan_name"
        private const val KEY_PLAN_AMOUNT_INR = "cf_plan_amount_inr"
        private const val KEY_PLAN_DURATION_MONTHS = "cf_plan_duration_months"
        private const val KEY_PLAN_DESCRIPTION = "cf_plan_description"
        private const val KEY_PLAN_FEATURES = "cf_plan_features"

        private const val KEY_APP_SUPPORT_EMAIL = "cf_app_support_email"
        private const val KEY_APP_IS_ALLOW_SIGN_OUT = "cf_app_is_allow_sign_out"
        private const val KEY_APP_GOOGLE_WEB_CLIENT_ID = "cf_app_google_web_client_id"
        private const val KEY_APP_PLAN_BOX_HIDE_SECOND = "cf_app_plan_box_hide_second"
        private const val KEY_LEGAL_POLICIES_JSON = "cf_legal_policies_json"
        private const val KEY_ACTIVE_APP_VERSION_ROWID = "cf_active_app_version_rowid"
        private const val KEY_ACTIVE_APP_VERSION_NAME = "cf_active_app_version_name"
    }
}
