/*
 * Shows one album's photos in a two-column staggered grid and opens a slideshow dialog when a
 * photo is tapped. onCreate reads albumID from the launch extras and calls refresh, which fetches
 * the album from the web service. A successful response flows through fillWith into
 * fillUserAlbums, which rebuilds the adapter and the lists of picture URLs and captions that the
 * slideshow receives. Failed requests are ignored and leave the grid as it was.
 */
package com.beltador.wezoo2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.beltador.wezoo2.adapter.AlbumAdapter;
import com.beltador.wezoo2.fragments.SlideshowDialogFragment;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * shows photos of an album.
 */
public class ProfileAlbumActivity extends WZActivity {
    private AlbumAdapter adapter;
    private ArrayList<String> imageURLs, imageDescs;
    private String albumID;

    public static final String TAG = "ProfileAlbumActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_album);

        // The launch intent must carry extras containing albumID. It is read once and reused by
        // every refresh.
        albumID = getIntent().getExtras().getString("albumID");

        refresh();
        trackScreen("PhotoAlbum");

    }


    @Override
    public void onResume() {
        super.onResume();
    }


    public void fillWith(JSONObject result) {
        try {
            // A missing data array or a null response throws here, before the grid is touched, so
            // the error is printed and the previous contents stay.
            fillUserAlbums(result.getJSONArray("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void fillUserAlbums(JSONArray albums) throws Exception {
        final RecyclerView recyclerView = findViewById(R.id.albumContentGrid);
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

        recyclerView.setLayoutManager(gridLayoutManager);

        // Each fill creates fresh lists. The tap listener reads these fields when a tap happens,
        // so it sees the most recent album even though it is only registered once.
        imageURLs = new ArrayList<>();
        imageDescs = new ArrayList<>();

        fillImageInfo(albums);

        // One touch listener serves every reload of the grid.
        boolean firstFill = adapter == null;
        adapter = new AlbumAdapter(this, albums);
        recyclerView.setAdapter(adapter);

        if (firstFill) recyclerView.addOnItemTouchListener(new AlbumAdapter.RecyclerTouchListener(getApplicationContext(), recyclerView, new AlbumAdapter.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("imageURLs", imageURLs);
                bundle.putStringArrayList("imageDescs", imageDescs);
                // The tapped grid position becomes the slideshow's starting index into the URL and
                // caption lists.
                bundle.putInt("position", position);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                SlideshowDialogFragment newFragment = SlideshowDialogFragment.newInstance();
                newFragment.setArguments(bundle);
                newFragment.show(ft, "slideshow");
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    /**
     * Walks the array in order, copying each entry's picture and caption into the two lists. The
     * first entry missing either key ends the walk, and the entries read before it are kept.
     */
    private void fillImageInfo(JSONArray array) {
        int i = 0;
        try {
            while(array.length() > i ) {
                imageURLs.add(array.getJSONObject(i).getString("picture"));
                imageDescs.add(array.getJSONObject(i).getString("caption"));
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refresh() {
        HTTPHandler.instance(this).get("https://api.service.example/album?id=" + albumID, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean status, JSONObject response) {
                // Only status is checked here; a null response is handled by the catch in
                // fillWith.
                if (status) {
                    fillWith(response);
                }

            }
        });
    }
}
