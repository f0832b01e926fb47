/*
 * Lists four outcomes of a subscription check: only Active carries a subscription, and only Error
 * carries a message, which may be null.
 */
package com.example.cloudflare

sealed class SubscriptionStatusResult {
    data class Active(val subscription: UserSubscription) : SubscriptionStatusResult()
    data object Expired : SubscriptionStatusResult()
    data object NoSubscription : SubscriptionStatusResult()
    data class Error(val message: String?) : SubscriptionStatusResult()
}
