/*
 * Shows the signed-in user a short verification code and lets them take a camera photo that is
 * uploaded together with that code. Tapping the send button opens the camera through EasyImage.
 * The result comes back through onActivityResult, which passes the picked files to
 * onPhotosReturned. That method stores the first path in postImage and calls sendPhoto, which
 * scales the image and posts it with the same code. On success a thank-you dialog appears, and
 * confirming it pops this fragment off the back stack.
 */
package com.beltador.wezoo2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.interfaces.ConfirmCallback;
import com.beltador.wezoo2.utils.ScalingUtilities;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class FragmentVerifyProfile extends WZFragment {
    public static final String TAG = "FragmentVerifyProfile";
    /**
     * Root view kept so that sendPhoto and its network callback can find the send button after
     * onViewCreated has returned.
     */
    private View view;

    /**
     * Absolute path of the photo waiting to upload, or null when there is none. sendPhoto does
     * nothing while it is null, and it is cleared after a successful upload or a picker error.
     */
    private String postImage = null;

    /**
     * Drops the arguments without passing them to the superclass, so getArguments() stays null for
     * this fragment.
     */
    @Override
    public void setArguments(Bundle args) {
    }

    public FragmentVerifyProfile() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_verify_profile, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Slides the bottom bar away on this screen; this does nothing when the host activity has
        // no bottom bar.
        hideTabs();


        TextView txtVerifyCode = view.findViewById(R.id.txtVerifyCode);
        txtVerifyCode.setText(generateCode());


        view.findViewById(R.id.btnSendVerificationPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Photos go into a gallery folder named WeZoo, and only single picks are allowed.
                // The 0 is the type value EasyImage hands back to the picker callbacks, which
                // ignore it.
                EasyImage.configuration(getContext())
                        .setImagesFolderName("WeZoo")
                        .setAllowMultiplePickInGallery(false);

                EasyImage.openCamera(FragmentVerifyProfile.this, 0);
            }
        });


    }

    // Verification code shown to the user: first five characters of the Firebase uid, or a fallback
    private String generateCode() {

        // The same code is shown on screen and sent with the upload, so the two match as long as
        // the same user stays signed in. With no signed-in user, getCurrentUser() returns null.
        // That exception, like a uid shorter than five characters, is caught and the fixed
        // fallback is returned. Example: uid "k9xQ2abc" gives "K9XQ2".
        try {
            return FirebaseAuth.getInstance().getCurrentUser().getUid().substring(0, 5).toUpperCase();
        } catch (Exception e) {
            return "W3ZUH";
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports this screen to the host activity under the name VerifyMyProfile.
        getWZActivity().trackScreen("VerifyMyProfile");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        EasyImage.handleActivityResult(requestCode, resultCode, data, getWZActivity(), new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {

                // A picker error clears postImage so a later sendPhoto cannot upload a stale path.
                UIUtils.snack(getWZActivity(), getString(R.string.error_take_photo));
                postImage = null;
            }

            @Override
            public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                onPhotosReturned(imageFiles);
            }
        });

    }

    @Override
    public void onPhotosReturned(List<File> imageFiles) {
        super.onPhotosReturned(imageFiles);

        // Only the first file is used, since multiple picking is turned off before the camera
        // opens.
        postImage = imageFiles.get(0).getAbsolutePath();
        sendPhoto();
    }

    private void sendPhoto() {

        if (postImage != null) {
            showLoadingBar();

            // The send button is hidden during the upload so a second one cannot start; it
            // reappears only on failure.
            view.findViewById(R.id.btnSendVerificationPhoto).setVisibility(View.GONE);

            // The scaled copy, not the original file, is what gets uploaded; 640 is passed as the
            // size argument.
            String scaledImage = ScalingUtilities.scaleImageForUpload(getContext(), postImage, 640);

            HTTPHandler.instance(getContext()).sendVerificationPhoto(scaledImage, generateCode(), new HTTPResponseHandler() {
                @Override
                public void onResponse(boolean success, JSONObject response) {
                    hideLoadingBar();
                    if (success) {
                        // postImage is cleared only on success, so a repeated sendPhoto call then
                        // does nothing. On failure the path is kept and the button comes back so
                        // the user can try again.
                        postImage = null;
                        UIUtils.showDialog(getWZActivity(), R.string.thank_you_for_verifying, new ConfirmCallback() {
                            @Override
                            public void execute() {
                                getWZActivity().getSupportFragmentManager().popBackStack();
                            }
                        });

                    } else {


                        view.findViewById(R.id.btnSendVerificationPhoto).setVisibility(View.VISIBLE);

                        UIUtils.snack(getWZActivity(), getString(R.string.network_error));

                    }
                }
            });
        }


    }


}
