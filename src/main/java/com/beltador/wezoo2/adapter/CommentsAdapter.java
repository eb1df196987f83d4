/*
 * Shows comments from a JSONArray as rows of row_comment, each with its text, the author's
 * nickname, a relative date, an optional gender line and a circular thumbnail. addItems swaps in
 * the whole array and rebinds. A tap on the name or the picture opens that author's profile
 * through ProfileClickListener. A row whose required keys fail to parse is hidden.
 */
package com.beltador.wezoo2.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.WZActivity;
import com.beltador.wezoo2.listener.ProfileClickListener;
import com.beltador.wezoo2.utils.UIUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {

    public static final String TAG = "CommentsAdapter";
    /**
     * Replaced wholesale by addItems; null means no rows.
     */
    public JSONArray feed = null;
    LayoutInflater     inflater;
    private WZActivity caller = null;

    public CommentsAdapter(WZActivity caller) {

        // With a null caller, both inflater and caller stay null.
        if (caller == null) return;
        this.inflater = LayoutInflater.from(caller);
        this.caller = caller;
    }

    /**
     * Replaces rather than appends, keeping the caller's array by reference, and rebinds every
     * row.
     */
    public void addItems(JSONArray feed) throws JSONException {

        this.feed = feed;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_comment, parent, false);
        return new ViewHolder(item);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        try {
            // Shown first because a recycled holder may have been hidden by the catch of an
            // earlier bind.
            holder.itemView.setVisibility(View.VISIBLE);
            final JSONObject o = feed.getJSONObject(position);

            // content and created are optional, and their views hide when the key is absent.
            // nickname, thumb and uid are required, and a missing one lands in the catch.
            if (o.has("content")) {
                holder.txtComment.setText(o.getString("content"));
                holder.txtComment.setVisibility(View.VISIBLE);
            } else
                holder.txtComment.setVisibility(View.GONE);

            holder.txtUserName.setText(o.getString("nickname"));

            if (o.has("created")) {
                holder.txtCommentDate.setText(UIUtils.timeSince(o.getString("created")));
                holder.txtCommentDate.setVisibility(View.VISIBLE);
            } else
                holder.txtCommentDate.setVisibility(View.GONE);

            // The gender line is only filled when the layout has the view and both gender keys are
            // present, and emptied otherwise.
            if ((holder.txtGenderAge != null) && o.has("gender") && o.has("gender2")) {
                holder.txtGenderAge.setText(UIUtils.getGenderIcon(o));
            } else if (holder.txtGenderAge != null)
                holder.txtGenderAge.setText("");

            UIUtils.imageCircular(caller, o.getString("thumb"), holder.profilePicture);

            // One listener serves both the name and the picture, opening the profile for this
            // comment's uid.
            ProfileClickListener listener = new ProfileClickListener(caller, o.getString("uid"));

            holder.txtUserName.setOnClickListener(listener);
            holder.profilePicture.setOnClickListener(listener);

        } catch (JSONException e) {
            e.printStackTrace();
            // A row that fails to parse is hidden but still counts toward getItemCount.
            holder.itemView.setVisibility(View.GONE);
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
     * Views absent from row_comment come back null from findViewById, which the txtGenderAge check
     * relies on.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View onlineIndicator;
        public TextView txtDistance;
        public ImageView image;
        public ImageView profilePicture;
        public TextView txtContent;
        public TextView txtUserName;
        public TextView txtGenderAge;
        public TextView txtCommentDate;
        public TextView txtComment;
        public View view;

        public ViewHolder(View view) {
            super(view);

            this.view = view;
            this.image = view.findViewById(R.id.imgPhotoCover);
            this.txtContent = view.findViewById(R.id.postContent);
            this.profilePicture = view.findViewById(R.id.imgProfilePicture);
            this.txtUserName = view.findViewById(R.id.txtUserName);
            this.txtCommentDate = view.findViewById(R.id.txtCommentDate);
            this.txtComment = view.findViewById(R.id.txtComment);
            this.txtGenderAge = view.findViewById(R.id.txtGenderAge);
            this.onlineIndicator = view.findViewById(R.id.onlineIndicator);

        }
    }
}
