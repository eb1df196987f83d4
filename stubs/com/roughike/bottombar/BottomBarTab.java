/*
 * Shows a title and a badge. The badge appears only for a count above zero and, by default, hides
 * while its tab is active.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for one tab of the BottomBar library (not served): its title and a badge that shows
 * a count above zero.
 */
public class BottomBarTab extends LinearLayout {
    final int tabId;
    final TextView title;
    final TextView badge;
    private int badgeCount;
    private boolean badgeHidesWhenActive = true;
    private boolean active;

    BottomBarTab(Context context, int tabId, CharSequence titleText) {
        super(context);
        this.tabId = tabId;
        setId(tabId);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setPadding(4, 16, 4, 16);
        title = new TextView(context);
        title.setText(titleText);
        title.setTextColor(Color.WHITE);
        title.setSingleLine(true);
        addView(title);
        badge = new TextView(context);
        badge.setTextColor(Color.WHITE);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setPadding(8, 0, 8, 0);
        badge.setBackgroundColor(Color.RED);
        badge.setVisibility(GONE);
        addView(badge);
    }

    public void setBadgeBackgroundColor(int color) {
        badge.setBackgroundColor(color);
    }

    public void setBadgeHidesWhenActive(boolean hides) {
        badgeHidesWhenActive = hides;
        updateBadge();
    }

    public void setBadgeCount(int count) {
        badgeCount = count;
        updateBadge();
    }

    void setActive(boolean isActive, int activeColor, float activeAlpha) {
        active = isActive;
        title.setTextColor(isActive ? activeColor : Color.WHITE);
        setAlpha(isActive ? activeAlpha : 0.6f);
        updateBadge();
    }

    private void updateBadge() {
        badge.setText(String.valueOf(badgeCount));
        boolean show = badgeCount > 0 && !(active && badgeHidesWhenActive);
        badge.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
