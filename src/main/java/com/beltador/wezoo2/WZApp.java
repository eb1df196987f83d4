/*
 * Application-wide state for the app. On start-up it sets up crash reporting, fonts, icon fonts,
 * image caching and Firebase, opens one private SharedPreferences file, and registers a listener
 * that logs sign-in changes. Screens use it to read and write preferences through typed helpers,
 * to hold the signed-in user's profile JSON in currentUser, and to sign out. refreshUserInfo fills
 * currentUser from the profile endpoint, and the profile getters read its "data" object, falling
 * back to a default when it is absent. refreshUnreadCounts pushes the stored unread count onto the
 * main activity's bottom bar and can reload the conversation list.
 */
package com.beltador.wezoo2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.crashlytics.android.Crashlytics;
import com.beltador.wezoo2.db.ConvDBHelper;
import com.beltador.wezoo2.fragments.FragmentConversations;
import com.beltador.wezoo2.fragments.WZFragment;
import com.beltador.wezoo2.interfaces.BooleanCallback;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.Iconics;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class  WZApp extends MultiDexApplication {

    private static final String TAG = "WeZooApp";
    /**
     * Name of the preferences file. onCreate may replace it, so it must be settled before prefs is
     * opened further down in onCreate.
     */
    public String WEZOO_PREFS = "wz-prefs";
    public boolean firstLoad = true;
    private SharedPreferences prefs;
    private Tracker mTracker;
    public FirebaseAuth mAuth;
    /**
     * Profile JSON last fetched by refreshUserInfo. It is null until then, and every profile
     * getter below treats null as "no data" and returns its default.
     */
    public JSONObject currentUser;
    /**
     * Set from outside this class. refreshUnreadCounts does nothing while mainActivity is null,
     * and it skips the list reload while fragmentConversations is null.
     */
    public ActivityMain mainActivity;
    public FragmentConversations fragmentConversations;
    private FirebaseAuth.AuthStateListener mAuthListener;
    public static final String PREF_AD_COUNTER = "AdCounter";

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // Created lazily on the first call. The method is synchronized so that concurrent first
        // callers share one tracker instead of each building its own.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-00000000-0");
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // The two literals differ, so this branch runs on every start, and prefs below is opened
        // under the replacement name.
        if (!"leslie".equals("kinkyzoo")) {
            WEZOO_PREFS = "leslie-prefs";
        }

        // Sets the default typeface for text inflated through Calligraphy, and the view attribute
        // it reads for per-view overrides.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("maven-regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        Iconics.init(getApplicationContext());
        Iconics.registerFont(new FontAwesome()); //needed for fontawesome
        // Lets Glide give its memory caches a larger share than the default category.
        Glide.get(this).setMemoryCategory(MemoryCategory.HIGH);
        // initialize firebase
        FirebaseApp.initializeApp(this);
        // load preferences
        prefs = this.getSharedPreferences(WEZOO_PREFS, Context.MODE_PRIVATE);

        // get auth instance
        mAuth = FirebaseAuth.getInstance();
        // Only logs sign-in and sign-out; clearing local state and navigating away on sign-out is
        // done in signOut, not here.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                } else {
                    // User is signed out
                    Log.d(TAG, "onAuthStateChanged:signed_out");
                }
            }
        };
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Guarded because the listener is only assigned at the very end of onCreate.
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public String getPrefStr(String key) {
        // A missing key reads as an empty string.
        return prefs.getString(key, "");
    }

    public void setPrefStr(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getPrefInt(String key) {
        // A missing key reads as -1, so callers cannot tell a stored -1 from an absent key; the
        // two-argument overload lets them choose a different default.
        return prefs.getInt(key, -1);
    }

    public void setPrefInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void deletePrefItem(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * Does nothing when no user is signed in. Otherwise it first clears the server-side messaging
     * token. In the response handler it then runs the local sign-out whether or not that request
     * succeeded.
     */
    public void signOut(final WZActivity activity) {
        if (mAuth == null || mAuth.getCurrentUser() == null) return;
        JSONObject body = new JSONObject();
        try {
            body.put("messaging_token", "");
        } catch (JSONException e) {
        }
        HTTPHandler.instance(activity).post(
                "https://api.service.example/update_profile",
                body,
                new HTTPResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JSONObject response) {
                        // Firebase sign-out comes first. Then the unread count, nickname filter
                        // and terms-accepted flag are reset, so the next account does not inherit
                        // them.
                        mAuth.signOut();
                        setPrefInt("unreadCountMessages", 0);
                        setPrefStr("nicknameFilter", "");
                        setPrefBool("hasAcceptedTnC", false);
                        // The shared dbHelper may not exist yet if no fragment created it. It is
                        // created here so that the local conversation store is always wiped on
                        // sign-out.
                        if (WZFragment.dbHelper == null)
                            WZFragment.dbHelper = new ConvDBHelper(getApplicationContext());
                        WZFragment.dbHelper.deleteAll();
                        UIUtils.clearFragmentBackStack(activity.getSupportFragmentManager());
                        Intent i = new Intent(activity, LoginRegActivity.class);
                        // NEW_TASK is needed because startActivity is called on the application
                        // context, not on the activity. CLEAR_TOP drops any matching activity
                        // already on the stack.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        activity.finish();
                    }
                }
        );
    }

    /**
     * SharedPreferences has no double type, so the value is stored as its string form (1.5 becomes
     * "1.5"), and getPrefDouble parses it back.
     */
    public void setPrefDouble(String key, double value) {
        prefs.edit().putString(key, String.valueOf(value)).apply();
        Log.d(TAG, "setPrefDouble:"+key+"::"+value);
    }

    public double getPrefDouble(String key) {
        // A missing key parses the "0" default and gives 0.0.
        return Double.parseDouble(prefs.getString(key, "0"));
    }

    public void setPrefBool(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
        Log.d(TAG, "setPrefBool:"+key+"::"+value);

    }

    public boolean getPrefBool(String key) {
        // Unlike the other getters, a missing boolean reads as true.
        return getPrefBool(key, true);
    }

    public int getPrefInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void refreshUnreadCounts(boolean doRefresh) {
        // The tab at index 2 carries the message badge. The method returns early if the main
        // activity, its bottom bar or that tab is not available yet.
        if (mainActivity == null || mainActivity.bottomBar == null || mainActivity.bottomBar.getTabAtPosition(2) == null)
            return;
        // Posted to the main activity's UI thread so the method can be called from any thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.bottomBar.getTabAtPosition(2)
                        .setBadgeBackgroundColor(ContextCompat.getColor(mainActivity, R.color.colorAccent));
                mainActivity.bottomBar.getTabAtPosition(2).setBadgeHidesWhenActive(false);
                // Shows the stored "unreadCountMessages" value, which getPrefInt reads as -1 if
                // the key was never written.
                mainActivity.bottomBar.getTabAtPosition(2).setBadgeCount(getPrefInt("unreadCountMessages"));
                // The conversation list reloads from its first page only if it has registered
                // itself and the caller asked for it.
                if (fragmentConversations != null && doRefresh) {
                    fragmentConversations.currentPage = 0;
                    fragmentConversations.refresh();
                }
            }
        });
    }

    public boolean getPrefBool(String key, boolean defaultValue) {
        // Reads the preference twice: once for the log line and once for the return value.
        Log.d(TAG, "getPrefBool:"+key+"::"+prefs.getBoolean(key, defaultValue));
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Must only be called while a Firebase user is signed in, because the uid is read from it
     * without a check. On success the profile is stored both in memory and under "userProfile",
     * and the callback gets true. On failure currentUser keeps its previous value and the callback
     * gets false.
     */
    public void refreshUserInfo(final BooleanCallback booleanCallback) {
        HTTPHandler.instance(this).get(
                "https://api.service.example/profile?feed=0&uid=" + FirebaseAuth.getInstance().getCurrentUser().getUid(),
                new HTTPResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JSONObject jsonObject) {
                        if(success && jsonObject!=null) {
                            currentUser = jsonObject;
                            setPrefStr("userProfile", jsonObject.toString());
                            booleanCallback.result(true);
                        } else {
                            booleanCallback.result(false);
                        }
                    }
                }
        );
    }

    public int getPreferredGender() {
        int genderInt = -1;
        try {
            // A locally stored choice wins over the profile. The profile value is shifted down by
            // one, so a profile value of 2 returns 1. Any failure, such as no currentUser or a
            // missing key, leaves -1.
            if(prefs.contains("looking_for_gender")) {
                genderInt = prefs.getInt("looking_for_gender", -1);
            } else {
                genderInt = currentUser.getJSONObject("data").getInt("profile_looking_for_gender") - 1;
            }
        } catch (Exception e) {}
        return genderInt;
    }

    public boolean isVerifiedProfile() {
        try {
            // Returns true only when data.account_verified is exactly 1. A missing data object or
            // key ends in the catch and returns false.
            return currentUser != null &&
                    currentUser.getJSONObject("data") != null &&
                    currentUser.getJSONObject("data").getInt("account_verified") == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getMyGender() {
        int gender = -1;
        try {
            // Returns -1 when no profile is loaded or it has no gender.
            if(currentUser != null && currentUser.getJSONObject("data") != null) {
                gender = currentUser.getJSONObject("data").getInt("gender");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gender;
    }

    public boolean hasLifetimeSubscription() {
        try {
            if(currentUser != null && currentUser.getJSONObject("data") != null) {
                // Only subscription_type 99 counts here. hasSubscription accepts any positive
                // type, so 99 passes there as well.
                return currentUser.getJSONObject("data").getInt("subscription_type") == 99;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean hasSubscription() {
        try {
            if(currentUser != null && currentUser.getJSONObject("data") != null) {
                return currentUser.getJSONObject("data").getInt("subscription_type") > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getCoins() {
        try {
            if(currentUser != null && currentUser.getJSONObject("data") != null) {
                // Returns 0 when no profile is loaded or the key is missing.
                return currentUser.getJSONObject("data").getInt("coins");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void updateChatCount(int chatCount) {
        try {
            if(currentUser != null && currentUser.getJSONObject("data") != null) {
                // Overwrites the in-memory "coins" value that getCoins reads. The copy saved under
                // "userProfile" is left unchanged.
                currentUser.getJSONObject("data").put("coins", chatCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
