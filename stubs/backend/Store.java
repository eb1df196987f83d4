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
    static final String[] PRIVATE_KEYS = {"email", "password", "messaging_token", "verification_code", "verification_picture"};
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
    /** News feed posts by id, oldest first. */
    public final Map<String, JSONObject> posts = new LinkedHashMap<>();
    /** Dates by id, oldest first. */
    public final Map<String, JSONObject> dates = new LinkedHashMap<>();
    /** Private messages in the order they were sent. */
    public final List<JSONObject> messages = new ArrayList<>();
    /** Conversation ids by the two members' uids ("a|b", sorted). */
    final Map<String, Integer> conversations = new HashMap<>();
    /** Albums by id: {album_id, uid, caption}. */
    public final Map<String, JSONObject> albums = new LinkedHashMap<>();
    /** Photos by id, oldest first: {media_id, album_id, uid, picture, thumb, caption, media_verified, created}. */
    public final Map<String, JSONObject> photos = new LinkedHashMap<>();
    /** Each member's sexual preferences by id: "1" active, "0" not. */
    final Map<String, Map<String, String>> preferences = new HashMap<>();
    /** The sexual preferences members can choose: id, German and English caption. */
    static final String[][] PREFERENCES = {{"1", "Romantische Abende", "Romantic evenings"},
            {"2", "Lange Spaziergänge", "Long walks"}, {"3", "Tanzen", "Dancing"}, {"4", "Reisen", "Travelling"}};
    /** Likes of an item ("status_update:<id>", "user_date:<id>"): liker's uid to like id. */
    final Map<String, Map<String, Long>> likes = new HashMap<>();
    /** Comments of an item, oldest first. */
    final Map<String, List<JSONObject>> comments = new HashMap<>();
    /** Whom each member follows. */
    final Map<String, java.util.Set<String>> follows = new HashMap<>();
    /** Each member's favorites. */
    final Map<String, java.util.Set<String>> favorites = new HashMap<>();
    /** Visits of each member's profile, oldest first: {uid, time}. */
    final Map<String, List<JSONObject>> visits = new HashMap<>();
    /** Whom each member blocked. */
    final Map<String, java.util.Set<String>> blocks = new HashMap<>();
    /** Reports of posts, dates or members, in order. */
    public final List<JSONObject> reports = new ArrayList<>();
    private long nextId = 1;

    static String sqlDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    static String newId(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    String nextId() {
        return String.valueOf(nextId++);
    }

    static final int PAGE_SIZE = 10;

    /** One page of a list that is ordered newest first. */
    static JSONArray page(List<JSONObject> items, int page) {
        JSONArray out = new JSONArray();
        for (int i = page * PAGE_SIZE; i < Math.min(items.size(), (page + 1) * PAGE_SIZE); i++) out.put(items.get(i));
        return out;
    }

    boolean blocked(String blocker, String uid) {
        return in(blocks, blocker, uid);
    }

    static boolean in(Map<String, java.util.Set<String>> relation, String from, String to) {
        java.util.Set<String> set = relation.get(from);
        return set != null && set.contains(to);
    }

    /** Adds or removes the pair of a relation (follows, favorites, blocks). */
    static void relate(Map<String, java.util.Set<String>> relation, String from, String to, boolean add) {
        if (!relation.containsKey(from)) relation.put(from, new java.util.HashSet<>());
        if (add) relation.get(from).add(to);
        else relation.get(from).remove(to);
    }

    /** The fields of a member that every row about them shows. */
    JSONObject member(String uid, String viewer) throws JSONException {
        JSONObject p = profiles.get(uid);
        JSONObject m = new JSONObject().put("uid", uid);
        if (p == null) return m.put("nickname", "").put("thumb", "").put("picture", "").put("gender", -1).put("gender2", -1)
                .put("birthday", "").put("last_online", "").put("distance", "");
        Long seen = lastSeen.get(uid);
        return m.put("nickname", p.optString("nickname")).put("thumb", p.optString("thumb"))
                .put("picture", p.optString("picture")).put("gender", p.optInt("gender", -1))
                .put("gender2", p.optInt("gender2", -1)).put("birthday", p.optString("birthday"))
                .put("last_online", sqlDate(seen != null ? seen : 0))
                .put("distance", distance(viewer, uid));
    }

    /** The liker's like id, or 0. */
    long likeOf(String item, String uid) {
        Map<String, Long> l = likes.get(item);
        Long id = l == null ? null : l.get(uid);
        return id == null ? 0 : id;
    }

    public synchronized int likeCount(String item) {
        Map<String, Long> l = likes.get(item);
        return l == null ? 0 : l.size();
    }

    public synchronized List<JSONObject> commentsOf(String item) {
        List<JSONObject> list = comments.get(item);
        if (list == null) comments.put(item, list = new ArrayList<>());
        return list;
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
        files.keySet().removeIf(path -> path.contains("/" + uid + "/"));
        posts.values().removeIf(post -> uid.equals(post.optString("uid")));
        dates.values().removeIf(date -> uid.equals(date.optString("uid")));
        albums.values().removeIf(album -> uid.equals(album.optString("uid")));
        photos.values().removeIf(photo -> uid.equals(photo.optString("uid")));
        messages.removeIf(m -> uid.equals(m.optString("from")) || uid.equals(m.optString("to")));
    }

    /** A member's profile as another member (or the member) sees it. */
    JSONObject view(String uid, String viewer) throws Exception {
        JSONObject p = profile(uid);
        JSONObject data = new JSONObject(p.toString());
        for (String key : PRIVATE_KEYS) data.remove(key);
        data.put("uid", uid);
        Long seen = lastSeen.get(uid);
        data.put("last_online", sqlDate(seen != null ? seen : 0));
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

    /** Adds a news feed post and returns its id. */
    public synchronized String addPost(String uid, String content, String image) throws JSONException {
        String id = nextId();
        posts.put(id, new JSONObject().put("status_update_id", id).put("uid", uid).put("content", content)
                .put("image", image == null ? JSONObject.NULL : image).put("created", System.currentTimeMillis()));
        return id;
    }

    /** Adds a photo to the member's album of that caption (made if missing); returns the photo. */
    public synchronized JSONObject addPhoto(String uid, String album, String picture, String thumb, String caption) throws JSONException {
        String albumId = null;
        for (JSONObject a : albums.values()) {
            if (uid.equals(a.getString("uid")) && album.equals(a.getString("caption"))) albumId = a.getString("album_id");
        }
        if (albumId == null) {
            albumId = nextId();
            albums.put(albumId, new JSONObject().put("album_id", albumId).put("uid", uid).put("caption", album));
        }
        String id = nextId();
        JSONObject photo = new JSONObject().put("media_id", id).put("album_id", albumId).put("uid", uid)
                .put("picture", picture).put("thumb", thumb).put("caption", caption).put("media_verified", 0)
                .put("created", System.currentTimeMillis());
        photos.put(id, photo);
        return photo;
    }

    /** The preference list with the member's choices, and which the viewer shares. */
    JSONArray preferencesOf(String uid, String viewer) throws JSONException {
        JSONArray out = new JSONArray();
        Map<String, String> mine = preferences.get(uid), theirs = preferences.get(viewer);
        for (String[] p : PREFERENCES) {
            boolean active = mine != null && "1".equals(mine.get(p[0]));
            out.put(new JSONObject().put("sexual_preference_id", Integer.parseInt(p[0])).put("caption", p[1])
                    .put("caption_en", p[2]).put("sexual_preference_active", active ? "1" : "0")
                    .put("user_sexual_preference_id", active ? p[0] : "null")
                    .put("shared", active && theirs != null && "1".equals(theirs.get(p[0])) ? 1 : 0));
        }
        return out;
    }

    /** Adds a date (uid, description, happening, place) and returns its id. */
    public synchronized String addDate(JSONObject date) throws JSONException {
        String id = nextId();
        dates.put(id, date.put("user_date_id", id).put("created", System.currentTimeMillis()));
        return id;
    }

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /** The id of the two members' conversation while it has messages, or null. */
    Integer conversationId(String a, String b) {
        Integer id = conversations.get(pair(a, b));
        if (id == null) return null;
        for (JSONObject m : messages) if (m.optInt("conversation_id") == id) return id;
        return null;
    }

    /** Adds a message (content, and audio or msgPicture and msgThumb) and returns it. */
    public synchronized JSONObject addMessage(String from, String to, JSONObject fields) throws JSONException {
        Integer id = conversations.get(pair(from, to));
        if (id == null) conversations.put(pair(from, to), id = Integer.valueOf(nextId()));
        JSONObject m = new JSONObject(fields.toString()).put("message_id", Long.parseLong(nextId()))
                .put("conversation_id", id).put("from", from).put("to", to).put("read", false)
                .put("created", System.currentTimeMillis());
        messages.add(m);
        return m;
    }

    /** The two members' messages, oldest first. */
    List<JSONObject> thread(String a, String b) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        Integer id = conversations.get(pair(a, b));
        for (JSONObject m : messages) if (id != null && m.getInt("conversation_id") == id) out.add(m);
        return out;
    }

    /** The member's conversations, each oldest message first. */
    List<List<JSONObject>> threadsOf(String uid) throws JSONException {
        Map<Integer, List<JSONObject>> byId = new LinkedHashMap<>();
        for (JSONObject m : messages) {
            if (!uid.equals(m.getString("from")) && !uid.equals(m.getString("to"))) continue;
            List<JSONObject> thread = byId.get(m.getInt("conversation_id"));
            if (thread == null) byId.put(m.getInt("conversation_id"), thread = new ArrayList<>());
            thread.add(m);
        }
        return new ArrayList<>(byId.values());
    }

    /** Records that a member opened another's profile, as their latest visit. */
    void visit(String visitor, String uid) throws JSONException {
        if (!visits.containsKey(uid)) visits.put(uid, new ArrayList<>());
        visits.get(uid).removeIf(v -> visitor.equals(v.optString("uid")));
        visits.get(uid).add(new JSONObject().put("uid", visitor).put("time", System.currentTimeMillis()));
    }

    public synchronized void follow(String follower, String uid) {
        relate(follows, follower, uid, true);
    }

    public synchronized boolean isFollowing(String follower, String uid) {
        return in(follows, follower, uid);
    }

    /** A member's verification request, as the verification photo upload makes it. */
    public synchronized void requestVerification(String uid, String code) throws JSONException {
        profiles.get(uid).put("verification_code", code).put("verification_picture", "").put("account_verified", 0);
    }

    public synchronized boolean hasFile(String path) {
        return files.containsKey(path);
    }

    public synchronized boolean isFavorite(String member, String uid) {
        return in(favorites, member, uid);
    }

    /** The ids of the member's active preferences. */
    public synchronized List<String> preferencesOf(String uid) {
        List<String> out = new ArrayList<>();
        if (preferences.containsKey(uid)) for (Map.Entry<String, String> e : preferences.get(uid).entrySet()) {
            if ("1".equals(e.getValue())) out.add(e.getKey());
        }
        return out;
    }

    public synchronized List<String> visitorsOf(String uid) {
        List<String> out = new ArrayList<>();
        if (visits.containsKey(uid)) for (JSONObject v : visits.get(uid)) out.add(v.optString("uid"));
        return out;
    }

    public synchronized void setCoins(String uid, int coins) throws JSONException {
        profiles.get(uid).put("coins", coins);
    }

    public synchronized void setVerified(String uid) throws JSONException {
        profiles.get(uid).put("account_verified", 1);
    }

    public synchronized boolean isBlocked(String blocker, String uid) {
        return blocked(blocker, uid);
    }

    public synchronized void block(String blocker, String uid) {
        relate(blocks, blocker, uid, true);
    }

    /** The newest post; for checks on the stand-in's data. */
    public synchronized JSONObject lastPost() {
        JSONObject last = null;
        for (JSONObject post : posts.values()) last = post;
        return last;
    }

    public synchronized void addComment(String item, String uid, String content) throws JSONException {
        commentsOf(item).add(new JSONObject().put("uid", uid).put("content", content).put("created", System.currentTimeMillis()));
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

    /** Seed: {"members": [{"uid", "email", "password", "profile": {...}}], "posts": [{"uid", "content"}]}. */
    public synchronized void seed(JSONObject seed) throws JSONException {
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
        JSONArray seedPosts = seed.optJSONArray("posts");
        for (int i = 0; seedPosts != null && i < seedPosts.length(); i++) {
            JSONObject post = seedPosts.getJSONObject(i);
            addPost(post.getString("uid"), post.getString("content"), post.optString("image", null));
        }
    }
}
