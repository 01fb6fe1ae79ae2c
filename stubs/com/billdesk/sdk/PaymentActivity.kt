// Stand-in for the payment SDK, a billing service that is not rebuilt: its screen takes no
// payment and reports a status to the callback it was started with.
package com.billdesk.sdk

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import android.util.Log

/** The callback that the payment screen reports to. */
interface LibraryPaymentStatusProtocol {
    fun paymentStatus(status: String?, context: Activity?)
    fun cancelTransaction()
    fun onError(e: Exception)
    fun tryAgain()
}

/** Started with the payment request ("msg") and the callback ("callBack"); reports [answer] to the callback. */
class PaymentActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("PaymentActivity", "Payment request: " + intent.getStringExtra("msg"))
        val callback = intent.getParcelableExtra<Parcelable>("callBack") as LibraryPaymentStatusProtocol
        callback.paymentStatus(answer, this)
    }

    companion object {
        /** No payment is taken here, so every payment is unpaid; only a test sets another answer. */
        @JvmStatic
        var answer: String? = "unpaid"
    }
}
