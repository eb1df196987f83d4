/*
 * Holds one chat message in public mutable fields; the constructor stamps messageTime with the
 * current epoch milliseconds and leaves every other field null.
 */
package com.beltador.wezoo2.model;

import java.util.Date;

/**
 * A single chat message.
 */

public class ChatMessage {

    public String messageUser;
    public String messageText;
    public long messageTime;
    public String messageUID;
    public String messageProfilePicture;


    public ChatMessage() {
        this.messageTime = new Date().getTime();
    }
}
