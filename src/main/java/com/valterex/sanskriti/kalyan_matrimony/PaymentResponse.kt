/*
 * Receives BillDesk payment callbacks. Only paymentStatus acts: it forwards the status string to
 * TransactionStatus as the "status" extra and closes the payment activity it was given, while the
 * other callbacks just log. It is Parcelable so it can travel inside an Intent, but no state goes
 * into the parcel.
 */
package com.valterex.sanskriti.kalyan_matrimony

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.billdesk.sdk.LibraryPaymentStatusProtocol
import io.flutter.view.FlutterNativeView

class PaymentResponse() : LibraryPaymentStatusProtocol, Parcelable {

    var backgroundFlutterView: FlutterNativeView? = null

    constructor(parcel: Parcel): this() {
    }

    override fun cancelTransaction() {
        Log.d("PaymentResponse", "cancelTransaction() called")
    }

    override fun onError(e: Exception) {
        Log.d("PaymentResponse", "onError() called with: e = [$e]")
    }


    override fun paymentStatus(status: String?, context: Activity?) {

        Log.v("PaymentResponse", "paymentStatus(String status, Activity context)....::::status:::::"+status)

        val intent: Intent = Intent(context,TransactionStatus::class.java)

        intent.putExtra("status",status)
        context?.startActivity(intent)

        // Finished after the start call, so TransactionStatus takes the place of the payment
        // screen on the back stack.
        if (context != null) {
            context.finish()
        }

    }

    override fun tryAgain() {
        Log.d("PaymentResponse", "tryAgain() called")

    }


    companion object CREATOR : Parcelable.Creator<PaymentResponse> {
        override fun createFromParcel(parcel: Parcel): PaymentResponse {
            return PaymentResponse(parcel)
        }

        override fun newArray(size: Int): Array<PaymentResponse?> {
            return arrayOfNulls(size)
        }
    }


    /**
     * Writes nothing, so createFromParcel gives a fresh instance with backgroundFlutterView null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        Log.v("PaymentResponse", "writeToParcel(Parcel dest, int flags)....")
    }

    override fun describeContents(): Int {
        return 0
    }


}
