/*
 * Shows admins a vertical list of profiles that still await verification. onViewCreated calls
 * refresh, which sets up the RecyclerView with a fresh empty AdminProfileAdapter and GETs
 * admin_unverified_profiles. On success, fillWith hands the response's "data" array and the
 * inherited currentPage to the adapter. The callback always hides the loading bar and stops the
 * pull-to-refresh spinner. Because refresh uses the view field set in onCreateView, it must not
 * run before the layout is inflated.
 */
package com.beltador.wezoo2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.AdminProfileAdapter;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.beltador.wezoo2.widget.RecyclerViewEx;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAdminProfileVerification extends WZFragment {

    public static final String TAG = "FragmentAdminProfileVerification";

    /**
     * Replaced on each refresh; fillWith uses whatever instance this field holds when the response
     * comes back.
     */
    private AdminProfileAdapter adapter;

    /**
     * Set in onCreateView and used by refresh to find adminList; null before inflation.
     */
    private View view;

    @Override
    public void setArguments(Bundle bundle) {
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_admin_profile_verification, null);
        return view;
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    private void fillWith(JSONObject response) {
        try {
            JSONArray data = response.getJSONArray("data");
            // If "data" is missing or not an array, the JSONException is only logged and no rows
            // are added.
            adapter.addItems(data, currentPage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void refresh() {

        showLoadingBar();

        final RecyclerViewEx recyclerView = view.findViewById(R.id.adminList);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        // A new empty adapter per refresh clears the list shown before, so rows never pile up
        // across reloads.
        adapter = new AdminProfileAdapter(getContext(), getWZActivity(), new JSONArray(),this);
        recyclerView.setAdapter(adapter);

        String url = "https://api.service.example/admin_unverified_profiles";

        HTTPHandler.instance(app).get(url, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                hideLoadingBar();
                if (success) {
                    fillWith(response);
                } else if (isAdded()) {
                    getWZActivity().showNetworkError();
                }
                // Stopped after both outcomes so a swipe-to-refresh never stays spinning; skipped
                // when refresher is null.
                if (refresher != null)
                    refresher.setRefreshing(false);
            }
        });

        // Called right after the request is issued, not when it completes.
        hideTabs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
