/*
 * Binds a JSON array of feed posts to RecyclerView rows, showing author, content, an optional
 * image, distance, age, counts and online status. addItems either replaces the array or appends a
 * page to it and notifies the view. onBindViewHolder reads each post by position and wires the
 * profile, like, comment and action-menu clicks. The action menu depends on whether the post
 * belongs to the viewer: owners can delete it, others can report it or block its author. Each
 * choice posts to a web service, and a successful response shows a snack and runs a callback that
 * refreshes the calling activity.
 */
package com.beltador.wezoo2.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.wezoo2.ActivityMain;
import com.beltador.wezoo2.BigSingleImageActivity;
import com.beltador.wezoo2.R;
import com.beltador.wezoo2.WZActivity;
import com.beltador.wezoo2.WZApp;
import com.beltador.wezoo2.interfaces.ConfirmCallback;
import com.beltador.wezoo2.listener.LikeClickListener;
import com.beltador.wezoo2.listener.ProfileClickListener;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.google.firebase.auth.FirebaseAuth;
import com.mikepenz.iconics.view.IconicsTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {
    public static final String TAG = "NewsAdapter";
    public WZApp app;
    /**
     * This is the backing array: its length is the item count and positions index into it
     * directly, so it may be null until the first load.
     */
    public JSONArray feed = null;
    LayoutInflater inflater;
    private final Context context;
    private final WZActivity caller;

    public NewsAdapter(@NonNull Context context, WZActivity caller, JSONArray feedItems) {
        this.caller = caller;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.feed = feedItems;
    }

    /**
     * Returns true only when a later page comes back empty, so callers can treat that as the end
     * of the feed. An offset of 0 or no current feed replaces the array outright: offset 0 with 20
     * items gives those 20 and returns false. Offset 20 with 0 items leaves the feed unchanged and
     * returns true, and offset 20 with 10 items grows it to 30 and returns false.
     */
    public boolean addItems(JSONArray list, int offset) throws JSONException {

        if (this.feed == null || offset == 0) {
            this.feed = list;
            notifyDataSetChanged();
            return false;
        } else {
            if (list != null && list.length() == 0) {
                notifyDataSetChanged();
                return true;
            }

            for (int i = 0; i < list.length(); i++) {
                // Appends into the existing array object, so the feed grows in place instead of
                // being swapped.
                this.feed.put(list.get(i));
            }

            notifyDataSetChanged();
            return false;

        }
    }


    /**
     * Builds the menu for the viewer's own post. A JSON error while building the delete request is
     * printed here and the dialog simply closes.
     */
    private static void showOwnerFeedItemSelection(final WZActivity caller, final Context context, final View view, final String suid, final ConfirmCallback confirmCallback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.feed_action)

                        // 0 = delete
                        .setItems(R.array.feed_action_items_own, new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, final int which) {

                                if (which == 0) {
                                    try {
                                        deletePost(caller, context,view, suid, confirmCallback);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
        );
        builder.create().show();
    }

    /**
     * Builds the menu for another user's post. An exception while building either request is
     * printed and the menu closes with no message.
     */
    private static void showOtherFeedItemSelection(final WZActivity caller, final Context context, final View view, final String suid,final String uid, final ConfirmCallback confirmCallback) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.feed_action)

                            // 0 = report
                            // 1 = block
                            .setItems(R.array.feed_action_items_other, new DialogInterface.OnClickListener() {

                                public void onClick(final DialogInterface dialog, final int which) {

                                    if (which == 0) {
                                        try {
                                            reportPost(caller, context, view, suid, uid, confirmCallback);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    } else if (which == 1) {
                                        try {
                                            blockUser(caller, context,view,uid, confirmCallback);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                    }

                                }
                            }
            );
            builder.create().show();
    }

    /**
     * JSON errors are logged here and never reach the dialog handler. On success the response
     * handler shows the snack and runs the callback.
     */
    private static void blockUser(final WZActivity caller, final Context context, final View view, final String uid, final ConfirmCallback confirmCallback) {
        try {
            final JSONObject postData = new JSONObject().put("blocked_uid", uid);
            final HTTPResponseHandler responseHandler = new HTTPResponseHandler() {
                @Override
                public void onResponse(boolean success, JSONObject data) {
                    // A failed response does nothing visible, so the callback, and with it the
                    // list refresh, runs only after a successful block.
                    if (success) {
                        UIUtils.snack(caller, caller.getString(R.string.user_blocked));
                        confirmCallback.execute();
                    }
                }
            };

            HTTPHandler.instance(context).post("https://api.app.example/block_user", postData, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike blockUser, a JSONException while building the body propagates to the menu handler,
     * which prints it. The callback runs only on a successful response.
     */
    private static void deletePost(final WZActivity caller, final Context context, final View view, final String suid, final ConfirmCallback confirmCallback) throws JSONException {
        final JSONObject postData = new JSONObject().put("status_update_id", suid);
        final HTTPResponseHandler responseHandler = new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject data) {
                if (success) {
                    UIUtils.snack(caller, context.getString(R.string.status_update_deleted));
                    confirmCallback.execute();
                }

            }
        };

        HTTPHandler.instance(context).post("https://api.app.example/remove_status", postData, responseHandler);
    }

    /**
     * Sends both the post id and its author's uid. Success shows a thanks snack and runs the
     * callback.
     */
    private static void reportPost(final WZActivity caller, final Context context, final View view, final String suid, final String uid, final ConfirmCallback confirmCallback) throws JSONException {
        final JSONObject postData = new JSONObject().put("status_update_id", suid).put("reported_uid", uid);
        final HTTPResponseHandler responseHandler = new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject data) {
                if (success) {
                    UIUtils.snack(caller, context.getString(R.string.thank_you_for_the_report));
                    confirmCallback.execute();

                }

            }
        };

        HTTPHandler.instance(context).post("https://api.app.example/report_status", postData, responseHandler);
    }



    @Override
    public NewsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates from the parent's context with attachToRoot false, so the RecyclerView attaches
        // the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_newsfeed, parent, false);
        return new NewsAdapter.ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final NewsAdapter.ViewHolder holder, final int position) {

        try {

            // Hidden first because rows are recycled: a post without an image must not show the
            // image left by the previous post bound to this holder.
            holder.imgPost.setVisibility(View.GONE);

            // The whole bind runs inside one try. If a required key such as "thumb", "nickname" or
            // "like_count" is missing, binding stops at that point and the row keeps whatever was
            // already set.
            final JSONObject post = feed.getJSONObject(position);


            UIUtils.imageCircular(context, post.getString("thumb"), holder.profilePicture);


            // The "{NEW_PROFILE_PICTURE}" placeholder in the server content is swapped for the
            // localized text before display.
            holder.txtContent.setText(post.getString("content").replace("{NEW_PROFILE_PICTURE}", context.getString(R.string.added_new_profile_picture)));
            // Reset to visible because the YouTube branch below can hide it on a recycled row.
            holder.txtContent.setVisibility(View.VISIBLE);
            if (post.has("image") && !post.isNull("image") && post.getString("image").length() > 0) {
                holder.imgPost.setVisibility(View.VISIBLE);
                // A media_verified value of 2 shows the image blurred and with no tap action. Any
                // other value shows it normally and opens it full screen on tap.
                if (!post.isNull("media_verified") && post.has("media_verified") && post.getInt("media_verified") == 2) {
                    UIUtils.blurImage(context, post.getString("image"), holder.imgPost, true);
                    // Clearing the listener matters for a recycled row that previously held a
                    // tappable image.
                    holder.imgPost.setOnClickListener(null);
                } else {
                    UIUtils.image(context, post.getString("image"), holder.imgPost);

                    holder.imgPost.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                caller.startActivity(new Intent(caller, BigSingleImageActivity.class).putExtra("photoURL", post.getString("image")));
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            }else if (post.has("link") && post.has("link_type") && (post.getString("link_type").equals("youtube"))){
                // A YouTube link post with empty or blank content hides the text view altogether,
                // and its image view stays hidden.
                if(post.getString("content")==null || post.getString("content").trim().length()==0)
                {
                    holder.txtContent.setVisibility(View.GONE);
                }else{
                    holder.txtContent.setVisibility(View.VISIBLE);
                }
            } else {
                holder.imgPost.setVisibility(View.GONE);
            }

            // Distance is optional; when it is absent the field is hidden, so a recycled row does
            // not show an old distance.
            if (post.has("distance")) {
                holder.txtDistance.setText(UIUtils.getDisplayDistance(context, post.getString("distance")));
                holder.txtDistance.setVisibility(View.VISIBLE);
            } else {
                holder.txtDistance.setVisibility(View.GONE);
            }

            holder.txtUserName.setText(post.getString("nickname"));

            ProfileClickListener profileClickListener = null;

            // follow_uid takes precedence over uid when choosing whose profile the header opens.
            if (post.has("follow_uid")) {
                profileClickListener = new ProfileClickListener(caller, post.getString("follow_uid"));
            } else if (post.has("uid")) {
                profileClickListener = new ProfileClickListener(caller, post.getString("uid"));
            }
            if (profileClickListener != null) {
                holder.view.findViewById(R.id.containerUserProfile).setOnClickListener(profileClickListener);
            }


            holder.txtPostDate.setText(UIUtils.timeSince(post.getString("created")));

            // The like count and liked flag are stored on the holder because LikeClickListener
            // receives the holder rather than the post.
            holder.likeCount = post.getInt("like_count");
            // A post counts as liked only when status_update_like_id is present, not null and
            // greater than zero.
            if (post.has("status_update_like_id") && !post.isNull("status_update_like_id") && post.getInt("status_update_like_id") > 0) {
                holder.isLiked = true;
            } else {
                holder.isLiked = false;
            }

            holder.txtComments.setText(post.getString("comment_count"));

            String genderAge = UIUtils.getGenderIcon(post);
            String ageDisplay = UIUtils.getAge(context, post.getString("birthday"));
            genderAge += " " + ageDisplay;
            // Both sides are the same literal, so this branch always runs and the label shows only
            // the age, without the gender icon.
            if("appflavor".equals("appflavor"))
                genderAge = ageDisplay;
            holder.txtGenderAge.setText(genderAge);


            holder.btnLikeItem.setOnClickListener(new LikeClickListener(caller.getSupportFragmentManager(), holder, context, post.getString("status_update_id")));

            // One listener serves both the comment icon and the comment count. It casts the caller
            // to ActivityMain, so comment taps need that activity.
            View.OnClickListener commentClicked = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((ActivityMain) caller).displayComments("status_update", post.getString("status_update_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            holder.btnCommentItem.setOnClickListener(commentClicked);
            holder.txtComments.setOnClickListener(commentClicked);

            // With no signed-in user, getCurrentUser() returns null; the NPE is caught and
            // currentUid keeps its initial value.
            String currentUid = "";
            try {
                currentUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }


            // With follow_uid present, the post is the viewer's own when uid equals follow_uid;
            // without it, the post is theirs when uid equals the signed-in user's uid. Owners get
            // the delete menu and everyone else gets report and block. Both menus refresh the
            // caller after a successful action.
            if ((post.has("follow_uid") && post.getString("uid").equals(post.getString("follow_uid")))
                    || (!post.has("follow_uid") && post.getString("uid").equals(currentUid))) {

                holder.btnNewsFeedItemActions.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            showOwnerFeedItemSelection(caller, context, holder.view, post.getString("status_update_id"), new ConfirmCallback() {
                                public void execute() {
                                    caller.refresh();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });

            } else {
                holder.btnNewsFeedItemActions.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            showOtherFeedItemSelection(caller, context, holder.view, post.getString("status_update_id"), post.getString("uid"), new ConfirmCallback() {
                                public void execute() {
                                    caller.refresh();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
            }


            // Online means seen within the last 10 minutes: a value of exactly 10 still shows the
            // indicator, and 11 hides it.
            if (UIUtils.minutesSince(post.getString("last_online")) > 10) {
                holder.onlineIndicator.setVisibility(View.GONE);
            } else {
                holder.onlineIndicator.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }



    }



    @Override
    public int getItemCount() {
        // A null feed counts as empty until the constructor or addItems supplies an array.
        if (feed == null) {
            return 0;
        } else {
            return feed.length();
        }

    }

    /**
     * Ids are just positions, so they follow the slot rather than the post and change when items
     * shift.
     */
    public long getItemId(int position) {
        return position;
    }


    /**
     * Holds the row's views, looked up once when the holder is created, plus the like state that
     * is set on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView txtContent;
        public ImageView profilePicture;
        public ImageView imgPost;
        public TextView txtUserName;
        public TextView txtPostDate;
        public IconicsTextView txtLikes;
        public IconicsTextView txtComments;
        public IconicsTextView txtGenderAge;
        public View progressSending;
        public View containerComments;
        public TextView txtDistance;
        public View onlineIndicator;
        public View view;


        public View btnNewsFeedItemActions;
        public ImageView btnLikeItem;
        public ImageView btnCommentItem;

        /**
         * Overwritten from the post data on every bind; these defaults apply only before the first
         * bind.
         */
        public boolean isLiked;
        public int likeCount;


        public ViewHolder(View view) {
            super(view);


            this.view = view;
            image = view.findViewById(R.id.imgPhotoCover);
            txtContent = view.findViewById(R.id.postContent);
            profilePicture = view.findViewById(R.id.imgProfilePicture);
            imgPost = view.findViewById(R.id.postImage);
            txtUserName = view.findViewById(R.id.txtUserName);
            txtPostDate = view.findViewById(R.id.txtPostDate);
            txtLikes = view.findViewById(R.id.txtLikes);
            txtComments = view.findViewById(R.id.txtComments);
            txtGenderAge = view.findViewById(R.id.txtGenderAge);
            progressSending = view.findViewById(R.id.progressSending);
            containerComments = view.findViewById(R.id.containerComments);
            txtDistance = view.findViewById(R.id.txtDistance);
            onlineIndicator = view.findViewById(R.id.onlineIndicator);

            btnNewsFeedItemActions = view.findViewById(R.id.btnNewsFeedItemActions);
            btnLikeItem = view.findViewById(R.id.imgLikeButton);
            btnCommentItem = view.findViewById(R.id.imgCommentsButton);

            this.isLiked = false;
            this.likeCount = 0;

        }


    }
}
