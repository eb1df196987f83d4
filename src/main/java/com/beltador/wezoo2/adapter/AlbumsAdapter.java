/*
 * Shows a list of photo albums as rows of row_photo_album, each with a rounded cover and a
 * caption. The rows are read straight from a JSONArray the adapter holds, not from ArrayAdapter's
 * own list. A tap on a row hands its album_id to AlbumClickListener. A long press opens a menu
 * whose first item renames the album and whose second deletes it, both through HTTPHandler. A
 * rename writes the new caption into the same JSONObject in the feed and rebinds the list, while a
 * delete leaves the feed alone and asks the calling ActivityMain to redisplay the profile.
 */
package com.beltador.wezoo2.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.wezoo2.ActivityMain;
import com.beltador.wezoo2.R;
import com.beltador.wezoo2.WZActivity;
import com.beltador.wezoo2.interfaces.BooleanCallback;
import com.beltador.wezoo2.listener.AlbumClickListener;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumsAdapter extends ArrayAdapter<JSONObject> {

    /**
     * Activity used to build dialogs, make HTTP calls and create click listeners; it stays null
     * under the resource-only constructor.
     */
    private WZActivity caller = null;
    /**
     * Backing data for every count, item and row. ArrayAdapter's internal list stays empty, which
     * is why getCount and getItem are overridden.
     */
    private JSONArray feed;
    private LayoutInflater inflater;
    private View emptyView;

    @Override
    public int getCount() {
        // A null feed, as the second constructor leaves it, reports an empty list instead of
        // throwing.
        if (feed==null) return 0;
        return feed.length();
    }

    @Nullable
    @Override
    public JSONObject getItem(int position) {
        // Any failure, such as an out-of-range position, a non-object entry or a null feed, is
        // printed and turns into a null item.
        try {
            return feed.getJSONObject(position);
        } catch (Exception e) {e.printStackTrace();}
        return null;
    }

    @Override
    public long getItemId(int position) {
        // ArrayAdapter's id is the position itself, so ids follow positions, not albums.
        return super.getItemId(position);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable
                        View view, @NonNull ViewGroup parent) {

        try {
            // A freshly inflated row is first filled in its own branch; the block after it fills
            // every row and attaches the long press.
            if (view == null) {

                // The holder has no fields and is only set as the row's tag.
                ViewHolder holder = new ViewHolder();

                // With a null parent, the layout_ attributes on the row's root element are not
                // applied.
                view = inflater.inflate(R.layout.row_photo_album, null);

                // A missing "album_cover_large", "caption" or "album_id" throws JSONException. The
                // catch at the end then returns a blank row instead of this one.
                final JSONObject o = feed.getJSONObject(position);

                // Don't show
                if (o.has("countPhotos") && !o.isNull("countPhotos") && (o.getInt("countPhotos") < 1))
                    return view;

                // Albums whose media_verified is 2 get a blurred cover; any other value, or a
                // missing or null key, gets the plain rounded cover. An album with countPhotos
                // below 1 never gets here: it returns the bare inflated row, with no cover,
                // caption, tag or listeners.
                if (o.has("media_verified") && !o.isNull("media_verified") && (o.getInt("media_verified") == 2))
                    UIUtils.blurImageRounded(getContext(), o.getString("album_cover_large"), (ImageView) view.findViewById(R.id.imgAlbumCover));
                else
                    UIUtils.imageRounded(getContext(), o.getString("album_cover_large"), (ImageView) view.findViewById(R.id.imgAlbumCover));

                ((TextView) view.findViewById(R.id.txtItemName)).setText(o.getString("caption"));

                // The block below binds every row again and sets this same listener once more.
                view.setOnClickListener(new AlbumClickListener(caller, o.getString("album_id")));

                view.setTag(holder);

            }
            // Fresh and reused rows alike are bound here and get the long press.
            {
                // A reused row re-reads its JSONObject here, since a recycled view still shows the
                // album of its previous position.
                final JSONObject o = feed.getJSONObject(position);

                if (o.has("media_verified") && !o.isNull("media_verified") && (o.getInt("media_verified") == 2))
                    UIUtils.blurImageRounded(getContext(), o.getString("album_cover_large"), (ImageView) view.findViewById(R.id.imgAlbumCover));
                else
                    UIUtils.imageRounded(getContext(), o.getString("album_cover_large"), (ImageView) view.findViewById(R.id.imgAlbumCover));

                ((TextView) view.findViewById(R.id.txtItemName)).setText(o.getString("caption"));

                view.setOnClickListener(new AlbumClickListener(caller, o.getString("album_id")));

                // The listener closes over o, the feed's own JSONObject, so a rename written into
                // it is what the next bind shows.
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(caller);

                        // The menu index is matched below, with 0 for rename and 1 for delete, so
                        // the order of R.array.album_actions must stay in step with it.
                        builder.setTitle(R.string.album_action)
                                .setItems(R.array.album_actions, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            // The rename dialog reuses the change_item_name
                                            // layout, with its prompt text swapped for the album
                                            // wording.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(caller);

                                            builder.setTitle(R.string.newAlbumNameTitle);
                                            View viewInflated = caller.getLayoutInflater().inflate(R.layout.change_item_name, null);
                                            final EditText newName = viewInflated.findViewById(R.id.itemNameInput);
                                            ((TextView) viewInflated.findViewById(R.id.textViewItemNameChange)).setText(R.string.newAlbumNameInput);

                                            try {
                                                // Prefills the current caption; a missing caption is
                                                // printed and leaves the field empty.
                                                newName.setText(o.getString("caption"));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // Places the cursor after the prefilled text.
                                            newName.setSelection(newName.getText().length());

                                            builder.setView(viewInflated);
                                            builder.setIcon(R.drawable.ic_image_album_black_24dp);
                                            // Buttons bound through the builder make AlertDialog
                                            // dismiss itself after the click. They get null here
                                            // and real handlers in onShow, so an empty name can
                                            // keep the dialog open.
                                            builder.setPositiveButton(R.string.txtOk, null);
                                            builder.setNegativeButton(R.string.txtCancel, null);

                                            final AlertDialog d = builder.create();

                                            // getButton only yields the buttons once the dialog is
                                            // showing, so the handlers are swapped in from onShow.
                                            d.setOnShowListener(new DialogInterface.OnShowListener() {

                                                @Override
                                                public void onShow(DialogInterface dialog) {

                                                    Button button = d.getButton(AlertDialog.BUTTON_POSITIVE);
                                                    button.setOnClickListener(new View.OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            // The keyboard is hidden before the empty check, so
                                                            // an empty submit closes it while the dialog stays
                                                            // open.
                                                            UIUtils.hideKeyboard(v, caller);

                                                            // Check for name
                                                            if (newName.getText().length() == 0) return;

                                                            // Send to server
                                                            try {
                                                                // The response callback ignores the success flag and
                                                                // gives the album the new name on any response.
                                                                HTTPHandler.instance(caller).renameAlbum(o.getString("album_id"), newName.getText().toString(), new HTTPResponseHandler() {
                                                                    @Override
                                                                    public void onResponse(boolean success, JSONObject response) {
                                                                        try {
                                                                            o.put("caption", newName.getText().toString());
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                        // Rebinding makes getView re-read the caption from
                                                                        // this same object in the feed.
                                                                        notifyDataSetChanged();
                                                                    }
                                                                });

                                                            } catch (Exception x) {
                                                                x.printStackTrace();
                                                            }
                                                            // The dialog closes as soon as renameAlbum returns,
                                                            // whether or not a response has come; a failure to
                                                            // send is only printed.
                                                            d.dismiss();

                                                        }
                                                    });

                                                    button = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                                                    button.setOnClickListener(new View.OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            d.dismiss();
                                                        }
                                                    });
                                                }
                                            });

                                            d.show();
                                        } else if (which == 1) {
                                            // Delete asks for confirmation first, and only a true
                                            // result sends the request.
                                            UIUtils.showDialog(caller, R.string.txtWarnAlbumDelete, new BooleanCallback() {
                                                @Override
                                                public void result(boolean result) {
                                                    if (result)
                                                        try {
                                                            // Nothing is removed from the feed here; on any
                                                            // response the activity redisplays the profile
                                                            // screen.
                                                            HTTPHandler.instance(caller).deleteAlbum(o.getString("album_id"), new HTTPResponseHandler() {
                                                                @Override
                                                                public void onResponse(boolean success, JSONObject response) {
                                                                    ((ActivityMain) caller).displayMyProfile();
                                                                }
                                                            });
                                                        } catch (Exception x) {
                                                            x.printStackTrace();
                                                        }
                                                }
                                            });
                                        }
                                    }
                                });
                        builder.create().show();

                        // The long press is consumed, so the row's click does not also open the album.
                        return true;
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Every row that fails to parse gets a blank view of its own.
            return inflater.inflate(R.layout.row_photo_album, null);
        }
        return view;
    }

    /**
     * emptyView is a blank row; a failing position gets a blank row of its own, as one view
     * cannot stand at two positions.
     */
    public AlbumsAdapter(WZActivity caller, JSONArray feed) {
        super(caller, R.layout.row_photo_album);
        // The array is kept by reference, so later changes to it show after notifyDataSetChanged.
        this.feed = feed;
        this.inflater = LayoutInflater.from(caller);
        this.caller  = caller;
        emptyView = inflater.inflate(R.layout.row_photo_album, null);
    }

    /**
     * Leaves feed, inflater and caller null, so getCount reports zero rows.
     */
    public AlbumsAdapter(@NonNull Context context, @LayoutRes int resource) {
        super(context, resource);
    }

    public static class ViewHolder {
    }
}
