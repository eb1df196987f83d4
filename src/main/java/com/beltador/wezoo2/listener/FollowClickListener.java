/*
 * Lets the user follow or unfollow another user, with the icon changed before the server answers.
 * The constructor reads the starting flag from a string and draws it. Each click flips the flag,
 * redraws, and posts the uid to the follow or unfollow endpoint. The response handler reverts the
 * flag on failure, shows a snackbar for the resulting state, and redraws.
 */
package com.beltador.wezoo2.listener;

import android.app.Activity;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;

import org.json.JSONObject;

/**
 * FollowClickListener
 * - lets people follow and unfollow other people.
 */
public class FollowClickListener implements View.OnClickListener {

    private final Activity context;
    private final String uid;
    private final FloatingActionButton fabFollow;
    private final TextView txtFollow;
    /**
     * False unless the constructor's parse gives a number above 0. After that, clicks and
     * failed-request reverts change it.
     */
    private boolean following;

    public FollowClickListener(Activity context, FloatingActionButton fabFollow, TextView txtFollow, String following, String uid) {
        this.fabFollow = fabFollow;
        this.context = context;
        this.uid = uid;
        this.txtFollow = txtFollow;
        // Only a numeric value above 0 sets following. For example, "2" gives true, while null,
        // "0", "-1" or "abc" leave it false.
        if(following != null){
            try {
                if (Integer.parseInt(following) > 0) {
                    this.following = true;
                }
            } catch(Exception e) {
                this.following = false;
            }
        }
        updateState();
    }

    /**
     * Only the icon follows the state. This method never changes the label.
     */
    private void updateState() {
        if(following){
            fabFollow.setImageResource(R.drawable.ic_favorite_white_24dp);
        } else {
            fabFollow.setImageResource(R.drawable.ic_favorite_border_white_24dp);
        }
    }


    @Override
    public void onClick(View v) {
        // Flipped before the request so the icon reacts at once, and so the endpoint below is
        // picked from the new value.
        following = !following;
        updateState();
        try {
            final JSONObject obj = new JSONObject("{\"follow_uid\":\"" + uid + "\"}");
            final String url = following ? "https://api.social.example/follow" : "https://api.social.example/unfollow";
            HTTPHandler.instance(context).post(url, obj, new HTTPResponseHandler() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    // On failure the flag goes back first, so the snackbar reports the state
                    // actually in effect. For example, a failed follow shows the unfollowed
                    // message.
                    if (!success)
                        following = !following;
                    if(following){
                        UIUtils.snack(context, context.getString(R.string.user_followed));
                    } else {
                        UIUtils.snack(context, context.getString(R.string.user_unfollowed));
                    }
                    // Redraws after the response, so the icon matches the flag whether or not the
                    // request succeeded.
                    updateState();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
