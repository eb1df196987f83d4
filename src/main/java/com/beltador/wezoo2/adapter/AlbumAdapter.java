/*
 * Shows album photos in a RecyclerView from a JSON array, with one row per photo and its caption.
 * The signed-in owner of a photo can long-press it to remove or rename it. Each action calls the
 * web service through HTTPHandler and, on success, refreshes the calling activity and the profile
 * details fragment if one exists; otherwise it shows a network error. RecyclerTouchListener is a
 * separate item-touch listener that turns taps and long presses over a row into ClickListener
 * calls with that row's position.
 */
package com.beltador.wezoo2.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.WZActivity;
import com.beltador.wezoo2.fragments.FragmentProfileDetails;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {
    private static final String TAG = "AlbumAdapter";
    /**
     * Rows are read from this array by position; null counts as zero rows.
     */
    private JSONArray feed = null;
    private WZActivity caller = null;

    /**
     * Receives the row view and its adapter position from RecyclerTouchListener.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        /**
         * The gesture detector recognises taps and long presses; the row under the touch point is
         * looked up again for each event, so a press landing between rows triggers nothing.
         */
        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Every touch event is fed to the detector, but onClick fires only on the event where
            // it recognises a single tap.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            // Returning false never claims the gesture, so the rows' own listeners still receive
            // the touch.
            return false;
        }

        /**
         * Left empty because interception always returns false, so RecyclerView never routes a
         * gesture here.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_photo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            final JSONObject o = feed.getJSONObject(position);
            // Entries with media_verified equal to 2 are drawn blurred; entries without the key or
            // with any other value are drawn rounded and uncropped.
            if (o.has("media_verified") && o.getInt("media_verified") == 2)
                UIUtils.blurImageRounded(caller, o.getString("picture"), holder.image);
            else
                UIUtils.imageRoundedNoCrop(caller, o.getString("picture"), holder.image);

            // Only the signed-in user's own photos get the action menu; an entry without a uid
            // falls to the else branch and gets none.
            if (o.has("uid") && o.getString("uid").equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                holder.image.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(caller);
                        builder.setTitle(R.string.photo_action).setItems(R.array.photo_actions, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 of photo_actions removes the photo by its media_id
                                // through a GET request.
                                if (which == 0) {
                                    try {
                                        HTTPHandler.instance(caller).get("https://api.service.example/remove_photo?media_id=" + o.getString("media_id"), new HTTPResponseHandler() {
                                            @Override
                                            public void onResponse(boolean success, JSONObject responseJson) {
                                                if (success) {
                                                    caller.refresh();
                                                    UIUtils.toast(caller, caller.getString(R.string.photo_removed));
                                                    // The profile details fragment is refreshed through
                                                    // its static instance only when one currently
                                                    // exists.
                                                    if (FragmentProfileDetails.instance != null)
                                                        FragmentProfileDetails.instance.refresh();
                                                } else {
                                                    caller.showNetworkError();
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (which == 1) {
                                    // Index 1 opens a rename dialog prefilled with the current
                                    // caption, with the cursor placed after the last character.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(caller);
                                    builder.setTitle(R.string.newPhotoNameTitle);

                                    LayoutInflater inflater = caller.getLayoutInflater();
                                    final View dialogView = inflater.inflate(R.layout.change_item_name, null);
                                    final EditText newName = dialogView.findViewById(R.id.itemNameInput);
                                    TextView textView = dialogView.findViewById(R.id.textViewItemNameChange);
                                    textView.setText(R.string.newPhotoNameInput);
                                    try {
                                        newName.setText(o.getString("caption"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    newName.setSelection(newName.getText().length());
                                    builder.setView(dialogView);
                                    builder.setIcon(R.drawable.ic_image_album_black_24dp);
                                    // Buttons get null listeners here and real ones in onShow,
                                    // because getButton returns them only after the dialog has
                                    // been shown.
                                    builder.setPositiveButton(R.string.txtOk, null);
                                    builder.setNegativeButton(R.string.txtCancel, null);

                                    final AlertDialog d = builder.create();
                                    d.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface dialog) {
                                            Button button = d.getButton(AlertDialog.BUTTON_POSITIVE);
                                            button.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    UIUtils.hideKeyboard(view, caller);
                                                    try {
                                                        // The new name is URL-encoded as UTF-8 so spaces and
                                                        // symbols survive in the query string; for example,
                                                        // a space in the caption is sent as a plus sign.
                                                        HTTPHandler.instance(caller).get("https://api.service.example/rename_photo?media_id=" + o.getString("media_id") + "&new_name=" + URLEncoder.encode(newName.getText().toString(), "UTF-8"), new HTTPResponseHandler() {
                                                            @Override
                                                            public void onResponse(boolean success, JSONObject responseJson) {
                                                                if (success) {
                                                                    caller.refresh();
                                                                    UIUtils.toast(caller, caller.getString(R.string.photoRenamed));
                                                                    if (FragmentProfileDetails.instance != null)
                                                                        FragmentProfileDetails.instance.refresh();
                                                                } else {
                                                                    caller.showNetworkError();
                                                                }
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    // Closes the dialog right after sending, without
                                                    // waiting for the server's response.
                                                    d.dismiss();
                                                }
                                            });

                                            Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                                            negativeButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    d.dismiss();
                                                }
                                            });
                                        }
                                    });
                                    d.show();
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
            } else
                holder.image.setOnLongClickListener(null);
            // If a JSON read above throws, this line is skipped and a recycled row keeps its old
            // caption.
            holder.caption.setText(o.getString("caption"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        if (feed == null) return 0;
        return feed.length();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever entries are added or removed.
        return position;
    }

    /**
     * Stores the array and activity without notifying; the RecyclerView reads them when the
     * adapter is attached.
     */
    public AlbumAdapter(WZActivity caller, JSONArray feed) {
        this.feed = feed;
        this.caller = caller;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public View view;
        public TextView caption;

        /**
         * Looks up the image and caption once, so binding only sets content and listeners.
         */
        public ViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.imgPhotoCover);
            caption = v.findViewById(R.id.txtPhotoInfo);
            this.view = v;
        }
    }
}
