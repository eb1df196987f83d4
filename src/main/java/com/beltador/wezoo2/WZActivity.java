/*
 * Base activity for the app's screens. onCreate installs the Iconics layout factory before
 * AppCompat's own setup, keeps the WZApp instance and its analytics tracker, and colours the
 * status bar; attachBaseContext wraps the context for Calligraphy fonts. takePicture stores a
 * callback and opens the EasyImage chooser. onActivityResult passes picked files to
 * onPhotosReturned, which records the path and starts a crop that overwrites that file, and the
 * crop result then hands the path to the stored callback. enforceTnC shows a terms dialog that
 * comes back when dismissed until the user accepts or confirms deletion.
 */
package com.beltador.wezoo2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.beltador.wezoo2.interfaces.BooleanCallback;
import com.beltador.wezoo2.interfaces.StringCallback;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mikepenz.iconics.context.IconicsLayoutInflater2;
import com.roughike.bottombar.BottomBar;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WZActivity extends AppCompatActivity {
    private static final String TAG = "WZActivity";
    /**
     * Checkbox of the dialog built by the latest enforceTnC call; the Proceed handler reads it at
     * click time.
     */
    private CheckBox tncCheckBox;
    public boolean menuIconsHidden;
    /**
     * Cleared to null on a picker error or a cancelled crop, and passed to pictureCallback once a
     * crop succeeds.
     */
    public String postImage; //this is set by take_picture action
    public WZApp app;
    private Tracker gaTracker;
    /**
     * Looked up again in every onResume; findViewById gives null when the current layout has no
     * R.id.bottomBar.
     */
    public BottomBar bottomBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must come before super.onCreate, where AppCompat would otherwise install its own
        // inflater factory. Handing the delegate to IconicsLayoutInflater2 keeps AppCompat's view
        // inflation in the chain.
        LayoutInflaterCompat.setFactory2(getLayoutInflater(),
                new IconicsLayoutInflater2(this.getDelegate()));
        super.onCreate(savedInstanceState);
        app = (WZApp) getApplication();
        // May be null; trackScreen checks for that.
        gaTracker = app.getDefaultTracker();

        final Window win = getWindow();
        // The status bar colour takes effect only when translucent status is cleared and the
        // window draws the system bar backgrounds.
        win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Set new status bar color that matches your app theme, just make sure to pick
        // a lighter/darker shade based on your desired color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, hence the version check.
            win.setStatusBarColor(ContextCompat.getColor(this, R.color.status_back_bg_color));
        }

    }

    /**
     * Sends a screen view under the given name. Exceptions from the tracker are swallowed, so
     * analytics cannot break the calling screen.
     */
    public void trackScreen(String screen) {
        if (gaTracker != null) {
            try {
                gaTracker.setScreenName(screen);
                gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
            } catch (Exception e) {

            }
        }
    }

    /**
     * Event hits always use the category Action with the given action name.
     */
    public void trackEvent(String action) {
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction(action)
                .build());
    }

    public void layout(int layout) {
        setContentView(layout);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bottomBar = findViewById(R.id.bottomBar);

    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Stores the flag and invalidates the options menu, so the menu is rebuilt with the new value.
     */
    public void hideMenuIcons(boolean hidden) {
        menuIconsHidden = hidden;

        //invalidate the menu (this will call onCreateOptionsMenu() again)
        invalidateOptionsMenu();
    }

    public void showNetworkError() {
        UIUtils.snack(this, getString(R.string.network_error));
    }

    /**
     * Starts as a no-op, so a crop result arriving before any takePicture call can still invoke it
     * without a null check.
     */
    @NonNull
    private StringCallback pictureCallback = result -> {
    };

    /**
     * The callback is stored right after the chooser launches; results arrive later through
     * onActivityResult, by which time it is in place. It fires only after the crop step, not when
     * the image is picked.
     */
    public void takePicture(StringCallback callback) {
        EasyImage.configuration(this)
                .setImagesFolderName("WeZoo")
                .setAllowMultiplePickInGallery(false);
        EasyImage.openChooserWithGallery(this, getString(R.string.take_photo), 0);
        pictureCallback = callback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful crop calls the callback, and any other OK result goes to EasyImage. A crop
        // that did not return OK clears postImage without calling the callback.
        if (resultCode == RESULT_OK) {
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                result.getUri();
                // The crop wrote its output over the picked file, so postImage, set before
                // cropping, already names the cropped image.
                pictureCallback.result(postImage);
            } else {
                EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                    @Override
                    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                        //Some error handling
                        UIUtils.snack(WZActivity.this, getString(R.string.error_take_photo));
                        // A picker error shows a snack and clears the path; the callback is not
                        // called.
                        postImage = null;
                    }

                    @Override
                    public void onImagesPicked(@NonNull List<File> imageFiles, EasyImage.ImageSource source, int type) {
                        onPhotosReturned(imageFiles);
                    }
                });
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            postImage = null;
        }

    }

    public void onPhotosReturned(List<File> returnedPhotos) {
        // Only the first returned file is used, matching the single-pick setting from takePicture.
        postImage = returnedPhotos.get(0).getAbsolutePath();

        //crop the selected photo in place
        Uri source = Uri.parse("file://" + returnedPhotos.get(0).getAbsolutePath());
        CropImage.activity(source)
                .setOutputUri(source)
                .setFixAspectRatio(false)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setAspectRatio(1, 1)
                .start(this);
    }

    /**
     * Shows the terms dialog and reports through callback: true after ticking the checkbox and
     * pressing Proceed, false after confirming deletion from Cancel. The hasAcceptedTnC preference
     * records the answer and decides whether a dismissed dialog comes back.
     */
    protected void enforceTnC(BooleanCallback callback) {
        final AlertDialog.Builder terms_conds_dialog = new AlertDialog.Builder(this);
        View customTnCDialogView = getLayoutInflater().inflate(R.layout.terms_and_conditions, null);

        tncCheckBox = customTnCDialogView.findViewById(R.id.checkBoxTnC);

        terms_conds_dialog.setView(customTnCDialogView);
        // Placeholder listeners make the builder create both buttons. The real handlers are
        // attached in onShow, because clicks routed through the builder's listeners always close
        // the dialog.
        terms_conds_dialog.setPositiveButton(R.string.txtTnCConfirmProceed, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //do nothing, handled later
            }
        });
        terms_conds_dialog.setNegativeButton(R.string.txtCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing, handled later
            }
        });
        //do not let the dialog dismiss if negative or positive button was clicked
        final AlertDialog alertDialog = terms_conds_dialog.create();
        // Runs on each show, including re-shows from the dismiss listener, and replaces the click
        // handlers of both buttons every time.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        //check if checkbox was checked, if yes dismiss the dialog and tell the server that user accepted the tnc
                        //dismiss the dialog is done only in this listener
                        if (tncCheckBox.isChecked()) {
                            // Setting hasAcceptedTnC to true here is what stops the dismiss
                            // listener from showing the dialog again.
                            dialog.dismiss();
                            app.setPrefBool("hasAcceptedTnC", true);
                            callback.result(true);

                            //update profile, tell the server that user accepted tnc
                            JSONObject hasAcceptedTnCNode = new JSONObject();

                            try {
                                // The server is told accepted_tnc 1 after the callback has already
                                // run. Its answer is only logged, so a failed post leaves the
                                // local acceptance unchanged.
                                hasAcceptedTnCNode.put("accepted_tnc", 1);
                                HTTPHandler.instance(getApplicationContext()).post(
                                        "https://api.app-backend.example/update_profile", hasAcceptedTnCNode, new HTTPResponseHandler() {
                                            @Override
                                            public void onResponse(boolean success, JSONObject response) {
                                                Log.v(TAG, "user accepted TnC: " + success + " accepted_tnc:1");
                                            }
                                        });

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        } else {
                            //if the checkbox wasn't checked, ask the user to confirm the TnC
                            showToast();
                        }
                    }
                });
                //handle clicking on negative button - show an alert dialog
                Button b2 = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //ask whether the profile should be deleted; OK deletes it
                        AlertDialog.Builder deleteAlertDialog = new AlertDialog.Builder(WZActivity.this);
                        deleteAlertDialog.setTitle(R.string.profileDeleteAlert);
                        deleteAlertDialog.setIcon(R.drawable.ic_warning_black_24dp);
                        deleteAlertDialog.setPositiveButton(R.string.txtOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                app.setPrefBool("hasAcceptedTnC", false);
                                // The dismiss listener is removed first; with hasAcceptedTnC
                                // false, it would otherwise show the terms dialog again right
                                // after this dismiss.
                                alertDialog.setOnDismissListener(null);
                                alertDialog.dismiss();
                                callback.result(false);
                            }
                        });
                        // A null listener just closes the confirmation and leaves the terms dialog
                        // up.
                        deleteAlertDialog.setNegativeButton(R.string.txtCancel, null);
                        deleteAlertDialog.create().show();
                    }
                });

            }

        });

        //show the dialog
        alertDialog.show();
        //show the dialog again whenever it is dismissed before the tnc are accepted
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isFinishing() && !app.getPrefBool("hasAcceptedTnC", false)) {
                    alertDialog.show();
                }
            }
        });
        //give both buttons the layout weight 10
        Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positive.getLayoutParams();
        layoutParams.weight = 10;
        positive.setLayoutParams(layoutParams);
        negative.setLayoutParams(layoutParams);

    }

    private void showToast() {
        // Shown when Proceed is pressed without ticking the checkbox; the dialog stays open.
        Toast.makeText(WZActivity.this, getString(R.string.txtTnCConfirmationRequired), Toast.LENGTH_LONG).show();
    }



    /**
     * Empty hooks: calling them on this class does nothing unless a subclass overrides them.
     */
    public void refresh() {
    }
    public void updateLocation(double lng, double lat) {
    }
}
