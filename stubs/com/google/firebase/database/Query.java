package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Firebase Realtime Database query (Firebase is not served). The in-process
 * database keeps each path's children in insertion order; listeners get the last children at
 * once and every child added later, on the main thread, as Firebase delivers them.
 */
public class Query {
    /** Told of each child of the queried path, its value as a map of field names to values. */
    public interface ChildListener {
        void onChildAdded(String key, Map<String, Object> value);
    }

    static final Map<String, LinkedHashMap<String, Map<String, Object>>> NODES = new HashMap<>();
    private static final Map<String, List<ChildListener>> LISTENERS = new HashMap<>();

    final String path;
    private final int limitToLast;

    Query(String path, int limitToLast) {
        this.path = path;
        this.limitToLast = limitToLast;
    }

    public Query limitToLast(int limit) {
        return new Query(path, limit);
    }

    public int getLimit() {
        return limitToLast;
    }

    public void addChildListener(final ChildListener listener) {
        final List<Map.Entry<String, Map<String, Object>>> current;
        synchronized (NODES) {
            LinkedHashMap<String, Map<String, Object>> children = NODES.get(path);
            current = children == null ? new ArrayList<>() : new ArrayList<>(children.entrySet());
            List<ChildListener> list = LISTENERS.get(path);
            if (list == null) LISTENERS.put(path, list = new ArrayList<>());
            list.add(listener);
        }
        int from = limitToLast > 0 ? Math.max(0, current.size() - limitToLast) : 0;
        for (final Map.Entry<String, Map<String, Object>> e : current.subList(from, current.size())) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onChildAdded(e.getKey(), e.getValue()));
        }
    }

    public void removeChildListener(ChildListener listener) {
        synchronized (NODES) {
            List<ChildListener> list = LISTENERS.get(path);
            if (list != null) list.remove(listener);
        }
    }

    static void added(String parent, final String key, final Map<String, Object> value) {
        final List<ChildListener> targets;
        synchronized (NODES) {
            LinkedHashMap<String, Map<String, Object>> children = NODES.get(parent);
            if (children == null) NODES.put(parent, children = new LinkedHashMap<>());
            children.put(key, value);
            List<ChildListener> list = LISTENERS.get(parent);
            targets = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        for (final ChildListener l : targets) new Handler(Looper.getMainLooper()).post(() -> l.onChildAdded(key, value));
    }
}
