/*
 * Shows the conversation list from a local database (dbHelper) and keeps it in sync with
 * messages_overview_limited. A page 0 refresh asks for conversations newer than the largest stored
 * id; later pages, requested by the endless scroll listener, send only the page number. Each row
 * of a response is inserted into the database, then the adapter is reloaded from the full table
 * and the unread message count preference is updated. The fragment registers itself in
 * app.fragmentConversations and MyFirebaseMessagingService.activeConversation, so readMessage can
 * trigger a page 0 refresh. onDestroy clears both references. The inflated view is cached and
 * returned on later onCreateView calls.
 */
package com.beltador.wezoo2.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltador.wezoo2.ActivityMain;
import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.ConversationsAdapter;
import com.beltador.wezoo2.db.ConversationEntity;
import com.beltador.wezoo2.interfaces.ActiveConversation;
import com.beltador.wezoo2.listener.EndlessRecyclerViewScrollListener;
import com.beltador.wezoo2.listener.ShyButtonBarScrollListener;
import com.beltador.wezoo2.utils.MyFirebaseMessagingService;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.beltador.wezoo2.widget.RecyclerViewEx;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentConversations extends WZFragment implements ActiveConversation {

    public static final String TAG = "ConversationsFragment";
    /**
     * The largest id in the local table, read in onCreate and again on every page 0 refresh.
     */
    long latestId;
    private String uid;
    private View view;
    private ConversationsAdapter conversationsAdapter;
    private RecyclerViewEx conversationView;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Set by refresh. While it is false, onViewCreated calls reinit; once true, the cached view
     * keeps the adapter and scroll listeners from the first setup.
     */
    private boolean loaded = false;
    private boolean scrolling = false;

    @Override
    public void setArguments(Bundle bundle) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Returns the view built the first time, together with the adapter and listeners reinit
        // attached to it.
        if (view != null) return view;

        // Registers this instance on the app object only when a new view is inflated.
        view = inflater.inflate(R.layout.fragment_conversations, null);
        app.fragmentConversations = this;
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hideTabs();
        hideChatIcon();

        view.findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Resets paging before refreshing so the reload runs the page 0 lastid sync
                // instead of fetching a later page.
                endReached = false;
                currentPage = 0;
                refresh();
            }
        });

        view.findViewById(R.id.btnShowMembers).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((FragmentMain) getParentFragment()).showTab(3);
            }
        });

        if (!"leslie".equals("kinky")) {
            view.findViewById(R.id.cardChatrooms).setVisibility(View.GONE);
        }

        view.findViewById(R.id.cardChatrooms).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showChatRooms();
            }
        });

        if (!loaded)
            reinit();
        refresh();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static dbHelper from WZFragment must already be usable when this fragment is
        // created.
        latestId = dbHelper.getMaxId();

    }

    @Override
    public void readMessage(Map<String, String> data) {
        // Posts to the UI thread because refresh touches views and the adapter. The message data
        // is ignored, and any message triggers a full page 0 reload.
        if (isAdded())
            getWZActivity().runOnUiThread(new Runnable() {
                public void run() {
                    currentPage = 0;
                    refresh();
                }
            });
    }

    @Override
    public boolean isAlive() {
        // True only while the fragment has a hosting activity.
        return (getWZActivity() != null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void reinit() {
        final RecyclerViewEx grid = view.findViewById(R.id.grid);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        grid.setLayoutManager(mLayoutManager);
        // The adapter receives app through a field assignment right after it is constructed.
        conversationsAdapter = new ConversationsAdapter(getContext(), getWZActivity(), this);
        conversationsAdapter.app = app;
        grid.setEmptyView(view.findViewById(R.id.container_empty_grid));
        grid.setAdapter(conversationsAdapter);
        try {
            // Fills the list from the local table before any network reply, so stored
            // conversations show at once. A database failure is only logged.
            conversationsAdapter.setDataList(dbHelper.getData());
        } catch (Exception e) {
            e.printStackTrace();
        }
        grid.addOnScrollListener(new ShyButtonBarScrollListener(getContext(), bottomBar, null));
        // onLoadMore disables pull-to-refresh while a page loads; the refresh callback enables it
        // again.
        scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                FragmentConversations.this.refresher.setEnabled(false);
                FragmentConversations.this.currentPage = page;
                FragmentConversations.this.refresh();
            }
        };
        grid.addOnScrollListener(scrollListener);

        // Updates the unread badges when the list is set up.
        app.refreshUnreadCounts(false);

        if (currentPage == 0 && grid != null)
            grid.scrollToPosition(0);
    }

    @Override
    public void refresh() {

        super.refresh();

        Log.v(TAG, "refreshingConversationsList");

        // loaded is set before the end check, so even an early return counts as a load.
        loaded = true;

        // Page 0 always clears the end flag; at any later page, refresh returns once endReached is
        // set.
        if (currentPage == 0)
            endReached = false;

        if (endReached)
            return;

        // Takes the active conversation slot on every refresh, so readMessage goes to the instance
        // that refreshed last.
        MyFirebaseMessagingService.activeConversation = this;

        showLoadingBar();

        String url;
        if (currentPage > 0) {
            url = "https://api.service.example/messages_overview_limited?page=" + currentPage;
        } else {
            // For example, a max id of 120 gives ?lastid=120&page=0, so the server is asked only
            // for conversations newer than what is stored.
            latestId = dbHelper.getMaxId();
            url = "https://api.service.example/messages_overview_limited?lastid=" + latestId + "&page=" + currentPage;
        }

        HTTPHandler.instance(getWZActivity()).get(url, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                if (success) {
                    try {
                        JSONArray data = response.getJSONArray("data");
                        // Rows are inserted one at a time and then the whole table is reloaded. A
                        // bad entry is skipped.
                        for (int i = 0; i < data.length(); i++) {
                            try {
                                JSONObject conversation = data.getJSONObject(i);
                                ConversationEntity entity = new ConversationEntity(conversation);
                                WZFragment.dbHelper.insertData(entity);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Reloads from the database, so the list shows every stored conversation,
                        // not only the page just fetched.
                        conversationsAdapter.setDataList(WZFragment.dbHelper.getData());
                        // On page 0 the endless listener's state is reset so it counts pages from
                        // the start again.
                        if (currentPage == 0) scrollListener.resetState();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Kept in a separate try so a missing "unreadCountMessages" key does not
                        // undo the list update above.
                        app.setPrefInt("unreadCountMessages", response.getInt("unreadCountMessages"));
                        app.refreshUnreadCounts(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        if (isAdded()) {
                            getWZActivity().showNetworkError();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs after both outcomes. It also re-enables refresher, which onLoadMore
                // disabled.
                hideLoadingBar();
                if (refresher != null) {
                    refresher.setRefreshing(false);
                    refresher.setEnabled(true);
                }
            }
        });
    }

    private void showChatRooms() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getWZActivity());
        builder.setTitle(R.string.please_choose_room)
                .setItems(R.array.chatrooms, new DialogInterface.OnClickListener() {
                    // which is the index of the chosen entry in R.array.chatrooms, passed
                    // unchanged to displayGroupChat; the host must be an ActivityMain.
                    public void onClick(DialogInterface dialog, int which) {
                        ((ActivityMain) getWZActivity()).displayGroupChat(which);
                    }
                });
        builder.create().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyFirebaseMessagingService.activeConversation = null;
        // Clears the app reference only if it still points to this instance, so a newer instance's
        // registration is kept.
        if (app.fragmentConversations == this) app.fragmentConversations = null;
    }
}
