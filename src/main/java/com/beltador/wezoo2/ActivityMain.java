package com.beltador.wezoo2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.beltador.wezoo2.fragments.FragmentComments;
import com.beltador.wezoo2.fragments.FragmentGroups;
import com.beltador.wezoo2.fragments.FragmentMain;
import com.beltador.wezoo2.fragments.FragmentMyProfile;
import com.beltador.wezoo2.fragments.FragmentProfile;
import com.beltador.wezoo2.fragments.WZFragment;
import com.beltador.wezoo2.interfaces.BooleanCallback;
import com.beltador.wezoo2.utils.IabHelper;
import com.beltador.wezoo2.utils.LocationUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.roughike.bottombar.BottomBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen after sign-in: FragmentMain's five tabs in content_container, with the bottom
 * bar, and the screens that open over them on the back stack.
 */
public class ActivityMain extends WZActivity {
    private static final int REQUEST_LOCATION = 1001;
    public static final String SKU_PREMIUM_MONTHLY = "premium_monthly";
    public static final String SKU_CHATS = "chats";

    public FragmentMain mainFragment;
    /** The store's billing; purchases go through it. */
    public IabHelper iabHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app.mainActivity = this;
        iabHelper = new IabHelper(this);

        // WZFragment selects a tab as soon as the first fragment's view exists, so the bar gets
        // its tabs first.
        bottomBar = (BottomBar) findViewById(R.id.bottomBar);
        bottomBar.setItems(R.xml.feed_tabs);

        mainFragment = new FragmentMain();
        mainFragment.setApp(app);
        mainFragment.setArguments(mainArguments(getIntent().getExtras()));
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, mainFragment).commit();
        // Back on the tabs, the page that shows reloads (a comment or a block changed it).
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) refresh();
        });

        startLocationUpdates();
        app.refreshUnreadCounts(false);
        // Once the tabs show, a notification's screen opens over them.
        final Bundle extras = getIntent().getExtras();
        new Handler(Looper.getMainLooper()).post(() -> openNotified(extras));
    }

    /** The screen a tapped notification names ("mtype"): a chat or a thread of comments. */
    private void openNotified(Bundle extras) {
        String type = extras == null ? null : extras.getString("mtype");
        if ("chat".equals(type)) {
            displayUserProfile(extras.getString("uid"), "chat");
        } else if ("status_comment".equals(type) || "status_like".equals(type)) {
            displayComments("status_update", extras.getString("status_update_id"));
        } else if ("date_comment".equals(type) || "date_like".equals(type)) {
            displayComments("user_date", extras.getString("user_date_id"));
        }
    }

    /**
     * FragmentMain's arguments from the intent's extras: text shared into the app is its
     * "shareLink"; a visit or follow notification opens the members tab on visitors or followers.
     */
    private static Bundle mainArguments(Bundle extras) {
        Bundle args = extras == null ? new Bundle() : new Bundle(extras);
        CharSequence shared = args.getCharSequence(Intent.EXTRA_TEXT);
        if (shared != null) args.putString("shareLink", shared.toString());
        if ("visit".equals(args.getString("mtype"))) args.putString("tab", "visitors");
        if ("follow".equals(args.getString("mtype"))) args.putString("tab", "followers");
        return args;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocationUtils.stopUpdating();
        if (app.mainActivity == this) app.mainActivity = null;
    }

    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationUtils.checkLocation(this);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LocationUtils.checkLocation(this);
        }
    }

    private void show(Fragment fragment, String backStackName) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, fragment)
                .addToBackStack(backStackName).commit();
    }

    public void displayMyProfile() {
        show(new FragmentMyProfile(), "myProfile");
    }

    public void displayUserProfile(String uid, String tab) {
        FragmentProfile fragment = new FragmentProfile();
        Bundle args = new Bundle();
        args.putString("uid", uid);
        args.putString("tab", tab);
        fragment.setArguments(args);
        show(fragment, "userProfile");
    }

    public void displayComments(String itemType, String itemID) {
        FragmentComments fragment = new FragmentComments();
        Bundle args = new Bundle();
        args.putString("itemID", itemID);
        args.putString("itemType", itemType);
        fragment.setArguments(args);
        show(fragment, "itemComments");
    }

    /** Opens the group room at that position of R.array.chatrooms. */
    public void displayGroupChat(int which) {
        FragmentGroups fragment = new FragmentGroups();
        Bundle args = new Bundle();
        args.putString("roomID", getResources().getStringArray(R.array.chatrooms)[which]);
        fragment.setArguments(args);
        show(fragment, "groupChat");
    }

    public void buyPremiumMonthly(BooleanCallback callback) {
        iabHelper.launchPurchaseFlow(this, SKU_PREMIUM_MONTHLY, (result, sku) -> callback.result(result.isSuccess()));
    }

    public void buyChats(BooleanCallback callback) {
        iabHelper.launchPurchaseFlow(this, SKU_CHATS, (result, sku) -> callback.result(result.isSuccess()));
    }

    /** Reloads what shows: the current tab's page, or the screen opened over the tabs. */
    @Override
    public void refresh() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_container);
        if (shown == mainFragment && mainFragment != null) {
            for (Fragment page : mainFragment.getChildFragmentManager().getFragments()) {
                if (page instanceof WZFragment && page.getUserVisibleHint()) reload((WZFragment) page);
            }
        } else if (shown instanceof WZFragment) {
            reload((WZFragment) shown);
        }
    }

    /** From the first page, as pull-to-refresh does. */
    private static void reload(WZFragment fragment) {
        fragment.currentPage = 0;
        fragment.endReached = false;
        fragment.refresh();
    }

    /** Keeps the position for the member search and tells the backend. */
    @Override
    public void updateLocation(double lng, double lat) {
        app.setPrefDouble("lat", lat);
        app.setPrefDouble("lng", lng);
        try {
            HTTPHandler.instance(this).post("https://api.service.example/update_profile",
                    new JSONObject().put("lat", lat).put("lng", lng), new HTTPResponseHandler() {
                        @Override
                        public void onResponse(boolean success, JSONObject response) {
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
