/*
 * Expands or collapses a view on each click. It fades the view, swaps the optional button's icon,
 * and shows or fades an optional overlay. The constructor runs one toggle to lay out the starting
 * state, and every later click runs toggle again. So the two states alternate strictly.
 */
package com.beltador.wezoo2.listener;

import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.utils.UIUtils;

/**
 * CollapseToggleViewListener
 * - click listener to toggle a view (expand/collapse it)
 */
public class CollapseToggleViewListener implements View.OnClickListener {

    private final View collapsibleView;
    /**
     * True means the next toggle expands. The last line of toggle flips it on every call.
     */
    private boolean isCollapsed = true;
    private final FloatingActionButton button;
    private final View overlay;

    public CollapseToggleViewListener(FloatingActionButton button, View toggleView, boolean initialValue, View overlay){
        this.collapsibleView = toggleView;
        // toggle() acts on this and then flips it, so initialValue true leaves the view expanded.
        this.isCollapsed = initialValue;
        this.button = button;
        this.overlay = overlay;
        toggle();
    }

    @Override
    public void onClick(View v) {
        toggle();
    }

    /**
     * Expanding fades the view in over 200 ms and the overlay over 400 ms. Collapsing fades both
     * out over the same times.
     */
    private void toggle(){
        Log.v("collapsibleView", "toggle(" + isCollapsed + ")");
        if(isCollapsed){
            UIUtils.expand(collapsibleView);
            collapsibleView.animate().alpha(1.0f).setDuration(200L);
            // The button and the overlay may each be null. When null, that part is skipped, and
            // the view still expands or collapses.
            if(button != null){
                button.setImageResource(R.drawable.ic_expand_more_white_24dp);
            }
            if(overlay != null){
                // The overlay is made visible before it fades in. On collapse it only fades to
                // alpha 0 and keeps VISIBLE.
                overlay.setVisibility(View.VISIBLE);
                overlay.animate().alpha(1.0f).setDuration(400L);
            }
        } else{
            UIUtils.collapse(collapsibleView);
            collapsibleView.animate().alpha(0.0f).setDuration(200L);
            if(button != null){
                button.setImageResource(R.drawable.ic_menu_white_24dp);
            }
            if(overlay != null){
                overlay.animate().alpha(0.0f).setDuration(400L);
            }
        }
        isCollapsed = !isCollapsed;
    }


}
