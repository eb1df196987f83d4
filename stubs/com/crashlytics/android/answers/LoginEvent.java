package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers login event (analytics, not served; not rebuilt).
 */
public class LoginEvent {
}
