/*
 * Returns d1Client's active app version for the subscription check, with a null result passed
 * through.
 */
package com.example.viewmodel

import com.example.cloudflare.AppVersionInfo

suspend fun fetchActiveVersionForSubscriptionCheck( model: AuthViewModel): AppVersionInfo? {
    return model.d1Client.fetchActiveAppVersion()
}
