/*
 * Bridges the Flutter side to native code through one method-channel handler that dispatches by
 * method name. It logs in to chat or starts the chat, crop or payment activity. Each handled call
 * answers success(null) at once, before the work finishes, and unknown names get notImplemented.
 */
package com.valterex.sanskriti

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.billdesk.sdk.PaymentActivity
import com.valterex.sanskriti.kalyan_matrimony.ChatMessageActivity
import com.valterex.sanskriti.kalyan_matrimony.ImageCropfile
import com.valterex.sanskriti.kalyan_matrimony.PaymentResponse
import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodChannel

/**
 * The app's Flutter activity. The Flutter side calls in over [channel] to log the chat user in and
 * to open the native chat, crop and payment screens; those screens report back on the same channel.
 */
class MainActivity : FlutterActivity() {

    companion object {
        /**
         * Static, so code outside this activity can reach the channel without a reference to it.
         */
        var channel: MethodChannel? = null

        /** The logged-in chat user's XMPP connection. */
        var chatConnection: ChatConnection? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        channel = MethodChannel(flutterView, "com.valterex.sanskriti/native")
        channel!!.setMethodCallHandler { call, result ->
            when (call.method) {
                "login" -> {
                    val jabberId = call.argument<String>("jabberId")!!
                    val password = call.argument<String>("password")!!
                    val host = call.argument<String>("host")!!
                    // Connecting does network I/O, which Android forbids on the main thread.
                    Thread {
                        try {
                            // chatConnection is set before login returns, so it may hold an
                            // unauthenticated connection. After a failure it keeps that
                            // connection.
                            ChatConnection(jabberId, password, host).also { chatConnection = it }.login()
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Chat login failed for $jabberId", e)
                        }
                    }.start()
                    // Flutter is answered before login completes and never learns whether it
                    // failed.
                    result.success(null)
                }
                "chat" -> {
                    val intent = Intent(this, ChatMessageActivity::class.java)
                    // Each argument becomes a string extra, so every value must be a String or
                    // null.
                    for ((key, value) in call.arguments as Map<*, *>) {
                        intent.putExtra(key as String, value as String?)
                    }
                    startActivity(intent)
                    result.success(null)
                }
                "crop" -> {
                    startActivity(Intent(this, ImageCropfile::class.java).putExtra("urlimage", call.arguments as String))
                    result.success(null)
                }
                "payment" -> {
                    startActivity(Intent(this, PaymentActivity::class.java)
                            .putExtra("msg", call.arguments as String)
                            .putExtra("callBack", PaymentResponse()))
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }
}
