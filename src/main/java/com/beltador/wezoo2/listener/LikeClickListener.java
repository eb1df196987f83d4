/*
 * Keeps a date item's like button and count in step with the server. The constructor reads the
 * signed-in user's ID and draws the current state. A click flips the like locally and posts it,
 * and the response either replaces the local state with the server's values or undoes the flip.
 * update redraws the heart and count from the holder's isLiked and likeCount fields, which both
 * the click handler and the response callback change.
 */
package com.beltador.wezoo2.listener;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.NewsAdapter;
import com.beltador.wezoo2.fragments.FragmentLikes;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;

public class LikeClickListener implements  View.OnClickListener {
    public static final String TAG = "LikeClickListener";

    private String itemID;
    private String uid;
    private Context context;
    /**
     * Stays null when no user is signed in, which turns onClick into a no-op.
     */
    private NewsAdapter.ViewHolder holder;
    private final FragmentManager fragmentManager;

    public LikeClickListener(FragmentManager fragmentManager, NewsAdapter.ViewHolder holder, Context context, String itemID){
        this.itemID = itemID;
        this.fragmentManager = fragmentManager;
        this.context = context;
        // getCurrentUser returns null when nobody is signed in, so getUid throws; the catch then
        // leaves holder null and skips the first redraw.
        try{
            this.uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        }catch (Exception e){
            this.holder = null;
            return;
        }
        this.holder = holder;
        update(false);
    }

    private void update(boolean animate){
        holder.txtLikes.setText(""+ holder.likeCount);
        if(holder.isLiked) {
            holder.btnLikeItem.setImageResource(R.drawable.ic_favorite_black_24dp);
            if(animate){
                holder.btnLikeItem.animate().setDuration(200).scaleX(1.2f).scaleY(1.2f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        holder.btnLikeItem.animate().setDuration(200).scaleX(1.0f).scaleY(1.0f).start();
                    }
                }).start();
            }
        } else {
            holder.btnLikeItem.setImageResource(R.drawable.ic_favorite_border_black_24dp);
        }
        // The count only becomes a link to the likes list once it is above zero at redraw time;
        // the list gets the item ID and type "status_update".
        if(holder.likeCount > 0){
            holder.txtLikes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentLikes fragmentLikes = new FragmentLikes();
                    Bundle args = new Bundle();
                    args.putString("itemID", itemID);
                    args.putString("itemType", "status_update");
                    fragmentLikes.setArguments(args);
                    // add places the list over the current content instead of replacing it, and
                    // the back-stack entry lets Back remove it.
                    fragmentManager
                            .beginTransaction()
                            .add(R.id.content_container, fragmentLikes)
                            .addToBackStack("itemLikes")
                            .commit();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (holder == null)return;
        // The change is shown before the request is sent. The post-increment text shows the old
        // count, but update(true) right after rewrites it with the new count and plays the pulse.
        holder.isLiked = !holder.isLiked;
        if(holder.isLiked) {
            holder.txtLikes.setText("" + holder.likeCount++);
        }else {
            holder.txtLikes.setText("" + holder.likeCount--);
        }
        update(true);
        JSONObject body = new JSONObject();
        try {
            body.put("status_update_id", itemID);
            body.put("uid", uid);
            body.put("what", "status_update");
        } catch (Exception e) {
            e.printStackTrace();
        }
        HTTPHandler.instance(context).post("https://api.example/like", body, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                if (success) {
                    // Server values overwrite the local guess, and a missing or non-1 self_like
                    // counts as not liked; a success without like_count keeps the local state.
                    if (response.has("like_count")) {
                        try {
                            holder.likeCount = response.getInt("like_count");
                            holder.isLiked = response.has("self_like") && response.getInt("self_like") == 1;
                            update(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // On failure the liked flag and the count flip back and the heart is redrawn
                    // without animation.
                    holder.isLiked = !holder.isLiked;
                    // Example: not liked with 5 likes, a click makes it liked with 6; on failure
                    // isLiked returns to false and 6 - 1 restores 5.
                    holder.likeCount += holder.isLiked ? 1 : -1;
                    update(false);
                }
            }
        });
    }
}
