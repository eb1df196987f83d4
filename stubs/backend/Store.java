package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The backend stand-in's data, all in memory. Every answer is computed from it. */
public class Store {
    static final String ADMIN_UID = "CEL7ZKTzUJSKE9GTgb2iZSpfx262";
    /** Profile keys that only the server sets or that stay private. */
    static final String[] PRIVATE_KEYS = {"email", "password", "messaging_token"};
    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, String> uidByEmail = new HashMap<>();
    final Map<String, String> passwords = new HashMap<>();
    final Map<String, String> uidByToken = new HashMap<>();
    /** E-mail addresses a password reset was asked for, in order. */
    public final List<String> passwordResets = new ArrayList<>();
    /** Each member's stored profile fields by uid, in order of creation. */
    final Map<String, JSONObject> profiles = new LinkedHashMap<>();
    final Map<String, Long> lastSeen = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();

    static String sqlDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    static String newId(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    String uidForToken(String token) {
        return token == null ? null : uidByToken.get(token);
    }

    void touch(String uid) {
        lastSeen.put(uid, System.currentTimeMillis());
    }

    /** Creates a sign-in account and returns its uid. */
    String createAccount(String email, String password, String uid) {
        uid = uid != null ? uid : newId(28);
        uidByEmail.put(email.trim().toLowerCase(Locale.US), uid);
        passwords.put(uid, password);
        return uid;
    }

    String uidForEmail(String email) {
        return email == null ? null : uidByEmail.get(email.trim().toLowerCase(Locale.US));
    }

    String issueToken(String uid) {
        String token = newId(40);
        uidByToken.put(token, uid);
        return token;
    }

    JSONObject profile(String uid) throws BackendServer.HttpError {
        JSONObject p = profiles.get(uid);
        if (p == null) throw new BackendServer.HttpError(404, "No member " + uid);
        return p;
    }

    /** A copy of a member's stored profile fields; for checks on the stand-in's data. */
    public synchronized JSONObject storedProfile(String uid) {
        try {
            return new JSONObject(profile(uid).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized boolean hasMember(String uid) {
        return profiles.containsKey(uid);
    }

    public synchronized boolean checkPassword(String email, String password) {
        String uid = uidForEmail(email);
        return uid != null && password.equals(passwords.get(uid));
    }

    /** Removes a member with their account, sessions and files. */
    void deleteMember(String uid) {
        profiles.remove(uid);
        passwords.remove(uid);
        uidByEmail.values().removeIf(uid::equals);
        uidByToken.values().removeIf(uid::equals);
        files.keySet().removeIf(path -> path.startsWith("profile_pictures/" + uid + "/"));
    }

    /** A member's profile as another member (or the member) sees it. */
    JSONObject view(String uid, String viewer) throws Exception {
        JSONObject p = profile(uid);
        JSONObject data = new JSONObject(p.toString());
        for (String key : PRIVATE_KEYS) data.remove(key);
        data.put("uid", uid);
        Long seen = lastSeen.get(uid);
        data.put("last_online", sqlDate(seen != null ? seen : p.optLong("created", 0)));
        data.put("distance", distance(viewer, uid));
        return data;
    }

    /** Kilometres between two members with one decimal, or "" when a position is unknown. */
    String distance(String from, String to) {
        JSONObject a = profiles.get(from), b = profiles.get(to);
        if (a == null || b == null || !a.has("lat") || !b.has("lat")) return "";
        double d = km(a.optDouble("lat"), a.optDouble("lng"), b.optDouble("lat"), b.optDouble("lng"));
        return String.format(Locale.US, "%.1f", d);
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** A new member's profile with the server-owned defaults. */
    JSONObject newProfile(String uid) throws JSONException {
        JSONObject p = new JSONObject()
                .put("account_type", 0).put("account_verified", 0).put("subscription_type", 0)
                .put("coins", 0).put("gender2", -1).put("about_me", "").put("picture", "").put("thumb", "")
                .put("created", System.currentTimeMillis());
        profiles.put(uid, p);
        return p;
    }

    /** Seed: {"members": [{"uid", "email", "password", "profile": {...}}]}. */
    void seed(JSONObject seed) throws JSONException {
        JSONArray members = seed.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            String uid = createAccount(m.getString("email"), m.getString("password"), m.optString("uid", null));
            JSONObject p = newProfile(uid);
            JSONObject given = m.optJSONObject("profile");
            for (Iterator<String> it = given == null ? null : given.keys(); it != null && it.hasNext(); ) {
                String key = it.next();
                p.put(key, given.get(key));
            }
        }
    }
}
