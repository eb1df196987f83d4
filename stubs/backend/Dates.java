package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Dates members offer: a day, a place and a description, with likes and comments. */
final class Dates {
    private Dates() {
    }

    /** A date as the viewer sees it. */
    static JSONObject view(Store s, JSONObject date, String viewer) throws Exception {
        String id = date.getString("user_date_id"), item = "user_date:" + id;
        JSONObject v = s.member(date.getString("uid"), viewer).put("user_date_id", id);
        for (String key : new String[]{"description", "happening", "date_location_name", "date_lat", "date_lng"}) {
            v.put(key, date.opt(key) == null ? JSONObject.NULL : date.get(key));
        }
        long like = s.likeOf(item, viewer);
        return v.put("created", Store.sqlDate(date.getLong("created"))).put("like_count", s.likeCount(item))
                .put("comment_count", s.commentsOf(item).size())
                .put("user_date_like_id", like > 0 ? (Object) like : JSONObject.NULL);
    }

    static void register(BackendServer server) {
        Store s = server.store;
        // Newest first; gender -1 shows everyone's dates, another value only those of that gender
        // besides the viewer's own.
        server.route("/dates", r -> {
            String viewer = r.caller();
            int gender = r.param("gender") == null ? -1 : Integer.parseInt(r.param("gender"));
            List<JSONObject> visible = new ArrayList<>();
            for (JSONObject date : s.dates.values()) {
                String author = date.getString("uid");
                if (s.blocked(viewer, author)) continue;
                if (gender >= 0 && !author.equals(viewer) && s.profiles.containsKey(author) && s.profiles.get(author).optInt("gender", -1) != gender) continue;
                visible.add(0, view(s, date, viewer));
            }
            return new JSONObject().put("data", Store.page(visible, Integer.parseInt(r.require("page"))));
        });
        server.route("/date", r -> {
            JSONObject body = r.json();
            String happening = body.optString("happening");
            JSONObject date = new JSONObject().put("uid", r.caller()).put("description", r.require("description"))
                    .put("happening", happening.isEmpty() ? JSONObject.NULL : happening);
            if (body.has("date_location_name")) {
                date.put("date_location_name", body.getString("date_location_name"))
                        .put("date_lat", body.getString("date_lat")).put("date_lng", body.getString("date_lng"));
            }
            return new JSONObject().put("user_date_id", s.addDate(date));
        });
        server.route("/remove_date", r -> {
            JSONObject date = s.dates.get(r.require("user_date_id"));
            if (date == null) throw new BackendServer.HttpError(404, "No date");
            if (!date.getString("uid").equals(r.caller()) && !r.uid.equals(Store.ADMIN_UID)) throw new BackendServer.HttpError(403, "FORBIDDEN");
            s.dates.remove(date.getString("user_date_id"));
            return new JSONObject();
        });
        server.route("/date_likes", r -> new JSONObject().put("data", Feed.likers(s, "user_date:" + r.require("id"), r.caller())));
        server.route("/date_comments", r -> new JSONObject().put("data", Feed.comments(s, "user_date:" + r.require("id"), r.caller())));
        server.route("/comment_date", r -> {
            String id = r.require("user_date_id");
            if (!s.dates.containsKey(id)) throw new BackendServer.HttpError(404, "No date " + id);
            s.addComment("user_date:" + id, r.caller(), r.require("content"));
            return new JSONObject();
        });
    }
}
