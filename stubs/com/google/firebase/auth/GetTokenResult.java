package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's token result (Firebase is not served): the token the backend
 * stand-in issued for the signed-in user.
 */
public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
