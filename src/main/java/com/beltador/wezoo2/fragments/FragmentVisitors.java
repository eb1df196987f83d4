/*
 * Lists users fetched page by page from the visitors endpoint, reusing the grid, adapter and
 * paging of WZFragmentUserList. setArguments reads the search type from the bundle. refresh is
 * called by the parent's init, by its endless-scroll listener and by pull-to-refresh. It requests
 * the current page with that type and passes the JSON to fillWith.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;

import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;

import org.json.JSONObject;

public class FragmentVisitors extends WZFragmentUserList {

    public static final String TAG = "SearchResultsFragment";
    public String searchType;

    /**
     * The bundle must be non-null.
     */
    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        searchType = bundle.getString("type");
    }

    public FragmentVisitors() {
        super();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void refresh() {

        // Page 0 starts a new listing, so an earlier end-of-list flag must not block it. Later
        // pages are skipped once fillUsers has set endReached.
        if (currentPage == 0) {
            endReached = false;
        }
        if (endReached) {
            return;
        }

        showLoadingBar();

        HTTPHandler.instance(getWZActivity()).get("https://api.app.example/visitors?page=" + currentPage + "&type=" + searchType, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                // This override does not call super.refresh, so the pull spinner is on only when
                // the user pulled; it is switched off here either way.
                if (refresher != null) {
                    refresher.setRefreshing(false);
                }
                hideLoadingBar();
                // loaded is set even on failure, so init will not rebuild the grid when the view
                // is created again.
                loaded = true;
                if (success) {

                        fillWith(response);
                } else {
                    getWZActivity().showNetworkError();
                }
            }
        });

    }

}
