/*
 * Signs accounts in and up through the backend's identity endpoints. It keeps the user's id and
 * token in private preferences and tells listeners of each change on the main thread.
 */
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInBackend;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Firebase Auth (Firebase is not served). Accounts live on the backend stand-in's
 * identity endpoints; the signed-in user and its token are kept in the app's private storage, so
 * they outlast a restart. Tasks complete through the real Task API.
 */
public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static final String PREFS = "firebase-auth";
    private static FirebaseAuth instance;
    private final Context context;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth(Context context) {
        this.context = context;
        SharedPreferences prefs = prefs();
        if (prefs.contains("uid")) {
            currentUser = new FirebaseUser(this, prefs.getString("uid", null), prefs.getString("token", null));
        }
    }

    public static synchronized FirebaseAuth getInstance() {
        Context context = StandInBackend.context();
        if (instance == null || instance.context != context) instance = new FirebaseAuth(context);
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return account("/identity/signin", email, password);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return account("/identity/signup", email, password);
    }

    private Task<AuthResult> account(String path, String email, String password) {
        return Tasks.call(StandInBackend.EXECUTOR, () -> {
            JSONObject answer;
            try {
                answer = StandInBackend.call("POST", path, new JSONObject().put("email", email).put("password", password), null);
            } catch (StandInBackend.BackendException e) {
                // Only a 409 becomes Firebase's collision error in this stub; any other refusal
                // fails the task with the backend's IOException, where Firebase raises a
                // FirebaseAuthException subclass.
                if (e.status == 409) throw new FirebaseAuthUserCollisionException(e.getMessage());
                throw e;
            }
            FirebaseUser user = new FirebaseUser(this, answer.getString("uid"), answer.getString("token"));
            persist(user);
            currentUser = user;
            notifyListeners();
            return () -> user;
        });
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        return Tasks.call(StandInBackend.EXECUTOR, () -> {
            StandInBackend.call("POST", "/identity/reset", new JSONObject().put("email", email), null);
            return null;
        });
    }

    public void signOut() {
        currentUser = null;
        prefs().edit().clear().apply();
        notifyListeners();
    }

    void persist(FirebaseUser user) {
        prefs().edit().putString("uid", user.getUid()).putString("token", user.token()).apply();
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AuthStateListener l : listeners) l.onAuthStateChanged(this);
        });
    }
}
