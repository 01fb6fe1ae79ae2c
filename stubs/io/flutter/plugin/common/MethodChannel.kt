// Stand-in for the Flutter engine's method channel: the Flutter engine is a host and is not
// rebuilt. Calls from the app go to FlutterView.dartSide; calls to it come from FlutterView.callFromDart.
package io.flutter.plugin.common

import io.flutter.view.FlutterView

class MethodChannel(private val view: FlutterView, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler) {
        view.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        // Synchronous here, whereas the engine delivers calls to Dart asynchronously.
        FlutterView.dartSide(name, method, arguments)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}

/** A call from the Dart side: the method's name and its arguments. */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>)[key] as T?
}
