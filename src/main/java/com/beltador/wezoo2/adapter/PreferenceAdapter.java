/*
 * Lists preference categories as checkbox rows, drawn from a JSON array that callers assign to the
 * public feed field. Each row's checked state comes from its own JSON. Toggling a box rewrites
 * every row that shares its sexual_preference_id, marks the adapter as needing an update and
 * notifies the registered listener. Callers read isNeedsUpdate to decide whether to save and clear
 * the flag through setNeedsUpdate.
 */
package com.beltador.wezoo2.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.WZActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceAdapter extends ArrayAdapter<JSONObject> {
    public static final String TAG = "MyProfileAdapter";
    public JSONArray feed = null;
    private LayoutInflater inflater;
    /**
     * Set to true by any toggle that matches a row; only setNeedsUpdate clears it.
     */
    private boolean needsUpdate;

    OnDataChangeListener mOnDataChangeListener;

    public PreferenceAdapter(@NonNull Context context, @LayoutRes int resource, WZActivity activity) {
        super(context, resource);
        this.inflater = LayoutInflater.from(context);
        this.needsUpdate = false;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    /**
     * The count comes from feed, not the ArrayAdapter's own list, so rows appear only once feed is
     * assigned.
     */
    @Override
    public int getCount() {
        if (feed == null) {
            return 0;
        } else {
            return feed.length();
        }

    }

    @Override
    @Nullable
    public JSONObject getItem(int index) {
        // Returns null instead of throwing when feed is null, the index is out of range or the
        // entry is not an object.
        try {
            return feed.getJSONObject(index);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    @NonNull
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.row_mypref, parent, false);

        try {
            final JSONObject preference = feed.getJSONObject(position);

            final CheckBox checkBoxPrefCategory = rowView.findViewById(R.id.checkBoxPrefCategory);
            boolean isSet = false;
            if(getItem(position).has("sexual_preference_active")){
                isSet = getItem(position).get("sexual_preference_active").toString().equals("1");

            }
            // A box is checked when user_sexual_preference_id is anything other than the string
            // "null", or when sexual_preference_active is "1". After an uncheck, updatePref writes
            // "null" and "0", so both tests fail on the next redraw.
            checkBoxPrefCategory.setChecked(!getItem(position).getString("user_sexual_preference_id").contentEquals("null") || isSet);
            checkBoxPrefCategory.setText(preference.getString("caption"));
            // The position tag lets the listener find the row's item when it fires.
            checkBoxPrefCategory.setTag(position);

            // The listener is attached after setChecked so that setting the initial state does not
            // trigger updatePref.
            checkBoxPrefCategory.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        updatePref(getItem(Integer.parseInt(buttonView.getTag().toString())), isChecked);
                        doButtonCheckedChange();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }


        return rowView;
    }

    /**
     * Rows are matched by their sexual_preference_id string. A row or item that lacks the key, or
     * holds "null", never matches. For example, unchecking an item with id "4" sets
     * user_sexual_preference_id to "null" and sexual_preference_active to "0" on every row with id
     * "4", while checking it only sets active to "1".
     */
    public void updatePref(JSONObject item, boolean isChecked) {
        try {
            for (int i = 0; i < feed.length(); i++) {
                final JSONObject row = feed.getJSONObject(i);

                String sexualPreferenceId = "null";
                if(item.has("sexual_preference_id"))
                    sexualPreferenceId = item.getString("sexual_preference_id");

                String rowSp = "null";
                if(row.has("sexual_preference_id"))
                    rowSp = row.getString("sexual_preference_id");

                if (!rowSp.equals("null") && !sexualPreferenceId.equals("null") && rowSp.equals(sexualPreferenceId)) {

                    if (!isChecked){

                        row.remove("user_sexual_preference_id");
                        row.put("user_sexual_preference_id", "null");

                    }

                    if(row.has("sexual_preference_active"))
                        row.remove("sexual_preference_active");

                    row.put("sexual_preference_active",isChecked?"1":"0");

                    needsUpdate = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener is optional; with none registered, a toggle only changes the data.
     */
    private void doButtonCheckedChange() {
        if (mOnDataChangeListener != null) {
            mOnDataChangeListener.onDataChanged();
        }
    }

    public void setOnDataChangeListener(OnDataChangeListener listener) {
        mOnDataChangeListener = listener;
    }

    public interface OnDataChangeListener {
        public void onDataChanged();
}

}
