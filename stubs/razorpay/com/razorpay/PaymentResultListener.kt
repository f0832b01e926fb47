// Stand-in for the Razorpay checkout SDK's result callback (billing service, not rebuilt here).
package com.razorpay

/**
 * Implemented by the activity that opened the checkout; the result arrives here.
 */
interface PaymentResultListener {
    fun onPaymentSuccess(razorpayPaymentId: String?)
    fun onPaymentError(code: Int, response: String?)
}
