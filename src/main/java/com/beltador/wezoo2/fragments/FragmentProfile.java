/*
 * Shows a user's profile as a pager of details, feed and chat pages, driven by the activity's
 * shared TabLayout. setArguments reads uid, mid and an optional deep-link tab. onViewCreated
 * builds the pager, leaves through popBackStack when no uid or signed-in user is found, then calls
 * refresh and rebuilds the activity's tabs. refresh fetches the profile, and fillFragmentsWith
 * passes the JSON to each page and the albums grid. onResume jumps to a deep-linked page after 300
 * ms and shows the tab bar; onDestroyView hides it.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.AlbumsAdapter;
import com.beltador.wezoo2.adapter.ProfilePagerAdapter;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProfile extends WZFragment {

    public static final String TAG = "ProfileFragment";

    private TabLayout.Tab tabFeed;

    public TabLayout tabLayout;

    private ViewPager viewPager;

    private long mid;

    /**
     * Compared with the signed-in user's uid to tell the user's own profile from someone else's.
     * That choice sets the tab count, the pager limit and what refresh does with the response.
     */
    private String uid;

    /**
     * Page index from a deep link: 1 for feed, 2 for chat, 0 for none.
     */
    private int deepLinkedTo = 0;

    private ProfilePagerAdapter viewPagerAdapter;

    private boolean feedValid;

    private View view;
    
    /**
     * The page last chosen, kept in step by both the tab and page listeners.
     */
    private int selectedTab = 0; // details

    private boolean deepLinked = false;
    
    /**
     * Maps the "tab" argument to a page: "chat" gives 2, "feed" gives 1, and "details" gives 0 and
     * clears deepLinked. Without "tab", a tab bar that is already set gets the last selected tab
     * reselected.
     */
    @Override
    public void setArguments(Bundle b) {
        super.setArguments(b);
        this.uid = b.getString("uid");
        this.mid = b.getLong("mid");

        if( b.containsKey("tab")) {
            deepLinked = true;
            String tab = b.getString("tab");
            Log.v(TAG, "deeplink to: " + tab);
            if( tab.equals("chat")) {
                selectedTab = 2;
                deepLinkedTo = 2;
            } else if( tab.equals("details")) {
                deepLinked = false;
                selectedTab = 0;
            } else if( tab.equals("feed")) {
                selectedTab = 1;
                deepLinkedTo = 1;
            }
        } else {
            if( tabLayout != null ) {
                selectTab(selectedTab);
            }
        }

    }

    /**
     * Needs tabLayout to be set and to hold a tab at that index.
     */
    public void selectTab(int tab) {
        tabLayout.getTabAt(tab).select();
    }

    /**
     * The three page fragments from the latest fill, as returned by the adapter.
     */
    private FragmentProfileDetails fragDetail = null;
    private FragmentProfileFeed fragFeed = null;
    private FragmentProfileChat fragChat = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.swipe_layout_profile, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPagerAdapter = new ProfilePagerAdapter(
                getWZActivity().getSupportFragmentManager(), uid, mid, refresher);
        viewPager = view.findViewById(R.id.pager);
        this.refresher = view.findViewById(R.id.swiperefresh);
        
        // keep the pull-to-refresh from stealing horizontal swipes while paging
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The refresher is switched off on any touch and back on only at ACTION_UP.
                // Returning false lets the pager still handle the swipe.
                if( refresher == null) return false;
                refresher.setEnabled(false);

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        refresher.setEnabled(true);
                }
                return false;
            }
        });

        // uid may still be null if setArguments was not called, so it is read from the stored
        // arguments instead.
        if( this.uid == null ) {
            if( getArguments() == null ) {
                // without arguments the uid cannot be found
                getWZActivity().getSupportFragmentManager().popBackStack();
                return;
            } else {
                this.uid = getArguments().getString("uid");
            }
        }

        // Without a uid or a signed-in user the profile cannot be compared or loaded, so the
        // fragment pops itself off the back stack.
        if( this.uid == null || FirebaseAuth.getInstance() == null || app.mAuth.getCurrentUser() == null ) {
            getWZActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        // Another user's profile has three pages including chat, so it keeps 3 offscreen; the
        // user's own profile keeps 2.
        if( ! this.uid.equals(FirebaseAuth.getInstance().getCurrentUser().getUid()) ) {
            viewPager.setOffscreenPageLimit(3);
        } else {
            viewPager.setOffscreenPageLimit(2);
        }
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabLayout.getTabAt(position).select();
                selectedTab = position;
            }
        });

        hideTabs();

        refresh();

        // The tab bar belongs to the activity, and initTabs runs only after the pager exists
        // because its listener drives the pager.
        tabLayout = getWZActivity().findViewById(R.id.tabLayout);
        initTabs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats on each resume while a deep link is set, jumping to the page 300 ms later
        // without animation.
        if( deepLinkedTo > 0 && isAdded()) {
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getWZActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewPager.setCurrentItem(deepLinkedTo, false);
                        }
                    });

                }
            }, 300);
        }
        showTopTabs();
        hideTabs();
    }

    /**
     * The tab bar is shared, so tabs and listeners from earlier screens are cleared first. The
     * user's own profile gets two tabs; any other profile also gets chat at position 2.
     */
    private void initTabs() {
        // The activity's tab bar shows this profile's tabs only.
        tabLayout.removeAllTabs();
        tabLayout.clearOnTabSelectedListeners();

        TabLayout.Tab tabDetails = tabLayout.newTab();
        tabDetails.setText(R.string.tab_profile);
        tabDetails.setTag("profile");
        tabLayout.addTab(tabDetails);

        tabFeed = tabLayout.newTab();
        tabFeed.setText(R.string.tab_feed);
        tabFeed.setTag("feed");
        tabLayout.addTab(tabFeed);

        if( !uid.equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
            TabLayout.Tab tabMessages = tabLayout.newTab();
            tabMessages.setText(R.string.tab_chat);
            tabMessages.setTag("chat");
            tabLayout.addTab(tabMessages);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                selectedTab = position;
                Log.v(TAG, "Tab selected: " + position);
                viewPager.setCurrentItem(selectedTab, true);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public void refresh() {
        Log.v(TAG, "refreshingProfileDetails");
        showLoadingBar();

        String url = "https://api.example/profile?feed=1&uid=" + uid;
        if( deepLinkedTo == 2 ) { // chat
            url = "https://api.example/profile?feed=1&dontnotifyvisit=1&uid=" + uid;
        }

        HTTPHandler.instance(getWZActivity()).get(url, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                if (success) {
                    try {
                        if( uid.equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                            app.currentUser = response;
                        } else {
                            app.updateChatCount(response.getJSONObject("data").getInt("my_coins"));
                        }
                    } catch( Exception e ) {
                    }
                    fillFragmentsWith(response);
                } else {
                    if (isAdded()) {
                        getWZActivity().showNetworkError();
                    }
                }
                hideLoadingBar();
                if( refresher != null ) {
                    refresher.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // No profile shows once this one's view is gone.
        hideTopTabs();
    }

    public void showTopTabs() { if( tabLayout != null ) tabLayout.setVisibility(View.VISIBLE); }
    public void hideTopTabs() { if( tabLayout != null ) tabLayout.setVisibility(View.GONE); }

    /**
     * instantiateItem returns the page fragment at index 0, 1 or 2. An exception in any step is
     * logged and skips the steps after it: if the feed fill throws, chat and albums are not
     * filled.
     */
    private void fillFragmentsWith(JSONObject response) {
        try {
            fragDetail = (FragmentProfileDetails) viewPagerAdapter.instantiateItem(viewPager, 0);
            fragDetail.fillWith(response);

            fragFeed = (FragmentProfileFeed) viewPagerAdapter.instantiateItem(viewPager, 1);
            fragFeed.fillWith(response);

            fragChat = (FragmentProfileChat) viewPagerAdapter.instantiateItem(viewPager, 2);
            fragChat.fillWith(response);

            fillUserAlbums(response);

        } catch(Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Reads data.albums; if that array is missing, the exception is only logged and the grid keeps
     * its old state.
     */
    public void fillUserAlbums(JSONObject response) {
        try {
            fillUserAlbums(response.getJSONObject("data").getJSONArray("albums"));
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * With no signed-in user, the getUid call throws, feed becomes null and the albums card is
     * hidden. isFeedValid(null) then keeps it hidden.
     */
    private void fillUserAlbums(JSONArray feed) throws Exception {
        GridView gridView = view.findViewById(R.id.gridAlbums);

        try {
            FirebaseAuth.getInstance().getCurrentUser().getUid();
        } catch( Exception e ) {
            feed = null;
            view.findViewById(R.id.card_albums).setVisibility(View.GONE);
            view.findViewById(R.id.titleAlbums).setVisibility(View.GONE);
        }

        gridView.setAdapter(new AlbumsAdapter(getWZActivity(), feed));

        if( ! isFeedValid(feed) ) {
            view.findViewById(R.id.card_albums).setVisibility(View.GONE);
            view.findViewById(R.id.titleAlbums).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.card_albums).setVisibility(View.VISIBLE);
            view.findViewById(R.id.titleAlbums).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes in place every album that has no countPhotos above zero, and returns true if at
     * least one album does. For counts "3", null and "0", entries 1 and 2 are removed and the
     * result is true. An empty or null array returns false before the field is touched. A parse
     * error ends the loop, but the entries already marked are still removed.
     */
    private boolean isFeedValid(JSONArray feed) {
        List<Integer> invalidItems = new ArrayList<Integer>();

        if (feed == null || feed.length() < 1) {
            return false;
        }
        feedValid = false;

        try {
            for (int i = 0, l = feed.length(); i < l; ++i) {
                JSONObject item = feed.getJSONObject(i);
                if (
                        (!item.has("countPhotos") || item.isNull("countPhotos"))
                                || !(Integer.parseInt(item.getString("countPhotos")) > 0)
                        ) {
                    invalidItems.add(i);
                } else {
                    feedValid = true;
                }
            }

        } catch (NumberFormatException | JSONException e) {
            e.printStackTrace();
        }

        // remove from the end so earlier removals don't shift later indices
        for( int i = invalidItems.size() - 1; i >= 0; --i ) {
            feed.remove(invalidItems.get(i).intValue());
        }

        return ( feedValid );
    }
    
    /**
     * Maps the three tab view ids to page indices 0, 1 and 2; any other id gives 0.
     */
    private int resolvePosition(int tabId) {
        switch( tabId ) {
            case R.id.tab_profile: return 0;
            case R.id.tab_profile_feed: return 1;
            case R.id.tab_chat: return 2;
        }
        return 0;
    }
}
