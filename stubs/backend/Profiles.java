package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import java.util.Arrays;
import java.util.Iterator;

/** Members' profiles: reading one and updating one's own. */
final class Profiles {
    /** Keys a member may not set on their own profile. */
    private static final String[] SERVER_KEYS = {"uid", "email", "password", "pwd", "account_verified",
            "subscription_type", "coins", "created", "picture", "thumb", "verification_code", "verification_picture"};

    private Profiles() {
    }

    private static void copy(JSONObject changes, JSONObject profile) throws Exception {
        for (Iterator<String> it = changes.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!Arrays.asList(SERVER_KEYS).contains(key)) profile.put(key, changes.get(key));
        }
    }

    /** Stores the request's "picture" and "thumb" parts as the member's profile photo. */
    static void setPhoto(Store s, Request r, String uid) throws Exception {
        byte[] picture = r.parts().get("picture"), thumb = r.parts().get("thumb");
        String name = "profile_pictures/" + uid + "/" + System.currentTimeMillis();
        JSONObject profile = s.profile(uid);
        if (picture != null) profile.put("picture", FileStore.put(s, r.base, name + ".jpg", picture));
        if (thumb != null) profile.put("thumb", FileStore.put(s, r.base, name + "_thumb.jpg", thumb));
    }

    static void register(BackendServer server) {
        Store s = server.store;
        server.route("/profile", r -> {
            String viewer = r.caller();
            String uid = r.param("uid") != null ? r.param("uid") : viewer;
            if (s.blocked(uid, viewer)) return new JSONObject().put("blocked_by_user", "1");
            JSONObject data = s.view(uid, viewer);
            Integer conversation = s.conversationId(viewer, uid);
            data.put("following", Store.in(s.follows, viewer, uid) ? "1" : "0")
                    .put("is_favorite", Store.in(s.favorites, viewer, uid) ? "1" : "0")
                    .put("is_blocked", s.blocked(viewer, uid) ? (Object) "1" : JSONObject.NULL)
                    .put("have_conversation", conversation == null ? JSONObject.NULL : conversation)
                    .put("my_coins", s.profile(viewer).optInt("coins"))
                    .put("sexual_preferences", s.preferencesOf(uid, viewer)).put("albums", Albums.of(s, uid));
            JSONArray userDates = new JSONArray(), feed = new JSONArray();
            for (JSONObject date : s.dates.values()) if (uid.equals(date.getString("uid"))) userDates.put(Dates.view(s, date, viewer));
            data.put("userDates", userDates);
            if ("1".equals(r.param("feed"))) {
                List<JSONObject> posts = new ArrayList<>();
                for (JSONObject post : s.posts.values()) if (uid.equals(post.getString("uid"))) posts.add(0, Feed.view(s, post, viewer));
                data.put("feed", new JSONArray(posts));
            }
            if (!uid.equals(viewer) && !"1".equals(r.param("dontnotifyvisit"))) s.visit(viewer, uid);
            return new JSONObject().put("data", data);
        });
        server.route("/update_profile", r -> {
            copy(r.json(), s.profile(r.caller()));
            return new JSONObject().put("data", s.view(r.uid, r.uid));
        });
        // The signed-in account's profile from the registration fields and its photo.
        server.route("/create_user", r -> {
            String uid = r.caller();
            if (s.profiles.containsKey(uid)) throw new BackendServer.HttpError(409, "PROFILE_EXISTS");
            byte[] data = r.parts().get("data");
            JSONObject profile = s.newProfile(uid);
            copy(new JSONObject(new String(data == null ? "{}".getBytes() : data, "UTF-8")), profile);
            setPhoto(s, r, uid);
            if (!profile.getString("picture").isEmpty()) {
                s.addPhoto(uid, Albums.PROFILE_ALBUM, profile.getString("picture"), profile.getString("thumb"), "");
            }
            return new JSONObject().put("data", s.view(uid, uid));
        });
        server.relation("/favorite", "/unfavorite", s.favorites, "favorite_uid");
        server.route("/sexual_preferences", r -> {
            String viewer = r.caller();
            return new JSONObject().put("data", s.preferencesOf(r.param("uid") == null ? viewer : r.param("uid"), viewer));
        });
        // Sets one of the caller's preferences from the list item sent back.
        server.route("/sexual_preference", r -> {
            String uid = r.caller();
            if (!s.preferences.containsKey(uid)) s.preferences.put(uid, new java.util.HashMap<>());
            s.preferences.get(uid).put(r.require("sexual_preference_id"), "1".equals(r.param("sexual_preference_active")) ? "1" : "0");
            return new JSONObject();
        });
        // A member may delete their own profile; the admin any.
        server.route("/admin_delete_profile", r -> {
            String uid = r.require("uid");
            if (!r.caller().equals(uid) && !r.uid.equals(Store.ADMIN_UID)) throw new BackendServer.HttpError(403, "FORBIDDEN");
            s.profile(uid);
            s.deleteMember(uid);
            return new JSONObject();
        });
    }
}
