/*
 * Returns d1Client's active app version for plan refresh, passing a null result through unchanged.
 */
package com.example.viewmodel

import com.example.cloudflare.AppVersionInfo

suspend fun fetchActiveVersionForPlanRefresh( model: AuthViewModel): AppVersionInfo? {
    return model.d1Client.fetchActiveAppVersion()
}
