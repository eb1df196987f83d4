/*
 * Sends uploads, download-URL lookups and deletes to the backend's object path, with the signed-in
 * user's token or with none when signed out.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInBackend;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * Stand-in for a Firebase Storage path (Firebase is not served): uploads, download URLs and
 * deletion go to the backend stand-in's file store.
 */
public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        String clean = childPath.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? clean : path + "/" + clean);
    }

    private String objectPath() throws IOException {
        return "/v0/b/wezoo/o/" + URLEncoder.encode(path, "UTF-8");
    }

    private static String token() throws Exception {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null ? null : Tasks.await(user.getIdToken(false)).getToken();
    }

    public UploadTask putFile(Uri file) {
        return upload(() -> {
            // Reads the Uri's path as a local file, so a content Uri fails in this stub, though
            // Firebase's putFile accepts one.
            try (InputStream in = new FileInputStream(new File(file.getPath()))) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toByteArray();
            }
        });
    }

    public UploadTask putBytes(byte[] bytes) {
        return upload(() -> bytes);
    }

    private UploadTask upload(Callable<byte[]> content) {
        return new UploadTask(Tasks.call(StandInBackend.EXECUTOR, () -> {
            StandInBackend.send("POST", objectPath(), content.call(), "application/octet-stream", token());
            return new UploadTask.TaskSnapshot();
        }));
    }

    /** Fails, as Firebase does, when no file is stored under the path. */
    public Task<Uri> getDownloadUrl() {
        return Tasks.call(StandInBackend.EXECUTOR, () -> {
            StandInBackend.call("GET", objectPath(), null, token());
            return Uri.parse(StandInBackend.url() + objectPath() + "?alt=media");
        });
    }

    public Task<Void> delete() {
        return Tasks.call(StandInBackend.EXECUTOR, () -> {
            StandInBackend.send("DELETE", objectPath(), null, null, token());
            return null;
        });
    }
}
