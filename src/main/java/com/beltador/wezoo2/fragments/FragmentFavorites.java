/*
 * Loads pages of favorites from the server into the inherited user list. refresh requests the
 * inherited currentPage and passes a successful response to the inherited fillWith, setting
 * loaded. It stops once endReached is set, except that a page-0 request clears the flag first.
 * setArguments stores the bundle's "type" value.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;

import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;

import org.json.JSONObject;

public class FragmentFavorites extends WZFragmentUserList {
    public static final String TAG = "SearchResultsFragment";

    private String searchType;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        this.searchType = args.getString("type");
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void refresh() {
        // Page 0 clears the end flag, so a reload from the top always requests.
        if (currentPage == 0) {
            endReached = false;
        }

        if (endReached) {
            return;
        }

        showLoadingBar();

        String url = "https://api.app.example/favorites?page=" + currentPage;
        // The refresher stops on every response, success or not.
        HTTPHandler.instance(getWZActivity()).get(url, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                if (refresher != null) {
                    refresher.setRefreshing(false);
                }

                // On failure the refresher and the loading bar stop; loaded stays unchanged.
                if (!success) {
                    hideLoadingBar();
                    return;
                }

                fillWith(response);
                hideLoadingBar();
                loaded = true;
            }
        });


    }


}
