/*
 * Hosts the Compose UI and relays Razorpay checkout results to AuthViewModel. Both activity-scoped
 * view models go to HomeScreen, so the screen and the payment callbacks share one AuthViewModel.
 * Every resume re-verifies the session and subscription, and failures report a fixed message
 * rather than the gateway's response text.
 */
package com.example

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.example.ui.screens.HomeScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.viewmodel.AuthViewModel
import com.example.viewmodel.TetherViewModel
import com.razorpay.PaymentResultListener

class MainActivity : ComponentActivity(), PaymentResultListener {
    private val tetherViewModel: TetherViewModel by viewModels()
    private val authViewModel: AuthViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MyApplicationTheme(true) {
                HomeScreen(
                    viewModel = tetherViewModel,
                    authViewModel = authViewModel
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        authViewModel.verifyActiveSessionAndSubscription()
    }

    override fun onPaymentSuccess(razorpayPaymentId: String?) {
        val paymentId = razorpayPaymentId
        // A null or blank payment id counts as a failure and takes the error path with code 0.
        if (paymentId.isNullOrBlank()) {
            authViewModel.onPaymentError(0, "Payment failed")
            return
        }
        // The plan name is read before onPaymentSuccess runs, so the toast names the plan as it
        // stood at payment.
        val plan = authViewModel.uiState.value.planDetails.planName
        authViewModel.onPaymentSuccess(paymentId)
        Toast.makeText(this, "Payment Successful! $plan activated.", Toast.LENGTH_LONG).show()
    }

    override fun onPaymentError(code: Int, response: String?) {
        authViewModel.onPaymentError(code, "Payment failed")
    }
}
