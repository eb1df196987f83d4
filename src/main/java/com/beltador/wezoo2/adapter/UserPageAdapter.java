/*
 * Builds the members tab's pages on demand for a pager. Positions 0 to 4 map to fragment classes,
 * and each page gets TYPES[position] as "type", plus the "uid" when one was given.
 */
package com.beltador.wezoo2.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.beltador.wezoo2.fragments.FragmentBlocked;
import com.beltador.wezoo2.fragments.FragmentFollowing;
import com.beltador.wezoo2.fragments.FragmentSearchResults;
import com.beltador.wezoo2.fragments.FragmentVisitors;

/**
 * The members tab's five pages, in the order of FragmentUsers' tabs: nearby, visitors, followers,
 * following, blocked. Each page gets its "type".
 */
public class UserPageAdapter extends FragmentStatePagerAdapter {
    private static final String[] TYPES = {"nearby", "visitors", "followers", "following", "blocked"};
    private final String uid;

    public UserPageAdapter(FragmentManager fm, String uid) {
        super(fm);
        this.uid = uid;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment page;
        switch (position) {
            case 0: page = new FragmentSearchResults(); break;
            case 1: page = new FragmentVisitors(); break;
            case 2:
            // Followers and following share one class; the "type" argument below tells them apart.
            case 3: page = new FragmentFollowing(); break;
            default: page = new FragmentBlocked(); break;
        }
        Bundle args = new Bundle();
        args.putString("type", TYPES[position]);
        // With no uid, the pages get no "uid" key at all.
        if (uid != null) args.putString("uid", uid);
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return TYPES.length;
    }

    @Override
    public Parcelable saveState() {
        // Returning null gives the pager no saved page fragments or states to restore later.
        return null;
    }
}
