/*
 * Returns d1Client's active app version for the version check, passing any null through as is.
 */
package com.example.viewmodel

import com.example.cloudflare.AppVersionInfo

suspend fun fetchActiveVersionForVersionCheck( model: AuthViewModel): AppVersionInfo? {
    return model.d1Client.fetchActiveAppVersion()
}
