/*
 * Checks ConvDBHelper with three inserts across two conversations. The table must keep one row per
 * conversation with its newest content and list conversation 1 first. It must report 30 as the
 * highest message id, mark read only the row whose message is 30, and be empty after deleteAll.
 */
package com.beltador.wezoo2.db;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConvDBHelperTest {

    /**
     * Only the ids and the content differ between rows. Every row has the same last_content_date,
     * so the expected order cannot come from that date.
     */
    private static ConversationEntity conversation(int conversationId, int messageId, String content) throws Exception {
        return new ConversationEntity(new JSONObject()
                .put("conversation_id", String.valueOf(conversationId)).put("message_id", messageId)
                .put("uid", "partner" + conversationId).put("other_uid", "partner" + conversationId)
                .put("gender", "1").put("gender2", "-1").put("recipient_uid", "me")
                .put("last_online", "2026-12-01 10:00:00").put("nickname", "Partner " + conversationId)
                .put("thumb", "").put("last_content", content).put("last_message_read", "0")
                .put("last_content_date", "2026-12-01 10:00:00").put("birthday", "1990-01-01")
                .put("picture", ""));
    }

    @Test
    public void keepsOneRowPerConversationNewestFirstAndMarksRead() throws Exception {
        ConvDBHelper db = new ConvDBHelper(RuntimeEnvironment.getApplication());
        db.insertData(conversation(1, 10, "hello"));
        db.insertData(conversation(2, 20, "hi"));
        db.insertData(conversation(1, 30, "again"));

        List<ConversationEntity> rows = db.getData();
        assertEquals(2, rows.size());
        assertEquals(1, rows.get(0).getConversation_id());
        assertEquals("again", rows.get(0).getLast_content());
        assertEquals(2, rows.get(1).getConversation_id());
        assertEquals(30, db.getMaxId());

        // Message 30 is conversation 1's latest, so only that row reads 1; conversation 2, with
        // message 20, keeps 0.
        db.updateConvRead(30);
        rows = db.getData();
        assertEquals(1, rows.get(0).getLast_message_read());
        assertEquals(0, rows.get(1).getLast_message_read());

        db.deleteAll();
        assertEquals(0, db.getData().size());
    }
}
