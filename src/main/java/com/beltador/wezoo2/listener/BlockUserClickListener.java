/*
 * Lets the user block or unblock one other user, and changes the button before the server answers.
 * The constructor draws the initial state. Each click flips the flag, redraws, and posts the uid
 * to the block or unblock endpoint. The response handler puts the flag back on failure, shows a
 * snackbar for the state that ends up in effect, and redraws again.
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
 * BlockUserClickListener
 * - lets people block and unblock other people
 */
public class BlockUserClickListener implements View.OnClickListener {

    private final Activity context;
    private final String uid;
    private final FloatingActionButton fabBlock;
    private final TextView txtBlock;
    /**
     * Current block state: set by the constructor, flipped by each click, and flipped back in the
     * response handler when the request fails.
     */
    private boolean blocked;

    public BlockUserClickListener(Activity context, FloatingActionButton fabBlock, TextView txtBlock, boolean blocked, String uid) {
        this.fabBlock = fabBlock;
        this.context = context;
        this.uid = uid;
        this.txtBlock = txtBlock;
        this.blocked = blocked;
        // Draws the icon and label at once, so the controls match the state passed in before any
        // click.
        updateState();
    }

    private void updateState() {
        if(blocked) {
            fabBlock.setImageResource(R.drawable.ic_refresh_white_24dp);
            txtBlock.setText(R.string.unblock_user);
        } else {
            fabBlock.setImageResource(R.drawable.ic_block_white_24dp);
            txtBlock.setText(R.string.block_user);
        }
    }


    @Override
    public void onClick(View v) {
        // Flipped before the request so the UI reacts at once, and so the endpoint chosen below
        // follows the new value: a click that blocks posts to block_user.
        blocked = !blocked;
        updateState();
        try {
            final JSONObject obj = new JSONObject("{\"blocked_uid\":\"" + uid + "\"}");
            final String url = blocked ? "https://api.social.example/block_user" : "https://api.social.example/unblock_user";
            HTTPHandler.instance(context).post(url, obj, new HTTPResponseHandler() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    if (!success)
                        blocked = !blocked;
                    if(blocked){
                        UIUtils.snack(context, context.getString(R.string.user_blocked));
                    } else {
                        UIUtils.snack(context, context.getString(R.string.user_unblocked));
                    }
                    updateState();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
