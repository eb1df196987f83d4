/*
 * Shows each entry of a JSON array of preferences as a checkbox, labelled by its "caption" and
 * checked when "sexual_preference_active" is "1". Toggling a box writes the new flag into that
 * same JSON object and posts the whole object to the backend. On success the profile details page
 * given as callback reloads. The array belongs to the caller and is changed in place.
 */
package com.beltador.wezoo2.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.WZActivity;
import com.beltador.wezoo2.fragments.FragmentProfileDetails;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sexual preferences as a checklist. A change is sent to the backend at once; the profile
 * page given as callback then reloads.
 */
public class SexPrefsAdapter extends RecyclerView.Adapter<SexPrefsAdapter.ViewHolder> {
    private final Context context;
    private final WZActivity caller;
    /**
     * Held by reference, so a toggle's edit also lands in the caller's array.
     */
    private final JSONArray data;
    private final FragmentProfileDetails callback;

    public SexPrefsAdapter(Context context, WZActivity caller, JSONArray data, FragmentProfileDetails callback) {
        this.context = context;
        this.caller = caller;
        this.data = data;
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_mypref, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final JSONObject preference = data.optJSONObject(position);
        // Cleared before setChecked, so binding a recycled row doesn't fire the listener of the
        // row it showed before and post that row's preference.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setText(preference.optString("caption"));
        holder.checkBox.setChecked("1".equals(preference.optString("sexual_preference_active")));
        holder.checkBox.setOnCheckedChangeListener((button, checked) -> {
            try {
                // Stored as "1" or "0", the form read above, so a rebind after scrolling shows the
                // new state even before the reload.
                preference.put("sexual_preference_active", checked ? "1" : "0");
            } catch (JSONException e) {
                // If the flag can't be written, nothing is sent.
                return;
            }
            HTTPHandler.instance(caller).post("https://api.app.example/sexual_preference", preference, new HTTPResponseHandler() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    // A failed post leaves the checkbox and the JSON as toggled; only success
                    // reloads.
                    if (success && callback != null) callback.refresh();
                }
            });
        });
    }

    @Override
    public int getItemCount() {
        return data.length();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        ViewHolder(View view) {
            super(view);
            checkBox = (CheckBox) view.findViewById(R.id.checkBoxPrefCategory);
        }
    }
}
