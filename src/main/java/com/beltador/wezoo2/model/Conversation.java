/*
 * Declares only getters, so implementers supply a read-only set of conversation values: ids as
 * long, the read flag as int, and every other value, dates included, as String.
 */
package com.beltador.wezoo2.model;

/**
 * Data about an individual chat conversation.
 */

public interface Conversation {
    long getConversation_id();
    String getRecipient_uid();
    String getLast_content();
    String getUid();
    String getNickname();
    String getThumb();
    String getPicture();
    String getBirthday();
    String getGender1();
    String getGender2();
    String getLast_online();
    long getMessage_id();
    String getLast_content_date();
    int getLast_message_read();
    String getOther_uid();
}
