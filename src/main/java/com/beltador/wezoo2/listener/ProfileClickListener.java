/*
 * On click, opens the profile of the stored user ID by replacing the main content container with a
 * new profile fragment. No tab is passed, and the transaction goes on the back stack as
 * "userProfile", so Back returns to the screen that was there before.
 */
package com.beltador.wezoo2.listener;

import android.os.Bundle;
import android.view.View;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.WZActivity;
import com.beltador.wezoo2.fragments.FragmentProfile;

public class ProfileClickListener implements View.OnClickListener {
    private final WZActivity callingActivity;
    private final String uid;


    public ProfileClickListener(WZActivity context, String uid) {
        this.callingActivity = context;
        this.uid = uid;
    }

    @Override
    public void onClick(View view) {
        FragmentProfile fragmentProfile = new FragmentProfile();
        Bundle args = new Bundle();
        args.putString("uid", uid);
        fragmentProfile.setArguments(args);

        callingActivity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_container, fragmentProfile)
                .addToBackStack("userProfile")
                .commit();
    }
}
