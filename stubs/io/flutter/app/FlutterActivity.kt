// Stand-in for the Flutter embedding's activity: the Flutter engine is a host and is not rebuilt,
// so no Dart code runs. A caller plays the Dart side through flutterView (see FlutterView).
package io.flutter.app

import android.app.Activity
import io.flutter.view.FlutterView

open class FlutterActivity : Activity() {
    /** The view the activity's method channels are opened on. */
    val flutterView = FlutterView()
}
