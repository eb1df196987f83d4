/*
 * Switches visibility between the list and an optional empty view. An observer registered on the
 * current adapter rechecks the item count after changes, inserts and removes. setAdapter and
 * setEmptyView recheck at once.
 */
package com.beltador.wezoo2.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows an empty view in its place while its adapter has no items.
 */
public class RecyclerViewEx extends RecyclerView {
    private View emptyView;

    /**
     * Only the callbacks that can change the item count are overridden.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public RecyclerViewEx(Context context) {
        super(context);
    }

    public RecyclerViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        // Detaching from the old adapter stops it from toggling visibility after it is replaced.
        if (old != null) old.unregisterAdapterDataObserver(observer);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(observer);
        updateEmptyView();
    }

    /** The view to show instead of the list while it is empty; works before or after setAdapter. */
    public void setEmptyView(View view) {
        emptyView = view;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView == null) return;
        // A missing adapter counts as empty.
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        // Both views are toggled only when an empty view is set; otherwise the list's visibility
        // is left alone.
        setVisibility(empty ? GONE : VISIBLE);
    }
}
