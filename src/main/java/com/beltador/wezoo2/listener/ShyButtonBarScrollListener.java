/*
 * Hides the bottom bar and slides the floating button away while a list scrolls toward its end,
 * and brings both back while it scrolls toward its start. Which way to animate depends on the
 * bar's tag, which must read "hidden" or "visible".
 */
package com.beltador.wezoo2.listener;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;

import com.beltador.wezoo2.utils.UIUtils;
import com.roughike.bottombar.BottomBar;

public class ShyButtonBarScrollListener extends RecyclerView.OnScrollListener {

    private Context context;
    private BottomBar bottomBar;
    private final FloatingActionButton fab;

    public ShyButtonBarScrollListener(Context c, BottomBar bar, FloatingActionButton fab) {
        this.context = c;
        this.bottomBar = bar;
        this.fab = fab;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // A bar with no tag is never animated, because the checks below have no state to compare.
        if (bottomBar.getTag() == null) return;
        // Negative dy means the content scrolled back toward the top, so the bar is shown; dy of
        // zero falls through both branches and does nothing.
        if (dy < 0) {
            if (bottomBar.getTag().equals("hidden")) {
                if(fab != null) {
                    fab.animate().translationX(0f).setStartDelay(0).setDuration(300).start();
                }
                UIUtils.slideUpBottomBar(context, bottomBar, null);
            }
        } else if (dy > 0) {
            if (bottomBar.getTag().equals("visible")){
                UIUtils.slideDownBottomBar(context, bottomBar, null);
                if(fab != null) {
                    // The button moves 80 dp to the right of its resting spot, and translationX 0
                    // above brings it back.
                    fab.animate().translationX(UIUtils.dp2px(context, 80)).setStartDelay(0).setDuration(300).start();
                }
            }
        }
    }
}
