package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database (Firebase is not served): an in-process database
 * of this app's run, shared by every reference to it.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
