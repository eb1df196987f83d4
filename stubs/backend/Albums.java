package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/** Members' albums and photos; profile photos go to the album "Profile pictures". */
final class Albums {
    static final String PROFILE_ALBUM = "Profile pictures";

    private Albums() {
    }

    /** A member's albums with their cover and number of photos. */
    static JSONArray of(Store s, String uid) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject album : s.albums.values()) {
            if (!uid.equals(album.getString("uid"))) continue;
            JSONObject cover = null;
            int count = 0;
            for (JSONObject photo : s.photos.values()) {
                if (photo.getString("album_id").equals(album.getString("album_id"))) {
                    count++;
                    cover = photo;
                }
            }
            out.put(new JSONObject().put("album_id", album.getString("album_id")).put("caption", album.getString("caption"))
                    .put("countPhotos", count).put("album_cover_large", cover == null ? "" : cover.getString("picture"))
                    .put("media_verified", cover == null ? JSONObject.NULL : cover.get("media_verified")));
        }
        return out;
    }

    private static JSONObject own(Store s, java.util.Map<String, JSONObject> items, String id, String caller) throws Exception {
        JSONObject item = id == null ? null : items.get(id);
        if (item == null) throw new BackendServer.HttpError(404, "Not found");
        if (!item.getString("uid").equals(caller)) throw new BackendServer.HttpError(403, "FORBIDDEN");
        return item;
    }

    static void register(BackendServer server) {
        Store s = server.store;
        server.route("/album", r -> {
            r.caller();
            String id = r.require("id");
            JSONArray photos = new JSONArray();
            for (JSONObject photo : s.photos.values()) if (photo.getString("album_id").equals(id)) photos.put(photo);
            return new JSONObject().put("data", photos);
        });
        server.route("/remove_photo", r -> {
            JSONObject photo = own(s, s.photos, r.param("media_id"), r.caller());
            s.photos.remove(photo.getString("media_id"));
            return new JSONObject();
        });
        server.route("/rename_photo", r -> {
            own(s, s.photos, r.param("media_id"), r.caller()).put("caption", r.require("new_name"));
            return new JSONObject();
        });
        server.route("/rename_album", r -> {
            own(s, s.albums, r.param("album_id"), r.caller()).put("caption", r.require("new_name"));
            return new JSONObject();
        });
        server.route("/remove_album", r -> {
            String id = own(s, s.albums, r.param("album_id"), r.caller()).getString("album_id");
            s.albums.remove(id);
            s.photos.values().removeIf(p -> id.equals(p.optString("album_id")));
            return new JSONObject();
        });
        // A new profile photo: the profile shows it and it joins the album of profile pictures.
        server.route("/profile_photo", r -> {
            String uid = r.caller();
            Profiles.setPhoto(s, r, uid);
            JSONObject profile = s.profile(uid);
            s.addPhoto(uid, PROFILE_ALBUM, profile.getString("picture"), profile.getString("thumb"), "");
            return new JSONObject().put("data", s.view(uid, uid));
        });
    }
}
