/*
 * Opens an album when its view is clicked. The listener keeps the launching activity and an album
 * ID, and each click starts ProfileAlbumActivity from that activity with the ID in the "albumID"
 * extra.
 */
package com.beltador.wezoo2.listener;

import android.content.Intent;
import android.view.View;

import com.beltador.wezoo2.ProfileAlbumActivity;
import com.beltador.wezoo2.WZActivity;

public class AlbumClickListener implements View.OnClickListener {

    private final WZActivity callingActivity;
    private final String albumID;

    public AlbumClickListener(WZActivity callingActivity, String albumID) {
        this.callingActivity = callingActivity;
        this.albumID = albumID;
    }

    @Override
    public void onClick(View view) {
        Intent i = new Intent(callingActivity, ProfileAlbumActivity.class);
        i.putExtra("albumID", albumID);
        callingActivity.startActivity(i);
    }
}
