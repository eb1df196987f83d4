package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Member search and the lists of visitors, followers, followed and blocked members. */
final class Members {
    private Members() {
    }

    private static int age(JSONObject profile) {
        String birthday = profile.optString("birthday");
        if (birthday.length() < 10) return -1;
        java.util.Calendar now = java.util.Calendar.getInstance();
        int years = now.get(java.util.Calendar.YEAR) - Integer.parseInt(birthday.substring(0, 4));
        String monthDay = birthday.substring(5, 10);
        String today = String.format(Locale.US, "%02d-%02d", now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH));
        return monthDay.compareTo(today) > 0 ? years - 1 : years;
    }

    /** The members one relation leads to from the viewer (or to the viewer), newest last. */
    private static JSONArray list(Store s, Map<String, Set<String>> relation, String viewer, boolean towards, int page) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : relation.entrySet()) {
            for (String uid : e.getValue()) {
                String other = towards ? e.getKey() : uid;
                if ((towards ? uid : e.getKey()).equals(viewer) && s.profiles.containsKey(other)) rows.add(s.member(other, viewer));
            }
        }
        return Store.page(rows, page);
    }

    static void register(BackendServer server) {
        Store s = server.store;
        // Members within the radius (km) of the position sent, nearest first, by age, nickname
        // and, if asked, only verified ones; the viewer and whom they blocked are left out.
        server.route("/search/user", r -> {
            String viewer = r.caller();
            JSONObject q = r.json();
            double lat = q.optDouble("lat", 0), lng = q.optDouble("lng", 0);
            double radius = q.optDouble("radius", 800);
            int ageMin = q.optInt("ageMin", 18), ageMax = q.optInt("ageMax", 99);
            String nickname = q.optString("nickname_contains").toLowerCase(Locale.ROOT);
            boolean approvedOnly = "true".equals(q.optString("approved_only"));
            int relationship = q.optInt("with_relationship_status", -1);
            List<JSONObject> found = new ArrayList<>();
            for (Map.Entry<String, JSONObject> e : s.profiles.entrySet()) {
                String uid = e.getKey();
                JSONObject p = e.getValue();
                if (uid.equals(viewer) || s.blocked(viewer, uid) || !p.has("lat")) continue;
                double km = Store.km(lat, lng, p.optDouble("lat"), p.optDouble("lng"));
                int age = age(p);
                if (km > radius || age < ageMin || age > ageMax) continue;
                if (!p.optString("nickname").toLowerCase(Locale.ROOT).contains(nickname)) continue;
                if (approvedOnly && p.optInt("account_verified") != 1) continue;
                if (relationship >= 0 && p.optInt("profile_relationship", -1) != relationship) continue;
                found.add(s.member(uid, viewer).put("km", km)
                        .put("distance", String.format(Locale.US, "%.1f", km)));
            }
            found.sort((a, b) -> Double.compare(a.optDouble("km"), b.optDouble("km")));
            return new JSONObject().put("data", Store.page(found, Integer.parseInt(r.require("page"))));
        });
        // Who opened the viewer's profile, latest visit first.
        server.route("/visitors", r -> {
            String viewer = r.caller();
            List<JSONObject> rows = new ArrayList<>();
            List<JSONObject> visits = s.visits.get(viewer);
            for (int i = visits == null ? -1 : visits.size() - 1; i >= 0; i--) {
                String uid = visits.get(i).getString("uid");
                if (s.profiles.containsKey(uid)) rows.add(s.member(uid, viewer).put("visited", Store.sqlDate(visits.get(i).getLong("time"))));
            }
            return new JSONObject().put("data", Store.page(rows, Integer.parseInt(r.require("page"))));
        });
        // type "followers": who follows the viewer; "following": whom the viewer follows.
        server.route("/followers", r -> new JSONObject().put("data", list(s, s.follows, r.caller(),
                "followers".equals(r.param("type")), Integer.parseInt(r.require("page")))));
        server.route("/blocked", r -> new JSONObject().put("data", list(s, s.blocks, r.caller(), false, Integer.parseInt(r.require("page")))));
        server.relation("/follow", "/unfollow", s.follows, "follow_uid");
    }
}
