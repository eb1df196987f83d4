/*
 * Hosts the main screens in a ViewPager kept in step with the bottom bar: choosing a tab moves the
 * pager, and swiping the pager selects the matching tab and records a screen name. The view and
 * pager adapter are built once and reused when the fragment is shown again. setArguments turns a
 * "tab" argument into a deep-linked tab and sub-tab held in static fields.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.MainPagerAdapter;
import com.roughike.bottombar.OnTabSelectListener;

/**
 * Fragment hosting the main tabs in a ViewPager
 */
public class FragmentMain extends WZFragment {
	public static final String TAG = "NewsFragment";
    /**
     * Static, so they can be read without this instance; "visitors" gives 3/1, "followers" gives
     * 3/2, and anything else, including a missing argument, resets both to 0.
     */
    public static int deepLinkedTab = 0;
    public static int deepLinkedSubTab = 0;

    /**
     * Pager position applied in onViewCreated and onResume, and updated whenever a tab is chosen.
     */
    public int selectedTab = 0;
	private View view;
    private MainPagerAdapter viewPagerAdapter;
    private ViewPager viewPager;
    private Bundle args;

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        args = bundle;
        if (bundle != null && bundle.containsKey("tab") && bundle.getString("tab").equals("visitors")){
            deepLinkedTab = 3;
            deepLinkedSubTab = 1;
        }else
        if (bundle != null && bundle.containsKey("tab") && bundle.getString("tab").equals("followers")){
            deepLinkedTab = 3;
            deepLinkedSubTab = 2;
        }else{
            deepLinkedTab = 0;
            deepLinkedSubTab = 0;
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        // Later calls return the cached view, so a fragment coming back from the back stack keeps
        // its existing hierarchy and pager.
        if (view != null) {
            return view;
        }
		view = inflater.inflate(R.layout.swipe_layout, null);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

            // Guards against adding the page listener and tab setup a second time when the cached
            // view is reused.
            if (viewPagerAdapter == null) {
                viewPagerAdapter = new MainPagerAdapter(getWZActivity(), getChildFragmentManager(), args);
                viewPager = view.findViewById(R.id.pager);
                // Keeps up to four pages alive on each side of the current one, which covers all
                // five positions 0–4 that resolvePosition returns.
                viewPager.setOffscreenPageLimit(4);
                viewPager.setAdapter(viewPagerAdapter);

                viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        bottomBar.selectTabAtPosition(position);
                        showTabs();
                        // Any exception from screen tracking is swallowed so the page change
                        // itself goes on.
                        try{
                            trackScreenFor(position);
                        }catch (Exception e){

                        }

                    }
                });

                // Tabs are set up before the pager moves to selectedTab, so the listener exists
                // when the bar and pager need syncing.
                initTabs();
                viewPager.setCurrentItem(selectedTab, true);
        }
	}

    /**
     * Positions outside 0–4 report no screen.
     */
    private void trackScreenFor(int position) {
        switch (position){
            case 0:
                getWZActivity().trackScreen("Newsfeed");
                break;
            case 1:
                getWZActivity().trackScreen("Dates");
                break;
            case 2:
                getWZActivity().trackScreen("Conversations");
                break;
            case 3:
                getWZActivity().trackScreen("Members");
                break;
            case 4:
                getWZActivity().trackScreen("Settings");
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showTabs();
        // Reapplies selectedTab to the bar, so a tab chosen while the fragment was away shows on
        // return.
        bottomBar.selectTabAtPosition(selectedTab);
    }

    private void initTabs() {

        bottomBar.setItems(R.xml.feed_tabs);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                // The tab ID is mapped to a pager position; unknown IDs fall back to 0.
                selectedTab = resolvePosition(tabId);
                Log.v(TAG, "Tab selected: " + tabId);
                viewPager.setCurrentItem(selectedTab, true);
            }
        });
    }

    public void showTab(int i) {
        bottomBar.selectTabAtPosition(i);
    }

    public void showFollowers() {
        // Only records position 3; the pager and bar move when onViewCreated or onResume next
        // applies it.
        selectedTab = 3;

    }

    public void showVisitors() {
        selectedTab = 3;
    }

    /**
     * Positions 0–3 map to tab titles; any other position gets the app name.
     */
    private int titleForPosition(int position) {
        switch (position){
            case 0: return R.string.tab_feed;
            case 1: return R.string.tab_dates;
            case 2: return R.string.conversations;
            case 3: return R.string.tab_users;
        }
        return R.string.app_name;
    }

    /**
     * Maps the bottom-bar item IDs to pager positions 0–4; any other ID gives 0.
     */
    private int resolvePosition(int tabId) {
        switch (tabId){
            case R.id.tab_newsfeed_new: return 0;
            case R.id.tab_newsfeed_dates: return 1;
            case R.id.tab_messages: return 2;
            case R.id.tab_users: return 3;
            case R.id.tab_me: return 4;
        }
        return 0;
    }
}
