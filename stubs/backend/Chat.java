package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Private messages between two members and the conversation list. */
final class Chat {
    private Chat() {
    }

    /** A message as its thread shows it. */
    static JSONObject view(JSONObject m) throws Exception {
        return new JSONObject().put("message_id", m.getLong("message_id")).put("uid", m.getString("from"))
                .put("content", m.getString("content")).put("audio", m.opt("audio"))
                .put("msgThumb", m.opt("msgThumb")).put("msgPicture", m.opt("msgPicture"))
                .put("created", Store.sqlDate(m.getLong("created"))).put("read", m.getBoolean("read") ? "1" : "0");
    }

    /** The viewer's row of a conversation: the partner and the last message. */
    static JSONObject row(Store s, String viewer, List<JSONObject> thread) throws Exception {
        JSONObject last = thread.get(thread.size() - 1);
        String partner = last.getString("from").equals(viewer) ? last.getString("to") : last.getString("from");
        JSONObject m = s.member(partner, viewer);
        return m.put("conversation_id", last.getInt("conversation_id")).put("message_id", last.getLong("message_id"))
                .put("other_uid", partner).put("recipient_uid", last.getString("to"))
                .put("last_content", last.getString("content")).put("last_message_read", last.getBoolean("read") ? 1 : 0)
                .put("last_content_date", Store.sqlDate(last.getLong("created")));
    }

    /** Sends a message; a paying member's first message to someone costs a coin. */
    static JSONObject send(Store s, String from, String to, JSONObject fields) throws Exception {
        if (!s.profiles.containsKey(to)) throw new BackendServer.HttpError(404, "No member " + to);
        if (s.blocked(to, from)) throw new BackendServer.HttpError(403, "BLOCKED");
        JSONObject sender = s.profile(from);
        if (s.conversationId(from, to) == null && sender.optInt("gender", -1) == 0 && sender.optInt("subscription_type") <= 0) {
            if (sender.optInt("coins") <= 0) throw new BackendServer.HttpError(402, "NO_COINS");
            sender.put("coins", sender.optInt("coins") - 1);
        }
        return s.addMessage(from, to, fields);
    }

    static void register(BackendServer server) {
        Store s = server.store;
        server.route("/messages_overview_limited", r -> {
            String viewer = r.caller();
            List<JSONObject> rows = new ArrayList<>();
            int unread = 0;
            for (List<JSONObject> thread : s.threadsOf(viewer)) {
                rows.add(row(s, viewer, thread));
                for (JSONObject m : thread) if (m.getString("to").equals(viewer) && !m.getBoolean("read")) unread++;
            }
            rows.sort((a, b) -> Long.compare(b.optLong("message_id"), a.optLong("message_id")));
            int page = r.param("page") == null ? 0 : Integer.parseInt(r.param("page"));
            return new JSONObject().put("data", Store.page(rows, page)).put("unreadCountMessages", unread);
        });
        // Newest first; opening the thread marks the partner's messages to the viewer read.
        server.route("/previous_conversation", r -> {
            String viewer = r.caller(), partner = r.require("uid");
            List<JSONObject> thread = s.thread(viewer, partner);
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject m : thread) {
                out.add(0, view(m));
                if (m.getString("to").equals(viewer)) m.put("read", true);
            }
            return new JSONObject().put("data", Store.page(out, Integer.parseInt(r.require("page"))));
        });
        server.route("/message", r -> {
            JSONObject fields = new JSONObject().put("content", r.require("content")).put("audio", r.json().opt("audio"));
            return view(send(s, r.caller(), r.require("recipient_uid"), fields));
        });
        server.route("/message_photo", r -> {
            String uid = r.caller();
            byte[] picture = r.parts().get("picture"), thumb = r.parts().get("thumb"), to = r.parts().get("recipient_uid");
            if (picture == null || to == null) throw new BackendServer.HttpError(400, "Missing picture or recipient");
            String name = "chat_pictures/" + uid + "/" + System.currentTimeMillis();
            String big = FileStore.put(s, r.base, name + ".jpg", picture);
            JSONObject fields = new JSONObject().put("content", "").put("msgPicture", big)
                    .put("msgThumb", thumb == null ? big : FileStore.put(s, r.base, name + "_thumb.jpg", thumb));
            return view(send(s, uid, new String(to, "UTF-8"), fields));
        });
        server.route("/remove_conversation_full", r -> {
            String viewer = r.caller(), partner = r.require("recipient_uid");
            Integer id = s.conversationId(viewer, partner);
            if (id == null || !String.valueOf(id).equals(r.require("conversation_id"))) {
                throw new BackendServer.HttpError(404, "No conversation");
            }
            s.messages.removeIf(m -> m.optInt("conversation_id") == id);
            return new JSONObject();
        });
    }
}
