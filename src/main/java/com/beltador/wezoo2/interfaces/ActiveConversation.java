package com.beltador.wezoo2.interfaces;

import java.util.Map;

/**
 * ActiveConversation
 * - used to notify conversations when a message has been read.
 */
public interface ActiveConversation {
    /**
     * Lets a notifier check that the conversation still exists before delivering events.
     */
    boolean isAlive();

    /**
     * The read message arrives as a map of string fields.
     */
    void readMessage(Map<String, String> message);
}
