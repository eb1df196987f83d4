/*
 * Shows a three-tab news feed pager with a status editor that posts either text alone or text with
 * a photo. onCreateView inflates the layout once and hands back that same view afterwards.
 * onViewCreated wires the editor and buttons, builds the tabs on the first pass only, and opens a
 * prefilled editor if setArguments supplied a shareLink. setCanCollapseStatus and
 * setCanExpandStatus each point the teaser's click listener at the other, so each tap flips the
 * editor. A post hides the editor and teaser and shows the updater container; the response
 * callback restores them, and on success it clears the text and photo, returns to the first tab
 * and refreshes that page.
 */
package com.beltador.wezoo2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.NewsFeedPagerAdapter;
import com.beltador.wezoo2.interfaces.StringCallback;
import com.beltador.wezoo2.utils.ScalingUtilities;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;

import org.json.JSONObject;

/**
 * Fragment that displays the news feed.
 */

public class FragmentNewsFeedMain extends WZFragment {

    public final static String TAG = "FragmentNewsFeed";

    public ViewPager viewPager;

    private View view;

    private TabLayout tabLayout;

    /**
     * Guards initTabs so tabs and pager are set up once per instance; the cached view keeps them
     * when onViewCreated runs again.
     */
    private boolean loaded = false;

    private View postStatusUpdateView;

    private EditText txtPostStatusUpdate;

    private FloatingActionButton fabAdd;

    /**
     * When set, onViewCreated opens the status editor prefilled with this text, once.
     */
    private String shareLink;

    private NewsFeedPagerAdapter viewPagerAdapter;

