/*
 * Stores conversation summaries in a local SQLite table and reads them back as ConversationEntity
 * objects. ConvDBHelper owns one ConvTableHelper, which creates the table on first open and drops
 * and recreates it when the version rises; every public method gets the writable database through
 * it. insertData keeps one row per conversation_id by looking the id up with selectConversation
 * before choosing insert or update. getData lists all rows newest message first, and the other
 * methods delete rows, mark one message read, or report the highest stored message_id. The
 * row-to-entity mapping appears in both getData and selectConversation and must match the column
 * list in CREATE_TABLE.
 */
package com.beltador.wezoo2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ConvDBHelper {

    /**
     * Created once per ConvDBHelper; the SQLiteOpenHelper it wraps opens the database lazily, on
     * the first getWritableDatabase call, and creates the table then.
     */
    ConvTableHelper tableHelper;

    public ConvDBHelper(Context context) {
        tableHelper = new ConvTableHelper(context);
    }

    // \\\ insert data
    public long insertData(ConversationEntity entity) {
        SQLiteDatabase database = tableHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("message_id" , entity.getMessage_id());
        contentValues.put("conversation_id" , entity.getConversation_id());
        contentValues.put("uid" , entity.getUid());
        contentValues.put( "other_uid" , entity.getOther_uid());
        contentValues.put( "gender"  , entity.getGender1());
        contentValues.put( "gender2"  , entity.getGender2());
        contentValues.put( "recipient_uid" , entity.getRecipient_uid());
        contentValues.put("last_online", entity.getLast_online());
        contentValues.put( "nickname" , entity.getNickname());
        contentValues.put( "thumb"  , entity.getThumb());
        contentValues.put( "last_content"  , entity.getLast_content());
        contentValues.put("last_message_read", entity.getLast_message_read());
        contentValues.put( "last_content_date" , entity.getLast_content_date());
        contentValues.put( "birthday" , entity.getBirthday());
        contentValues.put( "picture"  , entity.getPicture());

        // selectConversation returns null both when no row has this conversation_id and when more
        // than one does, so either case leads to an insert. Example: with conversation 7 stored
        // under message 40, an entity for conversation 7 with message 52 overwrites that row
        // instead of adding a second one.
        if ( selectConversation((int)entity.getConversation_id()) == null){
            // If message_id already belongs to a row of another conversation, the primary key
            // conflict makes the insert fail and return -1.
            long id = database.insert(ConvTableHelper.TABLE_NAME, null, contentValues);
            return id;
        }else {

            // The where clause is built by concatenating the numeric id, and every column of each
            // matching row is overwritten, message_id included.
            database.update(ConvTableHelper.TABLE_NAME, contentValues
                    ,ConvTableHelper.COLUMN_CONVERSATION_ID + "=" + entity.getConversation_id()
                    ,null);
        }

        return -1;
    }

    /**
     * Returns every stored row as an entity, or an empty list when the table is empty.
     */
    public List< ConversationEntity > getData(){

        List< ConversationEntity > entities = new ArrayList<>();
        SQLiteDatabase database = tableHelper.getWritableDatabase();
        // Null columns and selection mean all columns of all rows. Sorting by message_id DESC puts
        // the conversation with the newest message first, e.g. ids 52, 40, 9.
        Cursor c = database.query(
                ConvTableHelper.TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                ConvTableHelper.COLUMN_MESSAGE_ID + " DESC");
        while (c.moveToNext()) {

            ConversationEntity entity = new ConversationEntity();

            // message_id, conversation_id and last_message_read are read as text and parsed, so a
            // NULL or non-numeric value in any of them makes Integer.parseInt throw and the whole
            // call fails.
            entity.setMessage_id(Integer.parseInt(
                    c.getString(c.getColumnIndex(ConvTableHelper.COLUMN_MESSAGE_ID))));

            entity.setConversation_id(Integer.parseInt(
                    c.getString(c.getColumnIndex(ConvTableHelper.COLUMN_CONVERSATION_ID))));

            entity.setUid(
                    c.getString(c.getColumnIndex(ConvTableHelper.COLUMN_UID)));

            entity.setOther_uid(
                    c.getString(c.getColumnIndex(ConvTableHelper.COLUMN_OTHER_UID)));

            entity.setGender1(
                    c.getString(c.getColumnIndex(ConvTableHelper.COLUMN_GENDER1)));

            entity.setGender2(
                    c.getString(c.getColumnIndex(ConvTableHelper.COLUMN_GENDER2)));

            entity.setRecipient_uid(
                    c.getString(c.getColumnIndex(ConvTableHelper.COLUMN_RECIPIENT_UID)));

            entity.setLast_online(
                    c.getString(c.getColumnIndex(ConvTableHelper.COLUMN_LAST_ONLINE)));

            entity.setNickname(
                    c.getString(c.getColumnIndex(ConvTableHelper.COLUMN_NICKNAME)));

            entity.setThumb(
                    c.getString(c.getColumnIndex(ConvTableHelper.COLUMN_THUMB)));

            entity.setLast_content(
                    c.getString(c.getColumnIndex(ConvTableHelper.COLUMN_LAST_CONTENT)));

            entity.setLast_message_read(Integer.parseInt(
                    c.getString(c.getColumnIndex(ConvTableHelper.COLUMN_LAST_MESSAGE_READ))));

            entity.setLast_content_date(
                    c.getString(c.getColumnIndex(ConvTableHelper.COLUMN_LAST_CONTENT_DATE)));

            entity.setBirthday(
                    c.getString(c.getColumnIndex(ConvTableHelper.COLUMN_BIRTHDAY)));

            entity.setPicture(
                    c.getString(c.getColumnIndex(ConvTableHelper.COLUMN_PICTURE)));


            entities.add(entity);
        }
        c.close();

        return entities;
    }

    /**
     * Removes every row with the given conversation_id, passing the id as a bound argument, and
     * returns how many rows were removed, 0 when none matched.
     */
    public int deleteConv(int id){
        SQLiteDatabase database = tableHelper.getWritableDatabase();
        String whereClause = ConvTableHelper.COLUMN_CONVERSATION_ID + "=?";
        String[] args = {String.valueOf(id)};
        int count = database.delete(
                ConvTableHelper.TABLE_NAME,
                whereClause,
                args);
        return count;
    }

    /**
     * Looks up one conversation and maps its row the same way getData does. It returns an entity
     * only when exactly one row matches; zero or several matches give null.
     */
    public ConversationEntity selectConversation(int id){
        SQLiteDatabase db = tableHelper.getWritableDatabase();
        String selection = "conversation_id = " + String.valueOf(id);
        Cursor c1 =	db.query(ConvTableHelper.TABLE_NAME, null, selection , null, null, null, null);

        // The cursor must be positioned before columns are read. On an empty result this just
        // returns false, and the count check below sends control to the null return.
        c1.moveToFirst();
        if (c1.getCount() == 1){
            ConversationEntity entity = new ConversationEntity();
            entity.setMessage_id(Integer.parseInt(
                    c1.getString(c1.getColumnIndex(ConvTableHelper.COLUMN_MESSAGE_ID))));

            entity.setConversation_id(Integer.parseInt(
                    c1.getString(c1.getColumnIndex(ConvTableHelper.COLUMN_CONVERSATION_ID))));

            entity.setUid(
                    c1.getString(c1.getColumnIndex(ConvTableHelper.COLUMN_UID)));

            entity.setOther_uid(
                    c1.getString(c1.getColumnIndex(ConvTableHelper.COLUMN_OTHER_UID)));

            entity.setGender1(
                    c1.getString(c1.getColumnIndex(ConvTableHelper.COLUMN_GENDER1)));

            entity.setGender2(
                    c1.getString(c1.getColumnIndex(ConvTableHelper.COLUMN_GENDER2)));

            entity.setRecipient_uid(
                    c1.getString(c1.getColumnIndex(ConvTableHelper.COLUMN_RECIPIENT_UID)));

            entity.setLast_online(
                    c1.getString(c1.getColumnIndex(ConvTableHelper.COLUMN_LAST_ONLINE)));

            entity.setNickname(
                    c1.getString(c1.getColumnIndex(ConvTableHelper.COLUMN_NICKNAME)));

            entity.setThumb(
                    c1.getString(c1.getColumnIndex(ConvTableHelper.COLUMN_THUMB)));

            entity.setLast_content(
                    c1.getString(c1.getColumnIndex(ConvTableHelper.COLUMN_LAST_CONTENT)));

            entity.setLast_message_read(Integer.parseInt(
                    c1.getString(c1.getColumnIndex(ConvTableHelper.COLUMN_LAST_MESSAGE_READ))));

            entity.setLast_content_date(
                    c1.getString(c1.getColumnIndex(ConvTableHelper.COLUMN_LAST_CONTENT_DATE)));

            entity.setBirthday(
                    c1.getString(c1.getColumnIndex(ConvTableHelper.COLUMN_BIRTHDAY)));

            entity.setPicture(
                    c1.getString(c1.getColumnIndex(ConvTableHelper.COLUMN_PICTURE)));

            // Both return paths close the cursor before returning.
            c1.close();
            return entity;


        }
        c1.close();
        return null;
    }

    /**
     * Returns the largest message_id stored in the table.
     */
    public int getMaxId(){
        SQLiteDatabase database = tableHelper.getWritableDatabase();
        // An aggregate without GROUP BY yields exactly one row, so the count check passes. On an
        // empty table that row holds NULL rather than a number.
        Cursor c = database.rawQuery("SELECT MAX(message_id) AS MAXID FROM conversations_table;", null);
        int maxid = -1;
        c.moveToFirst();
        if (c.getCount() == 1){
            maxid = c.getInt(0);

        }
        c.close();
        return  maxid;
    }

    /**
     * Sets last_message_read to 1 on the row whose message_id matches. Because message_id is the
     * primary key, at most one row changes, and an unknown id changes none.
     */
    public void updateConvRead(long conversationMessageId){
        SQLiteDatabase database = tableHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put( ConvTableHelper.COLUMN_LAST_MESSAGE_READ, 1);
        String whereArgs =
                ConvTableHelper.COLUMN_MESSAGE_ID + "=?";
        String[] args = {String.valueOf(conversationMessageId)};
        database.update(ConvTableHelper.TABLE_NAME, values, whereArgs, args);
    }

    /**
     * A null where clause deletes every row; the return value is the number removed.
     */
    public int deleteAll(){
        SQLiteDatabase database = tableHelper.getWritableDatabase();
        int count = database.delete(
                ConvTableHelper.TABLE_NAME,
                null,
                null);
        return count;
    }
    // Create Conversations Table Helper

    public final class ConvTableHelper extends SQLiteOpenHelper {

        private Context context;
        private static final String DATABASE_NAME = "KinkyBase";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops
         * the table along with all stored conversations.
         */
        private static final int DATABASE_VERSION = 1;

        /**
         * These names are shared by the reads, deletes and updates above. The literal keys in
         * insertData and the raw query in getMaxId repeat them, so they must change together.
         */
        public static final String TABLE_NAME = "conversations_table";
        public static final String COLUMN_MESSAGE_ID = "message_id";
        public static final String COLUMN_CONVERSATION_ID = "conversation_id";
        public static final String COLUMN_UID = "uid";
        public static final String COLUMN_OTHER_UID = "other_uid";
        public static final String COLUMN_GENDER1 = "gender";
        public static final String COLUMN_GENDER2 = "gender2";
        public static final String COLUMN_RECIPIENT_UID = "recipient_uid";
        public static final String COLUMN_LAST_ONLINE = "last_online";
        public static final String COLUMN_NICKNAME = "nickname";
        public static final String COLUMN_THUMB = "thumb";
        public static final String COLUMN_LAST_CONTENT = "last_content";
        public static final String COLUMN_LAST_MESSAGE_READ = "last_message_read";
        public static final String COLUMN_LAST_CONTENT_DATE = "last_content_date";
        public static final String COLUMN_BIRTHDAY = "birthday";
        public static final String COLUMN_PICTURE = "picture";


        /**
         * Declaring message_id as INTEGER PRIMARY KEY makes it the rowid alias, so it is unique
         * and is the value insert returns. conversation_id has no UNIQUE constraint; only the
         * lookup in insertData keeps it to one row per conversation.
         */
        private static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ("
                        + COLUMN_MESSAGE_ID + " INTEGER PRIMARY KEY , "                //0
                        + COLUMN_CONVERSATION_ID + " INTEGER ,"                        //1
                        + COLUMN_UID + " VARCHAR(255) ,"                               //2
                        + COLUMN_OTHER_UID + " VARCHAR(255) ,"                         //3
                        + COLUMN_GENDER1 + " VARCHAR(255) ,"                         //4
                        + COLUMN_GENDER2 + " VARCHAR(255) ,"                           //5
                        + COLUMN_RECIPIENT_UID + " VARCHAR(255) ,"                     //6
                        + COLUMN_LAST_ONLINE + " VARCHAR(255) ,"                       //7
                        + COLUMN_NICKNAME + " VARCHAR(255) ,"                          //8
                        + COLUMN_THUMB + " VARCHAR(255) ,"                             //9
                        + COLUMN_LAST_CONTENT + " VARCHAR(255) ,"                      //10
                        + COLUMN_LAST_MESSAGE_READ + " INTEGER ,"                      //11
                        + COLUMN_LAST_CONTENT_DATE + " VARCHAR(255) ,"                 //12
                        + COLUMN_BIRTHDAY + " VARCHAR(255) ,"                          //13
                        + COLUMN_PICTURE + " VARCHAR(255)"                             //14
                        + ");";

        private static final String DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * A null CursorFactory selects the default cursors. The database file is not opened here,
         * only on the first getWritableDatabase call.
         */
        public ConvTableHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * SQLiteOpenHelper calls this only when the database has no schema yet. Exceptions are
         * printed and swallowed, so if creation fails the open still succeeds and later queries
         * fail on the missing table.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(CREATE_TABLE);
            }
            catch (Exception e) {                  e.printStackTrace(); }

        }

        /**
         * A version increase drops the table and rebuilds it empty through onCreate; no stored
         * rows are carried over.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                db.execSQL(DROP_TABLE);
                onCreate(db);
            }
            catch (Exception e) { e.printStackTrace(); }

        }
    }
}
