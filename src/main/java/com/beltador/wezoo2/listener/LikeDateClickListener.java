/*
 * Drives the like button and count of a user date row. The constructor needs a signed-in user;
 * without one it leaves the holder null, so clicks are ignored. On a click the liked flag and
 * count change at once and a like request goes to the server. The server's reply then overwrites
 * both fields, and a failed request reverts them. After any change, update redraws the heart icon,
 * count text and likes-list link from the holder.
 */
package com.beltador.wezoo2.listener;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.DatesAdapter;
import com.beltador.wezoo2.fragments.FragmentLikes;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;

public class LikeDateClickListener implements  View.OnClickListener {
    public static final String TAG = "LikeClickListener";

    private String itemID;
    private String uid;
    private Context context;
    /**
     * Null marks the no-user case set up in the constructor; update must not run while it is null.
     */
    private DatesAdapter.ViewHolder holder;
    private final FragmentManager fragmentManager;

    public LikeDateClickListener(FragmentManager fragmentManager, DatesAdapter.ViewHolder holder, Context context, String itemID){
        this.itemID = itemID;
        this.context = context;
        this.fragmentManager = fragmentManager;
        // Any exception here, including the one from a null current user, ends construction before
        // the holder is stored or drawn.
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
                // The heart grows to 1.2 times its size over 200 ms, and the end action shrinks it
                // back over another 200 ms, giving a single pulse.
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
        // With a count of zero no opener is attached here; otherwise tapping the count shows the
        // likers of this item with type "user_date".
        if(holder.likeCount > 0){
            holder.txtLikes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentLikes fragmentLikes = new FragmentLikes();
                    Bundle args = new Bundle();
                    args.putString("itemID", itemID);
                    args.putString("itemType", "user_date");
                    fragmentLikes.setArguments(args);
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
        // The flag flips first so the branch below knows the new state. The post-increment or
        // post-decrement puts the old count in the text briefly, and update(true) then shows the
        // new count.
        holder.isLiked = !holder.isLiked;
        if(holder.isLiked) {
            holder.txtLikes.setText("" + holder.likeCount++);
        }else {
            holder.txtLikes.setText("" + holder.likeCount--);
        }
        update(true);
        JSONObject body = new JSONObject();
        try {
            // The item ID goes under user_date_id, and what is "user_date", which tells the shared
            // like endpoint the kind of item.
            body.put("user_date_id", itemID);
            body.put("uid", uid);
            body.put("what", "user_date");
        } catch (Exception e) {
            e.printStackTrace();
        }
        HTTPHandler.instance(context).post("https://api.example/like", body, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                if (success) {
                    Log.v(TAG, response.toString());
                    // Only a reply with like_count updates the row; self_like must equal 1 for the
                    // heart to stay filled.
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
                    // A failed request restores the previous liked flag and count and redraws
                    // without animation.
                    holder.isLiked = !holder.isLiked;
                    // Example: liked with 3 likes, a click gives not liked with 2; on failure
                    // isLiked flips back to true and 2 + 1 gives 3.
                    holder.likeCount += holder.isLiked ? 1 : -1;
                    update(false);
                }
            }
        });
    }
}
