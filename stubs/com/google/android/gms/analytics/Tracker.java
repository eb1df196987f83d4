package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for the analytics tracker (not served; not rebuilt): it keeps the screen name and
 * drops every hit.
 */
public class Tracker {
    private String screenName;

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String name) {
        screenName = name;
    }

    public void send(Map<String, String> hit) {
    }
}
