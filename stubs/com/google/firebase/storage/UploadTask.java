/*
 * Wraps an existing Task and forwards every shown call to it, so completion, results and failures
 * are those of the wrapped task.
 */
package com.google.firebase.storage;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Stand-in for a Firebase Storage upload (Firebase is not served): a Task of the upload to the
 * backend stand-in.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    /**
     * The library's snapshot carries the upload's metadata and byte counts; this one carries
     * nothing.
     */
    public static class TaskSnapshot {
    }

    private final Task<TaskSnapshot> upload;

    UploadTask(Task<TaskSnapshot> upload) {
        this.upload = upload;
    }

    @Override public boolean isComplete() { return upload.isComplete(); }
    @Override public boolean isSuccessful() { return upload.isSuccessful(); }
    @Override public boolean isCanceled() { return upload.isCanceled(); }
    @Override public TaskSnapshot getResult() { return upload.getResult(); }
    @Override public <X extends Throwable> TaskSnapshot getResult(@NonNull Class<X> type) throws X { return upload.getResult(type); }
    @Override public Exception getException() { return upload.getException(); }

    @NonNull @Override
    public Task<TaskSnapshot> addOnSuccessListener(@NonNull OnSuccessListener<? super TaskSnapshot> l) { return upload.addOnSuccessListener(l); }
    @NonNull @Override
    public Task<TaskSnapshot> addOnSuccessListener(@NonNull Executor e, @NonNull OnSuccessListener<? super TaskSnapshot> l) { return upload.addOnSuccessListener(e, l); }
    @NonNull @Override
    public Task<TaskSnapshot> addOnSuccessListener(@NonNull Activity a, @NonNull OnSuccessListener<? super TaskSnapshot> l) { return upload.addOnSuccessListener(a, l); }
    @NonNull @Override
    public Task<TaskSnapshot> addOnFailureListener(@NonNull OnFailureListener l) { return upload.addOnFailureListener(l); }
    @NonNull @Override
    public Task<TaskSnapshot> addOnFailureListener(@NonNull Executor e, @NonNull OnFailureListener l) { return upload.addOnFailureListener(e, l); }
    @NonNull @Override
    public Task<TaskSnapshot> addOnFailureListener(@NonNull Activity a, @NonNull OnFailureListener l) { return upload.addOnFailureListener(a, l); }
    @NonNull @Override
    public Task<TaskSnapshot> addOnCompleteListener(@NonNull OnCompleteListener<TaskSnapshot> l) { return upload.addOnCompleteListener(l); }
    @NonNull @Override
    public <R> Task<R> continueWithTask(@NonNull Continuation<TaskSnapshot, Task<R>> c) { return upload.continueWithTask(c); }
}
