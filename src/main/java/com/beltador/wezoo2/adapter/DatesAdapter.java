/*
 * Shows a paged feed of date posts in a RecyclerView and stores the rows as a JSONArray, which
 * addItems replaces for page 0 and extends for later pages. onBindViewHolder fills each row from
 * its JSONObject and attaches listeners for the author's profile, the comments, a map view of the
 * place, the like button and an actions button. The actions dialog depends on whether the post's
 * uid is the signed-in user's: the owner can delete the post and anyone else can report it. Each
 * choice sends a POST whose success shows a snackbar and runs a callback that refreshes the
 * activity. onBindViewHolder reads app.mAuth, so the public app field has to be assigned before
 * the first bind.
 */
package com.beltador.wezoo2.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.wezoo2.ActivityMain;
import com.beltador.wezoo2.R;
import com.beltador.wezoo2.WZActivity;
import com.beltador.wezoo2.WZApp;
import com.beltador.wezoo2.interfaces.ConfirmCallback;
import com.beltador.wezoo2.listener.LikeDateClickListener;
import com.beltador.wezoo2.listener.ProfileClickListener;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatesAdapter extends RecyclerView.Adapter<DatesAdapter.ViewHolder> {
    public static final String TAG = "DatesAdapter";
    /**
     * Rows in display order, one JSONObject per post; the constructor starts it as an empty array,
     * and addItems replaces or extends it.
     */
    public JSONArray feed = null;
    public WZApp app;
    LayoutInflater inflater;
    private final Context context;
    private final WZActivity caller;


    public DatesAdapter(@NonNull Context context, WZActivity caller) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.caller = caller;
        this.feed = new JSONArray();
    }


    /**
     * Returns true only when a page other than the first comes back empty, so the caller can stop
     * asking for more pages. For example, page 0 with 20 items replaces feed, page 1 with 20
     * appends them for 40 rows, and page 2 with none keeps the 40 rows and returns true. A null
     * feed is treated like a first page. An empty page 0 simply empties the list and returns
     * false.
     */
    public boolean addItems(JSONArray newFeed, int page) throws JSONException {
        boolean noMoreItems = false;
        if (feed == null || page == 0) {
            // The array passed in becomes feed itself rather than a copy, so items appended for
            // later pages are added to that same array object.
            feed = newFeed;    // first page
        } else if (newFeed != null && newFeed.length() == 0) {
            // empty, close endless scroll
            noMoreItems = true;
            // Listeners are notified even though no rows changed, matching the other branches.
            notifyDataSetChanged();
            return noMoreItems;
        } else {
            // Later pages are appended after the existing rows in order, so earlier rows keep
            // their positions.
            for (int i = 0; i < newFeed.length(); i++)
                feed.put(newFeed.get(i));
        }
        notifyDataSetChanged();

        return noMoreItems;
    }

    /**
     * Shows the selection of items when tapping on the actions of an own feed item
     */
    private static void showOwnerFeedItemSelection(final WZActivity caller,
                                                   final Context context, final View view, final String did, final ConfirmCallback confirmCallback) {
        //  show list to choose between options
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Set the dialog title
        builder.setTitle(R.string.feed_action)
                // Set the action buttons

                .setItems(R.array.feed_action_items_own, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the first entry of feed_action_items_own starts a deletion; any
                        // other choice just lets the dialog close.
                        if (which == 0) {
                            try {
                                // DELETE

                                deletePost(caller, context, view, did, confirmCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the selection of items when tapping on the actions of another user's feed item
     */
    private static void showOtherFeedItemSelection(final WZActivity caller,
                                                   final Context context, final View view, final String did, final String reportedUid, final ConfirmCallback confirmCallback) {
        //  show list to choose between options
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Set the dialog title
        builder.setTitle(R.string.feed_action)
                // Set the action buttons

                .setItems(R.array.feed_action_items_other, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the first entry of feed_action_items_other files a report; any
                        // other choice just lets the dialog close.
                        if (which == 0) {
                            //  REPORT
                            try {
                                reportPost(caller, context, view, did, reportedUid, confirmCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reports a post
     *
     * @param did
     * @param reportedUid
     * @throws JSONException
     */
    private static void reportPost(final WZActivity caller,
                                   final Context context, final View view, final String did, final String reportedUid, final ConfirmCallback confirmCallback) throws JSONException {

        // did is sent as date_id and reportedUid as reported_uid; onBindViewHolder passes the
        // row's user_date_id and the author's uid.
        final JSONObject params = new JSONObject();
        params.put("date_id", did);
        params.put("reported_uid", reportedUid);

        HTTPHandler.instance(context)
                .post("https://api.app.example/report_status", params, new HTTPResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JSONObject result) {
                        // On failure no message is shown and confirmCallback does not run.
                        if (success) {

                            // success
                            UIUtils.snack(caller, context.getString(R.string.thank_you_for_the_report));
                            confirmCallback.execute();
                        }

                    }
                });
    }

    /**
     * Deletes a user post
     *
     * @param userDateId
     * @throws JSONException
     */
    private static void deletePost(final WZActivity caller,
                                   final Context context, View view, final String userDateId, final ConfirmCallback confirmCallback) throws JSONException {

        // The same user_date_id value that reportPost sends as date_id is sent here under the key
        // user_date_id.
        final JSONObject params = new JSONObject();
        params.put("user_date_id", userDateId);

        HTTPHandler.instance(context)
                .post("https://api.app.example/remove_date", params, new HTTPResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JSONObject result) {
                        // On success the callback refreshes the activity; on failure nothing
                        // happens and the post stays listed.
                        if (success) {

                            // success
                            UIUtils.snack(caller, context.getString(R.string.status_update_deleted));
                            confirmCallback.execute();
                        }

                    }
                });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates row_date; viewType is not read because the adapter has a single kind
        // of row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_date, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        try {

            // With no signed-in user the method returns before reading the item, which keeps the
            // getCurrentUser().getUid() call further down from running on null.
            if (app.mAuth.getCurrentUser() == null) return;

            final JSONObject item = feed.getJSONObject(position);

            UIUtils.imageCircular(context, item.getString("picture"), holder.profilePicture);

            holder.txtContent.setText(item.getString("description"));
            holder.txtUserName.setText(item.getString("nickname"));

            // Format date
            boolean displayDiv = false;
            String happeningFormatted;
            // happening counts as a date only when the key is present, is not JSON null and is not
            // the all-zero datetime string. In the fallback branch the date row is hidden, but the
            // fallback text is still set on the hidden view.
            if (item.has("happening") && !item.isNull("happening") && !item.getString("happening").equals("0000-00-00 00:00:00")) {
                happeningFormatted = UIUtils.formatDate(item.getString("happening"));
                holder.rowDate.setVisibility(View.VISIBLE);
                displayDiv = true;
            } else {
                happeningFormatted = context.getString(R.string.date_without_date);
                holder.rowDate.setVisibility(View.GONE);
            }
            holder.txtHappening.setText(happeningFormatted);

            // Likes count
            holder.likeCount = item.getInt("like_count");

            // Place
            String placeName;
            if (item.has("date_location_name") && !item.isNull("date_location_name")) {
                placeName = item.getString("date_location_name");
                holder.rowLocation.setVisibility(View.VISIBLE);
                // Opens a geo: URI centred on date_lat,date_lng, with a query of "lat,lng(name)"
                // and zoom 16. For lat 48.85, lng 2.35 and name Cafe, Uri.encode turns the query
                // into 48.85%2C2.35(Cafe), giving geo:48.85,2.35?q=48.85%2C2.35(Cafe)&z=16. Any
                // failure, such as a missing coordinate key or no app able to handle ACTION_VIEW,
                // is ignored.
                holder.txtLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The keys are read when the click happens, from the item this row was
                            // bound with.
                            String locationName = item.getString("date_location_name");
                            String locationUri = "geo:" + item.getString("date_lat") + "," + item.getString("date_lng");
                            Uri geoLocation = Uri.parse(locationUri + "?q=" + Uri.encode(item.getString("date_lat") + "," + item.getString("date_lng") + "(" + locationName + ")") + "&z=16");

                            Intent intent = new Intent(Intent.ACTION_VIEW, geoLocation);
                            caller.startActivity(intent);
                        } catch (Exception e) {
                            // nothing
                        }
                    }
                });
                displayDiv = true;
            } else {
                placeName = context.getString(R.string.date_without_location);
                holder.rowLocation.setVisibility(View.GONE);
            }
            // tableInfo is shown when at least one of the date and location rows is visible. For
            // example, a post with no happening but a location name still shows the table with
            // only the location row.
            if (!displayDiv) {
                holder.tableInfo.setVisibility(View.GONE);
            } else {
                holder.tableInfo.setVisibility(View.VISIBLE);
            }
            // The text is set even when the location row is hidden, so a recycled view never keeps
            // another post's place.
            holder.txtLocation.setText(placeName);

            // Only the containerUserProfile area opens the author's profile, not the whole row.
            final View.OnClickListener openProfileClickListener = new ProfileClickListener(caller, item.getString("uid"));
            View containerUserProfile = holder.view.findViewById(R.id.containerUserProfile);
            containerUserProfile.setOnClickListener(openProfileClickListener);

            // formatting date in java
            holder.txtPostDate.setText(UIUtils.timeSince(item.getString("created")));

            // Age and Gender
            String genderAge = UIUtils.getGenderIcon(item) + " " + UIUtils.getAge(context, item.getString("birthday"));
            // The gender icon and age are joined with a space, the same format
            // ConversationsAdapter uses.
            holder.txtGenderAge.setText(genderAge);

            // Distance
            if (!item.has("distance")) {
                // distance is optional. When the key is absent the view is hidden, and the other
                // branch makes it visible again because a recycled holder may have hidden it.
                holder.txtDistance.setVisibility(View.GONE);
            } else {
                holder.txtDistance.setText(UIUtils.getDisplayDistance(context, item.getString("distance")));
                holder.txtDistance.setVisibility(View.VISIBLE);
            }


            // Is the post liked?
            if (item.has("user_date_like_id") && !item.isNull("user_date_like_id") && item.getInt("user_date_like_id") > 0) {
                // A positive user_date_like_id marks the post as liked; a missing, null or 0 value
                // means not liked.
                holder.isLiked = true;
            } else {
                holder.isLiked = false;
            }
            // comment_count is shown as the string stored in the item, with no formatting.
            holder.txtComments.setText(item.getString("comment_count"));


            // The progress view is hidden on every bind so a recycled holder does not keep an
            // earlier row's sending state.
            holder.progressSending.setVisibility(View.GONE);

            final View.OnClickListener openPostClickListener
                    = new View.OnClickListener() {
                public void onClick(View v) {
                    // caller must actually be an ActivityMain here, because the cast is not
                    // checked first.
                    try {
                        // Open comments
                        ((ActivityMain) caller).displayComments("user_date", item.getString("user_date_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            // Both the comment icon and the comment count open the same comment list.
            holder.btnCommentItem.setOnClickListener(openPostClickListener);
            holder.txtComments.setOnClickListener(openPostClickListener);

            // The actions button gets one of two listeners, depending on whether the post's uid
            // equals the signed-in user's uid. Only the owner's listener offers deletion.
            if (item.getString("uid").equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                holder.btnNewsFeedItemActions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            showOwnerFeedItemSelection(caller, context, holder.view, item.getString("user_date_id"), new ConfirmCallback() {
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
            } else {
                holder.btnNewsFeedItemActions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The post's uid is passed as the reported user, together with its
                            // user_date_id.
                            showOtherFeedItemSelection(caller, context, holder.view, item.getString("user_date_id"), item.getString("uid"), new ConfirmCallback() {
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
            }


            // The online dot shows when UIUtils.minutesSince reports 10 or fewer minutes since
            // last_online; for example 10 shows it and 11 hides it.
            if (UIUtils.minutesSince(item.getString("last_online")) > 10) {
                holder.onlineIndicator.setVisibility(View.GONE);
            } else {
                holder.onlineIndicator.setVisibility(View.VISIBLE);
            }


            // Likes
            holder.btnLikeItem.setOnClickListener(new LikeDateClickListener(caller.getSupportFragmentManager(), holder, context, item.getString("user_date_id")));

        } catch (JSONException e) {
            // Only JSONException is caught, so other runtime exceptions thrown while binding
            // propagate. The row keeps whatever was set before the failing key.
            e.printStackTrace();
        }


    }

    @Override
    public int getItemCount() {
        // feed becomes null when addItems receives a null array for page 0, and this check keeps
        // the count at 0 in that case.
        if (feed == null) {
            return 0;
        } else {
            return feed.length();
        }
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so a post's id changes when addItems replaces the list.
        return i;
    }


    /**
     * Caches the row's child views once per inflated layout. It also carries isLiked and
     * likeCount, and the holder itself is handed to LikeDateClickListener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView image, profilePicture;
        public TextView txtContent, txtUserName, txtPostDate, txtLocation, txtLikes, txtComments, txtHappening;
        public TextView txtDistance;
        public TextView txtGenderAge;
        public View containerComments;
        public View btnNewsFeedItemActions;
        public View onlineIndicator;
        public View progressSending;

        public View rowDate, rowLocation, tableInfo;
        public ImageView btnLikeItem, btnCommentItem;

        // used by click listeners
        public boolean isLiked;
        /**
         * Overwritten from like_count on every bind, so it always starts from the item's stored
         * value.
         */
        public int likeCount;



        public ViewHolder(View v) {
            super(v);
            view = v;

            image = v.findViewById(R.id.imgPhotoCover);
            txtContent = v.findViewById(R.id.postContent);
            profilePicture = v.findViewById(R.id.imgProfilePicture);
            txtUserName = v.findViewById(R.id.txtUserName);
            txtPostDate = v.findViewById(R.id.txtPostDate);
            progressSending = v.findViewById(R.id.progressSending);
            txtLocation = v.findViewById(R.id.txtDateWhere);
            txtLikes = v.findViewById(R.id.txtLikes);
            txtComments = v.findViewById(R.id.txtComments);
            containerComments = v.findViewById(R.id.containerComments);
            txtHappening = v.findViewById(R.id.txtDateWhen);
            txtGenderAge = v.findViewById(R.id.txtGenderAge);
            txtDistance = v.findViewById(R.id.txtDistance);
            onlineIndicator = v.findViewById(R.id.onlineIndicator);
            btnNewsFeedItemActions = v.findViewById(R.id.btnNewsFeedItemActions);

            rowDate = v.findViewById(R.id.rowDate);
            rowLocation = v.findViewById(R.id.rowLocation);
            tableInfo = v.findViewById(R.id.tableInfo);
            btnLikeItem = v.findViewById(R.id.imgLikeButton);
            btnCommentItem = v.findViewById(R.id.imgCommentsButton);

            // Defaults for a freshly inflated row until the first bind sets them from the item.
            isLiked = false;
            likeCount = 0;

        }
    }


}
