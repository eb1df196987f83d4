/*
 * Lists who liked an item, reusing the comments layout and CommentsAdapter with the new-comment
 * box hidden. setArguments supplies the item ID and type, and the type picks one of two endpoints.
 * refresh runs when the view is created and when the refresh button is pressed; each successful
 * non-empty response builds a fresh adapter in fillLikes.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.CommentsAdapter;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.beltador.wezoo2.widget.RecyclerViewEx;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to show likes for a certain id
 */
public class FragmentLikes extends WZFragment {
    public static final String TAG = "FragmentLikes";

    private String itemType, itemID;
    private CommentsAdapter commentsAdapter;
    private RecyclerViewEx feedList;
    private EditText txtNewComment;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_comments, null);
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btnCloseComments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWZActivity().getSupportFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.btnRefreshComments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        // Likes can't be added from this screen, so the comment input row is hidden.
        view.findViewById(R.id.containerSendNewComment).setVisibility(View.GONE);

        // The comments screen's header text is replaced with the likes title.
        TextView txtStatus = view.findViewById(R.id.textView8);
        txtStatus.setText(R.string.likes_header);


        refresh();
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        itemID = bundle.getString("itemID");
        itemType = bundle.getString("itemType");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracks the screen only while attached, with the item type appended to the screen name.
        if (isAdded()) {
            getWZActivity().trackScreen("ShowLikes" + itemType);
        }
    }

    @Override
    public void refresh() {

        String url = "https://api.app.example/date_likes";
        // Only "status_update" selects the status endpoint; every other type uses the default
        // endpoint.
        if (itemType.equals("status_update")) {
            url = "https://api.app.example/status_likes";
        }
        view.findViewById(R.id.progressLoading).setVisibility(View.VISIBLE);

        // Once a list exists, it is moved back to the first entry before reloading.
        if (commentsAdapter != null && feedList != null) {
            feedList.scrollToPosition(0);
        }
        HTTPHandler.instance(getWZActivity()).get(url + "?id=" + itemID, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject object) {
                // The spinner is hidden before the outcome is checked, so it clears on both
                // success and failure.
                view.findViewById(R.id.progressLoading).setVisibility(View.GONE);
                if (success) {
                    try {
                        fillLikes(object.getJSONArray("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // getString needs an attached fragment, and the response can arrive after the
                    // user has left.
                    if (isAdded()) {
                        UIUtils.snack(getWZActivity(), getString(R.string.network_error));
                    }
                }
            }
        });
    }

    private void fillLikes(JSONArray array) throws JSONException {
        // An empty result returns early, so the list and adapter from any earlier load stay as
        // they were.
        if (array.length() == 0) return;

        feedList = view.findViewById(R.id.commentsList);

        feedList.setNestedScrollingEnabled(false);

        LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        lm.setStackFromEnd(true);
        feedList.setLayoutManager(lm);
        // A new adapter on every load means rows from a previous response are replaced, not
        // appended to.
        commentsAdapter = new CommentsAdapter(getWZActivity());

        feedList.setAdapter(commentsAdapter);
        commentsAdapter.addItems(array);

        if (commentsAdapter != null && feedList != null) {
            feedList.scrollToPosition(0);
        }

    }

}
