package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for the Firebase app object (Firebase is not served). Initialising it gives the other
 * Firebase stand-ins the application context through which they find the backend stand-in.
 */
public class FirebaseApp {
    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    public static FirebaseApp initializeApp(Context context) {
        StandInBackend.init(context.getApplicationContext());
        instance = new FirebaseApp();
        return instance;
    }
}
