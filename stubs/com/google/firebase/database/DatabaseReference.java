package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for a Firebase Realtime Database location (Firebase is not served): writes go to the
 * in-process database; push() makes a child key that sorts by time of creation.
 */
public class DatabaseReference extends Query {
    private static final AtomicLong PUSH_COUNTER = new AtomicLong();

    DatabaseReference(String path) {
        super(path, 0);
    }

    public DatabaseReference child(String childPath) {
        return new DatabaseReference(path.isEmpty() ? childPath : path + "/" + childPath);
    }

    public DatabaseReference push() {
        return child(String.format("%013d-%06d", System.currentTimeMillis(), PUSH_COUNTER.incrementAndGet()));
    }

    /** Stores the object's public fields (or a map's entries) as the value of this location. */
    @SuppressWarnings("unchecked")
    public Task<Void> setValue(Object value) {
        Map<String, Object> fields = new HashMap<>();
        if (value instanceof Map) {
            fields.putAll((Map<String, Object>) value);
        } else {
            for (Field f : value.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    fields.put(f.getName(), f.get(value));
                } catch (IllegalAccessException e) {
                    return Tasks.forException(e);
                }
            }
        }
        int slash = path.lastIndexOf('/');
        Query.added(slash < 0 ? "" : path.substring(0, slash), path.substring(slash + 1), fields);
        return Tasks.forResult(null);
    }
}
