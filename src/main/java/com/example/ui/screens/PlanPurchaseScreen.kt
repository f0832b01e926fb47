/*
 * Shows the plan held in AuthUiState and starts its checkout. On entry it asks the view model to
 * reload the plan details. Everything drawn (loading bar, expiry notice, plan card, payment error,
 * pay button state) is read back from the collected uiState, so the screen keeps no state of its
 * own. The pay button passes the hosting Activity to the view model's checkout call, and the
 * sign-out button and legal footer follow at the end of the same column.
 */
package com.example.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.SpeedGreen
import com.example.ui.theme.TurboAmber
import com.example.viewmodel.AuthViewModel

/**
 * The plan from the server and its checkout, for a signed-in user without an active subscription.
 */
@Composable
fun PlanPurchaseScreen(authViewModel: AuthViewModel) {
    val uiState by authViewModel.uiState.collectAsState()
    // This is a precondition: LocalContext must be the Activity itself, because the checkout call
    // takes one. Any other Context makes this cast throw.
    val activity = LocalContext.current as Activity
    // plan is read from the state on each recomposition, so while a refresh runs the card shows
    // whatever planDetails currently holds.
    val plan = uiState.planDetails

    // With the key Unit, the refresh runs once each time the screen enters composition, not on
    // every recomposition. Leaving for another screen and coming back runs it again.
    LaunchedEffect(Unit) { authViewModel.refreshPlanDetails() }

    ScreenColumn {
        Text(
            text = "Choose Your Plan",
            color = ElectricCyan,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )

        if (uiState.isLoadingPlan) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().testTag("plan_loading"), color = ElectricCyan)
        }

        if (uiState.isPlanExpired) {
            Text(
                text = "Your subscription has expired. Renew to continue using the accelerator.",
                modifier = Modifier.fillMaxWidth().testTag("plan_expired_notice"),
                color = TurboAmber,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        Card(
            modifier = Modifier.fillMaxWidth().testTag("plan_card"),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = plan.planName,
                    modifier = Modifier.testTag("plan_name"),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                // The price and the monthly equivalent are both printed as the state holds them.
                // Neither is computed from the other on this screen.
                Text(
                    text = "₹${plan.amountInr} / ${plan.durationLabel}",
                    modifier = Modifier.testTag("plan_price"),
                    color = ElectricCyan,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
                Text(
                    text = "Just ₹${plan.monthlyEquivalentInr} per month",
                    modifier = Modifier.testTag("plan_monthly"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = plan.description,
                    modifier = Modifier.testTag("plan_description"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Each feature string gets one row with a tick. An empty list leaves the card
                // without feature rows.
                plan.features.forEach { feature ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = SpeedGreen
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = feature,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }

        // The error line appears only while paymentErrorMessage is non-null. Dismissing calls
        // clearPaymentError, and the line goes away once the state no longer holds the message.
        uiState.paymentErrorMessage?.let { message ->
            DismissibleError(message, "payment_error", "dismiss_payment_error", authViewModel::clearPaymentError, ComposableSingletonsPlanPurchaseScreen.dismissIcon)
        }

        // The button is disabled while isProcessingPayment is true, so a second checkout cannot
        // start from it during one, and the spinner shows for the same span. The amount on the
        // button is the same amountInr shown on the card.
        Button(
            onClick = { authViewModel.launchRazorpayCheckout(activity) },
            modifier = Modifier.fillMaxWidth().testTag("pay_button"),
            enabled = !uiState.isProcessingPayment,
            colors = ButtonDefaults.buttonColors(containerColor = ElectricCyan)
        ) {
            if (uiState.isProcessingPayment) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(text = "Pay ₹${plan.amountInr}", fontWeight = FontWeight.Bold)
        }

        // The sign-out button appears only when the app config allows signing out.
        if (uiState.appConfig.canSignOut) {
            TextButton(
                onClick = authViewModel::logout,
                modifier = Modifier.testTag("sign_out_button"),
                content = ComposableSingletonsPlanPurchaseScreen.signOutButtonContent
            )
        }

        // The footer and its dialog come last in the scrolling column, below the pay and sign-out
        // buttons.
        LegalFooter(uiState, authViewModel)
    }
}
