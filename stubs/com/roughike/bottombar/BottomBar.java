/*
 * Builds one tab per tab element of an XML resource and keeps the selected position. It reports
 * the selected tab's id to the listener on each selection and once when the listener is set.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.support.annotation.XmlRes;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the BottomBar library's bar (com.roughike:bottom-bar is not served). It builds
 * its tabs from a tabs XML ({@code <tab id title/>}), selects them on tap or by position,
 * tells the listener the selected tab's id and shows badge counts.
 */
public class BottomBar extends LinearLayout {
    private final List<BottomBarTab> tabs = new ArrayList<>();
    private OnTabSelectListener listener;
    private int currentPosition;
    private int activeColor = Color.WHITE;
    private float activeAlpha = 1f;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        if (getBackground() == null) setBackgroundColor(Color.rgb(48, 48, 48));
    }

    public void setItems(@XmlRes int tabsXml) {
        removeAllViews();
        tabs.clear();
        XmlResourceParser parser = getResources().getXml(tabsXml);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "tab".equals(parser.getName())) {
                    int id = parser.getAttributeResourceValue(null, "id", 0);
                    int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                    CharSequence title = titleRes != 0 ? getResources().getText(titleRes)
                            : parser.getAttributeValue(null, "title");
                    addTab(new BottomBarTab(getContext(), id, title));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable tabs XML", e);
        } finally {
            parser.close();
        }
        if (currentPosition >= tabs.size()) currentPosition = 0;
        updateTabs();
    }

    private void addTab(final BottomBarTab tab) {
        final int position = tabs.size();
        tabs.add(tab);
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        tab.setOnClickListener(v -> selectTabAtPosition(position));
    }

    public void setOnTabSelectListener(OnTabSelectListener tabSelectListener) {
        listener = tabSelectListener;
        if (listener != null && !tabs.isEmpty()) listener.onTabSelected(tabs.get(currentPosition).tabId);
    }

    public void selectTabAtPosition(int position) {
        if (position < 0 || position >= tabs.size()) {
            throw new IndexOutOfBoundsException("Can't select tab at position " + position
                    + ": the bar has " + tabs.size() + " tabs.");
        }
        if (position == currentPosition) return;
        currentPosition = position;
        updateTabs();
        if (listener != null) listener.onTabSelected(tabs.get(position).tabId);
    }

    public int getTabCount() {
        return tabs.size();
    }

    public BottomBarTab getTabAtPosition(int position) {
        return position >= 0 && position < tabs.size() ? tabs.get(position) : null;
    }

    public void setActiveTabAlpha(float alpha) {
        activeAlpha = alpha;
        updateTabs();
    }

    public void setActiveTabColor(int color) {
        activeColor = color;
        updateTabs();
    }

    private void updateTabs() {
        for (int i = 0; i < tabs.size(); i++) tabs.get(i).setActive(i == currentPosition, activeColor, activeAlpha);
    }
}
