/*
 * Lists pending profile verifications for an admin in a RecyclerView, with one row for each JSON
 * object in the feed array. Each bound row shows the verification code and picture, the user's
 * thumbnail, nickname, gender icon and age, and an online dot. It also wires the approve and deny
 * buttons to verifyProfile, which posts the decision and collapses the row on success. A per-row
 * action menu reaches static helpers that report a post or block a user through HTTPHandler, then
 * run a ConfirmCallback that refreshes the calling activity. getItemCount and onBindViewHolder
 * both read the feed array, and addItems replaces it wholesale.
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

import com.beltador.wezoo2.BigSingleImageActivity;
import com.beltador.wezoo2.R;
import com.beltador.wezoo2.WZActivity;
import com.beltador.wezoo2.WZApp;
import com.beltador.wezoo2.fragments.FragmentAdminProfileVerification;
import com.beltador.wezoo2.interfaces.ConfirmCallback;
import com.beltador.wezoo2.listener.ProfileClickListener;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminProfileAdapter extends RecyclerView.Adapter<AdminProfileAdapter.ViewHolder> {

    private final WZActivity caller;
    public final static String TAG = "NewsAdapter";
    /**
     * One JSON object per row, read by position in onBindViewHolder; null is allowed and counts as
     * zero rows in getItemCount.
     */
    public JSONArray feed = null;
    private final FragmentAdminProfileVerification adminFragment;

    LayoutInflater inflater;
    private final Context context;
    public WZApp app;

    public AdminProfileAdapter(@NonNull Context context, WZActivity caller, JSONArray feed, FragmentAdminProfileVerification adminFragment) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.caller = caller;
        this.feed = feed;
        this.adminFragment = adminFragment;
    }

    /**
     * Replaces the whole array rather than appending to it, then asks the RecyclerView to rebind
     * every visible row from the new data.
     */
    public boolean addItems(JSONArray feed, int position)
            throws JSONException {
        this.feed = feed;
        notifyDataSetChanged();
        return false;
    }

    /**
     * Menu for the viewer's own post: only index 0 of feed_action_items_own is handled, deleting
     * the post identified by suid, and any other choice just closes the list dialog.
     */
    private static void showOwnerFeedItemSelection(final WZActivity caller, final Context context, final View view, final String suid, final ConfirmCallback confirmCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.feed_action)
                .setItems(R.array.feed_action_items_own, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            try {
                                deletePost(caller, context, view, suid, confirmCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Menu for someone else's post: index 0 reports the post by suid and index 1 blocks the author
     * by uid; errors thrown while starting either request are printed, not shown to the user.
     */
    private static void showOtherFeedItemSelection(final WZActivity caller, final Context context, final View view, final String suid, final String uid, final ConfirmCallback confirmCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.feed_action)
                .setItems(R.array.feed_action_items_other, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            try {
                                reportPost(caller, context, view, suid, confirmCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (which == 1) {
                            try {
                                blockUser(caller, context, view, uid, confirmCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Posts the blocked uid as JSON; on success it shows a snackbar and runs the callback, and on
     * failure nothing visible happens. JSON errors are caught here, unlike in deletePost and
     * reportPost, so callers never see an exception from this method.
     */
    private static void blockUser(final WZActivity caller, final Context context, final View view, String blockedUid, final ConfirmCallback confirmCallback) {
        try {
            JSONObject request = new JSONObject("{\"blocked_uid\":\"" + blockedUid + "\"}");
            HTTPHandler.instance(context).post("https://api.service.example/block_user", request, new HTTPResponseHandler() {
                @Override
                public void onResponse(boolean success, JSONObject responseJson) {
                    if (success) {
                        UIUtils.snack(caller, caller.getString(R.string.user_blocked));
                        confirmCallback.execute();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to remove the status update; on success it shows a snackbar, collapses the
     * row view and runs the callback. A JSON build error propagates to the dialog listener, which
     * prints it.
     */
    private static void deletePost(final WZActivity caller, final Context context, final View view, String suid, final ConfirmCallback confirmCallback) throws JSONException {
        JSONObject request = new JSONObject("{\"status_update_id\":\"" + suid + "\"}");
        HTTPHandler.instance(context).post("https://api.service.example/remove_status", request, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject responseJson) {
                if (success) {
                    UIUtils.snack(caller, context.getString(R.string.status_update_deleted));
                    UIUtils.collapse(view);
                    confirmCallback.execute();
                }
            }
        });
    }

    /**
     * Same flow as deletePost against the report endpoint, with a thank-you message; collapsing
     * the row hides the reported post from view at once.
     */
    private static void reportPost(final WZActivity caller, final Context context, final View view, String suid, final ConfirmCallback confirmCallback) throws JSONException {
        JSONObject request = new JSONObject("{\"status_update_id\":\"" + suid + "\"}");
        HTTPHandler.instance(context).post("https://api.service.example/report_status", request, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject responseJson) {
                if (success) {
                    UIUtils.snack(caller, context.getString(R.string.thank_you_for_the_report));
                    UIUtils.collapse(view);
                    confirmCallback.execute();
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_admin_profile, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            // Hides the picture first, so that if a JSON read below throws, a recycled row does
            // not keep showing the previous entry's verification picture.
            holder.imgPost.setVisibility(View.GONE);
            final JSONObject feedItem = feed.getJSONObject(position);

            // getString throws when verification_code is missing, which ends the whole bind early
            // through the outer catch.
            holder.txtContent.setText("CODE: " + feedItem.getString("verification_code"));

            UIUtils.imageCircular(context, feedItem.getString("thumb"), holder.profilePicture);

            holder.imgPost.setVisibility(View.VISIBLE);
            UIUtils.image(context, feedItem.getString("verification_picture"), holder.imgPost);

            // Tapping the picture opens it full screen by passing its URL as the photoURL extra; a
            // failure to read the URL is silently ignored.
            holder.imgPost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        caller.startActivity(new Intent(caller, BigSingleImageActivity.class).putExtra("photoURL", feedItem.getString("verification_picture")));
                    } catch (Exception e) {
                    }
                }
            });

            holder.txtUserName.setText(feedItem.getString("nickname"));
            // One listener instance serves both the name and the avatar, so either one opens the
            // profile for the same uid.
            ProfileClickListener profileClickListener = new ProfileClickListener(caller, feedItem.getString("uid"));
            holder.txtUserName.setOnClickListener(profileClickListener);
            holder.profilePicture.setOnClickListener(profileClickListener);

            // Joins the gender icon and the age string computed from birthday with a single space
            // between them.
            String genderAge = UIUtils.getGenderIcon(feedItem) + " " + UIUtils.getAge(context, feedItem.getString("birthday"));

            holder.txtGenderAge.setText(genderAge);
            holder.btnNewsFeedItemActions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // status_update_id and follow_uid are read from this row's JSON only when
                        // the button is clicked; after a successful report or block, the activity
                        // is refreshed.
                        showOtherFeedItemSelection(caller, context, holder.view, feedItem.getString("status_update_id"), feedItem.getString("follow_uid"), new ConfirmCallback() {
                            @Override
                            public void execute() {
                                caller.refresh();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The dot is hidden once last_online is more than 10 minutes old: 11 minutes hides it,
            // and exactly 10 still shows it.
            if (UIUtils.minutesSince(feedItem.getString("last_online")) > 10) {
                holder.onlineIndicator.setVisibility(View.GONE);
            } else {
                holder.onlineIndicator.setVisibility(View.VISIBLE);
            }

            // Approve and deny both call verifyProfile with the same uid, differing only in the
            // boolean flag.
            holder.btnApprove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        verifyProfile(feedItem.getString("uid"), true, holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


            holder.btnDeny.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        verifyProfile(feedItem.getString("uid"), false, holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the uid and the approve flag as a JSON body; on success the row collapses, and on
     * failure it stays unchanged with no message shown.
     */
    private void verifyProfile(String uid, boolean approve, final ViewHolder holder) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("uid", uid);
        request.put("approve", approve);
        HTTPHandler.instance(app).post("https://api.service.example/admin_verify_profile", request, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject responseJson) {
                if (success) {
                    UIUtils.collapse(holder.view);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null feed yields zero rows instead of throwing.
        if (feed == null) return 0;
        return feed.length();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are positions, so the same entry gets a different id whenever the array is
        // replaced or reordered.
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtUserName, txtDistance;
        public View btnApprove;
        public View btnDeny;
        public TextView txtGenderAge;
        public TextView txtPostDate;
        public TextView txtLikes;
        public TextView txtComments;
        public TextView txtContent;
        public ImageView image;
        public ImageView profilePicture;
        public ImageView imgPost;
        public View view;
        public View containerComments;
        public View progressSending;
        public View onlineIndicator;
        public View btnNewsFeedItemActions;

        /**
         * Looks up every view once when the holder is created, so binding only sets content and
         * listeners.
         */
        public ViewHolder(View v) {
            super(v);
            this.view = v;
            image = v.findViewById(R.id.imgPhotoCover);
            txtContent = v.findViewById(R.id.postContent);
            profilePicture = v.findViewById(R.id.imgProfilePicture);
            imgPost = v.findViewById(R.id.postImage);
            txtUserName = v.findViewById(R.id.txtUserName);
            txtPostDate = v.findViewById(R.id.txtPostDate);
            txtLikes = v.findViewById(R.id.txtLikes);
            txtComments = v.findViewById(R.id.txtComments);
            txtGenderAge = v.findViewById(R.id.txtGenderAge);
            progressSending = v.findViewById(R.id.progressSending);
            containerComments = v.findViewById(R.id.containerComments);
            txtDistance = v.findViewById(R.id.txtDistance);
            onlineIndicator = v.findViewById(R.id.onlineIndicator);
            btnNewsFeedItemActions = v.findViewById(R.id.btnNewsFeedItemActions);
            btnApprove = v.findViewById(R.id.btnApprove);
            btnDeny = v.findViewById(R.id.btnDeny);
            // Hides the dashboard and rotate buttons in every row; the layout must contain both
            // ids, or findViewById returns null and this line throws.
            v.findViewById(R.id.btnMoveToDashboard).setVisibility(View.GONE);
            v.findViewById(R.id.btnRotate).setVisibility(View.GONE);
        }
    }
}
