/*
 * Supplies the pages of a user profile: details, that user's feed and a chat, each receiving the
 * profile's uid. The chat page also gets the mid value and the shared refresh layout. When the
 * profile belongs to the signed-in user, only the first two pages are offered.
 */
package com.beltador.wezoo2.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;

import com.beltador.wezoo2.fragments.FragmentProfileChat;
import com.beltador.wezoo2.fragments.FragmentProfileDetails;
import com.beltador.wezoo2.fragments.FragmentProfileFeed;
import com.google.firebase.auth.FirebaseAuth;

public class ProfilePagerAdapter extends FragmentStatePagerAdapter {

    private final long mid;
    private final String uid;
    /**
     * Passed through to the chat page so it can use the profile screen's pull-to-refresh layout.
     */
    private SwipeRefreshLayout refresher;

    public ProfilePagerAdapter(FragmentManager fm, String uid, long mid, SwipeRefreshLayout refresher) {
        super(fm);
        this.uid = uid;
        this.mid = mid;
        this.refresher = refresher;
    }

    @Override
    public Fragment getItem(int i) {
        if (i == 0) {
            //FIRST PAGE - Profile Details
            final FragmentProfileDetails f = new FragmentProfileDetails();
            final Bundle b = new Bundle();
            b.putString("uid", uid);
            f.setArguments(b);
            return f;
        }
        else if (i == 1) {
            //SECOND PAGE - Profile Feed
            final FragmentProfileFeed f = new FragmentProfileFeed();
            final Bundle b = new Bundle();
            b.putString("uid", uid);
            f.setArguments(b);
            return f;
        }
        else if (i == 2) {
            //THIRD PAGE - Profile Chat
            final FragmentProfileChat f = new FragmentProfileChat();
            final Bundle b = new Bundle();
            b.putString("uid", uid);
            b.putLong("mid", mid);
            // The refresher is set on the fragment directly rather than put in the bundle, because
            // a view is not Parcelable and cannot travel in arguments.
            f.setRefresher(refresher);
            f.setArguments(b);
            return f;
        }
        return null;
    }

    @Override
    public int getCount() {
        // Compares the profile's uid with the signed-in user's. Viewing one's own profile gives 2
        // pages, so the chat page at index 2 is never requested.
        return uid.equals(FirebaseAuth.getInstance().getCurrentUser().getUid()) ? 2 : 3;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
