package com.beltador.wezoo2.interfaces;

import java.util.Map;

/**
 * ActiveChat
 * - used to notify active chats, about new messages or when a message has been read.
 */
public interface ActiveChat {
    /**
     * Lets a notifier check that the chat screen still exists before delivering events.
     */
    boolean isAlive();

    /**
     * Each message arrives as a map of string fields.
     */
    void newMessage(Map<String, String> message);
    void readMessage(Map<String, String> message);
}
