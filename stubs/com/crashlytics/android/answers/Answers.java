package com.crashlytics.android.answers;

/**
 * Stand-in for Fabric Answers (analytics, not served; not rebuilt). Logged events go nowhere.
 */
public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logLogin(LoginEvent event) {
    }
}
