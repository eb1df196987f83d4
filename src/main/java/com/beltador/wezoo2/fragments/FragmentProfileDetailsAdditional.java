/*
 * Builds the account settings screen for the signed-in user: a password change dialog, a two-step
 * profile deletion, and a header with the user's thumbnail and nickname. Button clicks open
 * AlertDialogs whose buttons call Firebase Auth or the backend HTTP handler. Their results come
 * back asynchronously as snacks on the host activity. The header is refilled on every resume from
 * app.currentUser, which is fetched first when missing. The inflated root is kept in view so
 * fillUserInfo can look up its widgets, so onCreateView must have run before onResume fills them.
 */
package com.beltador.wezoo2.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.wezoo2.R;
import com.beltador.wezoo2.interfaces.BooleanCallback;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONObject;

public class FragmentProfileDetailsAdditional extends WZFragment {

    public static final String TAG = "ProfileFragmentAdditional";

    /**
     * Input fields of the password dialog that is currently open; they are replaced each time a
     * dialog is inflated, so the OK handler always reads the newest dialog's inputs.
     */
    private EditText pwd1;
    private EditText pwd2;
    private View view;

    /**
     * Decides, right after the validation branches of the OK click, whether that click dismisses
     * the dialog.
     */
    boolean closeDialog = false;
    public JSONObject data;
    /**
     * Static handle to the most recent instance, set in onViewCreated; this class never clears it.
     */
    public static FragmentProfileDetailsAdditional instance;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent and kept in a field so fillUserInfo can reach the header views
        // later.
        view = inflater.inflate(R.layout.fragment_settings_additional, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        instance=this;


        /* Change Password */
        view.findViewById(R.id.btnChangePassword).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getWZActivity());

                builder.setTitle(R.string.changePasswordAlert);

                // A fresh dialog body is inflated on every click, so values typed into an earlier
                // dialog never carry over.
                View alertView = getLayoutInflater(savedInstanceState).inflate(R.layout.change_password_alert, null);
                pwd1 = alertView.findViewById(R.id.pwdInputInit);
                pwd2 = alertView.findViewById(R.id.pwdInputConfirm);

                builder.setView(alertView);
                builder.setIcon(R.drawable.key_change);

                builder.setPositiveButton(R.string.txtOk, null);
                builder.setNegativeButton(R.string.txtCancel, null);

                final AlertDialog dialog = builder.create();

                // The buttons from getButton exist only once the dialog is shown, so the real
                // handlers are attached here. Setting them on the button replaces the default
                // auto-dismiss, which keeps the dialog open after a failed check.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog1) {
                        final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UIUtils.hideKeyboard(view, getWZActivity());

