package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit (crash reporting, not served; not rebuilt). Handed to
 * Fabric.with at start-up; it reports nothing.
 */
public class Crashlytics {
}
