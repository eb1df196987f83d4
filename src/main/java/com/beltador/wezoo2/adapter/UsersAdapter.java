/*
 * Holds the members as one JSON array that grows page by page through addItems, and binds each
 * entry to a grid cell. The visitors flag picks what the distance line shows: the visit time when
 * the entry has "visited", the distance otherwise. Each cell's tap hands the member's uid and the
 * calling activity to a ProfileClickListener.
 */
package com.beltador.wezoo2.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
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

/**
 * The members grid: a cell per member with picture, name, gender and age, and how far away (on
 * the visitors page: when they visited). A tap opens the member's profile.
 */
public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.ViewHolder> {
    private final Context context;
    private final WZActivity caller;
    private final boolean visitors;
    /**
     * Starts empty, so getItemCount is 0 before the first page arrives.
     */
    private JSONArray feed = new JSONArray();

    public UsersAdapter(Context context, WZActivity caller, boolean visitors) {
        this.context = context;
        this.caller = caller;
        this.visitors = visitors;
    }

    /**
     * Page 0 replaces the list, later pages are appended. Returns true when a later page is empty:
     * the end of the list.
     */
    public boolean addItems(JSONArray users, int page) throws JSONException {
        if (page == 0) {
            // The given array becomes the list itself, so a page 0 with no entries clears the grid
            // and still returns false.
            feed = users;
        } else if (users.length() == 0) {
            // Returns without notifying, since nothing changed; the caller can stop asking for
            // pages.
            return true;
        } else {
            // Example: 20 members shown and a page of 20 arrives, giving 40, appended in order.
            for (int i = 0; i < users.length(); i++) feed.put(users.get(i));
        }
        notifyDataSetChanged();
        return false;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_user, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JSONObject user = feed.optJSONObject(position);
        // An entry that is no JSON object leaves the cell as it was last bound.
        if (user == null) return;
        holder.txtUserName.setText(user.optString("nickname"));
        holder.txtGenderAge.setText(UIUtils.getGenderIcon(user) + " " + UIUtils.getAge(context, user.optString("birthday")));
        holder.txtDistance.setText(visitors && user.has("visited")
                ? UIUtils.timeSince(user.optString("visited"))
                : UIUtils.getDisplayDistance(context, user.optString("distance")));
        // The online dot shows when the member was last seen at most 10 minutes ago. A
        // "last_online" that doesn't parse gives Long.MAX_VALUE and hides it. Example: 7 minutes
        // shows the dot, 11 hides it.
        holder.onlineIndicator.setVisibility(UIUtils.minutesSince(user.optString("last_online")) <= 10 ? View.VISIBLE : View.GONE);
        UIUtils.imageRounded(context, user.optString("thumb"), holder.imgProfilePicture);
        // A new listener on each bind, so a recycled cell opens the member it now shows.
        holder.itemView.setOnClickListener(new ProfileClickListener(caller, user.optString("uid")));
    }

    @Override
    public int getItemCount() {
        return feed.length();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgProfilePicture;
        final TextView txtUserName;
        final TextView txtGenderAge;
        final TextView txtDistance;
        final View onlineIndicator;

        ViewHolder(View view) {
            super(view);
            imgProfilePicture = (ImageView) view.findViewById(R.id.imgProfilePicture);
            txtUserName = (TextView) view.findViewById(R.id.txtUserName);
            txtGenderAge = (TextView) view.findViewById(R.id.txtGenderAge);
            txtDistance = (TextView) view.findViewById(R.id.txtDistance);
            onlineIndicator = view.findViewById(R.id.onlineIndicator);
        }
    }
}