                                /* Nothing has been entered. No password change on an empty password. Just leave. */
                                if (pwd1.getText().length() == 0 || pwd2.getText().length() == 0) {
                                    return;

                                    /* The first is not matching the minimum password length */
                                } else if (pwd1.getText().toString().trim().length() < 6) {
                                    // Only the first field is trimmed and measured. For example, "
                                    // 12345 " trims to "12345", which has length 5, so this snack
                                    // shows and the dialog stays open.
                                    UIUtils.snack(getWZActivity(), getString(R.string.minimum_password));
                                    return;

                                    /* Passwords do match. Everything run as expected. */
                                } else if (pwd1.getText().toString().trim().equals(pwd2.getText().toString().trim())) {
                                    FirebaseUser user = app.mAuth.getCurrentUser();
                                    // The answer closes the dialog, not an earlier change's flag.
                                    closeDialog = false;

                                    // Sends the trimmed first entry. The second entry only had to
                                    // match after trimming, so "secret1 " and "secret1" both set
                                    // "secret1". The current user from app.mAuth must be non-null
                                    // here.
                                    user.updatePassword(pwd1.getText().toString().trim())
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    // On success the dialog closes inside the callback.
                                                    // On failure it stays open with a message so the
                                                    // user can try again.
                                                    if (task.isSuccessful()) {
                                                        UIUtils.snack(getWZActivity(), getString(R.string.passWordChangedHint));
                                                        dialog.dismiss();
                                                        closeDialog = true;
                                                    } else {
                                                        UIUtils.snack(getWZActivity(), getString(R.string.passWordChangedFail));
                                                        closeDialog = false;
                                                    }
                                                }
                                            });
                                    /* Password validation failed. Display the UI hint that the two passwords are not matching. */
                                } else {
                                    UIUtils.snack(getWZActivity(), getString(R.string.passWordChangedNoMatch));
                                    closeDialog = false;

                                }
                                // Runs as soon as the branches above return, before the Firebase
                                // callback fires, so on success the dismissal happens in
                                // onComplete.
                                if (closeDialog == true) {
                                    dialog.dismiss();
                                }
                            }
                        });

                        // Replacing the click listener drops the dialog's built-in dismissal, so
                        // Cancel must dismiss explicitly.
                        final Button cancelBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        cancelBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
                dialog.show();
            }
        });


        /* Delete profile */

        view.findViewById(R.id.btnDeleteMyProfile).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // One account id gets a snack and returns before any confirmation dialog opens.
                if (FirebaseAuth.getInstance().getCurrentUser().getUid().equals("CEL7ZKTzUJSKE9GTgb2iZSpfx262")) {
                    UIUtils.snack(getWZActivity(), "FOLLFOSTEN");
                    return;
                }

                // Deletion needs two confirmations: OK on this dialog builds and shows a second
                // one, and only OK on the second sends the request.
                AlertDialog.Builder builder = new AlertDialog.Builder(getWZActivity());

                builder.setTitle(R.string.profileDeleteAlert2);
                builder.setIcon(R.drawable.ic_warning_black_24dp);
                builder.setPositiveButton(R.string.txtOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(getWZActivity());
                        builder.setTitle(R.string.profileDeleteAlert);
                        builder.setIcon(R.drawable.ic_warning_black_24dp);
                        builder.setPositiveButton(R.string.txtOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {

                                // Asks the backend to delete the profile, passing the current
                                // Firebase uid as a query parameter. Only a successful response
                                // acts; otherwise the user stays signed in and nothing on screen
                                // changes.
                                HTTPHandler.instance(getWZActivity()).get("https://api.wz-backend.example/admin_delete_profile?uid=" + FirebaseAuth.getInstance().getCurrentUser().getUid(), new HTTPResponseHandler() {
                                    @Override
                                    public void onResponse(boolean success, JSONObject response) {
                                        if (success) {
                                            // Each step has its own try block, so a throw from the
                                            // snack (for example, getString on a detached
                                            // fragment) cannot stop the sign-out that follows.
                                            try {
                                                UIUtils.snack(getWZActivity(), getString(R.string.profile_deleted));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            try {
                                                app.signOut(getWZActivity());
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                            // Leaves this screen after sign-out; the null check
                                            // covers a fragment that was already detached when the
                                            // response arrived.
                                            if (getFragmentManager() != null) {
                                                getFragmentManager().popBackStack();
                                            }
                                        }
                                    }
                                });
                            }
                        });
                        builder.setNegativeButton(R.string.txtCancel, null);
                        builder.create().show();
                    }
                });
                builder.setNegativeButton(R.string.txtCancel, null);
                builder.create().show();
            }
        });

        hideTabs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refills on every resume, so a picture or nickname changed elsewhere shows up on return.
        fillUserInfo();

        getWZActivity().trackScreen("UserProfileDetailsAdditional");
    }

    /**
     * Fills the picture and nickname from data.thumb and data.nickname of app.currentUser. When
     * nothing is cached, it asks the app to refresh, and on a true result calls itself again to
     * read the new data. On false it shows the activity's network error instead.
     */
    private void fillUserInfo() {
        if (app.currentUser != null) {
            // A missing data, thumb or nickname key throws JSONException, which is only printed;
            // the picture may already be set when the nickname lookup fails.
            try {
                UIUtils.imageCircular(getContext(), app.currentUser.getJSONObject("data").getString("thumb"), (ImageView) view.findViewById(R.id.imgProfilePicture));
                ((TextView) view.findViewById(R.id.txtUserName)).setText(app.currentUser.getJSONObject("data").getString("nickname"));


            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            app.refreshUserInfo(new BooleanCallback() {
                @Override
                public void result(boolean result) {
                    if (result) {
                        fillUserInfo();
                    }
                    else{
                        getWZActivity().showNetworkError();
                    }
                }
            });
        }
    }

    @Override
    public void refresh() {
        super.refresh();

        // Also refreshes the enclosing fragment. The cast needs any parent to be a
        // FragmentProfile, or it throws ClassCastException.
        if (getParentFragment() != null) {
            // refresh the parent profile fragment
            ((FragmentProfile) getParentFragment()).refresh();
        }
    }

}
