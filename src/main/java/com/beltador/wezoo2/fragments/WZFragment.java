/*
 * Base fragment for the app's screens, giving subclasses the host WZActivity, the shared bottom
 * bar, the activity-wide loading bar and a pull-to-refresh hook. onAttach stores the activity and
 * onCreate builds the database helper. onViewCreated finds the bottom bar and selects its starting
 * tab, then wires a SwipeRefreshLayout, if the layout has one, to reset paging and call refresh.
 * currentPage and endReached are paging state that list subclasses advance in their refresh; the
 * base refresh only shows the spinner.
 */
package com.beltador.wezoo2.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.WZActivity;
import com.beltador.wezoo2.WZApp;
import com.beltador.wezoo2.db.ConvDBHelper;
import com.beltador.wezoo2.utils.UIUtils;
import com.roughike.bottombar.BottomBar;

import java.io.File;
import java.util.List;

public class WZFragment extends Fragment {

    /**
     * These fields are static, so one app and one database helper are shared by every fragment;
     * setApp and each onCreate overwrite them for all instances.
     */
    public static WZApp app;
    public static ConvDBHelper dbHelper;

    /**
     * Set in onAttach. Before that, getWZActivity returns null; afterwards it casts, so the host
     * must be a WZActivity.
     */
    private Activity wzActivity;

    public BottomBar bottomBar;
    public FrameLayout contentContainer;
    public SwipeRefreshLayout refresher;
    public ProgressBar loadingBar;

    public static String FRAGMENT_TITLE_RES_ID = "FRAGMENT_TITLE_RES";
    public static String FRAGMENT_ARRAY_RES_ID = "FRAGMENT_ARRAY_RES";
    public static String FRAGMENT_CALLBACK = "FRAGMENT_CALLBACK";
    public static String FRAGMENT_DESC_RES_ID = "FRAGMENT_TITLE_";

    /**
     * Page index for the next request. It starts at 0 and is set back to 0 by pull-to-refresh.
     */
    public int currentPage;
    /**
     * Set by subclasses when a response shows there are no more pages; their refresh returns early
     * while it is true.
     */
    public boolean endReached;

    public WZFragment() {

        super();

        currentPage = 0;

    }

    public void setApp(WZApp app) {
        WZFragment.app = app;
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbHelper = new ConvDBHelper(getContext());

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The loading bar belongs to the activity layout, not this fragment. Returning null leaves
        // the fragment without a view, so onViewCreated runs only in subclasses that override this
        // method.
        loadingBar = getWZActivity().findViewById(R.id.loadingBar);


        return null;
    }

    private void initBottomBar() {

        // check that there's an activity with bottom bar, before initiating
        if (getWZActivity().findViewById(R.id.bottomBar) == null) {
            return;
        }

        bottomBar = getWZActivity().findViewById(R.id.bottomBar);

        bottomBar.setActiveTabAlpha(0.8f);
        bottomBar.setActiveTabColor(getResources().getColor(R.color.colorAccent));

        // The deep-linked tab is used only when it exists in the bar. With 4 tabs, deepLinkedTab 2
        // selects the third tab, while a value of 4 or more falls back to tab 0.
        if (bottomBar.getTabCount() > FragmentMain.deepLinkedTab) {
            bottomBar.selectTabAtPosition(FragmentMain.deepLinkedTab);
        } else {
            bottomBar.selectTabAtPosition(0);
        }

        // contentContainer is set only when a bottom bar exists, which is why showTabs and
        // hideTabs check bottomBar before passing both.
        contentContainer = getWZActivity().findViewById(R.id.content_container);


    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initBottomBar();

        // refresher is looked up in this fragment's own view, so only layouts with a swiperefresh
        // view get pull-to-refresh.
        refresher = view.findViewById(R.id.swiperefresh);

        if (refresher != null) {

            refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // Paging is reset before the subclass refresh runs, so a pull always reloads
                    // from the first page, even after the end was reached.
                    currentPage = 0;
                    endReached = false;
                    refresh();
                }
            });
        }
    }

    public WZActivity getWZActivity() {
        return (WZActivity) wzActivity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        wzActivity = activity;

    }

    public void showTabs() {
        if (bottomBar != null) {

            UIUtils.slideUpBottomBar(getContext(), bottomBar, contentContainer);

            // Floating buttons that were shifted sideways slide back to their resting place over
            // 200 ms. Any exception from the animation is printed and ignored, so the bar still
            // slides up.
            try {
                if (getWZActivity().findViewById(R.id.fabAddStatus) != null) {
                    getWZActivity().findViewById(R.id.fabAddStatus).animate().translationX(0).setStartDelay(0).setDuration(200L).start();
                }
                if (getWZActivity().findViewById(R.id.fabAddDate) != null) {
                    getWZActivity().findViewById(R.id.fabAddDate).animate().translationX(0).setStartDelay(0).setDuration(200L).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The menu icons are restored even when there is no bottom bar.
        showChatIcon();
    }

    public void hideChatIcon() {

        if (getWZActivity() != null) {
            getWZActivity().hideMenuIcons(true);
        }
    }

    public void showChatIcon() {

        if (getWZActivity() != null) {
            getWZActivity().hideMenuIcons(false);
        }
    }

    public void hideTabs() {


        if (bottomBar != null) {

            UIUtils.slideDownBottomBar(getContext(), bottomBar, contentContainer);
        }


    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * The base version only turns on the pull spinner; list subclasses override it to fetch
     * currentPage.
     */
    public void refresh() {
        if (refresher != null) {
            refresher.setRefreshing(true);
        }
    }

    public void showLoadingBar() {

        // The view is looked up on every call instead of using loadingBar. Both checks make the
        // call do nothing when detached or when the layout has no loading bar.
        if (getWZActivity() != null && getWZActivity().findViewById(R.id.loadingBar) != null) {
            getWZActivity().findViewById(R.id.loadingBar).setVisibility(View.VISIBLE);
        }

    }

    public void hideLoadingBar() {
        if (getWZActivity() != null && getWZActivity().findViewById(R.id.loadingBar) != null) {
            getWZActivity().findViewById(R.id.loadingBar).setVisibility(View.GONE);
        }
    }

    /**
     * Hook that receives camera or gallery results. It is empty here and overridden by fragments
     * that take photos.
     */
    public void onPhotosReturned(List<File> returnedPhotos) {

    }
}
