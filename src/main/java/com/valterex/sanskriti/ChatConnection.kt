/*
 * Wraps one XMPP client connection for the chat user. The constructor configures the connection
 * and registers the incoming-message listener but opens nothing, so login must be called before
 * anything is sent. Incoming messages arrive on a Smack thread and are handed to the main thread,
 * where they are shown only if the open chat screen belongs to their sender.
 */
package com.valterex.sanskriti

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.valterex.sanskriti.kalyan_matrimony.ChatMessage
import com.valterex.sanskriti.kalyan_matrimony.ChatMessageActivity
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.filter.MessageWithBodiesFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smack.util.stringencoder.Base64
import org.jxmpp.jid.impl.JidCreate
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The chat user's XMPP connection: logs in to the server at host, sends chat messages, and adds
 * each incoming message from the partner whose chat screen is open to that screen's list.
 */
class ChatConnection(jabberId: String, password: String, host: String) {

    val connection: XMPPTCPConnection

    init {
        // Installed before any connection is built because SASL login encodes with Smack's Base64,
        // and this setting is process-wide.
        Base64.setEncoder(JavaBase64Encoder)
        val jid = JidCreate.entityBareFrom(jabberId)
        // ifpossible uses TLS when the server offers it and otherwise continues unencrypted.
        connection = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(jid.localpart, password)
                .setXmppDomain(jid.asDomainBareJid())
                .setHostAddress(InetAddress.getByName(host))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
                .build())
        // Registered before connect, so no early message is missed; only message stanzas with a
        // body reach received.
        connection.addAsyncStanzaListener({ received(it as Message) }, MessageWithBodiesFilter.INSTANCE)
    }

    fun login() {
        // Blocks on the network and throws if connecting or authenticating fails, so it must run
        // off the main thread.
        connection.connect().login()
    }

    fun sendMessage(to: String, body: String) {
        try {
            connection.sendStanza(connection.stanzaFactory.buildMessageStanza()
                    .to(to).ofType(Message.Type.chat).setBody(body).build())
        } catch (e: Exception) {
            // A failed send is only logged; the caller gets no signal.
            Log.e("ChatConnection", "Message to $to not sent", e)
        }
    }

    private fun received(message: Message) {
        // The bare JID drops the resource, so it can be compared with
        // ChatMessageActivity.currentUser.
        val from = message.from.asBareJid().toString()
        // The stamp is the arrival time on this device, in its default time zone, not the sender's
        // time.
        val date = SimpleDateFormat("d MMM yyyy HH:mm:ss").format(Date())
        val chatMessage = ChatMessage(from, message.to.toString(), message.body, message.stanzaId, false, date)
        // Smack delivers on its own thread; the list belongs to the main thread.
        Handler(Looper.getMainLooper()).post {
            // Checked when the post runs; a message for a closed chat or another partner is
            // dropped, not kept.
            if (ChatMessageActivity.isOn == true && from == ChatMessageActivity.currentUser) {
                ChatMessageActivity.chatAdapter?.add(chatMessage)
            }
        }
    }
}

/** smack-core brings no Base64 encoder, which SASL login needs. */
private object JavaBase64Encoder : Base64.Encoder {
    override fun decode(string: String): ByteArray = java.util.Base64.getDecoder().decode(string)
    override fun encodeToString(input: ByteArray): String = java.util.Base64.getEncoder().encodeToString(input)
    override fun encodeToStringWithoutPadding(input: ByteArray): String =
            java.util.Base64.getEncoder().withoutPadding().encodeToString(input)
    override fun encode(input: ByteArray): ByteArray = java.util.Base64.getEncoder().encode(input)
}
