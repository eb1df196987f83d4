/*
 * Supplies the five top-level pages of a fragment state pager, in index order: a mixed news feed,
 * dates, conversations, users and settings. Only the first page receives the arguments given to
 * the constructor, copied into a fresh bundle together with a feed type, while the other four each
 * get an empty bundle.
 */
package com.beltador.wezoo2.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.beltador.wezoo2.WZActivity;
import com.beltador.wezoo2.fragments.FragmentConversations;
import com.beltador.wezoo2.fragments.FragmentDates;
import com.beltador.wezoo2.fragments.FragmentNewsFeed;
import com.beltador.wezoo2.fragments.FragmentSettings;
import com.beltador.wezoo2.fragments.FragmentUsers;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

    private final Bundle args;
    private final WZActivity caller;

    public MainPagerAdapter(WZActivity caller, FragmentManager fm, Bundle args) {
        super(fm);
        this.caller = caller;
        this.args = args;
    }

    @Override
    public Fragment getItem(int i) {

        if (i == 0) {
            //FIRST PAGE = Home
            final FragmentNewsFeed f = new FragmentNewsFeed();
            final Bundle b = new Bundle();
            if (args != null) {
                // Copying into a new bundle means adding the type below never alters the caller's
                // bundle.
                b.putAll(args);
            }
            // This is written after putAll, so "mixed" replaces any "type" entry that came in with
            // the constructor arguments.
            b.putString("type","mixed");
            f.setArguments(b);
            return f;
        }

        else if (i == 1) {
            //SECOND = Dates
            final FragmentDates f = new FragmentDates();
            f.setArguments(new Bundle());
            return f;
        }

        else if (i == 2) {
            //THIRD = Conversations
            final FragmentConversations f = new FragmentConversations();
            f.setArguments(new Bundle());
            return f;
        }

        else if (i == 3) {
            //FOURTH PAGE = Users
            final FragmentUsers f = new FragmentUsers();
            f.setArguments(new Bundle());
            return f;
        }

        else if (i == 4) {
            //FIFTH PAGE = Settings
            final FragmentSettings f = new FragmentSettings();
            f.setArguments(new Bundle());
            return f;
        }

        // Reached only for an index outside 0 to 4, which getCount keeps the pager from
        // requesting.
        return null;
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public Parcelable saveState() {
        // Returning null gives the pager no saved page state to store.
        return null;
    }
}
