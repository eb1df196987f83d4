/*
 * Shows conversation rows in a RecyclerView. setDataList takes database ConversationEntity objects
 * and copies their fields into JSONObjects in feed through ConvEntity2Json, and onBindViewHolder
 * reads each row back from feed by position. The entity list and feed are replaced together on
 * each update, and getItemCount reports feed's length, so rows reflect only the most recent call.
 * A long press on a row opens a dialog whose first option posts a removal request. On a successful
 * reply the local database row is deleted, a snackbar is shown and a callback refreshes the
 * fragment and the activity.
 */
package com.beltador.wezoo2.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.WZActivity;
import com.beltador.wezoo2.WZApp;
import com.beltador.wezoo2.db.ConversationEntity;
import com.beltador.wezoo2.fragments.FragmentConversations;
import com.beltador.wezoo2.fragments.WZFragment;
import com.beltador.wezoo2.interfaces.ConfirmCallback;
import com.beltador.wezoo2.listener.ProfileChatClickListener;
import com.beltador.wezoo2.listener.ProfileClickListener;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationsAdapter extends RecyclerView.Adapter<ConversationsAdapter.ViewHolder> {
    public static final String TAG = "ConversationsAdapter";
    /**
     * Row data read by onBindViewHolder and counted by getItemCount; it starts as an empty array
     * in the constructor and is rebuilt from conversationList by every setDataList call.
     */
    public JSONArray feed = null;
    public WZApp app;

    LayoutInflater inflater;
    private final Context context;
    private final WZActivity caller;
    private final FragmentConversations fragmentConversations;
    /**
     * Last list passed to setDataList; it stays null until the first call, and setDataList uses
     * that null to tell the first load from later ones.
     */
    private List<? extends ConversationEntity> conversationList;

    public ConversationsAdapter(@NonNull Context context, WZActivity caller, FragmentConversations fragmentConversations) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.caller = caller;
        this.feed = new JSONArray();
        this.fragmentConversations = fragmentConversations;
    }

    /**
     * On the first call the list is stored as is. On later calls a DiffUtil comparison of the old
     * and new entries runs first, matching rows by conversation id and then by equals. Both
     * branches end the same way: they store the new list, rebuild feed from it and call
     * notifyDataSetChanged, so every visible row is bound again. The cast to
     * List<ConversationEntity> is needed because ConvEntity2Json's parameter does not accept the
     * wildcard type.
     */
    public void setDataList(final List<? extends ConversationEntity> conversationEntities) throws JSONException {


        if (conversationList == null) {
            conversationList = conversationEntities;
            feed = ConvEntity2Json((List<ConversationEntity>) conversationList);
            notifyDataSetChanged();
        } else {
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return conversationList.size();
                }

                @Override
                public int getNewListSize() {
                    return conversationEntities.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    ConversationEntity old = conversationList.get(oldItemPosition);
                    ConversationEntity aNew = conversationEntities.get(newItemPosition);
                    // Two entries count as the same conversation when their conversation ids
                    // match, even if other fields such as the last message changed.
                    return old.getConversation_id() == aNew.getConversation_id();
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {

                    ConversationEntity old = conversationList.get(oldItemPosition);
                    ConversationEntity aNew = conversationEntities.get(newItemPosition);

                    return old.equals(aNew);
                }
            });

            conversationList = conversationEntities;
            feed = ConvEntity2Json((List<ConversationEntity>) conversationList);
            notifyDataSetChanged();
        }
    }

    /**
     * Builds one JSONObject per entity in list order, so feed position i always matches entity i.
     * The keys are the names onBindViewHolder reads, with getGender1 stored under "gender" next to
     * "gender2". org.json's put with a null value leaves the key out, and isNull treats a missing
     * key as null, so an entity with no last content later shows the deleted-message text. A null
     * or empty list gives an empty array rather than null.
     */
    private JSONArray ConvEntity2Json(List<ConversationEntity> conversationList) throws JSONException {
        // return an empty array if invalid
        JSONArray resultList = new JSONArray();
        if (conversationList == null || conversationList.size() < 1)
            return resultList;

        for (int i = 0; conversationList.size() > i; i++){
            JSONObject item = new JSONObject();


            item.put("message_id", conversationList.get(i).getMessage_id());
            item.put("conversation_id", conversationList.get(i).getConversation_id());
            item.put("uid", conversationList.get(i).getUid());
            item.put("other_uid", conversationList.get(i).getOther_uid());
            item.put("gender",  conversationList.get(i).getGender1());
            item.put("gender2", conversationList.get(i).getGender2());
            item.put("recipient_uid", conversationList.get(i).getRecipient_uid());
            item.put("last_online", conversationList.get(i).getLast_online());
            item.put("nickname", conversationList.get(i).getNickname());
            item.put("thumb", conversationList.get(i).getThumb());
            item.put("last_content", conversationList.get(i).getLast_content());
            item.put("last_message_read", conversationList.get(i).getLast_message_read());
            item.put("last_content_date",conversationList.get(i).getLast_content_date());
            item.put("birthday",  conversationList.get(i).getBirthday());
            item.put("picture",               conversationList.get(i).getPicture());


            resultList.put(item);

        }
        return resultList;
    }

    /**
     * Shows the options when long-pressing a conversation
     */
    private static void showItemOptions(final WZActivity caller,
                                      final Context context, final View view, final String conversationId, final String recipientUid, final ConfirmCallback confirmCallback) {
        //  show list to choose between options (delete)
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Set the dialog title
        builder.setTitle(R.string.feed_action)
                // Set the action buttons

                .setItems(R.array.conversation_action_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the first entry of conversation_action_items starts a deletion;
                        // choosing any other entry just lets the dialog close.
                        if (which == 0) {
                            try {
                                // A JSONException while building the request is only logged, so
                                // the user sees no message in that case.
                                deleteConversation(caller, context, view, conversationId, recipientUid, confirmCallback);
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
     * Sends the conversation id and recipient uid as JSON. All further work happens in the
     * response callback, so this method returns before the server answers.
     */
    private static void deleteConversation(final WZActivity caller, final Context context, View view, final String conversationId, final String recipientUid, final ConfirmCallback confirmCallback) throws JSONException {

        JSONObject params = new JSONObject();
        params.put("conversation_id", conversationId);
        params.put("recipient_uid", recipientUid);

        HTTPHandler.instance(context)
                .post("https://api.app.example/remove_conversation_full", params, new HTTPResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JSONObject response) {
                        // On failure nothing is removed locally, no message is shown and
                        // confirmCallback does not run, so the list stays as it was.
                        if (success) {

                            // The local row is removed only after the server confirms. conversationId must
                            // be a decimal integer string for parseInt.
                            WZFragment.dbHelper.deleteConv(Integer.parseInt(conversationId));

                            UIUtils.snack(caller, context.getString(R.string.conversation_deleted));
                            // Runs after the local delete, so the refreshes in onBindViewHolder's
                            // callback happen once the row is gone from the database.
                            confirmCallback.execute();
                        }
                    }
                });

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates row_conversation; viewType is not read because the adapter has a
        // single kind of row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_conversation, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        try {
            // Visibility is reset first because a recycled holder may have been hidden by the
            // catch block below when an earlier row failed to bind.
            holder.itemView.setVisibility(View.VISIBLE);
            final JSONObject item = feed.getJSONObject(position);


            UIUtils.imageCircular(context, item.getString("thumb"), holder.profilePicture);


            holder.txtUserName.setText(item.getString("nickname"));


            // follow_uid is checked before uid. ConvEntity2Json never writes follow_uid, so rows
            // built by setDataList take the uid branch. When neither key is present, no listener
            // is attached here.
            ProfileClickListener profileClickListener = null;

            if (item.has("follow_uid")) {
                profileClickListener = new ProfileClickListener(caller, item.getString("follow_uid"));
            } else if (item.has("uid")) {
                profileClickListener = new ProfileClickListener(caller, item.getString("uid"));
            }


            // isNull is true both for a JSON null and for a key left out by ConvEntity2Json.
            if (item.isNull("last_content")) {
                // Show "message deleted" instead
                holder.txtLastMessage.setText(R.string.chat_deleted);
            } else {
                // update last chat content
                holder.txtLastMessage.setText(item.getString("last_content"));
            }


            if (profileClickListener != null) {
                holder.txtUserName.setOnClickListener(profileClickListener);
                holder.profilePicture.setOnClickListener(profileClickListener);
            }



            String genderAge = UIUtils.getGenderIcon(item) + " " + UIUtils.getAge(context, item.getString("birthday"));
            holder.txtGenderAge.setText(genderAge);


            // Show read indicator or bold text if unread
            if (!item.getString("recipient_uid").equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {

                // I sent the message, show whether it has been read
                if (item.isNull("last_message_read") || item.getInt("last_message_read") <= 0) {
                    // show 1 check 
                    holder.txtLastMessage.setTypeface(null, Typeface.NORMAL);
                    holder.readIndicator.setBackgroundResource(R.drawable.ic_check_black_24dp);
                }
                else {
                    holder.txtLastMessage.setTypeface(null, Typeface.NORMAL);
                    holder.readIndicator.setBackgroundResource(R.drawable.ic_check_all_black_24dp);
                }
                holder.readIndicator.setVisibility(View.VISIBLE);
            } else {
                // I received the message, show it bold if not read
                if (item.isNull("last_message_read") || item.getInt("last_message_read") <= 0) {
                    // Every branch sets the typeface explicitly; otherwise a recycled holder could
                    // keep the bold text of an earlier unread row.
                    holder.txtLastMessage.setTypeface(null, Typeface.BOLD);

                } else {
                    holder.txtLastMessage.setTypeface(null, Typeface.NORMAL);
                }

                // The read indicator only means something for sent messages, so it is removed from
                // the layout for received ones.
                holder.readIndicator.setVisibility(View.GONE);
            }

            // formatting date in java
            if (!item.isNull("last_content_date")) {
                holder.txtPostDate.setText(UIUtils.timeSince(item.getString("last_content_date")));
            } else {
                // Cleared rather than left alone so a recycled row does not keep another
                // conversation's time.
                holder.txtPostDate.setText("");
            }

            // The online dot shows when UIUtils.minutesSince reports 10 or fewer minutes since
            // last_online; for example 10 shows it and 11 hides it.
            if (UIUtils.minutesSince(item.getString("last_online")) > 10) {
                holder.onlineIndicator.setVisibility(View.GONE);
            } else {
                holder.onlineIndicator.setVisibility(View.VISIBLE);
            }


            // Launch the chat fragment for the current user
            final View.OnClickListener openProfileClickListener = new ProfileChatClickListener(caller, item.getString("uid"), item.getLong("message_id"));
            // A short tap on the row opens the chat for this item's uid and message_id.
            holder.view.setOnClickListener(openProfileClickListener);


            // The listener captures this row's item, so the ids sent for deletion are those of the
            // row that was long-pressed.
            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        // other_uid is passed as recipientUid and sent to the server as "recipient_uid".
                        showItemOptions(caller, context, view, item.getString("conversation_id"), item.getString("other_uid"), new ConfirmCallback() {
                            @Override
                            public void execute() {
                                // The constructor accepts fragmentConversations without a check,
                                // so it may be null; the activity is refreshed either way.
                                if (fragmentConversations != null)
                                    fragmentConversations.refresh();
                                caller.refresh();
                            }
                        });
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // The long press is consumed, so the row's click does not also open the chat.
                    return true;
                }
            });

        } catch (Exception e) {
            // Any failure while binding, such as a missing key or a value of the wrong type, hides
            // the whole row instead of showing partial data.
            e.printStackTrace();
            holder.itemView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // feed is set in the constructor and by setDataList, which always returns an array, but
        // the field is public and could be replaced with null.
        if (feed == null) {
            return 0;
        } else {
            return feed.length();
        }
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so a row's id changes when rows before it are added or
        // removed.
        return i;
    }


    /**
     * Caches the row's child views once per inflated layout so onBindViewHolder does not search
     * the view tree on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView image, profilePicture;
        public TextView txtContent, txtUserName, txtPostDate;
        public TextView txtDistance;
        public TextView txtLastMessage;
        public TextView txtGenderAge;
        public View readIndicator;
        public View onlineIndicator;



        public ViewHolder(View v) {
            super(v);
            view = v;

            image = v.findViewById(R.id.imgPhotoCover);
            txtContent = v.findViewById(R.id.postContent);
            profilePicture = v.findViewById(R.id.imgProfilePicture);
            txtUserName = v.findViewById(R.id.txtUserName);
            txtPostDate = v.findViewById(R.id.txtPostDate);
            txtLastMessage = v.findViewById(R.id.txtLastMessage);
            txtGenderAge = v.findViewById(R.id.txtGenderAge);
            onlineIndicator = v.findViewById(R.id.onlineIndicator);
            readIndicator = v.findViewById(R.id.readIndicator);
        }
    }


}
