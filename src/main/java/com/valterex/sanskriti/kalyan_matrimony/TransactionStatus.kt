/*
 * Shows the payment result passed in the "status" extra. When the button is pressed, it sends that
 * raw status to Flutter as "message" and then closes.
 */
package com.valterex.sanskriti.kalyan_matrimony

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import com.valterex.sanskriti.MainActivity
import com.valterex.sanskriti.R
import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodChannel

class TransactionStatus : FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MethodChannel(flutterView, "com.valterex.sanskriti/payment")


        var paymentStatus = intent.extras?.getString("status")

        setContentView(R.layout.activity_transaction_status)

        Log.v("TransactionStatus", "paymentStatus"+paymentStatus)

        if(paymentStatus == null)
        {
            val statusText = findViewById<TextView>(R.id.status_text)
            statusText.text = "Payment Transaction is Failed. Please try again later!"
        }
        else
        {
            val statusText = findViewById<TextView>(R.id.status_text)

            // The comparison ignores case, so "SUCCESS" and "Success" both give the completed
            // text. A status containing "again", such as "Try Again", is shown as its own
            // lowercase text, and any other value gets the failure text.
            if(paymentStatus.lowercase() == "success")
            {
                statusText.text = "Payment Transaction is Completed Successfully."
            }
            else if(paymentStatus.lowercase().contains("again"))
            {
                statusText.text = paymentStatus.lowercase()
            }else{
                statusText.text = "Payment Transaction is Failed. Please try again later!"
            }

        }

        findViewById<Button>(R.id.button).setOnClickListener {
            Log.v("TransactionStatus", "Button click  called")

            // A missing status is sent as an empty string rather than null.
            MainActivity.channel?.invokeMethod("message", paymentStatus ?: "")

            finish()
        }
    }
}
