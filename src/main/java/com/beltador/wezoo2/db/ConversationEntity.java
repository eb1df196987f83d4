/*
 * Holds one conversation row as plain fields with getters and setters. It is filled either field
 * by field from a database cursor or in one step from a JSONObject whose keys match the table's
 * column names.
 */
package com.beltador.wezoo2.db;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationEntity    {

    /**
     * Declared long, yet the JSON constructor and ConvDBHelper's cursor mapping both parse it with
     * Integer.parseInt, so those paths only produce values in the int range.
     */
    private long conversation_id;
    public long message_id;
    private String uid;
    private String other_uid;
    /**
     * Filled from the JSON key and table column named "gender", not "gender1".
     */
    private String gender1;
    private String gender2;
    private String recipient_uid;
    private String last_online;
    public String nickname;
    private String thumb;
    private String last_content;
    /**
     * ConvDBHelper.updateConvRead stores 1 for this column in the table; other values come from
     * JSON or from insertData.
     */
    private int last_message_read;
    private String last_content_date;
    private String birthday;
    private String picture;


    public long getConversation_id() {return conversation_id; }
    public long getMessage_id() {return message_id; }
    public String getUid() {return uid; }
    public String getOther_uid() {return other_uid; }
    public String getGender1() {return gender1; }
    public String getGender2() {return gender2; }
    public String getRecipient_uid() {return recipient_uid; }
    public String getLast_online() {return last_online; }
    public String getNickname() {return nickname; }
    public String getThumb() {return thumb; }
    public String getLast_content() {return last_content; }
    public int getLast_message_read() {return last_message_read; }
    public String getLast_content_date() {return last_content_date; }
    public String getBirthday() {return birthday; }
    public String getPicture() { return  picture; }

    public void setConversation_id(long id){ conversation_id=id; }
    public void setMessage_id(long id) {message_id = id; }
    public void setUid(String s) {uid = s; }
    public void setOther_uid(String s) {other_uid = s; }
    public void setGender1(String s) {gender1 =s; }
    public void setGender2(String s) {gender2 =s; }
    public void setRecipient_uid(String s) {recipient_uid = s; }
    public void setLast_online(String s) {last_online = s; }
    public void setNickname(String s) {nickname = s; }
    public void setThumb(String s) {thumb = s; }
    public void setLast_content(String s) {last_content = s; }
    public void setLast_message_read(int i) {last_message_read = i; }
    public void setLast_content_date(String s) {last_content_date = s; }
    public void setBirthday(String s) {birthday = s; }
    public void setPicture(String s) {picture = s; }

    public ConversationEntity() {}

    /**
     * Each key is read with getString or getInt, which throw JSONException when the key is
     * missing, so a missing key aborts construction. conversation_id and last_message_read are
     * read as strings and then parsed. A numeric 7 works, because getString coerces it to "7",
     * while text such as "" makes parseInt throw an undeclared NumberFormatException.
     */
    public ConversationEntity(JSONObject jsonObject) throws JSONException {

        conversation_id = Integer.parseInt(jsonObject.getString("conversation_id"));
        // getInt accepts a number or a numeric string and throws JSONException for anything else.
        message_id = jsonObject.getInt("message_id");
        uid = jsonObject.getString("uid");
        other_uid = jsonObject.getString("other_uid");
        gender1 = jsonObject.getString("gender");
        gender2 = jsonObject.getString("gender2");
        recipient_uid = jsonObject.getString("recipient_uid");
        last_online = jsonObject.getString("last_online");
        nickname = jsonObject.getString("nickname");
        thumb = jsonObject.getString("thumb");
        last_content = jsonObject.getString("last_content");
        last_message_read = Integer.parseInt( jsonObject.getString("last_message_read"));
        last_content_date = jsonObject.getString("last_content_date");
        birthday = jsonObject.getString("birthday");
        picture = jsonObject.getString("picture");


    }


}
