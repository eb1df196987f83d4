package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Photo and profile verification: members send a photo with their code, the admin decides. */
final class Admin {
    private Admin() {
    }

    private static void admin(Request r) throws Exception {
        if (!Store.ADMIN_UID.equals(r.caller())) throw new BackendServer.HttpError(403, "FORBIDDEN");
    }

    static void register(BackendServer server) {
        Store s = server.store;
        // A member's verification photo with the code it shows; the profile is then pending.
        server.route("/verification_photo", r -> {
            String uid = r.caller();
            byte[] picture = r.parts().get("picture"), code = r.parts().get("code");
            if (picture == null || code == null) throw new BackendServer.HttpError(400, "Missing picture or code");
            String url = FileStore.put(s, r.base, "verification_pictures/" + uid + "/" + System.currentTimeMillis() + ".jpg", picture);
            s.profile(uid).put("verification_code", new String(code, "UTF-8")).put("verification_picture", url)
                    .put("account_verified", 0);
            return new JSONObject();
        });
        // Profile photos not yet reviewed, newest first.
        server.route("/latest_photos", r -> {
            admin(r);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject photo : s.photos.values()) {
                if (photo.getInt("media_verified") != 0 || !Albums.PROFILE_ALBUM.equals(s.albums.get(photo.getString("album_id")).getString("caption"))) continue;
                rows.add(0, s.member(photo.getString("uid"), r.uid).put("media_id", photo.getString("media_id"))
                        .put("media_picture", photo.getString("picture")).put("media_caption", photo.getString("caption")));
            }
            return new JSONObject().put("data", new JSONArray(rows));
        });
        // approve 1 accepts the photo, 4 accepts it for the dashboard, 3 denies it: it is removed
        // and stops being the profile picture.
        server.route("/admin_verify_photo", r -> {
            admin(r);
            JSONObject photo = s.photos.get(r.require("media_id"));
            if (photo == null) throw new BackendServer.HttpError(404, "No photo");
            int approve = Integer.parseInt(r.require("approve"));
            if (approve == 3) {
                s.photos.remove(photo.getString("media_id"));
                JSONObject profile = s.profiles.get(photo.getString("uid"));
                if (profile != null && photo.getString("picture").equals(profile.optString("picture"))) {
                    profile.put("picture", "").put("thumb", "");
                }
            } else {
                photo.put("media_verified", approve);
            }
            return new JSONObject().put("media_id", photo.getString("media_id")).put("approve", approve);
        });
        server.route("/admin_unverified_profiles", r -> {
            admin(r);
            JSONArray rows = new JSONArray();
            for (String uid : s.profiles.keySet()) {
                JSONObject p = s.profiles.get(uid);
                if (!p.has("verification_picture") || p.optInt("account_verified") != 0) continue;
                rows.put(s.member(uid, r.uid).put("verification_code", p.getString("verification_code"))
                        .put("verification_picture", p.getString("verification_picture")));
            }
            return new JSONObject().put("data", rows);
        });
        // Approval verifies the profile; a denial marks it failed (-1).
        server.route("/admin_verify_profile", r -> {
            admin(r);
            s.profile(r.require("uid")).put("account_verified", "true".equals(r.require("approve")) ? 1 : -1);
            return new JSONObject();
        });
    }
}
