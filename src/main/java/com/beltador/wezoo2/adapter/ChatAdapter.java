/*
 * Shows a conversation held in a JSONArray as a RecyclerView list. Every row uses one layout with
 * an own-message section and an other-side section, and binding chooses between them by comparing
 * the message's uid with the signed-in Firebase user. Local placeholder messages are pushed in at
 * index 0, while addItems replaces the array or appends fetched pages at its end and sets the
 * fragment's latestMessage from the last element. Audio plays through one MediaPlayer shared by
 * all rows, and each holder carries a play and a stop listener that hand over to each other.
 */
package com.beltador.wezoo2.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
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
import com.beltador.wezoo2.fragments.FragmentProfileChat;
import com.beltador.wezoo2.utils.UIUtils;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    public static final String TAG = "ChatAdapter";
    /**
     * Messages by position: placeholders go in at index 0, and appended pages go at the end.
     */
    public JSONArray feed = null;
    LayoutInflater     inflater;
    private final Context context;
    private final WZActivity caller;
    public WZApp app;
    private final FragmentProfileChat fragment;
    /**
     * Set to the message_id of the last row whenever that row is bound; it is separate from the
     * fragment's latestMessage, which addItems sets.
     */
    private long       latestMessage;
    /**
     * One player is shared by all rows, so starting audio in any row stops whatever was playing.
     */
    private MediaPlayer mp;
    /**
     * Read once, so each bind compares uids without calling FirebaseAuth again.
     */
    private final String myUID;

    public ChatAdapter(FragmentProfileChat fragment, @NonNull Context context, WZActivity caller, JSONArray feed) {

        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.caller = caller;
        this.feed = feed;
        this.fragment = fragment;
        // Requires a signed-in user: getCurrentUser() returns null otherwise, and getUid() then
        // throws.
        this.myUID = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }


    public void addTmpChatRow(String content, String audio) throws JSONException {

        JSONObject o = new JSONObject();

        o.put("uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
        o.put("content", content);
        o.put("audio", audio);
        // Stored in the format UIUtils.timeSince parses when the row is bound.
        o.put("created", UIUtils.formatDateForSQL(new Date()));
        // A message_id of -1 and a read of "0" fill the keys onBindViewHolder reads, so this row
        // shows the single check.
        o.put("message_id", -1);
        o.put("read", "0");
        addToPos(0, o, feed);
        notifyDataSetChanged();
    }

    public void addTmpChatRowImage(String msgThumb, String msgPicture) {

        try {
            JSONObject o = new JSONObject();

            o.put("uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
            // No audio key is set, so isNull("audio") is true and no player is shown for this row.
            o.put("content", "");
            o.put("msgThumb", "file://" + msgThumb);
            o.put("msgPicture", "file://" + msgPicture);
            o.put("created", UIUtils.formatDateForSQL(new Date()));
            o.put("message_id", -1);
            o.put("read", "0");
            addToPos(0, o, feed);
        } catch (JSONException e) {
            // A put failure is only printed; the list is refreshed either way.
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    // Inserts the object at the given position, shifting later items one slot to the right
    public void addToPos(int position, JSONObject whatTo, JSONArray where) throws JSONException {

        // Example: with 3 items and position 0, slots 3, 2 and 1 take the items from 2, 1 and 0 in
        // turn, then slot 0 takes the new object, leaving 4 items.
        for (int i = where.length(); i > position; --i) {
            where.put(i, where.get(i - 1));
        }

        where.put(position, whatTo);

    }

    /**
     * Returns true only when a page to append is empty; in that case the array and the fragment's
     * latestMessage are left as they were.
     */
    public boolean addItems(JSONArray feed, int start) throws JSONException {

        // A start of 0, or having no array yet, replaces the whole array with the page instead of
        // appending.
        if ((this.feed == null) || (start == 0)) {
            this.feed = feed;

        } else {

            if ((feed != null) && (feed.length() == 0)) {
                notifyDataSetChanged();
                return true;
            }

            for (int i = 0; i < feed.length(); i++) {
                this.feed.put(feed.get(i));
            }
        }

        // Example: with 20 rows held, a 20-row page at start 20 leaves 40 rows, and the fragment's
        // latestMessage becomes the message_id of row 39.
        if ((fragment != null) && (this.feed.length() > 0)) {
            fragment.latestMessage = this.feed.getJSONObject(this.feed.length() - 1).getLong("message_id");
        } else {
            // An empty array resets the fragment's latestMessage to 0.
            if (fragment != null) fragment.latestMessage = 0;
        }


        notifyDataSetChanged();
        return false;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every row uses chat_msg_me, which holds both sides, and viewType is ignored.
        // attachToRoot is false because the RecyclerView adds the view itself.
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_msg_me, parent, false);
        return new ViewHolder(item);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        try {

            final JSONObject chatMsg = feed.getJSONObject(position);

            // isNull is also true for a missing key, so rows without msgThumb or audio are treated
            // as plain text.
            final boolean hasImage = !chatMsg.isNull("msgThumb");
            final boolean hasAudio = !chatMsg.isNull("audio");

            // Every toggled view is hidden first because holders are recycled. A holder last used
            // for an image or audio message would otherwise keep those views showing.
            holder.message.setVisibility(View.GONE);
            holder.message_other.setVisibility(View.GONE);
            holder.imgMsgImage.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
            holder.txtMsg.setVisibility(View.GONE);
            holder.txtMsgOther.setVisibility(View.GONE);
            holder.btnPlayOther.setVisibility(View.GONE);
            holder.btnPlay.setVisibility(View.GONE);

            // A message is the user's own when its uid equals the signed-in uid; any other uid
            // fills the other-side section.
            if (chatMsg.getString("uid").equals(myUID)) {

                holder.message.setVisibility(View.VISIBLE);
                // prepareAudioPlayer makes both play buttons visible, whichever side the message
                // is on.
                if (hasAudio) this.prepareAudioPlayer(holder, chatMsg.getString("audio"));
                if (hasImage) {
                    holder.txtMsg.setVisibility(View.GONE);
                    holder.image.setVisibility(View.VISIBLE);
                    UIUtils.image(context, chatMsg.getString("msgThumb"), holder.image);

                    holder.image.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            try {
                                caller.startActivity(new Intent(caller, BigSingleImageActivity.class).putExtra("photoURL", chatMsg.getString("msgPicture")));
                            } catch (Exception e) { }

                        }
                    });

                } else {
                    holder.txtMsg.setVisibility(View.VISIBLE);
                    holder.image.setVisibility(View.GONE);
                    holder.txtMsg.setText(chatMsg.getString("content"));
                }

                // Only own messages set the read indicator: "1" gets the double check, and any
                // other value gets the single one.
                if (chatMsg.getString("read").equals("1"))
                    holder.readIndicator.setBackgroundResource(R.drawable.ic_check_all_black_24dp);
                else
                    holder.readIndicator.setBackgroundResource(R.drawable.ic_check_black_24dp);

                holder.txtTimestamp.setText(UIUtils.timeSince(chatMsg.getString("created")));

            } else {

                holder.message_other.setVisibility(View.VISIBLE);
                holder.txtTimestampOther.setText(UIUtils.timeSince(chatMsg.getString("created")));
                if (hasAudio) this.prepareAudioPlayer(holder, chatMsg.getString("audio"));
                if (hasImage) {
                    holder.imgMsgImage.setVisibility(View.VISIBLE);
                    // The other side's thumbnail is drawn rounded, while the own side uses
                    // UIUtils.image.
                    UIUtils.imageRounded(context, chatMsg.getString("msgThumb"), holder.imgMsgImage);

                    holder.imgMsgImage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            try {
                                // A missing msgPicture key throws JSONException, which is dropped,
                                // so the tap does nothing.
                                caller.startActivity(new Intent(caller, BigSingleImageActivity.class).putExtra("photoURL", chatMsg.getString("msgPicture")));
                            } catch (Exception e) { }

                        }
                    });
                    holder.txtMsgOther.setVisibility(View.GONE);

                } else {
                    holder.txtMsgOther.setVisibility(View.VISIBLE);
                    holder.txtMsgOther.setText(chatMsg.getString("content"));
                }
            }

            // Only binding the last position, the end of the array, updates latestMessage.
            if (position >= (feed.length() - 1)) {
                latestMessage = chatMsg.getLong("message_id");

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Both listeners are stored on the holder, and each installs the other on click, so both
     * buttons flip together between a play and a pause icon. A rebind replaces them with listeners
     * for the new row's URL.
     */
    private void prepareAudioPlayer(final ViewHolder holder, final String audio) {

        holder.btnPlayOther.setVisibility(View.VISIBLE);
        holder.btnPlay.setVisibility(View.VISIBLE);

        holder.stopListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                stopAudio();
                holder.btnPlayOther.setOnClickListener(holder.playListener);
                holder.btnPlayOther.setImageResource(R.drawable.ic_play_circle_filled_white_24dp);
                holder.btnPlay.setOnClickListener(holder.playListener);
                holder.btnPlay.setImageResource(R.drawable.ic_play_circle_filled_white_24dp);
            }
        };

        holder.playListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                holder.btnPlayOther.setOnClickListener(holder.stopListener);
                holder.btnPlayOther.setImageResource(R.drawable.ic_pause_circle_filled_white_24dp);
                holder.btnPlay.setOnClickListener(holder.stopListener);
                holder.btnPlay.setImageResource(R.drawable.ic_pause_circle_filled_white_24dp);
                // The icons switch before playback starts; if playAudio fails, its catch runs
                // stopListener to switch them back.
                playAudio(audio, holder);
            }
        };


        holder.btnPlay.setOnClickListener(holder.playListener);
        holder.btnPlayOther.setOnClickListener(holder.playListener);

    }


    /**
     * Every play releases the player still playing and creates a new MediaPlayer. prepare()
     * completes synchronously before start().
     */
    private void playAudio(String audio, final ViewHolder holder) {

        if (mp != null) stopAudio();
        mp = new MediaPlayer();

        try {
            mp.setDataSource(audio);
            mp.prepare();
            mp.start();

            // On completion the player is released, and the holder captured when playback started
            // goes back to the play icon and listener.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopAudio();
                    holder.btnPlayOther.setOnClickListener(holder.playListener);
                    holder.btnPlayOther.setImageResource(R.drawable.ic_play_circle_filled_white_24dp);
                    holder.btnPlay.setOnClickListener(holder.playListener);
                    holder.btnPlay.setImageResource(R.drawable.ic_play_circle_filled_white_24dp);

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            mp.release();
            mp = null;
            // With mp already null, stopAudio's catch absorbs the failed stop, so this call only
            // restores the play icons and listeners.
            holder.stopListener.onClick(holder.btnPlay);
        }

    }

    /**
     * Called with no player, such as a stop after completion, it ends in the catch, and the
     * exception is only printed.
     */
    private void stopAudio() {

        try {
            mp.stop();
            mp.release();
            mp = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        if (feed == null) return 0;
        return feed.length();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    /**
     * Each view is looked up once per holder; ids missing from chat_msg_me leave their field null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View message;
        public View message_other;
        public ImageView image;
        public ImageView imgMsgImage;
        public ImageView imgProfileThumb;
        public TextView txtMsg;
        public TextView txtMsgOther;
        public TextView txtTimestamp;
        public TextView txtTimestampOther;
        public TextView txtOtherNick;
        public View readIndicator;
        public ImageView btnPlay;
        public ImageView btnPlayOther;
        /**
         * The audio toggle listeners live on the holder so each can re-install the other across
         * clicks.
         */
        public View.OnClickListener stopListener;
        public View.OnClickListener playListener;

        public View view;

        public ViewHolder(View view) {
            super(view);

            this.view = view;
            this.image = view.findViewById(R.id.imgMsg);
            this.imgMsgImage = view.findViewById(R.id.imgMsgImage);
            this.imgProfileThumb = view.findViewById(R.id.imgProfileThumb);
            this.txtMsg = view.findViewById(R.id.txtMsg);
            this.txtMsgOther = view.findViewById(R.id.txtMsgOther);
            this.txtOtherNick = view.findViewById(R.id.txtOtherNick);
            this.txtTimestamp = view.findViewById(R.id.txtTimestamp);
            this.txtTimestampOther = view.findViewById(R.id.txtTimestampOther);
            this.message = view.findViewById(R.id.message);
            this.message_other = view.findViewById(R.id.message_other);
            this.btnPlay = view.findViewById(R.id.btnPlayAudio);
            this.btnPlayOther = view.findViewById(R.id.btnPlayAudioOther);
            this.readIndicator = view.findViewById(R.id.readIndicator);

        }
    }
}
