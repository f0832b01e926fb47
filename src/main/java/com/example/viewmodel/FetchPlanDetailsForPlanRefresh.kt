/*
 * Returns d1Client's plan details for plan refresh, passing any null through unchanged.
 */
package com.example.viewmodel

import com.example.cloudflare.PlanDetails

suspend fun fetchPlanDetailsForPlanRefresh( model: AuthViewModel): PlanDetails? {
    return model.d1Client.fetchPlanDetails()
}
