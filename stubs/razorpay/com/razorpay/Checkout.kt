// Stand-in for the Razorpay checkout SDK (billing service, not rebuilt here). It takes no
// payment: every checkout answers unpaid, through the opening activity's onPaymentError.
package com.razorpay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class Checkout {
    private var keyId: String = ""

    fun setKeyID(keyId: String) {
        this.keyId = keyId
    }

    /**
     * Answers on the main thread after the call returns, as a checkout screen would.
     */
    fun open(activity: Activity, options: JSONObject) {
        val listener = activity as? PaymentResultListener ?: return
        Handler(Looper.getMainLooper()).post {
            listener.onPaymentError(UNPAID, "Payment not completed: billing stand-in (key $keyId, amount ${options.optLong("amount")})")
        }
    }

    private companion object {
        const val UNPAID = 2
    }
}
