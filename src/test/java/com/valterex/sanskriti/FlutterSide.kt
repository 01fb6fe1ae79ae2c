/*
 * Base for Robolectric tests that play the Flutter side. Before each test it routes the app's
 * outgoing channel calls into calls and starts MainActivity. Helpers then call the channel, open
 * the activity started last, tap views and poll with waitFor. After each test the static chat
 * connection is dropped.
 */
package com.valterex.sanskriti

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.valterex.sanskriti.kalyan_matrimony.ChatMessageActivity
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import io.flutter.view.FlutterView

/** Plays the Flutter side: starts MainActivity as the app does and records each call the app makes on its channel. */
abstract class FlutterSide {
    val calls = ArrayList<Pair<String, Any?>>()
    lateinit var main: MainActivity

    @Before
    fun startApp() {
        // Creates Picasso's content provider in the test application before MainActivity starts.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        FlutterView.dartSide = { _, method, arguments -> calls += method to arguments }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun logOut() {
        // Disconnects and clears the static, so the next test starts with no logged-in user.
        MainActivity.chatConnection?.connection?.disconnect()
        MainActivity.chatConnection = null
    }

    fun extras(userId: String, email: String, partnerId: String, partnerJid: String) = mapOf(
            "profilePic" to "", "jabberUserName" to partnerJid, "profileName" to "Partner", "toProfileId" to "KM$partnerId",
            "chatUserName" to email.substringBefore('@'), "chatUserId" to userId, "userName" to email)

    fun login(jabberId: String, password: String) {
        // Uses the chat server on the local machine.
        call("login", mapOf("jabberId" to jabberId, "password" to password, "host" to "127.0.0.1"))
        // Login runs on a background thread, so this polls until the connection is authenticated.
        waitFor("$jabberId to log in") { MainActivity.chatConnection?.connection?.isAuthenticated == true }
    }

    /** Opens the chat as the Flutter side does and waits for its history to load. */
    fun openChat(extras: Map<String, String>): ChatMessageActivity {
        call("chat", extras)
        val chat = next(main, ChatMessageActivity::class.java)
        waitFor("the history") { !ShadowDialog.getLatestDialog().isShowing }
        return chat
    }

    fun send(chat: ChatMessageActivity, text: String) {
        chat.findViewById<EditText>(R.id.messageEditText).setText(text)
        tap(chat, "Send")
    }

    fun call(method: String, arguments: Any?) = main.flutterView.callFromDart("com.valterex.sanskriti/native", method, arguments)

    /** Opens the activity that [from] started last, as Android would. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // Robolectric removes the intent from the started list, so each call returns the next one.
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun tap(activity: Activity, text: String) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // single fails the test when no view, or more than one view, shows that text.
        found.single().performClick()
    }

    /**
     * Runs pending main-thread work before each check, so posted work such as incoming chat
     * messages happens. Checks every 20 ms and fails after 15 seconds.
     */
    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}
