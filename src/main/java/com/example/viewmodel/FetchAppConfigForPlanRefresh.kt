/*
 * Returns d1Client's app config for plan refresh, passing any null through unchanged.
 */
package com.example.viewmodel

import com.example.cloudflare.AppConfig

suspend fun fetchAppConfigForPlanRefresh( model: AuthViewModel): AppConfig? {
    return model.d1Client.fetchAppConfig()
}
