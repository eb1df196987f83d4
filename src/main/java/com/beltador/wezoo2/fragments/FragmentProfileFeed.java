/*
 * Shows one user's news feed as a list, for the uid given in the arguments. The content arrives
 * through fillWith, which reads data.nickname and data.feed from a response and hands the feed
 * array to a NewsAdapter. A refresh is started as soon as the view is created. The nickname is
 * kept only to word the empty-list message when the feed belongs to someone else.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.NewsAdapter;
import com.beltador.wezoo2.widget.RecyclerViewEx;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentProfileFeed extends WZFragment {

    public static final String TAG = "ProfileFeedFragment";

    private NewsAdapter newsAdapter;
    private View view;
    private String uid;
    private String nickname;

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // Reads the uid when the arguments are set, so it exists before any view does; a null
        // bundle throws here.
        uid = bundle.getString("uid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile_feed, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideTabs();
    }

    /**
     * Any missing key, or a call made before the view is inflated, is caught and only printed,
     * which leaves the list as it was.
     */
    public void fillWith(JSONObject response) {
        try {

            JSONObject data = response.getJSONObject("data");

            nickname = data.getString("nickname");
            fillUserFeed(data.getJSONArray("feed"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the layout manager, the empty view and the adapter on every call, so each response
     * replaces the list instead of adding to it.
     */
    private void fillUserFeed(JSONArray feed) throws Exception {
        RecyclerViewEx feedList = view.findViewById(R.id.feedList);
        feedList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        feedList.setEmptyView(view.findViewById(R.id.txtEmptyFeed));

        // The user's own feed gets the "you" wording. Anyone else's uses the nickname that
        // fillWith stores just before this call.
        if (uid.equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
            ((TextView) view.findViewById(R.id.txtEmptyFeed)).setText(getString(R.string.no_user_feed_you));
        } else {
            ((TextView) view.findViewById(R.id.txtEmptyFeed)).setText(getString(R.string.no_user_feed_with_name, nickname));
        }

        newsAdapter = new NewsAdapter(getContext(), getWZActivity(), feed);
        newsAdapter.app = app;

        feedList.setAdapter(newsAdapter);
    }
}
