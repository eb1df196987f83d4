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
    private final FloatingActionButton fabFollow;
    private final TextView txtFollow;
    private boolean favorite;

    public FavoriteClickListener(Context context, FloatingActionButton fabFollow, TextView txtFollow, String count, String uid) {
        this.fabFollow = fabFollow;
        this.context = context;
        this.uid = uid;
        this.txtFollow = txtFollow;
        // Only a count above 0 marks favorite; null, zero, negative or non-numeric input leaves it
        // false.
        if(count != null){
            try {
                if (Integer.parseInt(count) > 0) {
                    favorite = true;
                }
            } catch(Exception e) {
                favorite = false;
            }
        }
        updateState();
    }

    private void updateState() {
        if(favorite){
            fabFollow.setImageResource(R.drawable.ic_favorite_white_24dp);
            txtFollow.setText(R.string.unfavorite);
        } else {
            fabFollow.setImageResource(R.drawable.ic_favorite_border_white_24dp);
            txtFollow.setText(R.string.add_favorite);
        }
    }


    @Override
    public void onClick(View v) {
        // Flip the state and the UI before the request; the response handler reverts on failure.
        favorite = !favorite;
        updateState();
        try {
            final JSONObject obj = new JSONObject("{\"favorite_uid\":\"" + uid + "\"}");
            // The new state decides the endpoint: true favorites, false unfavorites.
            final String url = favorite ? "https://api.social.example/favorite" : "https://api.social.example/unfavorite";
            HTTPHandler.instance(context).post(url, obj, new HTTPResponseHandler() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    // On failure, revert and redraw; nothing is shown on either outcome.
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
