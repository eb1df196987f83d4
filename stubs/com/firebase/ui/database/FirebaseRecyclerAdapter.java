/*
 * Fills a RecyclerView from a query's added children, builds each model through its public fields
 * and drops the oldest once the query's limit is passed.
 */
package com.firebase.ui.database;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.database.Query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for FirebaseUI's list adapter (not served): it listens to a database query, turns each
 * child into the model class through its public fields, keeps the query's last children and
 * binds them through populateViewHolder.
 */
public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final Class<T> modelClass;
    private final int modelLayout;
    private final Class<VH> viewHolderClass;
    private final Query query;
    private final List<T> items = new ArrayList<>();
    private final Query.ChildListener listener = this::added;

    public FirebaseRecyclerAdapter(Class<T> modelClass, @LayoutRes int modelLayout, Class<VH> viewHolderClass, Query ref) {
        this.modelClass = modelClass;
        this.modelLayout = modelLayout;
        this.viewHolderClass = viewHolderClass;
        this.query = ref;
        ref.addChildListener(listener);
    }

    /**
     * Unlike FirebaseUI's adapter, which also applies changed, removed and moved children, this
     * stub only ever appends.
     */
    private void added(String key, Map<String, Object> value) {
        try {
            T item = modelClass.newInstance();
            for (Map.Entry<String, Object> e : value.entrySet()) {
                try {
                    Field f = modelClass.getField(e.getKey());
                    f.set(item, e.getValue());
                } catch (NoSuchFieldException ignored) {
                }
            }
            items.add(item);
            notifyItemInserted(items.size() - 1);
            if (query.getLimit() > 0 && items.size() > query.getLimit()) {
                items.remove(0);
                notifyItemRemoved(0);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot convert a child to " + modelClass.getName(), e);
        }
    }

    /** Stops listening to the query. */
    public void cleanup() {
        query.removeChildListener(listener);
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(modelLayout, parent, false);
        try {
            return viewHolderClass.getConstructor(View.class).newInstance(view);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + viewHolderClass.getName(), e);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        populateViewHolder(holder, getItem(position), position);
    }

    protected abstract void populateViewHolder(VH viewHolder, T model, int position);
}
