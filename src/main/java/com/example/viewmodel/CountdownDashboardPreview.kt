/*
 * Counts down from totalSeconds, writing the seconds left into the model's UI state once per
 * second, and clears the preview flags when the count ends or when the user is logged out,
 * subscribed, or has dismissed it.
 */
package com.example.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

suspend fun countdownDashboardPreview( totalSeconds: Int, model: AuthViewModel) {
    var counter = totalSeconds
    while (counter > 0) {
        val state = model._uiState.value
        // Break countdown if user has dismissed it early, paid, or logged out
        if (!state.isLoggedIn || state.isSubscriptionActive || model.isPreviewDismissedEarly) {
            model._uiState.update { it.copy(
                isDashboardPreviewActive = false,
                dashboardPreviewRemainingSeconds = 0
            ) }
            return
        }
        // With totalSeconds 3 this shows 3, 2, then 1, and 0 after the loop; zero or less clears
        // at once.
        model._uiState.update { it.copy(
            isDashboardPreviewActive = true,
            dashboardPreviewRemainingSeconds = counter
        ) }
        delay(1000L)
        counter--
    }
    model._uiState.update { it.copy(
        isDashboardPreviewActive = false,
        dashboardPreviewRemainingSeconds = 0
    ) }
}
