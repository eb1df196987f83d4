package backend;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;

/** Members' profiles: reading one and updating one's own. */
final class Profiles {
    /** Keys a member may not set on their own profile. */
    private static final String[] SERVER_KEYS = {"uid", "email", "password", "account_verified",
            "subscription_type", "coins", "created"};

    private Profiles() {
    }

    static void register(BackendServer server) {
        Store s = server.store;
        server.route("/profile", r -> {
            String viewer = r.caller();
            String uid = r.param("uid") != null ? r.param("uid") : viewer;
            return new JSONObject().put("data", s.view(uid, viewer));
        });
        server.route("/update_profile", r -> {
            JSONObject profile = s.profile(r.caller());
            JSONObject changes = r.json();
            for (Iterator<String> it = changes.keys(); it.hasNext(); ) {
                String key = it.next();
                if (Arrays.asList(SERVER_KEYS).contains(key)) continue;
                profile.put(key, changes.get(key));
            }
            return new JSONObject().put("data", s.view(r.uid, r.uid));
        });
    }
}
