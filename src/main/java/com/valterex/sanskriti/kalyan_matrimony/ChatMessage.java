package com.valterex.sanskriti.kalyan_matrimony;

/**
 * One message of a chat: who sent it to whom, its text and id, whether the logged-in user wrote
 * it, and when it was sent.
 */
public class ChatMessage {
    public String sender;
    public String receiver;
    public String body;
    public String msgID;
    public boolean isMine;
    /**
     * Already formatted text. Received messages carry their arrival time as d MMM yyyy HH:mm:ss.
     */
    public String dateAndTime;

    public ChatMessage(String sender, String receiver, String body, String msgID, boolean isMine, String dateAndTime) {
        this.sender = sender;
        this.receiver = receiver;
        this.body = body;
        this.msgID = msgID;
        this.isMine = isMine;
        this.dateAndTime = dateAndTime;
    }

    public boolean isMine() {
        return isMine;
    }
}
