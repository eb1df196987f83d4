/*
 * Shows the signed-in user's own profile and lets them edit it. refresh() sends two GET requests
 * keyed by the Firebase uid: one fills the feed list and profile text views through fillProfile,
 * the other fills the preference chips through fillSexualPrefs. The preference array is stored in
 * preferenceAdapter.feed, which both the selection dialog and fillPrefChips read; any change the
 * adapter reports rebuilds the chips, and onStop posts flagged changes back. Editing the about-me
 * text POSTs it, and a picked photo is kept in postImage, scaled to two sizes, uploaded, then
 * followed by a refresh().
 */
package com.beltador.wezoo2.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.adapter.NewsAdapter;
import com.beltador.wezoo2.adapter.PreferenceAdapter;
import com.beltador.wezoo2.utils.ScalingUtilities;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.beltador.wezoo2.widget.HorizontalFlowLayout;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class FragmentMyProfile extends WZFragment {
    public static final String TAG = "FragmentMyProfile";
    /**
     * Backs the selection dialog and, through its feed, the chip row; it is null until
     * onViewCreated runs, so updateRemotePrefs and the fill methods rely on that order.
     */
    public PreferenceAdapter preferenceAdapter;
    public NewsAdapter newsAdapter;
    private View view;
    private NestedScrollView scrollView;
    private TextView txtUserName, txtDistance, txtGenderAge, txtAboutMe, txtMyPrefs, txtUserPhotos;
    private EditText txtStatusUpdate;
    HorizontalFlowLayout prefContainer;
    /**
     * Absolute path of the photo last returned by the picker; it is cleared after a successful
     * upload or a picker error, and kept after a failed upload.
     */
    private String postImage;

    @Override
    public void setArguments(Bundle b)
    {
        super.setArguments(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The first inflated view is cached and returned again when the view is recreated, but
        // onViewCreated still runs each time, so listeners and the preference adapter are set up
        // anew.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_myprofile, null);
        return view;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        //init vars
        scrollView = v.findViewById(R.id.prefscroller);
        prefContainer = v.findViewById(R.id.prefChips);
        // A fresh adapter replaces any earlier one, so chips and dialog always share this instance
        // from here on.
        preferenceAdapter = new PreferenceAdapter(getContext(), R.layout.row_mypref, getWZActivity());
        preferenceAdapter.setOnDataChangeListener(new PreferenceAdapter.OnDataChangeListener() {
            @Override
            public void onDataChanged() {
                try {
                    // Passing null makes fillPrefChips rebuild from preferenceAdapter.feed, the
                    // array the adapter has just changed.
                    fillPrefChips(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        txtUserName = v.findViewById(R.id.txtUserName);
        txtDistance = v.findViewById(R.id.txtDistance);
        txtGenderAge = v.findViewById(R.id.txtGenderAge);
        txtAboutMe = v.findViewById(R.id.txtAboutMe);
        txtMyPrefs = v.findViewById(R.id.txtMyPrefs);
        txtUserPhotos = v.findViewById(R.id.txtUserPhotos);
        txtStatusUpdate = v.findViewById(R.id.txtStatusUpdate);

        //take photo handler
        txtUserPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gallery picks are limited to one file. Request type 0 routes the result back
                // through onActivityResult of this fragment.
                EasyImage
                        .configuration(getContext())
                        .setImagesFolderName("WeZoo")
                        .setAllowMultiplePickInGallery(false);
                EasyImage.openChooserWithGallery(FragmentMyProfile.this, getString(R.string.take_photo), 0);
            }
        });

        //choose preferences DialogBox
        txtMyPrefs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //change icon
                if (txtMyPrefs.getTag().equals(R.string.prefSelectionClosed)) {
                    txtMyPrefs.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_black_24dp, 0, 0, 0);
                    txtMyPrefs.setTag(R.string.prefSelectionOpen);
                } else {
                    txtMyPrefs.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_black_24dp, 0, 0, 0);
                    txtMyPrefs.setTag(R.string.prefSelectionClosed);
                }
                // The dialog opens on every click; only the icon and the tag alternate.
                showPrefSelectionDialog();
            }
        });

        //edit AboutMe textview
        txtAboutMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the read-only label for the edit box; the edit box's own click reverses
                // the swap.
                txtStatusUpdate.setVisibility(View.VISIBLE);
                txtAboutMe.setVisibility(View.GONE);
            }
        });
        //send status post
        txtStatusUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the edit box submits it. Empty text sends nothing but still hides the
                // box.
                JSONObject params = new JSONObject();
                if (txtStatusUpdate.getText().length() > 0) {
                    try {
                        params.put("about_me", txtStatusUpdate.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String url = "https://api.profile-app.example/update_profile?uid=" + FirebaseAuth.getInstance().getCurrentUser().getUid();
                    HTTPHandler.instance(WZFragment.app).post(url, params, new HTTPResponseHandler() {
                        @Override
                        public void onResponse(boolean success, JSONObject data) {
                            if (success) {
                                Toast.makeText(getWZActivity(), R.string.aboutme_update_hint, Toast.LENGTH_SHORT).show();
                                // The label changes only after the server confirms, and uses
                                // whatever the box holds when the response arrives.
                                txtAboutMe.setText(txtStatusUpdate.getText().toString());
                            }
                        }
                    });
                }
                // These run right away, before any response, so the label shows the old text until
                // the post succeeds.
                txtStatusUpdate.setVisibility(View.GONE);
                txtAboutMe.setVisibility(View.VISIBLE);
            }
        });
        refresh();
    }

    public void fillSexualPrefs(JSONArray prefs) {
        try {
            // Storing the array in the adapter lets the dialog and later chip rebuilds without an
            // argument work on the same data.
            preferenceAdapter.feed = prefs;
            fillPrefChips(prefs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fillProfile(JSONObject response) {
        try {
            // Each call builds a new layout manager and NewsAdapter, so every refresh replaces the
            // whole feed list.
            RecyclerView feedList = view.findViewById(R.id.feedList);
            feedList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            newsAdapter = new NewsAdapter(getContext(), getWZActivity(), response.getJSONObject("data").getJSONArray("feed"));
            newsAdapter.app = this.app;
            feedList.setAdapter(newsAdapter);

            JSONObject data = response.getJSONObject("data");
            // Each getString throws JSONException when its key is missing; the catch below then
            // leaves all later fields unset.
            if (data.getString("nickname").isEmpty()) {
                txtUserName.setText(getString(R.string.fallback_username));
            } else {
                txtUserName.setText(data.getString("nickname"));
            }
            //set Profilepicture
            UIUtils.imageCircular(getContext(), data.getString("picture"), (ImageView) view.findViewById(R.id.imgProfilePicture));
            //set distance
            if (!data.getString("distance").isEmpty()) {
                txtDistance.setText(UIUtils.getDisplayDistanceShort(getContext(), data.getString("distance")));
            } else {
                txtDistance.setText(R.string.distance_fallback_str);
            }
            // Age in whole years computed from the birthday string.
            long age = UIUtils.timeSinceInYrs(data.getString("birthday"));

            //set icon + age
            if (data.getInt("gender") == 0) {
                txtGenderAge.setText(String.format(getContext().getString(R.string.male_gender_age), age));
            } else {
                txtGenderAge.setText(UIUtils.getGenderIcon(data) + age);
            }

            //set about me
            if (data.getString("about_me").isEmpty() || data.getString("about_me").equals("null")) {
                txtAboutMe.setText(R.string.post_aboutme_hint);
            } else {
                txtAboutMe.setText(data.getString("about_me"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending preference edits are pushed whenever the fragment stops, not when the dialog
        // closes.
        updateRemotePrefs();
    }

    @Override
    public void refresh() {
        // Two independent requests follow, and each hides the loading bar when it answers, so the
        // bar goes away with the first response, not the last.
        super.refresh(); loadingBar.setVisibility(View.VISIBLE);
        //get feeds
        String url = "https://api.profile-app.example/profile?feed=1&uid=" + FirebaseAuth.getInstance().getCurrentUser().getUid();
        HTTPHandler.instance(this.app).get(url, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                if (success) {
                    fillProfile(response);
                }
                // Bar and swipe refresher are reset even on failure, so a failed load leaves the
                // old content shown.
                FragmentMyProfile.this.loadingBar.setVisibility(View.GONE);
                if (refresher != null)
                    refresher.setRefreshing(false);
            }
        });

        //get preferences for chips
        String prefUrl = "https://api.profile-app.example/sexual_preferences?uid=" + FirebaseAuth.getInstance().getCurrentUser().getUid();
        HTTPHandler.instance(this.app).get(prefUrl, new HTTPResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject response) {
                try {
                    if (success) {
                        fillSexualPrefs(response.getJSONArray("data"));
                    }
                    FragmentMyProfile.this.loadingBar.setVisibility(View.GONE);
                    if (refresher != null && refresher.isRefreshing())
                        refresher.setRefreshing(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        //reset preference dialog icon
        txtMyPrefs.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_black_24dp, 0, 0, 0);
        txtMyPrefs.setTag(R.string.prefSelectionClosed);
        //hide tabs
        hideTabs();
    }

    //serverside changes
    public void updateRemotePrefs() {
        // Without the adapter's flag no requests are made, so unchanged preferences cost nothing.
        if (!preferenceAdapter.isNeedsUpdate())
            return;

        // Sends one POST per item that carries sexual_preference_active. The needs-update flag is
        // cleared first and set again by any post that fails, so a failed change is sent again.
        preferenceAdapter.setNeedsUpdate(false);
        // Only items that carry sexual_preference_active are sent, each as the full JSON object in
        // the request body.
        for (int i = 0; preferenceAdapter.getCount() > i; i++) {
            final JSONObject preference = preferenceAdapter.getItem(i);
            if (preference.has("sexual_preference_active")) {
                HTTPHandler.instance(getContext())
                        .post("https://api.profile-app.example/sexual_preference", preference, new HTTPResponseHandler() {
                            @Override
                            public void onResponse(boolean success, JSONObject data) {
                                if (!success) {
                                    preferenceAdapter.setNeedsUpdate(true);
                                }
                            }
                        });
            }
        }
    }

    public void showPrefSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Both buttons only make the preferences label visible again; the preferences themselves
        // change inside the adapter.
        builder.setPositiveButton(getString(R.string.txtOk), new DialogInterface.OnClickListener() {
            //show preferences button again
            @Override
            public void onClick(DialogInterface dialog, int which) {
                txtMyPrefs.setVisibility(View.VISIBLE);
            }
        });
        builder.setNegativeButton(getString(R.string.txtCancel), new DialogInterface.OnClickListener() {
            //show preferences button again
            @Override
            public void onClick(DialogInterface dialog, int which) {
                txtMyPrefs.setVisibility(View.VISIBLE);
            }
        });
        // No item listener is given, so the dialog itself reacts to no item taps.
        builder.setAdapter(preferenceAdapter, null);
        builder.show();
    }

    private void fillPrefChips(JSONArray prefs) throws Exception {
        // Chips are always rebuilt from scratch, so earlier chips never linger after a change.
        prefContainer.removeAllViews();
        if (prefs == null)
            prefs = preferenceAdapter.feed;
        // Walks the array from its last element to its first, so chips are added in reverse array
        // order.
        for (int i = prefs.length() - 1; i >= 0; i--) {
            final JSONObject preference = prefs.getJSONObject(i);
            // A chip appears if the item is active ("1") or already has a user preference id other
            // than "null"; an item with active "0" and id "12" still gets a chip.
            if ((preference.has("sexual_preference_active") && preference.getString("sexual_preference_active").equals("1")) ||
                    (preference.has("user_sexual_preference_id") && !preference.getString("user_sexual_preference_id").equals("null"))) {
                final View row = LayoutInflater.from(getContext()).inflate(R.layout.pref_chip, null);
                TextView title = row.findViewById(R.id.txtPrefChip);
                title.setVisibility(View.VISIBLE);
                title.setText(preference.getString("caption"));
                row.findViewById(R.id.imgPrefChipRemove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deactivates in the adapter and removes the chip at once; the server
                        // hears of it only on the next updateRemotePrefs.
                        preferenceAdapter.updatePref(preference, false);
                        prefContainer.removeView(row);
                    }
                });
                prefContainer.addView(row);
            }
        }

        // Scrolls to the bottom after the rebuild so the chip area stays in view.
        UIUtils.scrollViewToBottom(scrollView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EasyImage turns the activity result into a callback; an error shows a snackbar and drops
        // any earlier path.
        EasyImage.handleActivityResult(requestCode, resultCode, data, getWZActivity(), new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                UIUtils.snack(getWZActivity(), getString(R.string.error_take_photo));
                postImage = null;
            }

            @Override
            public void onImagesPicked(List<File> imagesFiles, EasyImage.ImageSource source, int type) {
                onPhotosReturned(imagesFiles);
            }
        });
    }

    @Override
    public void onPhotosReturned(List<File> returnedPhotos) {
        super.onPhotosReturned(returnedPhotos);
        // Only the first returned file is used, matching the single-pick setting.
        postImage = returnedPhotos.get(0).getAbsolutePath();
        sendProfilePhoto();
    }

    private void sendProfilePhoto() {
        if (postImage != null) {
            showLoadingBar();
            // Two scaled copies of the same photo, one with parameter 640 and one with 320, are
            // uploaded together as the profile image.
            String imageLarge = ScalingUtilities.scaleImageForUpload(getContext(), postImage, 640);
            String imageSmall = ScalingUtilities.scaleImageForUpload(getContext(), postImage, 320);
            HTTPHandler.instance(getContext()).sendPhotoAsProfileImage(imageLarge, imageSmall, new HTTPResponseHandler() {
                @Override
                public void onResponse(boolean success, JSONObject data) {
                    hideLoadingBar();
                    // Success clears the path and reloads the profile so the new picture shows;
                    // failure keeps the path and only reports a network error.
                    if (success) {
                        postImage = null;
                        refresh();
                    } else {
                        UIUtils.snack(getWZActivity(), getString(R.string.network_error));
                    }
                }
            });
        }
    }

}
