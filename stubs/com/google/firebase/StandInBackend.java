/*
 * Sends HTTP requests to the backend for the other Firebase classes here, with an optional bearer
 * token. The base address comes from the "backend.url" system property, or else from the app's
 * "backend_url" string resource. A status of 400 or more becomes a BackendException holding the
 * status, with the body's "error" text as its message when the body is JSON.
 */
package com.google.firebase;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Part of the Firebase stand-ins (Firebase is not served): how they reach the backend stand-in.
 * The address is the backend setting, the app's string resource "backend_url", which the system
 * property "backend.url" overrides.
 */
public final class StandInBackend {
    /** Runs the stand-ins' network work off the main thread; tasks report back on the main thread. */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "firebase-standin");
        t.setDaemon(true);
        return t;
    });
    private static Context context;

    private StandInBackend() {
    }

    static void init(Context appContext) {
        context = appContext;
    }

    public static Context context() {
        if (context == null) throw new IllegalStateException("FirebaseApp.initializeApp was not called");
        return context;
    }

    public static String url() {
        String url = System.getProperty("backend.url");
        if (url != null && !url.isEmpty()) return url;
        Context c = context();
        return c.getString(c.getResources().getIdentifier("backend_url", "string", c.getPackageName()));
    }

    /** An answer of the backend with an error status. */
    public static class BackendException extends IOException {
        public final int status;

        BackendException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static JSONObject call(String method, String path, JSONObject body, String token) throws IOException {
        byte[] bytes = body == null ? null : body.toString().getBytes("UTF-8");
        String answer = text(send(method, path, bytes, "application/json", token));
        try {
            return new JSONObject(answer);
        } catch (JSONException e) {
            throw new IOException("Not JSON: " + answer, e);
        }
    }

    public static byte[] send(String method, String path, byte[] body, String contentType, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            byte[] answer = in == null ? new byte[0] : read(in);
            if (status >= 400) {
                String message = "HTTP " + status;
                try {
                    message = new JSONObject(new String(answer, "UTF-8")).optString("error", message);
                } catch (JSONException ignored) {
                }
                throw new BackendException(status, message);
            }
            return answer;
        } finally {
            c.disconnect();
        }
    }

    private static String text(byte[] bytes) throws IOException {
        String s = new String(bytes, "UTF-8").trim();
        return s.isEmpty() ? "{}" : s;
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
