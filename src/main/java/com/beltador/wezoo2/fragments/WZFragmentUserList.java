/*
 * Shows users as a two-column staggered grid with endless scrolling, for subclasses whose refresh
 * fetches a page and passes the JSON to fillWith. The inflated view is cached across view
 * re-creation. init builds the layout manager, adapter and scroll listeners, then requests page 0,
 * but only until a response has set loaded. Each later page comes from the endless-scroll
 * listener, which stores the page number in currentPage and calls refresh. fillUsers hands each
 * array to the adapter, whose return value records whether the end was reached.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltador.wezoo2.ActivityMain;
import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.UsersAdapter;
import com.beltador.wezoo2.interfaces.BooleanCallback;
import com.beltador.wezoo2.listener.EndlessRecyclerViewScrollListener;
import com.beltador.wezoo2.listener.ShyButtonBarScrollListener;
import com.beltador.wezoo2.widget.RecyclerViewEx;

import org.json.JSONArray;
import org.json.JSONObject;

public class WZFragmentUserList extends WZFragment {

    public static final String TAG = "WZFragmentUserList";
    /**
     * Kept across onCreateView calls, so returning to the fragment reuses the same hierarchy and
     * adapter.
     */
    public View view;
    public UsersAdapter adapter;
    public RecyclerViewEx userGrid;
    /**
     * Becomes true once a page response arrives; while it is true, init leaves the existing grid
     * setup alone.
     */
    public boolean loaded = false;
    public EndlessRecyclerViewScrollListener scrollListener;

    public WZFragmentUserList() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Reusing the earlier view means the grid keeps its adapter and items.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_searchgrid, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();
    }

    private void init() {

        userGrid = view.findViewById(R.id.grid);

        // isAdded guards the context and activity lookups below. Once loaded is set, the setup
        // already in the cached view is kept.
        if (!loaded && isAdded()) {

            final StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

            userGrid = view.findViewById(R.id.grid);
            userGrid.setLayoutManager(gridLayoutManager);

            // The last argument tells the adapter whether this list is the visitors list.
            adapter = new UsersAdapter(getContext(), getWZActivity(), getClass().equals(FragmentVisitors.class));

            // Visitors list is locked behind a premium overlay for non-subscribers with gender 0
            if (getClass().equals(FragmentVisitors.class) && app.getMyGender() == 0 && !app.hasSubscription()) {

                view.findViewById(R.id.premiumOverlay).setVisibility(View.VISIBLE);

                view.findViewById(R.id.btnGetVIP).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ((ActivityMain)getWZActivity()).buyPremiumMonthly(new BooleanCallback() {
                            @Override
                            public void result(boolean bought) {

                                System.out.println("bought vip:" + bought);

                                // Only a completed purchase removes the overlay. It is looked up
                                // in the fragment's cached view, not in the clicked button.
                                if (bought){

                                    WZFragmentUserList.this.view.findViewById(R.id.premiumOverlay).setVisibility(View.GONE);
                                }

                            }
                        });

                    }
                });

            }
            userGrid.setAdapter(adapter);
            userGrid.setEmptyView(view.findViewById(R.id.layoutEmptyList));
            // Two scroll listeners are attached: this one shows and hides the bottom bar and the
            // filter button, and the endless one below requests pages.
            userGrid.setOnScrollListener(new ShyButtonBarScrollListener(getContext(), bottomBar, (FloatingActionButton) getWZActivity().findViewById(R.id.fabFilterUserSearch)));

            scrollListener = new EndlessRecyclerViewScrollListener(gridLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // The listener's page number becomes currentPage before refresh, so the
                    // subclass requests that page and fillUsers adds the items at it.
                    WZFragmentUserList.this.currentPage = page;
                    WZFragmentUserList.this.refresh();
                }
            };

            userGrid.addOnScrollListener(scrollListener);

            // Loaded once the grid has its adapter, so a cached first page stays in it.
            currentPage = 0;
            refresh();
        }

    }

    public void fillWith(JSONObject response) {
        try {
            // Any error, such as a missing data array, is printed and dropped, so the list keeps
            // what it already had.
            fillUsers(response.getJSONArray("data"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fillUsers(JSONArray users) throws Exception {

        // A response can arrive before init has built the adapter. loaded is reset so init does
        // the full setup, which also starts a page-0 request.
        if (adapter == null) {
            loaded = false;
            init();
        }

        // currentPage tells the adapter where the items go. Page 0 also resets the endless
        // listener so it counts from the start again.
        endReached = adapter.addItems(users, currentPage);
        if (currentPage == 0) scrollListener.resetState();

    }



}
