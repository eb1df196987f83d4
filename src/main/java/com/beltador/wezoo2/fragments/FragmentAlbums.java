/*
 * Shows a user's albums in a grid. setArguments takes the user id from the "uid" argument.
 * fillWith takes the "albums" array inside the response's "data" object and builds a new
 * AlbumsAdapter for the grid each time. The grid is filled only while the fragment is attached to
 * an activity.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.AlbumsAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentAlbums extends WZFragment {

    public static final String TAG = "ProfileAlbumsFragment";

    private String uid;
    private View view;

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // bundle must be non-null here; a missing "uid" key leaves uid null.
        uid = bundle.getString("uid");
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile_albums, null);
        return view;
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void fillWith(JSONObject response) {
        try {
            JSONArray albums = response.getJSONObject("data").getJSONArray("albums");
            fillUserAlbums(albums);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillUserAlbums(JSONArray albums) throws Exception {
        // Skips the update when the response arrives after the fragment is detached, because the
        // adapter needs the activity.
        if (isAdded()) {
            GridView grid = view.findViewById(R.id.gridAlbums);
            // A new adapter replaces the grid's contents outright instead of appending to them.
            AlbumsAdapter adapter = new AlbumsAdapter(getWZActivity(), albums);
            grid.setAdapter(adapter);
        }
    }
}
