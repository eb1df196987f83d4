/*
 * Lets the user mark or unmark another user as a favorite, and changes the button before the
 * server confirms. The constructor parses the initial flag from a string and draws it. Each click
 * flips the flag, redraws, and posts the uid to the favorite or unfavorite endpoint. A failed
 * response flips the flag back and redraws. A successful one changes nothing more and shows no
 * message.
 */
package com.beltador.wezoo2.listener;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;

import org.json.JSONObject;

/**
 * FavoriteClickListener
 * - lets people favorite and unfavorite other people.
 */
public class FavoriteClickListener implements View.OnClickListener {

    private final Context context;
    private final String uid;
    private final FloatingActionButton fabFavorite;
    private final TextView txtFavorite;
    /**
     * False until the constructor's parse finds a value above 0. After that, only clicks and
     * failed-request reverts change it.
     */
    private boolean favorite;

    public FavoriteClickListener(Context context, FloatingActionButton fabFavorite, TextView txtFavorite, String isFavorite, String uid) {
        this.fabFavorite = fabFavorite;
        this.context = context;
        this.uid = uid;
        this.txtFavorite = txtFavorite;
        // Only a value above 0 marks favorite; null, zero, negative or non-numeric input leaves it
        // false.
        if(isFavorite != null){
            try {
                if (Integer.parseInt(isFavorite) > 0) {
                    favorite = true;
                }
            } catch(Exception e) {
                favorite = false;
            }
        }
        updateState();
    }

    /**
     * Icon and label both follow favorite, so this runs after every change to it.
     */
    private void updateState() {
        if(favorite){
            fabFavorite.setImageResource(R.drawable.ic_favorite_white_24dp);
            txtFavorite.setText(R.string.unfavorite);
        } else {
            fabFavorite.setImageResource(R.drawable.ic_favorite_border_white_24dp);
            txtFavorite.setText(R.string.add_favorite);
        }
    }


    @Override
    public void onClick(View v) {
        // Flipped first, so the endpoint below follows the new value: turning it on posts to
        // favorite, and turning it off posts to unfavorite.
        favorite = !favorite;
        updateState();
        try {
            final JSONObject obj = new JSONObject("{\"favorite_uid\":\"" + uid + "\"}");
            final String url = favorite ? "https://api.social.example/favorite" : "https://api.social.example/unfavorite";
            HTTPHandler.instance(context).post(url, obj, new HTTPResponseHandler() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    // Only a failure undoes the click. For example, a failed favorite returns to
                    // the border icon and the add label.
                    if (!success){
                        favorite = !favorite;
                        updateState();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
