/*
 * Runs the chat flows against local XMPP and chat servers loaded with fixed data. The tests cover
 * starting the chat screen, loading history, sending and receiving, the report and upgrade paths,
 * and a failed history request.
 */
package com.valterex.sanskriti

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import com.valterex.sanskriti.kalyan_matrimony.ChatMessageActivity
import org.jivesoftware.smack.filter.MessageWithBodiesFilter
import org.jivesoftware.smack.packet.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Runs against the servers that stubs/start.sh starts with stubs/chatdata.json. */
@RunWith(RobolectricTestRunner::class)
class StartAndChatTest : FlutterSide() {

    @Test
    fun startOpensTheChatWithItsExtrasAndLogsIn() {
        val extras = extras("1001", "alice@example.com", "1002", "bob@localhost")
        call("chat", extras)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ChatMessageActivity::class.java.name, started.component!!.className)
        // Every extra passed on the channel arrives unchanged as a string extra.
        assertEquals(extras, extras.keys.associateWith { started.getStringExtra(it) })
        // An unknown method name gets notImplemented, which callFromDart returns as that string.
        assertEquals("notImplemented", call("logout", null))
        login("alice@localhost", "alice-secret")
    }

    @Test
    fun historySendReceiveAndReport() {
        login("alice@localhost", "alice-secret")
        // Bob logs in directly, without the channel, to act as the partner.
        val bob = ChatConnection("bob@localhost", "bob-secret", "127.0.0.1").apply { login() }
        // Bob's listener runs on a Smack thread while the test reads the list, hence a thread-safe
        // list.
        val bobGot = java.util.concurrent.CopyOnWriteArrayList<String>()
        bob.connection.addAsyncStanzaListener({ bobGot += (it as Message).body }, MessageWithBodiesFilter.INSTANCE)
        try {
            val chat = openChat(extras("1001", "alice@example.com", "1002", "bob@localhost"))
            val adapter = ChatMessageActivity.chatAdapter!!
            // The two history messages from the data, in this order.
            assertEquals(listOf("Namaste Bob, I liked your profile.", "Namaste Alice, thank you!"), adapter.messages.map { it.body })
            val list: ListView = chat.findViewById(R.id.msgListView)
            val gravity = { row: Int -> (adapter.getView(row, null, list) as LinearLayout).gravity and Gravity.HORIZONTAL_GRAVITY_MASK }
            // Alice's own first message is expected on the right and Bob's reply on the left.
            assertEquals(listOf(Gravity.RIGHT, Gravity.LEFT), listOf(gravity(0), gravity(1)))

            send(chat, "Shall we talk on Sunday?")
            assertTrue(adapter.messages.last().isMine)
            // Delivery is asynchronous, so the test polls for it.
            waitFor("Bob to get the message") { "Shall we talk on Sunday?" in bobGot }

            bob.sendMessage("alice@localhost", "Yes, Sunday suits me.")
            // received posts to the main looper, which waitFor idles on each check.
            waitFor("Alice's list to show the answer") { adapter.messages.last().body == "Yes, Sunday suits me." }
            assertFalse(adapter.messages.last().isMine)

            // The logo reports the partner's toProfileId and closes the chat, which is expected to
            // reset isOn and currentUser.
            chat.findViewById<View>(R.id.logo_img).performClick()
            assertEquals("fromReport" to "KM1002", calls.last())
            assertTrue(chat.isFinishing)
            assertEquals(false, ChatMessageActivity.isOn)
            assertEquals("", ChatMessageActivity.currentUser)
        } finally {
            bob.connection.disconnect()
        }
    }

    @Test
    fun emptyHistoryShowsNoMessages() {
        val chat = openChat(extras("1001", "alice@example.com", "1003", "carol@localhost"))
        // Carol has no history, so the empty-list text is shown.
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.no_msg_txt).visibility)
        assertEquals(0, ChatMessageActivity.chatAdapter!!.count)
    }

    @Test
    fun userWhoMayNotInitiateIsAskedToUpgrade() {
        // In the data, user 1002 may not start a chat with 1001.
        val chat = openChat(extras("1002", "bob@example.com", "1001", "alice@localhost"))
        // Blank text and text with a leading space both raise the Alert dialog, not the upgrade
        // prompt.
        send(chat, "")
        assertEquals("Alert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        send(chat, " hello")
        assertEquals("Alert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        send(chat, "Hello Alice")
        val upgrade: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Upgrade", shadowOf(upgrade).title)
        // Confirming the upgrade asks the Flutter side for the plan screen with the partner's
        // profile id and closes the chat.
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs pending main-thread work before checking calls.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("myplan" to "KM1001", calls.last())
        assertTrue(chat.isFinishing)
    }

    @Test
    fun failedHistoryRequestLeavesTheScreenOpen() {
        val chat = openChat(extras("1001", "nobody@example.com", "1002", "bob@localhost"))
        assertFalse(chat.isFinishing)
        assertFalse(chat.canIntiate)
    }
}
