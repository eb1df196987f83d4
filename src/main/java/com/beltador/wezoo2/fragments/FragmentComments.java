/*
 * Shows the comments on one item, either a status update or a user date, and posts new comments to
 * it. The itemID and itemType arguments select both the GET endpoint and the POST endpoint and
 * body key: "user_date" uses the date endpoints, and any other type uses the status ones.
 * onViewCreated switches the main screen to the matching tab, wires the close, refresh and send
 * buttons, loads the comments and then sets up sending. A successful post triggers refresh, which
 * rebuilds the list from the server. progressLoading is shown when a request starts and hidden in
 * its callback.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.beltador.wezoo2.ActivityMain;
import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.CommentsAdapter;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.beltador.wezoo2.widget.RecyclerViewEx;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentComments extends WZFragment {

    public static final String TAG = "FragmentComments";

    private String itemID;
    private String itemType;
    private View view;
    private CommentsAdapter commentsAdapter;
    private RecyclerViewEx feedList;
    private EditText txtNewComment;

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // itemType must be present, because onViewCreated, refresh and the send handler all call
        // equals on it.
        itemID = bundle.getString("itemID");
        itemType = bundle.getString("itemType");
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_comments, null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tracked name is the prefix plus the raw type, for example
        // "ShowCommentsstatus_update".
        if (isAdded())
            getWZActivity().trackScreen("ShowComments" + itemType);
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // "user_date" selects tab 1 and "status_update" selects tab 0; any other type leaves the
        // tab unchanged. The cast requires an ActivityMain host.
        if (itemType.equals("user_date"))
            ((ActivityMain) getWZActivity()).mainFragment.showTab(1);
        else if (itemType.equals("status_update"))
            ((ActivityMain) getWZActivity()).mainFragment.showTab(0);

        view.findViewById(R.id.btnCloseComments).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // txtNewComment is assigned in initSend at the end of onViewCreated, so it is set
                // before any click can arrive.
                getWZActivity().getSupportFragmentManager().popBackStack();
                UIUtils.hideKeyboard(txtNewComment, getWZActivity());
            }
        });

        view.findViewById(R.id.btnRefreshComments).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                refresh();
            }
        });

        // Loads the list before the send button is wired; the refresh callback never touches
        // txtNewComment.
        refresh();

        initSend();
    }

    private void initSend() {
        txtNewComment = view.findViewById(R.id.txtNewFeedComment);
        view.findViewById(R.id.btnSendComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String text = txtNewComment.getText().toString();
                // Whitespace-only input is ignored, but non-empty text is sent untrimmed.
                if (text.trim().length() == 0)
                    return;

                FragmentComments.this.view.findViewById(R.id.progressLoading).setVisibility(View.VISIBLE);

                // feedList is null until the first non-empty load, so this scroll is skipped while
                // no comments have been shown.
                if (commentsAdapter != null && feedList != null)
                    feedList.scrollToPosition(0);
                // The input is cleared before the request is made; a failed request puts it back.
                txtNewComment.setText("");

                UIUtils.hideKeyboard(txtNewComment, getWZActivity());

                JSONObject postBody = new JSONObject();
                try {
                    postBody.put("content", text);
                    // For any other type, the body carries only "content".
                    if (itemType.equals("status_update"))
                        postBody.put("status_update_id", itemID);
                    else if (itemType.equals("user_date"))
                        postBody.put("user_date_id", itemID);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any type other than "user_date" posts to comment_status.
                String postEndpoint = "";
                if (itemType.equals("user_date"))
                    postEndpoint = "https://api.service.example/comment_date";
                else
                    postEndpoint = "https://api.service.example/comment_status";
                HTTPHandler.instance(getWZActivity()).post(postEndpoint, postBody, new HTTPResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JSONObject response) {
                        if (success) {
                            // Progress is not hidden here; the refresh that follows shows it again
                            // and its callback hides it.
                            refresh();
                        } else {
                            // On failure the typed text comes back for another try.
                            FragmentComments.this.view.findViewById(R.id.progressLoading).setVisibility(View.GONE);
                            // Restores the exact text captured at click time, even if the user has
                            // typed since.
                            txtNewComment.setText(text);
                            if (isAdded()) UIUtils.snack(getWZActivity(), getString(R.string.network_error));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void refresh() {
        String refreshEndpoint = "https://api.service.example/status_comments";
        // Only "user_date" switches endpoints; every other type reads status comments.
        if (itemType.equals("user_date")) {
            refreshEndpoint = "https://api.service.example/date_comments";
        }

        view.findViewById(R.id.progressLoading).setVisibility(View.VISIBLE);
        if (commentsAdapter != null && feedList != null)
            feedList.scrollToPosition(0);

        // Fetches with the query id=itemID, where itemID is the raw argument value.
        HTTPHandler.instance(getWZActivity()).get(refreshEndpoint + "?id=" + itemID, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                // Hidden before the success check so both outcomes clear the indicator.
                view.findViewById(R.id.progressLoading).setVisibility(View.GONE);
                if (success) {
                    try {
                        fillComments(response.getJSONArray("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        if (isAdded()) {
                            UIUtils.snack(getWZActivity(), getString(R.string.network_error));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void fillComments(JSONArray comments) throws JSONException {

        // An empty result leaves any list already on screen unchanged. When the very first load is
        // empty, feedList and commentsAdapter stay null.
        if (comments.length() == 0)
            return;

        feedList = view.findViewById(R.id.commentsList);
        feedList.setNestedScrollingEnabled(false);
        // With reverseLayout set to true, adapter position 0 is drawn at the bottom, so scrolling
        // to 0 shows that end of the list.
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        mLinearLayoutManager.setStackFromEnd(true);
        feedList.setLayoutManager(mLinearLayoutManager);
        // Every non-empty load builds a new adapter, so the fetched comments replace the old list
        // instead of being appended.
        commentsAdapter = new CommentsAdapter(getWZActivity());
        if (commentsAdapter != null && feedList != null) {
            feedList.setAdapter(commentsAdapter);
            commentsAdapter.addItems(comments);
            feedList.scrollToPosition(0);
        }
    }
}