    /**
     * The bundle must be non-null because containsKey is called on it directly. Only shareLink is
     * read; a bundle without it leaves any earlier value in place.
     */
    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        if( bundle.containsKey("shareLink")) {
         shareLink = bundle.getString("shareLink");
            return;
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // The inflated view is kept in the field and reused, so widgets and listeners from the
        // first pass survive a view rebuild; this is why the loaded flag can skip initTabs later.
        if( view != null ) {
            return view;
        }  else {
            view = inflater.inflate(R.layout.fragment_newsfeed, null);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showTabs();
    }

    /**
     * Opens the editor: focuses the text box, shows the keyboard, switches the button to a close
     * icon and expands the editor container. The teaser is then rewired so the next tap collapses
     * it and calls setCanExpandStatus.
     */
    private void setCanCollapseStatus() {
        txtPostStatusUpdate.requestFocus();
        UIUtils.showKeyboard(getContext(), txtPostStatusUpdate);
        ((ImageView) postStatusUpdateView.findViewById(R.id.btnCreateStatus))
                .setImageResource(R.drawable.ic_close_light);
        UIUtils.expand(postStatusUpdateView.findViewById(R.id.container_status_editor));
        postStatusUpdateView.findViewById(R.id.container_status_teaser)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIUtils.collapse(postStatusUpdateView.findViewById(R.id.container_status_editor));
                    setCanExpandStatus();
                }
            });
    }

    /**
     * Closes the editor. It also hides the whole status container, so the teaser can only be
     * tapped again after the add button makes the container visible.
     */
    private void setCanExpandStatus() {
        postStatusUpdateView.setVisibility(View.GONE);
        UIUtils.hideKeyboard(txtPostStatusUpdate, getWZActivity());
        ((ImageView) postStatusUpdateView.findViewById(R.id.btnCreateStatus))
                .setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
        UIUtils.collapse(postStatusUpdateView.findViewById(R.id.container_status_editor));
        postStatusUpdateView.findViewById(R.id.container_status_teaser)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UIUtils.expand(postStatusUpdateView.findViewById(R.id.container_status_editor));
                        setCanCollapseStatus();
                    }
                });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        postStatusUpdateView = view.findViewById(R.id.container_post_status_update);
        postStatusUpdateView.setVisibility(View.GONE);
        txtPostStatusUpdate = postStatusUpdateView.findViewById(R.id.txtStatusUpdate);
        UIUtils.hideKeyboard(txtPostStatusUpdate, getWZActivity());


        postStatusUpdateView.findViewById(R.id.btnPostStatusUpdate)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Text shorter than two characters is refused with a snack: "a" is
                        // rejected, "ok" goes on.
                        if( txtPostStatusUpdate.getText().toString().length() < 2 ) {
                            UIUtils.snack(getWZActivity(), getString(R.string.status_too_short));
                        } else if( getWZActivity().postImage != null) {
                            postStatusUpdateWithPhoto();
                        } else {
                            postStatusUpdateTextOnly();
                        }
                    }
                });

        view.findViewById(R.id.fabPostPhoto)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        UIUtils.hideKeyboard(txtPostStatusUpdate, getWZActivity());

                        // The callback's string is passed on, but showImage loads the preview from
                        // the activity's postImage, not from that string.
                        getWZActivity().takePicture(new StringCallback() {
                            @Override
                            public void result(String str) {
                                showImage(str);
                            }
                        });
                    }
                });

        fabAdd = view.findViewById(R.id.fabAddStatus);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postStatusUpdateView.setVisibility(View.VISIBLE);
                // The container becomes visible at once, and the editor expands 400 ms later
                // through setCanCollapseStatus.
                postStatusUpdateView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCanCollapseStatus();
                    }
                }, 400);
            }
        });

        fabAdd.setVisibility(View.VISIBLE);

        // Every view creation starts in the closed state, which also hides the status container.
        setCanExpandStatus();

        if( !loaded ) {
            tabLayout = view.findViewById(R.id.tabLayoutNewsFeed);
            initTabs();
            loaded = true;
        }

        // The share text is cleared once used, so a later onViewCreated does not reopen the editor
        // with it.
        if( shareLink != null ) {
            shareSomething(shareLink);
            shareLink = null;
        }
    }

    /**
     * Loads the pending activity image into the preview and shows the remove button. Tapping
     * remove drops postImage, so the next post goes the text-only way.
     */
    private void showImage(String str) {

        UIUtils.imageFromFile(getContext(), getWZActivity().postImage,
                (ImageView) view.findViewById(R.id.imgPost));
        view.findViewById(R.id.imgPost).setVisibility(View.VISIBLE);
        view.findViewById(R.id.btnRemovePhoto).setVisibility(View.VISIBLE);
        view.findViewById(R.id.btnRemovePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getWZActivity().postImage = null;
                // The outer field has to be named through FragmentNewsFeedMain.this because the
                // onClick parameter "view" shadows it.
                FragmentNewsFeedMain.this.view.findViewById(R.id.imgPost).setVisibility(View.GONE);
                FragmentNewsFeedMain.this.view.findViewById(R.id.btnRemovePhoto).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Adds three tabs whose positions 0 to 2 are the pager page indices. The tab listener moves
     * the pager, and the page listener selects the matching tab, so either side keeps the other in
     * step.
     */
    private void initTabs() {

        TabLayout.Tab tabNewsFeed = tabLayout.newTab();
        tabNewsFeed.setText(R.string.tab_my_feed);
        tabNewsFeed.setTag("news");
        tabLayout.addTab(tabNewsFeed);

        TabLayout.Tab tabNearby = tabLayout.newTab();
        tabNearby.setText(R.string.tab_nearby_feed);
        tabNearby.setTag("nearby");
        tabLayout.addTab(tabNearby);

        TabLayout.Tab tabTrending = tabLayout.newTab();
        tabTrending.setText(R.string.tab_trending_feed);
        tabTrending.setTag("trending");
        tabLayout.addTab(tabTrending);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });

        // The child fragment manager keeps the feed pages nested under this fragment.
        viewPagerAdapter = new NewsFeedPagerAdapter(getChildFragmentManager());
        viewPager = view.findViewById(R.id.pagerNewsFeed);
        // A limit of 2 on each side of the current page keeps all three pages alive at once.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Looks up the tab by the page index, so the adapter's pages must line up with the
                // three tabs.
                tabLayout.getTabAt(position).select();
            }
        });
        viewPager.setCurrentItem(0);
    }

    /**
     * Shows the container, opens the editor, puts the given text into it and echoes the text in a
     * snack.
     */
    private void shareSomething(String str) {

        postStatusUpdateView.setVisibility(View.VISIBLE);
        setCanCollapseStatus();

        txtPostStatusUpdate.setText(str);

        UIUtils.snack(getWZActivity(), str);
    }

    private void postStatusUpdateWithPhoto() {
        if (getWZActivity().postImage != null) {
            UIUtils.hideKeyboard(txtPostStatusUpdate, getWZActivity());
            view.findViewById(R.id.container_status_editor).setVisibility(View.GONE);
            view.findViewById(R.id.container_status_teaser).setVisibility(View.GONE);
            view.findViewById(R.id.container_status_updater).setVisibility(View.VISIBLE);
            // Two scaled copies of the same file are made, with 640 and 320 as the size argument,
            // and both are sent with the text under "newsfeed".
            String imageLarge = ScalingUtilities.scaleImageForUpload(getContext(), getWZActivity().postImage, 640);
            String imageSmall = ScalingUtilities.scaleImageForUpload(getContext(), getWZActivity().postImage, 320);
            HTTPHandler.instance(getContext()).postPhoto(
                    txtPostStatusUpdate.getText().toString(),
                    imageLarge, imageSmall, "newsfeed",
                    new HTTPResponseHandler() {
                @Override
                public void onResponse(boolean success, JSONObject response) {

                    if( success ) {
                        getWZActivity().postImage = null;
                        view.findViewById(R.id.imgPost).setVisibility(View.GONE);
                        view.findViewById(R.id.btnRemovePhoto).setVisibility(View.GONE);
                        UIUtils.snack(getWZActivity(), getString(R.string.status_update_posted));
                        txtPostStatusUpdate.setText("");
                        // Selecting tab 0 also moves the pager through the tab listener.
                        // instantiateItem then hands back the adapter's page-0 fragment so it can
                        // be refreshed.
                        tabLayout.getTabAt(0).select();
                        ((FragmentNewsFeed) viewPagerAdapter.instantiateItem(viewPager, 0)).fullRefresh();
                        setCanExpandStatus();
                    } else {
                        UIUtils.snack(getWZActivity(), getString(R.string.network_error));
                    }

                    // Runs on success and on failure, so the progress container is always swapped
                    // back for the editor and teaser. After a success, setCanExpandStatus has
                    // already hidden the outer container.
                    view.findViewById(R.id.container_status_editor).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.container_status_updater).setVisibility(View.GONE);
                    view.findViewById(R.id.container_status_teaser).setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Sends the text as a JSON body {"content": text} and follows the same success and failure
     * steps as the photo post.
     */
    private void postStatusUpdateTextOnly( ) {

        view.findViewById(R.id.container_status_editor).setVisibility(View.GONE);
        view.findViewById(R.id.container_status_updater).setVisibility(View.VISIBLE);
        view.findViewById(R.id.container_status_teaser).setVisibility(View.GONE);

        UIUtils.hideKeyboard(txtPostStatusUpdate, getWZActivity());

        JSONObject json = new JSONObject();
        try {
            json.put("content", txtPostStatusUpdate.getText().toString());

            HTTPHandler.instance(getContext()).post(
                "https://api.example/status",
                json, new HTTPResponseHandler() {

                    @Override
                public void onResponse(boolean success, JSONObject response) {
                    if( success ) {
                        // isAdded only guards the snack, since getString needs the fragment
                        // attached.
                        if (isAdded()) UIUtils.snack(getWZActivity(), getString(R.string.status_update_posted));
                        getWZActivity().postImage = null;
                        view.findViewById(R.id.imgPost).setVisibility(View.GONE);
                        view.findViewById(R.id.btnRemovePhoto).setVisibility(View.GONE);
                        txtPostStatusUpdate.setText("");
                        tabLayout.getTabAt(0).select();
                        ((FragmentNewsFeed) viewPagerAdapter.instantiateItem(viewPager, 0)).fullRefresh();
                        setCanExpandStatus();
                    } else {
                        if (isAdded()) UIUtils.snack(getWZActivity(), getString(R.string.network_error));
                    }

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
