/*
 * Supplies three feed pages, news, nearby and trending, each a FragmentNewsFeed that differs only
 * in the "type" argument it receives. Whenever the pager settles on a page, that page is asked to
 * show its tabs.
 */
package com.beltador.wezoo2.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.beltador.wezoo2.fragments.FragmentNewsFeed;
import com.beltador.wezoo2.fragments.WZFragment;

public class NewsFeedPagerAdapter extends FragmentStatePagerAdapter {

    public NewsFeedPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {

        if (i == 0) {
            //FIRST PAGE - News
            final FragmentNewsFeed f = new FragmentNewsFeed();
            final Bundle b = new Bundle();
            b.putString("type","news");
            f.setArguments(b);
            return f;
        }
        else if (i == 1) {
            //SECOND PAGE - Nearby
            final FragmentNewsFeed f = new FragmentNewsFeed();
            final Bundle b = new Bundle();
            b.putString("type","nearby");
            f.setArguments(b);
            return f;
        }

        else if (i == 2) {
            //THIRD PAGE - Trending
            final FragmentNewsFeed f = new FragmentNewsFeed();
            final Bundle b = new Bundle();
            b.putString("type","trending");
            f.setArguments(b);
            return f;
        }

        // An index beyond 2 returns null; getCount keeps the pager within 0 to 2.
        return null;
    }

    /**
     * Called by the pager each time its current page is set. The cast requires every page to be a
     * WZFragment, or it throws.
     */
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        ((WZFragment)object).showTabs();
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Parcelable saveState() {
        // Returning null gives the pager no saved page state to store.
        return null;
    }
}
