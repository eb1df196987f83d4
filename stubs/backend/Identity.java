package backend;

import org.json.JSONObject;

/** The identity endpoints behind the FirebaseAuth stand-in: accounts, sign-in and tokens. */
final class Identity {
    private Identity() {
    }

    static void register(BackendServer server) {
        Store s = server.store;
        server.route("/identity/signup", r -> {
            String email = r.require("email"), password = r.require("password");
            if (s.uidForEmail(email) != null) throw new BackendServer.HttpError(409, "EMAIL_EXISTS");
            if (password.length() < 6) throw new BackendServer.HttpError(400, "WEAK_PASSWORD");
            String uid = s.createAccount(email, password, null);
            return new JSONObject().put("uid", uid).put("token", s.issueToken(uid));
        });
        server.route("/identity/signin", r -> {
            String uid = s.uidForEmail(r.require("email"));
            if (uid == null || !r.require("password").equals(s.passwords.get(uid))) {
                throw new BackendServer.HttpError(401, "INVALID_PASSWORD");
            }
            return new JSONObject().put("uid", uid).put("token", s.issueToken(uid));
        });
        server.route("/identity/reset", r -> {
            String email = r.require("email");
            if (s.uidForEmail(email) == null) throw new BackendServer.HttpError(404, "EMAIL_NOT_FOUND");
            // Unlike Firebase Authentication, which emails the account a password-reset link, this
            // stub sends nothing and only records the trimmed address in passwordResets.
            s.passwordResets.add(email.trim());
            return new JSONObject();
        });
        server.route("/identity/password", r -> {
            String password = r.require("password");
            if (password.length() < 6) throw new BackendServer.HttpError(400, "WEAK_PASSWORD");
            s.passwords.put(r.caller(), password);
            return new JSONObject();
        });
        server.route("/identity/delete", r -> {
            s.deleteMember(r.caller());
            return new JSONObject();
        });
        server.route("/identity/token", r -> new JSONObject().put("uid", r.caller()).put("token", r.token));
    }
}
