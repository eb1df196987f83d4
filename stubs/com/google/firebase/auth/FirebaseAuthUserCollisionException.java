package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's error when an account with the e-mail address already exists
 * (Firebase is not served).
 */
public class FirebaseAuthUserCollisionException extends Exception {
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
