/*
 * Shows one paged news feed type in a RecyclerViewEx and lets the user post a status update, with
 * or without a photo, from a collapsible editor above the list. Setup inflates the view once, and
 * reinit wires the list, then the scroll listener and refresh load pages by number; fillWith hands
 * each JSON page to the NewsAdapter. The currentPage and endReached values are shared state: the
 * refresh button, fullRefresh, the endless scroll listener and the post callbacks all set them
 * before calling refresh. Posting hides the editor behind an updater container until the HTTP
 * callback restores it and, on success, reloads the feed from page 0.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.NewsAdapter;
import com.beltador.wezoo2.interfaces.StringCallback;
import com.beltador.wezoo2.listener.EndlessRecyclerViewScrollListener;
import com.beltador.wezoo2.listener.ShyButtonBarScrollListener;
import com.beltador.wezoo2.utils.ScalingUtilities;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.beltador.wezoo2.widget.RecyclerViewEx;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNewsFeed extends WZFragment {
    public static final String TAG = "FragmentNewsFeed";
    private View view;

    /* Loading the news in 2 steps */
    private boolean loaded = false; // did we already load the news?
    /**
     * Only the first page-0 refresh reads the stored copy of the response; every later refresh
     * goes straight to the network.
     */
    private boolean firstLoad = true; // 1st load from preferences, then as normal

    private EditText txtPostStatusUpdate;
    private View postStatusUpdateView;
    private FloatingActionButton fabAdd;

    private String shareLink;


    /**
     * Set from the "type" argument; reinit also falls back to a "news" argument if this is still
     * null.
     */
    private String feedType; // What to load from the API (nearby / trending / etc.)

    public NewsAdapter newsAdapter;

    private RecyclerViewEx feedList;
    private EndlessRecyclerViewScrollListener scrollListener;

    @Override
    public void setArguments(Bundle b) {
        super.setArguments(b);
        // The "shareLink" key is optional; when present it is consumed once in onViewCreated.
        feedType = b.getString("type");
        if (b.containsKey("shareLink")) {
            shareLink = b.getString("shareLink");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is kept in a field and returned again on later calls, so the adapter
        // and loaded list survive view recreation and reinit is skipped once loaded is true.
        if (view != null) return view;
        // Inflated with a null parent, so the layout is not attached here.
        view = inflater.inflate(R.layout.fragment_newsfeed_page, null);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        v.findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
            @Override


            public void onClick(View view) {
                // A manual refresh restarts paging from the first page and clears the end flag, so
                // the request is always sent.
                endReached = false;
                currentPage = 0;
                refresh();
            }
        });

        // The list is built and the first page requested only once; refresh sets loaded, so a
        // returning view keeps its contents.
        if (!loaded) reinit();

        v.findViewById(R.id.btnFindUsers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the parent fragment to show tab 3; if the parent is not a FragmentMain the
                // cast fails and the exception is only printed.
                try {
                    ((FragmentMain)(getParentFragment())).showTab(3);
                } catch (Exception e) { e.printStackTrace(); }
            }
        });

        postStatusUpdateView = v.findViewById(R.id.container_post_status_update);
        txtPostStatusUpdate = postStatusUpdateView.findViewById(R.id.txtStatusUpdate);

        UIUtils.hideKeyboard(txtPostStatusUpdate, getWZActivity());


        postStatusUpdateView.findViewById(R.id.btnPostStatusUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Texts shorter than 2 characters are rejected with a snackbar; otherwise the
                // photo path is taken only if the activity holds a postImage.
                if (txtPostStatusUpdate.getText().toString().length() < 2) {
                    UIUtils.snack(getWZActivity(), getString(R.string.status_too_short));
                } else {
                    if (getWZActivity().postImage != null) postStatusUpdateWithPhoto();
                    else postStatusUpdateTextOnly();
                }
            }
        });



        v.findViewById(R.id.fabPostPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.hideKeyboard(txtPostStatusUpdate, getWZActivity());
                // The picture callback's path is handed to showImage, which displays the
                // activity's postImage.
                getWZActivity().takePicture(new StringCallback() {
                    @Override
                    public void result(String s) {
                        showImage(s);
                    }
                });
            }
        });

        fabAdd = v.findViewById(R.id.fabAddStatus);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postStatusUpdateView.setVisibility(View.VISIBLE);
                // The editor is expanded and focused 400 ms after the container is made visible in
                // the same click.
                postStatusUpdateView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCanCollapseStatus();
                    }
                }, 400);
            }
        });
        fabAdd.setVisibility(View.VISIBLE);

        // The editor starts collapsed, with the teaser click set to expand it.
        setCanExpandStatus();

        if (shareLink != null) {
            // The shared text is put into the expanded editor and the field is cleared so a
            // recreated view does not share it again.
            shareSomething(shareLink);
            shareLink = null;
        }

    }


    private void reinit() {
        feedList = view.findViewById(R.id.feedList);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);

        // The empty view is shown by RecyclerViewEx when the adapter has no rows.
        feedList.setEmptyView(view.findViewById(R.id.container_empty_feed));

        if (feedType == null) feedType = getArguments().getString("type");
        if (feedType == null) feedType = getArguments().getString("news");

        // Only the nearby and trending types get a specific empty-feed message; other types keep
        // the layout's default text.
        if (feedType.equals("nearby")) ((TextView) view.findViewById(R.id.txtNoFeedInfo)).setText(R.string.no_news_nearby);
        else if (feedType.equals("trending")) ((TextView) view.findViewById(R.id.txtNoFeedInfo)).setText(R.string.no_news_trending);


        feedList.setLayoutManager(llm);
        // The shy listener receives the fab looked up through the activity, not through this
        // fragment's view.
        feedList.addOnScrollListener(new ShyButtonBarScrollListener(getContext(), bottomBar, (FloatingActionButton)getWZActivity().findViewById(R.id.fabAddStatus)));

        scrollListener = new EndlessRecyclerViewScrollListener(llm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Each page the endless listener asks for becomes currentPage before refresh
                // builds the request from it.
                FragmentNewsFeed.this.currentPage = page;
                FragmentNewsFeed.this.refresh();
            }
        };
        feedList.addOnScrollListener(scrollListener);

        newsAdapter = new NewsAdapter(getContext(), getWZActivity(), new JSONArray());
        newsAdapter.app = app;
        feedList.setAdapter(newsAdapter);

        currentPage = 0;
        refresh();
    }

    public void fillWith(JSONObject results) {
        try {

            // Let the adapter decide if we have more items to be loaded
            endReached = newsAdapter.addItems(results.getJSONArray("data"), currentPage);

        } catch (Exception e) {
            try {
                // When the response has no usable "data" array, an empty array is still added for
                // this page so endReached is updated.
                endReached = newsAdapter.addItems(new JSONArray(), currentPage);
            } catch (JSONException je) {}
        }

        // Only a first-page fill jumps back to the top and restarts paging; later pages append
        // without moving the list.
        if (currentPage == 0 && feedList != null) {
            feedList.scrollToPosition(0);
            // Resetting the scroll listener lets it count pages again from the start after a
            // first-page fill.
            scrollListener.resetState();
        }
    }


    @Override
    public void refresh() {
        super.refresh();

        showLoadingBar();
        loaded = true;
        // Requesting page 0 always clears endReached, so refreshing from the top is never blocked
        // by an earlier end of feed.
        if (currentPage == 0) {
            endReached = false;
        }

        // Past the last page nothing is fetched; the loading bar and pull-to-refresh spinner are
        // stopped here because no callback will do it.
        if (endReached) {
            hideLoadingBar();
            if (refresher != null) refresher.setRefreshing(false);
            return;
        }

        int gender = app.getPreferredGender();
        if ("leslie".equals("leslie")) gender = 2;

        // The query carries the page number, feed type and gender, so each page and type has its
        // own URL.
        String url = "https://api.newsapp.example/news?page=" + currentPage + "&type=" + feedType + "&gender=" + gender;
        if ("leslie".equals("leslie")) url += "&queer=1";

        // If this is the first time
        if (firstLoad && currentPage == 0) {
            firstLoad = false;
            // The stored response is keyed by the full request URL, so it matches only the same
            // page 0, type and gender.
            String content = app.getPrefStr(url);
            if (content != null && content.length() > 0) {
                try {
                    JSONObject json = new JSONObject(content);
                    // Inject from last session
                    fillWith(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        HTTPHandler.instance(app).getCached(url, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean result, JSONObject data) {
                // On success the page is added; on failure the activity shows its network error,
                // and in both cases the loading indicators stop.
                if (result) {
                    fillWith(data);
                } else {
                    getWZActivity().showNetworkError();
                }
                hideLoadingBar();
                if (refresher != null) refresher.setRefreshing(false);
            }
        });
    }

    /**
     * Reloads the feed from the first page; called after a successful post so the new status
     * appears.
     */
    public void fullRefresh() {
        endReached = false;
        currentPage = 0;
        refresh();
    }

    /**
     * Switches the editor to its expanded state: focus, keyboard, up arrow, and a teaser click
     * that collapses it again.
     */
    private void setCanCollapseStatus() {
        txtPostStatusUpdate.requestFocus();
        UIUtils.showKeyboard(getContext(), txtPostStatusUpdate);
        ((ImageView) postStatusUpdateView.findViewById(R.id.btnCreateStatus)).setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
        UIUtils.expand(postStatusUpdateView.findViewById(R.id.container_status_editor));
        // Each state replaces the teaser listener with one that calls the other state, so the
        // teaser toggles between the two.
        postStatusUpdateView.findViewById(R.id.container_status_teaser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.collapse(postStatusUpdateView.findViewById(R.id.container_status_editor));
                setCanExpandStatus();
            }
        });
        txtPostStatusUpdate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus hides the keyboard that was opened when the editor expanded.
                if (!hasFocus) {
                    UIUtils.hideKeyboard(txtPostStatusUpdate, getWZActivity());
                }

            }
        });
    }

    /**
     * Collapsed state: keyboard hidden, down arrow, and a teaser click that expands the editor
     * again.
     */
    private void setCanExpandStatus() {
        UIUtils.hideKeyboard(txtPostStatusUpdate, getWZActivity());
        ((ImageView) postStatusUpdateView.findViewById(R.id.btnCreateStatus)).setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
        UIUtils.collapse(postStatusUpdateView.findViewById(R.id.container_status_editor));
        postStatusUpdateView.findViewById(R.id.container_status_teaser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIUtils.expand(postStatusUpdateView.findViewById(R.id.container_status_editor));
                setCanCollapseStatus();
            }
        });
    }

    private void showImage(String image) {
        // Loads the activity's postImage file into imgPost; the string parameter is not read.
        UIUtils.imageFromFile(getContext(), getWZActivity().postImage, (ImageView) view.findViewById(R.id.imgPost));
        view.findViewById(R.id.imgPost).setVisibility(View.VISIBLE);
        view.findViewById(R.id.btnRemovePhoto).setVisibility(View.VISIBLE);
        view.findViewById(R.id.btnRemovePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the photo clears postImage, so the next post takes the text-only path.
                getWZActivity().postImage = null;
                view.findViewById(R.id.imgPost).setVisibility(View.GONE);
                view.findViewById(R.id.btnRemovePhoto).setVisibility(View.GONE);
            }
        });
    }

    private void shareSomething(String s) {
        setCanCollapseStatus();
        txtPostStatusUpdate.setText(s);
        UIUtils.snack(getWZActivity(), s);
    }

    private void postStatusUpdateWithPhoto() {


        // Nothing is sent if the photo was removed since the button check.
        if (getWZActivity().postImage != null) {
            UIUtils.hideKeyboard(txtPostStatusUpdate, getWZActivity());

            // While the upload runs, editor and teaser are hidden and the updater container is
            // shown; the callback restores them in both outcomes.
            view.findViewById(R.id.container_status_editor).setVisibility(View.GONE);
            view.findViewById(R.id.container_status_teaser).setVisibility(View.GONE);
            view.findViewById(R.id.container_status_updater).setVisibility(View.VISIBLE);

            // Two scaled copies, for sizes 640 and 320, are built from the same postImage and
            // uploaded together with the text under "newsfeed".
            final String photoUrl640 = ScalingUtilities.scaleImageForUpload(getContext(), getWZActivity().postImage, 640);
            final String photoUrl320 = ScalingUtilities.scaleImageForUpload(getContext(), getWZActivity().postImage, 320);

            HTTPHandler.instance(getContext()).postPhoto(txtPostStatusUpdate.getText().toString(), photoUrl640, photoUrl320, "newsfeed", new HTTPResponseHandler() {
                @Override
                public void onResponse(boolean result, JSONObject data) {

                    if (result) {
                        getWZActivity().postImage = null;
                        view.findViewById(R.id.imgPost).setVisibility(View.GONE);
                        view.findViewById(R.id.btnRemovePhoto).setVisibility(View.GONE);
                        // getString needs the fragment to be attached, so the snackbar is skipped
                        // when the callback arrives after it was removed.
                        if (isAdded()) UIUtils.snack(getWZActivity(), getString(R.string.status_update_posted));

                        // Reset the status field and refresh the news
                        txtPostStatusUpdate.setText("");
                        // Clearing the text before fullRefresh leaves the editor empty for the
                        // next post, and setCanExpandStatus collapses it afterwards.
                        fullRefresh();

                        // Collapse again
                        setCanExpandStatus();

                    } else {
                        // On failure the text and photo are kept so the user can retry.
                        if (isAdded()) UIUtils.snack(getWZActivity(), getString(R.string.network_error));
                    }

                    view.findViewById(R.id.container_status_editor).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.container_status_updater).setVisibility(View.GONE);
                    view.findViewById(R.id.container_status_teaser).setVisibility(View.VISIBLE);

                }
            });

        }

    }


    /**
     * Sends only the typed text, as a JSON object with a single "content" field, and swaps in the
     * updater container while the request runs.
     */
    private void postStatusUpdateTextOnly() {
        view.findViewById(R.id.container_status_editor).setVisibility(View.GONE);
        view.findViewById(R.id.container_status_updater).setVisibility(View.VISIBLE);
        view.findViewById(R.id.container_status_teaser).setVisibility(View.GONE);

        UIUtils.hideKeyboard(txtPostStatusUpdate, getWZActivity());

        // Post status in background
        JSONObject post = new JSONObject();
        try {
            post.put("content", txtPostStatusUpdate.getText().toString());

            HTTPHandler.instance(getContext()).post("https://api.newsapp.example/status", post, new HTTPResponseHandler() {
                @Override
                public void onResponse(boolean result, JSONObject data) {
                    if (result) {
                        if (isAdded()) UIUtils.snack(getWZActivity(), getString(R.string.status_update_posted));
                        // A successful text post also clears any leftover photo, its preview and
                        // the remove button.
                        getWZActivity().postImage = null;
                        view.findViewById(R.id.imgPost).setVisibility(View.GONE);
                        view.findViewById(R.id.btnRemovePhoto).setVisibility(View.GONE);
                        txtPostStatusUpdate.setText("");
                        fullRefresh();

                        // Collapse again
                        setCanExpandStatus();

                    } else {
                        if (isAdded()) UIUtils.snack(getWZActivity(), getString(R.string.network_error));
                    }
                    // The editor and teaser come back and the updater hides whether or not the
                    // post succeeded.
                    view.findViewById(R.id.container_status_editor).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.container_status_updater).setVisibility(View.GONE);
                    view.findViewById(R.id.container_status_teaser).setVisibility(View.VISIBLE);

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
