/*
 * Loads legal compliance policies through d1Client and turns a null result into an empty list.
 */
package com.example.viewmodel

import com.example.cloudflare.LegalPolicyItem

suspend fun fetchLegalPoliciesForPlanRefresh( model: AuthViewModel): List<LegalPolicyItem> {
    return model.d1Client.fetchLegalCompliancePolicies().orEmpty()
}
