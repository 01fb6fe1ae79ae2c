package com.valterex.sanskriti

import android.view.View
import com.fasterxml.jackson.databind.ObjectMapper
import com.valterex.sanskriti.kalyan_matrimony.ChatMessageActivity
import io.flutter.view.FlutterView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/**
 * The README's start example, not one of the tests: it does the Flutter host's part. It launches
 * MainActivity, logs a user of the data file in, opens the chat with a partner, prints what the chat
 * screen lists, sends a message, goes back, and prints each channel call the app makes.
 * Run after stubs/start.sh: mvn test -Dtest=StartExample [-Ddata=FILE -Duser=ID -Dpartner=ID -Dmessage=TEXT]
 */
@RunWith(RobolectricTestRunner::class)
class StartExample : FlutterSide() {

    private fun printRows(chat: ChatMessageActivity) {
        println("Chat screen lists:")
        // no_msg_txt is visible only for an empty history.
        if (chat.findViewById<View>(R.id.no_msg_txt).visibility == View.VISIBLE) println("  (no messages)")
        ChatMessageActivity.chatAdapter?.messages?.forEach {
            println("  " + (if (it.isMine) "me:   " else "them: ") + it.body + "  [" + it.dateAndTime + "]")
        }
    }

    @Test
    fun run() {
        // Replaces FlutterSide's recorder, so calls are printed and the calls list stays empty.
        FlutterView.dartSide = { channel, method, arguments -> println("Channel call on $channel: $method($arguments)") }
        // The path is relative to the working directory.
        val users = ObjectMapper().readTree(File(System.getProperty("data", "stubs/chatdata.json")))["users"]
        // first() throws if the data has no user with that id.
        val user = users.first { it["id"].asText() == System.getProperty("user", "1001") }
        val partner = users.first { it["id"].asText() == System.getProperty("partner", "1002") }

        login(user["jabberId"].asText(), user["password"].asText())
        println("Logged in as " + user["jabberId"].asText())
        val chat = openChat(extras(user["id"].asText(), user["email"].asText(), partner["id"].asText(), partner["jabberId"].asText()))
        printRows(chat)
        // Users who may not start a chat get a dialog instead, which the run prints next.
        send(chat, System.getProperty("message", "Hello from the example"))
        printRows(chat)
        ShadowAlertDialog.getLatestAlertDialog()?.let { if (it.isShowing) println("Dialog shown: " + shadowOf(it).title) }
        // The Up button ends the chat; the resulting channel call is printed by dartSide.
        shadowOf(chat).clickMenuItem(android.R.id.home)
    }
}
