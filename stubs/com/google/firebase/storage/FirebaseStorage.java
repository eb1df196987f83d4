package com.google.firebase.storage;

/**
 * Stand-in for Firebase Storage (Firebase is not served). Files are stored on the backend
 * stand-in, which hands out Firebase-style download URLs ({@code .../o/<path with %2F>?alt=media}).
 */
public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
