/*
 * Opens a user's profile on its chat tab when the attached view is clicked. The arguments carry
 * the user ID, the mid value and the tab name "chat". The new profile fragment replaces the main
 * content container, and the "userProfile" back-stack entry lets Back return to the previous
 * screen.
 */
package com.beltador.wezoo2.listener;

import android.os.Bundle;
import android.view.View;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.WZActivity;
import com.beltador.wezoo2.fragments.FragmentProfile;

public class ProfileChatClickListener implements View.OnClickListener {
    private final WZActivity callingActivity;
    private final String uid;
    private final long mid;


    public ProfileChatClickListener(WZActivity context, String uid, long mid) {
        this.callingActivity = context;
        this.uid = uid;
        this.mid = mid;
    }

    @Override
    public void onClick(View view) {
        FragmentProfile fragmentProfile = new FragmentProfile();
        Bundle args = new Bundle();
        args.putString("uid", uid);
        args.putLong("mid", mid);
        args.putString("tab", "chat");
        fragmentProfile.setArguments(args);

        callingActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_container, fragmentProfile)
                .addToBackStack("userProfile")
                .commit();
    }
}
