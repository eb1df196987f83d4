package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInBackend;

import org.json.JSONObject;

/**
 * Stand-in for the signed-in Firebase user (Firebase is not served). Its account and token live
 * on the backend stand-in.
 */
public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private volatile String token;

    FirebaseUser(FirebaseAuth auth, String uid, String token) {
        this.auth = auth;
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    /** A forced refresh asks the backend, which refuses a token it does not know. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (!forceRefresh) return Tasks.forResult(new GetTokenResult(token));
        return Tasks.call(StandInBackend.EXECUTOR, () -> {
            JSONObject answer = StandInBackend.call("POST", "/identity/token", new JSONObject(), token);
            token = answer.getString("token");
            auth.persist(this);
            return new GetTokenResult(token);
        });
    }

    public Task<Void> updatePassword(String password) {
        return Tasks.call(StandInBackend.EXECUTOR, () -> {
            StandInBackend.call("POST", "/identity/password", new JSONObject().put("password", password), token);
            return null;
        });
    }

    /** Deletes the account on the backend, which signs it out. */
    public Task<Void> delete() {
        return Tasks.call(StandInBackend.EXECUTOR, () -> {
            StandInBackend.call("POST", "/identity/delete", new JSONObject(), token);
            auth.signOut();
            return null;
        });
    }

    String token() {
        return token;
    }
}
