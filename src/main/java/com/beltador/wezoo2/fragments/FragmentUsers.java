/*
 * Hosts five user lists (nearby, visitors, followers, following, blocked) in a ViewPager paired
 * with a TabLayout, and each of the two moves the other. The root view and the pager adapter are
 * created once and reused when the view is recreated, for example when returning from the back
 * stack, so tabs are not added twice. The first page shown comes from
 * FragmentMain.deepLinkedSubTab when setArguments finds it set.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.UserPageAdapter;
import com.beltador.wezoo2.utils.UIUtils;

public class FragmentUsers extends WZFragment {

    public static final String TAG = "RadarFragment";
    private View view;
    private ViewPager viewPager;
    public TabLayout tabLayout;
    private String uid;
    /**
     * Index of the current page, 0 to 4 in the order initTabs adds the tabs; updated on each tab
     * selection.
     */
    private int selectedTab = 0;
    private View containerSearchFilter;
    private UserPageAdapter viewPagerAdapter;

    public FragmentUsers() {
    }

    @Override
    public void setArguments(Bundle args) {

        // Only positive values replace the default of 0, so a deep link to the first tab needs no
        // handling.
        if (FragmentMain.deepLinkedSubTab > 0) {
            selectedTab = FragmentMain.deepLinkedSubTab;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Returning the cached root keeps the pager and tabs already built; onViewCreated then
        // skips setup because viewPagerAdapter is no longer null.
        if (view != null) return view;
        view = inflater.inflate(R.layout.swipe_layout_users, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (viewPagerAdapter == null) {
            initTabs();

            containerSearchFilter = view.findViewById(R.id.container_filter_editor);
            UIUtils.collapse(containerSearchFilter);


            viewPagerAdapter = new UserPageAdapter(getChildFragmentManager(), uid);
            viewPager = view.findViewById(R.id.pager);
            // A limit of 4 keeps the other four pages alive around the current one, so switching
            // tabs does not rebuild their fragments.
            viewPager.setOffscreenPageLimit(4);

            viewPager.setAdapter(viewPagerAdapter);


            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Selecting the tab calls onTabSelected, which sets the same page again; an
                    // already-selected tab goes to onTabReselected, so the two listeners do not
                    // loop.
                    tabLayout.getTabAt(position).select();
                }
            });
            // Set after the page listener is added, so for a non-zero start the matching tab is
            // selected too.
            viewPager.setCurrentItem(selectedTab);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showTabs();
        showTopTabs();
    }


    private void initTabs() {
        tabLayout = view.findViewById(R.id.tabLayout);
        TabLayout.Tab tabNearby = tabLayout.newTab();
        tabNearby.setText(R.string.tab_nearby);
        tabNearby.setTag("nearby");
        tabLayout.addTab(tabNearby);

        TabLayout.Tab tabVisitors = tabLayout.newTab();
        tabVisitors.setText(R.string.tab_visitors);
        tabVisitors.setTag("visitors");
        tabLayout.addTab(tabVisitors);

        TabLayout.Tab tabFollowers = tabLayout.newTab();
        tabFollowers.setText(R.string.tab_follwers);
        tabFollowers.setTag("followers");
        tabLayout.addTab(tabFollowers);

        TabLayout.Tab tabFollowing = tabLayout.newTab();
        tabFollowing.setText(R.string.tab_following);
        tabFollowing.setTag("following");
        tabLayout.addTab(tabFollowing);

        TabLayout.Tab tabBlocked = tabLayout.newTab();
        tabBlocked.setText(R.string.tab_blocked);
        tabBlocked.setTag("blocked");
        tabLayout.addTab(tabBlocked);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int index = tab.getPosition();
                selectedTab = index;
                Log.v(TAG, "Tab selected: " + index);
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

    // top tabs
    public void showTopTabs() {
        // tabLayout is null until initTabs has run, so calls made before the first view setup are
        // ignored.
        if (tabLayout != null) {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideTopTabs() {
        if (tabLayout != null) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void refresh() {
        super.refresh();

        // instantiateItem returns the page already attached at position 0 when there is one. The
        // cast assumes that page is a FragmentSearchResults, and any failure is only printed.
        try {
            ((FragmentSearchResults) viewPagerAdapter.instantiateItem(viewPager, 0)).refreshAfterFilter();
        } catch (Exception e) {e.printStackTrace();}
    }






}
