/*
 * Loads pages of followers of the type given in the arguments into the inherited user list.
 * setArguments reads the "type" value, and refresh builds the request URL from it and from the
 * inherited currentPage. It stops once endReached is set, except that page 0 clears the flag
 * first. A successful response goes to fillWith, which passes its "data" array to fillUsers.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;

import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;

import org.json.JSONObject;

public class FragmentFollowing extends WZFragmentUserList {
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
    public void fillWith(JSONObject response) {
        try {
            fillUsers(response.getJSONArray("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refresh() {
        if (currentPage == 0) {
            endReached = false;
        }

        if (endReached) {
            return;
        }

        showLoadingBar();

        // The type from setArguments goes into the query unencoded; if setArguments never ran, it
        // is null.
        String url = "https://api.app.example/followers?page=" + currentPage + "&type=" + searchType;
        HTTPHandler.instance(getWZActivity()).get(url, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                if (refresher != null) {
                    refresher.setRefreshing(false);
                }

                // On failure the refresher and the loading bar stop; loaded is left unchanged.
                if (!success) {
                    hideLoadingBar();
                    return;
                }

                System.out.println(response.toString());
                fillWith(response);
                hideLoadingBar();
                loaded = true;
            }
        });


    }


}
