/*
 * Lists blocked users one page at a time through the inherited user-list behaviour. refresh GETs
 * blocked?page=currentPage and passes a successful response to the inherited fillWith. The
 * inherited endReached and loaded flags govern paging.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;

import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;

import org.json.JSONObject;

public class FragmentBlocked extends WZFragmentUserList {

    public static final String TAG = "SearchResultsFragment";

    private String searchType;

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        searchType = bundle.getString("type");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void refresh() {

        // Page 0 means a fresh load, so the end flag is cleared first; for later pages, refresh
        // stops once endReached is set.
        if (currentPage == 0)
            endReached = false;

        if (endReached)
            return;

        showLoadingBar();

        String url = "https://api.service.example/blocked?page=" + currentPage;

        HTTPHandler.instance(getWZActivity()).get(url, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                // The spinner and loading bar are cleared and loaded is marked before the outcome
                // is checked, so both paths leave the same UI state.
                if (refresher != null)
                    refresher.setRefreshing(false);
                hideLoadingBar();
                loaded = true;
                if (success) {
                    fillWith(response);
                } else {
                    // The error is shown only while attached, since it needs the activity.
                    if (isAdded())
                        getWZActivity().showNetworkError();
                }
            }
        });
    }
}
