package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The news feed: posts, likes, comments, removal, reports and blocks. */
final class Feed {
    private Feed() {
    }

    /** A post as the viewer sees it in the feed. */
    static JSONObject view(Store s, JSONObject post, String viewer) throws Exception {
        String id = post.getString("status_update_id"), item = "status_update:" + id;
        JSONObject v = s.member(post.getString("uid"), viewer)
                .put("status_update_id", id).put("content", post.getString("content"))
                .put("image", post.get("image")).put("created", Store.sqlDate(post.getLong("created")))
                .put("like_count", s.likeCount(item)).put("comment_count", s.commentsOf(item).size());
        long like = s.likeOf(item, viewer);
        return v.put("status_update_like_id", like > 0 ? (Object) like : JSONObject.NULL);
    }

    /** Member rows for a list of people (likers, commenters). */
    static JSONObject personRow(Store s, String uid, String viewer, long time) throws Exception {
        return s.member(uid, viewer).put("created", Store.sqlDate(time));
    }

    static JSONArray likers(Store s, String item, String viewer) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        Map<String, Long> l = s.likes.get(item);
        if (l != null) for (Map.Entry<String, Long> e : l.entrySet()) rows.add(0, personRow(s, e.getKey(), viewer, e.getValue()));
        return new JSONArray(rows);
    }

    /** Comments newest first. */
    static JSONArray comments(Store s, String item, String viewer) throws Exception {
        JSONArray out = new JSONArray();
        List<JSONObject> list = s.commentsOf(item);
        for (int i = list.size() - 1; i >= 0; i--) {
            JSONObject c = list.get(i);
            out.put(personRow(s, c.getString("uid"), viewer, c.getLong("created")).put("content", c.getString("content")));
        }
        return out;
    }

    static void register(BackendServer server) {
        Store s = server.store;
        server.route("/news", r -> {
            String viewer = r.caller();
            List<JSONObject> visible = new ArrayList<>();
            for (JSONObject post : s.posts.values()) {
                if (!s.blocked(viewer, post.getString("uid"))) visible.add(0, view(s, post, viewer));
            }
            return new JSONObject().put("data", Store.page(visible, Integer.parseInt(r.require("page"))));
        });
        server.route("/status", r -> {
            String content = r.require("content");
            return new JSONObject().put("status_update_id", s.addPost(r.caller(), content, null));
        });
        server.route("/status_photo", r -> {
            String uid = r.caller();
            byte[] picture = r.parts().get("picture");
            if (picture == null) throw new BackendServer.HttpError(400, "Missing picture");
            String name = "status_pictures/" + uid + "/" + System.currentTimeMillis();
            String url = FileStore.put(s, r.base, name + ".jpg", picture);
            if (r.parts().get("thumb") != null) FileStore.put(s, r.base, name + "_thumb.jpg", r.parts().get("thumb"));
            byte[] content = r.parts().get("content");
            return new JSONObject().put("status_update_id", s.addPost(uid, content == null ? "" : new String(content, "UTF-8"), url));
        });
        server.route("/like", r -> {
            String viewer = r.caller();
            String what = r.require("what");
            String id = r.require("user_date".equals(what) ? "user_date_id" : "status_update_id");
            String item = what + ":" + id;
            Map<String, Long> l = s.likes.get(item);
            if (l == null) s.likes.put(item, l = new HashMap<>());
            if (l.remove(viewer) == null) l.put(viewer, System.currentTimeMillis());
            return new JSONObject().put("like_count", l.size()).put("self_like", l.containsKey(viewer) ? 1 : 0);
        });
        server.route("/status_likes", r -> new JSONObject().put("data", likers(s, "status_update:" + r.require("id"), r.caller())));
        server.route("/status_comments", r -> new JSONObject().put("data", comments(s, "status_update:" + r.require("id"), r.caller())));
        server.route("/comment_status", r -> {
            String id = r.require("status_update_id");
            if (!s.posts.containsKey(id)) throw new BackendServer.HttpError(404, "No post " + id);
            s.addComment("status_update:" + id, r.caller(), r.require("content"));
            return new JSONObject();
        });
        server.route("/remove_status", r -> {
            JSONObject post = s.posts.get(r.require("status_update_id"));
            if (post == null) throw new BackendServer.HttpError(404, "No post");
            if (!post.getString("uid").equals(r.caller()) && !r.uid.equals(Store.ADMIN_UID)) throw new BackendServer.HttpError(403, "FORBIDDEN");
            s.posts.remove(post.getString("status_update_id"));
            return new JSONObject();
        });
        server.route("/report_status", r -> {
            s.reports.add(new JSONObject(r.json().toString()).put("reporter", r.caller()));
            return new JSONObject();
        });
        server.relation("/block_user", "/unblock_user", s.blocks, "blocked_uid");
    }
}
