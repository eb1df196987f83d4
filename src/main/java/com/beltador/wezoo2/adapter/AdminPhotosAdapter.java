/*
 * RecyclerView adapter for an admin photo review list. Each row of the JSON feed shows a user's
 * pending photo with its caption, avatar, nickname, gender and age, and an online dot, plus
 * buttons that send a verdict to the admin verification endpoint. The hosting fragment supplies
 * the feed through the constructor or through addItems, which replaces it wholesale. After a
 * successful verdict the adapter asks the fragment to refresh. For a denial it first deletes the
 * photo from Firebase Storage and refreshes only once that delete succeeds.
 */
package com.beltador.wezoo2.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.wezoo2.BigSingleImageActivity;
import com.beltador.wezoo2.R;
import com.beltador.wezoo2.WZActivity;
import com.beltador.wezoo2.WZApp;
import com.beltador.wezoo2.fragments.FragmentAdminPhotoVerification;
import com.beltador.wezoo2.listener.ProfileClickListener;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminPhotosAdapter extends RecyclerView.Adapter<AdminPhotosAdapter.ViewHolder> {

    public static final String TAG = "AdminPhotosAdapter";
    private final FragmentAdminPhotoVerification adminFragment;
    private final WZActivity caller;
    /**
     * This is the fragment whose refresh is called after a successful verdict.
     */
    private final FragmentAdminPhotoVerification fragment;
    public WZApp app;
    /**
     * Row positions index directly into this array; null counts as an empty list.
     */
    public JSONArray feed = null;

    public AdminPhotosAdapter(@NonNull FragmentAdminPhotoVerification fragment, final WZActivity caller,
                              JSONArray feed, FragmentAdminPhotoVerification adminFragment) {
        super();
        this.fragment = fragment;
        this.caller = caller;
        this.feed = feed;
        this.adminFragment = adminFragment;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not tied to an item across feed replacements.
        return position;
    }

    /**
     * Replaces the feed instead of appending to it. pageid is ignored, and false is always
     * returned.
     */
    public boolean addItems(JSONArray newItems, int pageid) throws JSONException {
        feed = newItems;
        notifyDataSetChanged();
        return false;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_admin_profile, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        try {
            // The photo is hidden first so that, if reading the caption or avatar URL throws, a
            // recycled row does not keep showing the previous row's photo.
            holder.imgPost.setVisibility(View.GONE);
            final JSONObject item = feed.getJSONObject(position);
            holder.txtContent.setText(item.getString("media_caption"));

            UIUtils.imageCircular(caller, item.getString("thumb"), holder.profilePicture);

            holder.imgPost.setVisibility(View.VISIBLE);
            UIUtils.image(caller, item.getString("media_picture"), holder.imgPost);

            // Tapping the photo opens it full screen, passing its media_picture URL.
            holder.imgPost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        caller.startActivity(
                                new Intent(caller, BigSingleImageActivity.class)
                                        .putExtra("photoURL", item.getString("media_picture"))
                        );
                    } catch (Exception ignore) {}
                }
            });
            holder.txtUserName.setText(item.getString("nickname"));
            // One listener is shared by the name and the avatar, and both open the profile of this
            // item's uid.
            ProfileClickListener profileClickListener = new ProfileClickListener(
                    caller, item.getString("uid")
            );
            holder.txtUserName.setOnClickListener(profileClickListener);
            holder.profilePicture.setOnClickListener(profileClickListener);

            String genderAge = UIUtils.getGenderIcon(item) + " " + UIUtils.getAge(caller,
                    item.getString("birthday"));
            holder.txtGenderAge.setText(genderAge);

            // The dot shows when last_online is at most 10 minutes ago; for example, 11 minutes
            // hides it.
            if (UIUtils.minutesSince(item.getString("last_online")) > 10) {
                holder.onlineIndicator.setVisibility(View.GONE);
            } else {
                holder.onlineIndicator.setVisibility(View.VISIBLE);
            }

            // Each verdict button sends the same photo fields with its own code: approve sends 1,
            // move to dashboard sends 4, deny sends 3. The final item is captured, so a click acts
            // on the item bound at this point.
            holder.btnApprove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        verifyPhoto(item.getString("media_picture"), item.getString("thumb"),
                                item.getString("media_id"), item.getString("uid"), 1, holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            holder.btnMoveToDashboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        verifyPhoto(item.getString("media_picture"), item.getString("thumb"),
                                item.getString("media_id"), item.getString("uid"), 4, holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            holder.btnDeny.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        verifyPhoto(item.getString("media_picture"), item.getString("thumb"),
                                item.getString("media_id"), item.getString("uid"), 3, holder);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            holder.btnRotate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.toast(caller, "to be implemented... if needed after update");
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            // A row that failed to bind must not act on the photo it showed before.
            holder.btnApprove.setOnClickListener(null);
            holder.btnMoveToDashboard.setOnClickListener(null);
            holder.btnDeny.setOnClickListener(null);
        }
    }

    /**
     * Renders the ImageView's current drawing cache as a full-quality JPEG and uploads it to path
     * in Firebase Storage. It then chains a request for the download URL and shows that URL in a
     * snackbar once the chain succeeds.
     */
    private void replacePhotoInStorage(String path, ImageView image) {

            // Get the data from an ImageView as bytes
            image.setDrawingCacheEnabled(true);
            image.buildDrawingCache();
            Bitmap bitmap = image.getDrawingCache();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] data = baos.toByteArray();

            final StorageReference imageRef = FirebaseStorage.getInstance().getReference().child(path);
            UploadTask uploadTask = imageRef.putBytes(data);

            // The continuation turns the upload task into a download-URL task, so the listener
            // below receives a Uri.
            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    // Continue with the task to get the download URL
                    return imageRef.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    if (task.isSuccessful()) {
                        Uri downloadUri = task.getResult();
                        UIUtils.snack(caller, downloadUri.toString());
                    }
                }
            });

    }

    /**
     * Posts the photo's fields and the verdict code to the admin endpoint. What happens after the
     * reply depends on success and on the code.
     */
    private void verifyPhoto(final String media_picture, String thumb, String media_id,
                               String uid, final int approve,
                               final ViewHolder holder) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("media_id", media_id);
        body.put("media_url", media_picture);
        body.put("thumb", thumb);
        body.put("uid", uid);
        body.put("approve", approve);
        HTTPHandler.instance(caller.getApplicationContext()).post(
                "https://api.service.example/admin_verify_photo",
                body,
                new HTTPResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JSONObject result) {
                        if(result != null) {
                            // Any response that has a body is shown raw as a toast, whether or not
                            // the request succeeded.
                            UIUtils.toast(caller, result.toString());
                        }
                        if (success) {
                            if(approve == 3) {
                                // denied photos are also removed from Firebase storage
                                int start = media_picture.indexOf("profile_pictures");
                                int end = media_picture.indexOf("?alt");
                                String path = media_picture.substring(start, end)
                                        .replace("%2F", "/");
                                FirebaseStorage.getInstance().getReference().child(path).delete()
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                // The list reloads only after the file is gone from
                                                // storage.
                                                fragment.refresh();
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {
                                        // On failure the list is not refreshed, and the toast
                                        // carries the storage error message.
                                        UIUtils.toast(caller, "Konnte Foto nicht aus Firebase löschen: "
                                                + exception.getMessage());
                                    }
                                });
                            } else {
                                fragment.refresh();
                            }
                        }
                    }
                }
        );
    }

    @Override
    public int getItemCount() {
        // A null feed yields zero rows.
        if (feed == null) {
            return 0;
        } else {
            return feed.length();
        }
    }

    /* Holds the views of one admin photo row */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView image;
        public TextView txtContent;
        public ImageView profilePicture;
        public ImageView imgPost;
        public TextView txtUserName;
        public TextView txtPostDate;
        public TextView txtLikes;
        public TextView txtComments;
        public TextView txtGenderAge;
        public View progressSending;
        public View containerComments;
        public TextView txtDistance;
        public View onlineIndicator;
        public View btnNewsFeedItemActions;
        public View btnApprove;
        public View btnDeny;
        public View btnMoveToDashboard;
        public View btnRotate;

        /**
         * Looks up every view of row_admin_profile once per holder; onBindViewHolder uses only
         * some of them.
         */
        public ViewHolder(View item) {
            super(item);
            this.view = item;
            image = item.findViewById(R.id.imgPhotoCover);
            txtContent = item.findViewById(R.id.postContent);
            profilePicture = item.findViewById(R.id.imgProfilePicture);
            imgPost = item.findViewById(R.id.postImage);
            txtUserName = item.findViewById(R.id.txtUserName);
            txtPostDate = item.findViewById(R.id.txtPostDate);
            txtLikes = item.findViewById(R.id.txtLikes);
            txtComments = item.findViewById(R.id.txtComments);
            txtGenderAge = item.findViewById(R.id.txtGenderAge);
            progressSending = item.findViewById(R.id.progressSending);
            containerComments = item.findViewById(R.id.containerComments);
            txtDistance = item.findViewById(R.id.txtDistance);
            onlineIndicator = item.findViewById(R.id.onlineIndicator);
            btnNewsFeedItemActions = item.findViewById(R.id.btnNewsFeedItemActions);
            btnApprove = item.findViewById(R.id.btnApprove);
            btnDeny = item.findViewById(R.id.btnDeny);
            btnMoveToDashboard = item.findViewById(R.id.btnMoveToDashboard);
            btnRotate = item.findViewById(R.id.btnRotate);
        }
    }
}
