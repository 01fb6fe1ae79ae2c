// Stand-in for the Flutter engine's views: the Flutter engine is a host and is not rebuilt, so no
// Dart code runs. A caller plays the Dart side: callFromDart calls a method on one of the app's
// channels, and dartSide receives each invokeMethod the app makes.
package io.flutter.view

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterView {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Calls [method] on the app's channel [channel] as Dart code would, and returns the app's answer. */
    fun callFromDart(channel: String, method: String, arguments: Any?): Any? {
        var answer: Any? = null
        handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = result
            }

            override fun notImplemented() {
                // Dart code would get a MissingPluginException; this stub returns a marker string.
                answer = "notImplemented"
            }
        })
        return answer
    }

    companion object {
        /** Receives each call the app makes to the Dart side: channel, method and argument; prints it by default. */
        @JvmStatic
        var dartSide: (String, String, Any?) -> Unit = { channel, method, arguments ->
            println("$channel: $method($arguments)")
        }
    }
}

/** The engine's background view; the app only keeps a reference to it. */
class FlutterNativeView
