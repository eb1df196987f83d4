/*
 * Sends the app's backend calls as JSON or multipart requests on a pool of four daemon threads and
 * hands each outcome to an HTTPResponseHandler on the main thread. Every public call ends in
 * request, which uses toBackend to keep only the path and query of the given URL on top of the
 * configured backend address. It adds a Firebase ID token when a user is signed in and parses the
 * answer as a JSON object. The cached variants wrap the handler so that a successful answer is
 * first stored in the WZApp prefs, keyed by the URL as passed. The single instance must first be
 * made through instance() with a non-null context; until then a null context yields null.
 */
package com.beltador.wezoo2.webservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.WZApp;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the backend. Every URL the app names is sent, path and query kept, to the one
 * backend that the backend setting names (string resource backend_url, or the system property
 * backend.url). Requests run off the main thread, carry the signed-in user's token and answer on
 * the main thread.
 */
public class HTTPHandler {
    private static final String TAG = "HTTPHandler";
    /**
     * Only the path of URLs built on this reaches the network, because toBackend replaces the
     * scheme and host with backendUrl().
     */
    private static final String BASE = "https://api.service.example";
    private static HTTPHandler instance;
    private final Context context;
    /**
     * Up to four requests run at once and further ones queue, so answers can arrive in a different
     * order than the calls were made.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "http");
        t.setDaemon(true);
        return t;
    });
    /**
     * Every callback is posted here, so handlers run on the main thread whichever worker produced
     * the answer.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HTTPHandler(Context appContext) {
        context = appContext;
    }

    /** One handler per application; a null context returns the one already made. */
    public static synchronized HTTPHandler instance(Context context) {
        // The stored context is compared with getApplicationContext() by identity, so passing an
        // Activity reuses the instance; only a different application object makes a new one.
        if (context != null && (instance == null || instance.context != context.getApplicationContext())) {
            instance = new HTTPHandler(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Read on every request, so a system property set later applies from the next request on; an
     * empty property falls back to the resource.
     */
    private String backendUrl() {
        String url = System.getProperty("backend.url");
        return url != null && !url.isEmpty() ? url : context.getString(R.string.backend_url);
    }

    /** The backend's address for the path and query of the given URL. */
    String toBackend(String url) {
        int scheme = url.indexOf("://");
        int path = scheme < 0 ? 0 : url.indexOf('/', scheme + 3);
        return backendUrl() + (path < 0 ? "/" : url.substring(path));
    }

    public void get(String url, HTTPResponseHandler handler) {
        request("GET", url, null, null, handler);
    }

    public void post(String url, JSONObject body, HTTPResponseHandler handler) {
        // A null body becomes an empty JSON object, so a POST always writes a JSON body and a JSON
        // Content-Type.
        request("POST", url, body == null ? new JSONObject() : body, null, handler);
    }

    /** A GET whose answer is also kept in the app's prefs under the URL. */
    public void getCached(String url, HTTPResponseHandler handler) {
        request("GET", url, null, null, cacheUnder(url, handler));
    }

    /** A POST whose answer is also kept in the app's prefs under the URL. */
    public void postCached(String url, JSONObject body, HTTPResponseHandler handler) {
        request("POST", url, body == null ? new JSONObject() : body, null, cacheUnder(url, handler));
    }

    private HTTPResponseHandler cacheUnder(String url, HTTPResponseHandler handler) {
        return (success, response) -> {
            // The key is the URL before toBackend rewrites it. The cast needs the application
            // context to be a WZApp. The wrapped handler is still called after storing, and on
            // failure as well.
            if (success && response != null) ((WZApp) context).setPrefStr(url, response.toString());
            handler.onResponse(success, response);
        };
    }

    public void postPhoto(String content, String image, String thumb, String target, HTTPResponseHandler handler) {
        // LinkedHashMap keeps the insertion order, so the multipart parts go out in this order;
        // null values, such as a missing thumb, are dropped by multipart.
        Map<String, Object> parts = new LinkedHashMap<>();
        parts.put("content", content);
        parts.put("target", target);
        parts.put("picture", file(image));
        parts.put("thumb", file(thumb));
        request("POST", BASE + "/status_photo", null, parts, handler);
    }

    public void sendPhotoAsChatMessage(String recipientUid, String image, String thumb, HTTPResponseHandler handler) {
        Map<String, Object> parts = new LinkedHashMap<>();
        parts.put("recipient_uid", recipientUid);
        parts.put("picture", file(image));
        parts.put("thumb", file(thumb));
        request("POST", BASE + "/message_photo", null, parts, handler);
    }

    public void sendPhotoAsProfileImage(String image, String thumb, HTTPResponseHandler handler) {
        Map<String, Object> parts = new LinkedHashMap<>();
        parts.put("picture", file(image));
        parts.put("thumb", file(thumb));
        request("POST", BASE + "/profile_photo", null, parts, handler);
    }

    /** Creates the signed-in user's profile from the registration fields and the photo. */
    public void createUserWithImage(String image, String thumb, JSONObject profile, HTTPResponseHandler handler) {
        Map<String, Object> parts = new LinkedHashMap<>();
        // The profile fields travel as JSON text in a plain form part next to the two files.
        parts.put("data", profile.toString());
        parts.put("picture", file(image));
        parts.put("thumb", file(thumb));
        request("POST", BASE + "/create_user", null, parts, handler);
    }

    public void sendVerificationPhoto(String image, String code, HTTPResponseHandler handler) {
        Map<String, Object> parts = new LinkedHashMap<>();
        parts.put("code", code);
        parts.put("picture", file(image));
        request("POST", BASE + "/verification_photo", null, parts, handler);
    }

    public void renameAlbum(String albumId, String newName, HTTPResponseHandler handler) {
        // An encoding failure calls the handler at once on the caller's thread, not through
        // mainHandler like every other answer.
        try {
            get(BASE + "/rename_album?album_id=" + URLEncoder.encode(albumId, "UTF-8")
                    + "&new_name=" + URLEncoder.encode(newName, "UTF-8"), handler);
        } catch (IOException e) {
            handler.onResponse(false, null);
        }
    }

    public void deleteAlbum(String albumId, HTTPResponseHandler handler) {
        try {
            get(BASE + "/remove_album?album_id=" + URLEncoder.encode(albumId, "UTF-8"), handler);
        } catch (IOException e) {
            handler.onResponse(false, null);
        }
    }

    /** Sets one field of the signed-in user's profile; the answer is not awaited. */
    public void updateProfileValue(String field, String value) {
        try {
            // The empty handler ignores the outcome; only a failure while building the body is
            // logged.
            post(BASE + "/update_profile", new JSONObject().put(field, value), (success, response) -> {
            });
        } catch (JSONException e) {
            Log.e(TAG, "updateProfileValue", e);
        }
    }

    private static File file(String path) {
        return path == null ? null : new File(path);
    }

    private void request(String method, String url, JSONObject json, Map<String, Object> parts, HTTPResponseHandler handler) {
        // Whatever happens inside, exactly one callback is posted at the end, with success false
        // unless the checks below pass.
        executor.execute(() -> {
            boolean success = false;
            JSONObject answer = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(toBackend(url)).openConnection();
                try {
                    c.setRequestMethod(method);
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(30000);
                    // token() blocks this worker thread until Firebase returns the ID token. A
                    // failure there throws into the catch below, so the request is never sent.
                    String token = token();
                    if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
                    // A JSON body wins over parts; with neither, no body is written, as for GET.
                    if (json != null) {
                        write(c, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
                    } else if (parts != null) {
                        // The boundary changes per request through nanoTime.
                        String boundary = "----wezoo" + System.nanoTime();
                        write(c, "multipart/form-data; boundary=" + boundary, multipart(boundary, parts));
                    }
                    int status = c.getResponseCode();
                    // For status 400 and above the body comes from the error stream, which may be
                    // null; it then reads as "".
                    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                    String text = in == null ? "" : new String(read(in), "UTF-8").trim();
                    // Only text starting with "{" is parsed. Arrays or plain text give a null
                    // answer, and malformed JSON throws into the catch.
                    answer = text.startsWith("{") ? new JSONObject(text) : null;
                    // A 204 with an empty body therefore fails: the status is 2xx, but the answer
                    // is null.
                    success = status >= 200 && status < 300 && answer != null;
                } finally {
                    c.disconnect();
                }
            } catch (Exception e) {
                // The failure is logged with the URL as passed, not the rewritten one.
                Log.w(TAG, method + " " + url + " failed: " + e);
            }
            final boolean ok = success;
            final JSONObject response = answer;
            mainHandler.post(() -> handler.onResponse(ok, response));
        });
    }

    private static String token() throws Exception {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // getIdToken(false) may reuse a cached token. Tasks.await must not run on the main thread,
        // which holds here because only workers call it.
        return user == null ? null : Tasks.await(user.getIdToken(false)).getToken();
    }

    private static void write(HttpURLConnection c, String contentType, byte[] body) throws IOException {
        // Output and Content-Type must be set before getOutputStream opens the connection for
        // writing.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
    }

    /** Text parts as they are; File parts with their bytes. Missing values are left out. */
    private static byte[] multipart(String boundary, Map<String, Object> parts) throws IOException {
        // Each part is "--boundary", a Content-Disposition line, a filename and an image/jpeg type
        // for File values, a blank line, the bytes and CRLF. A final "--boundary--" closes the
        // body.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, Object> part : parts.entrySet()) {
            Object value = part.getValue();
            if (value == null) continue;
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey() + "\"";
            if (value instanceof File) {
                head += "; filename=\"" + ((File) value).getName() + "\"\r\nContent-Type: image/jpeg";
            }
            out.write((head + "\r\n\r\n").getBytes("UTF-8"));
            // The whole file is loaded into memory; a missing file throws, which fails the
            // request.
            out.write(value instanceof File ? read(new FileInputStream((File) value)) : value.toString().getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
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
