/*
 * Runs sign-up as a chain of fragment steps in one container: birthday, photo, location, then
 * account details. Each step's callback stores its answer in a field of this activity and opens
 * the next step. The last callback calls startRegistration, which first creates a Firebase
 * email/password account and, only if that succeeds, uploads the JSON profile plus two scaled
 * copies of the photo to the backend. A backend success leads to the terms dialog from WZActivity:
 * accepting opens LoginRegActivity, while declining asks the backend to delete the profile.
 * Emptying the fragment back stack closes the activity.
 */
package com.beltador.wezoo2;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ProgressBar;

import com.beltador.wezoo2.fragments.FragmentRegistrationAccountInfo;
import com.beltador.wezoo2.fragments.FragmentRegistrationBirthday;
import com.beltador.wezoo2.fragments.FragmentRegistrationLocation;
import com.beltador.wezoo2.fragments.FragmentRegistrationPhoto;
import com.beltador.wezoo2.fragments.FragmentRegistrationSelector;
import com.beltador.wezoo2.fragments.WZFragment;
import com.beltador.wezoo2.interfaces.AccountDataCallback;
import com.beltador.wezoo2.interfaces.IntCallback;
import com.beltador.wezoo2.interfaces.LocationCallback;
import com.beltador.wezoo2.interfaces.PhotoCallback;
import com.beltador.wezoo2.interfaces.StringCallback;
import com.beltador.wezoo2.utils.ScalingUtilities;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Implements Serializable because the step callbacks are lambdas that capture this activity and
 * are stored in fragment arguments with putSerializable. The two view fields are transient, so
 * Java serialization skips them.
 */
public class RegisterAccountTypeActivity extends WZActivity implements Serializable {
    /**
     * Keys of the JSON object that startRegistration builds and sends to the backend.
     */
    private static final String PREFS_DATA_KEY = "prefs";
    private static final String LATITUDE_DATA_KEY = "lat";
    private static final String LONGITUDE_DATA_KEY = "lng";
    private static final String SEXUALITY_DATA_KEY = "sexuality";
    private static final String GENDERSEARCH_DATA_KEY = "profile_looking_for_gender";
    private static final String GENDER_DATA_KEY = "gender";
    private static final String GENDER2_DATA_KEY = "gender2";
    private static final String BDAY_DATA_KEY = "birthday";
    private static final String BDAY2_DATA_KEY = "birthday2";
    private static final String LOCATIONNAME_DATA_KEY = "location_name";
    private static final String NICKNAME_DATA_KEY = "nickname";
    private static final String EMAIL_DATA_KEY = "email";
    private static final String PWD_DATA_KEY = "pwd";
    private static final String ABOUTME_DATA_KEY = "about_me";
    private static final String LOCALE_DATA_KEY = "locale";
    private static final String TAG = "RegisterAccountTypeActivity";

    /**
     * Progress indicator shown while the Firebase and backend calls run, and hidden again on both
     * the success and the failure path.
     */
    transient private ProgressBar progressBar;
    transient private View bottomBar;

    /**
     * Answers written by the step callbacks in onCreate and read by startRegistration. No step in
     * this activity sets the second gender or birthday, so they are sent as -1 and null.
     */
    private int accountGender = -1;
    private int accountType;
    private int accountLookingFor = 0;
    private int accountGender2 = -1;
    private String accountBirthday = null;
    private String accountBirthday2 = null;
    private String accountNickname = null;
    private String accountEmail = null;
    private String accountPassword = null;
    private String accountAbout = null;
    private String accountLocale = null;
    private double accountLng, accountLat;
    /**
     * Results of scaleImageForUpload, kept in fields so the asynchronous Firebase callback can
     * hand them to createUserWithImage.
     */
    private String thumbScaled;
    private String pictureScaled;
    private String accountPhoto = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_type);
        trackScreen("UserRegistration");

        progressBar = findViewById(R.id.progressBar);
        bottomBar = findViewById(R.id.regBottomBar);
        bottomBar.setVisibility(View.GONE);

        // Fixed values for this flow: type 0, own gender 1, looking for gender 2. Gender and
        // looking-for go into the JSON as they are; accountType is not put into it.
        accountType = 0;
        accountGender = 1;
        accountLookingFor = 2;

        // load previous choice for gender select
        app.getPrefInt("genderSelect", accountLookingFor);

        // The nesting makes the order strict: each step opens only from inside the previous step's
        // callback, so startRegistration runs only after all four steps have answered.
        showBirthdaySelect(R.string.accountBirthday, R.string.accountBirthdayDesc, birthday -> {
            accountBirthday = birthday;
            // The photo step reports a full and a thumbnail location, but only the full one is
            // kept. Both uploaded sizes are later scaled from it.
            showPhotoSelect(R.string.accountPhoto, R.string.accountPhotoDesc, (url, thumbUrl) -> {
                accountPhoto = url;
                showLocationSelect(R.string.accountLocation, R.string.accountLocationDesc, (lng, lat) -> {
                    accountLng = lng;
                    accountLat = lat;
                    showAccountData(R.string.accountDetails, R.string.accountDetailsDesc, (nickname, email, pwd, allow, about, locale) -> {
                        accountNickname = nickname;
                        accountEmail = email;
                        accountPassword = pwd;
                        accountAbout = about;
                        accountLocale = locale;

                        startRegistration();
                    });
                });
            });
        });

        // Every step adds a back-stack entry. Pressing back on the birthday step pops the only
        // remaining entry, the count reaches zero, and the activity finishes instead of leaving
        // reg_container empty.
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                            finish();
                        }
                    }
                });
    }

    /**
     * Builds the profile JSON and scales the photo first, then runs two remote steps in order:
     * Firebase account creation, then the backend upload. The inner callbacks capture input for
     * that upload.
     */
    private void startRegistration() {
        progressBar.setVisibility(View.VISIBLE);

        JSONObject input = new JSONObject();
        try {
            input.put(GENDER_DATA_KEY, accountGender);
            // Sexuality is always sent as 2, whatever the steps answered.
            input.put(SEXUALITY_DATA_KEY, 2);
            input.put(GENDERSEARCH_DATA_KEY, accountLookingFor);
            input.put(GENDER2_DATA_KEY, accountGender2);
            input.put(BDAY_DATA_KEY, accountBirthday);
            input.put(BDAY2_DATA_KEY, accountBirthday2);
            // The same photo is scaled twice, with 640 for the main picture and 320 for the
            // thumbnail. Both results go to createUserWithImage beside the JSON, not inside it.
            pictureScaled = ScalingUtilities.scaleImageForUpload(getApplicationContext(), accountPhoto, 640);
            thumbScaled = ScalingUtilities.scaleImageForUpload(getApplicationContext(), accountPhoto, 320);
            input.put(LATITUDE_DATA_KEY, accountLat);
            input.put(LONGITUDE_DATA_KEY, accountLng);
            input.put(NICKNAME_DATA_KEY, accountNickname);
            input.put(PWD_DATA_KEY, accountPassword);
            input.put(EMAIL_DATA_KEY, accountEmail);
            input.put(ABOUTME_DATA_KEY, accountAbout);
            input.put(LOCALE_DATA_KEY, accountLocale);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // hide the customer info form while registering
        findViewById(R.id.containerCustomerInfo).setVisibility(View.GONE);
        // The Firebase account must exist before the backend call, because the decline path below
        // reads the current Firebase user's uid for its delete request.
        app.mAuth.createUserWithEmailAndPassword(accountEmail, accountPassword).addOnCompleteListener(RegisterAccountTypeActivity.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // Only a successful Firebase sign-up reaches the backend; a Firebase failure sends
                // no backend request at all.
                if (task.isSuccessful()) {
                    //successful, send auth info to webapp and login
                    HTTPHandler.instance(getApplicationContext())
                            .createUserWithImage(pictureScaled, thumbScaled, input, new HTTPResponseHandler() {
                                @Override
                                public void onResponse(boolean success, JSONObject response) {
                                    // Hidden before branching, so the spinner is gone both when
                                    // the terms dialog appears and when the error snack shows.
                                    progressBar.setVisibility(View.GONE);
                                    if (success) {
                                        // enforceTnC keeps its dialog up until the user either
                                        // ticks the checkbox and proceeds, reported as true, or
                                        // confirms deletion, reported as false.
                                        enforceTnC(hasAccepted -> {
                                            if (hasAccepted) {
                                                UIUtils.toast(RegisterAccountTypeActivity.this, getString(R.string.signup_success));
                                                // The email becomes the stored login and any stored
                                                // password preference is removed. NEW_TASK together
                                                // with CLEAR_TOP opens LoginRegActivity, and this
                                                // activity finishes.
                                                app.setPrefStr("login", accountEmail);
                                                app.deletePrefItem("password");
                                                Intent intent = new Intent(RegisterAccountTypeActivity.this, LoginRegActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                finish();

                                            } else {
                                                //admin delete profile
                                                HTTPHandler.instance(RegisterAccountTypeActivity.this).get("https://api.app-backend.example/admin_delete_profile?uid=" + FirebaseAuth.getInstance().getCurrentUser().getUid(), new HTTPResponseHandler() {
                                                    @Override
                                                    public void onResponse(boolean success, JSONObject response) {
                                                        // Finishes whether or not the delete request
                                                        // succeeded.
                                                        finish();
                                                    }
                                                });
                                            }
                                        });


                                    } else {
                                        // the sign-in account goes too, so the same e-mail can register again
                                        app.mAuth.getCurrentUser().delete();
                                        // Backend failure: the Firebase account has already been
                                        // removed above, the generic error is shown, and the form
                                        // becomes visible again for another attempt.
                                        UIUtils.snack(RegisterAccountTypeActivity.this, getString(R.string.registration_other_error));
                                        findViewById(R.id.containerCustomerInfo).setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                } else {
                    progressBar.setVisibility(View.GONE);
                    // A user-collision exception means the email already has a Firebase account,
                    // so it gets its own message; every other failure shows the generic error. In
                    // both cases the form hidden before the call is shown again.
                    if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                        UIUtils.snack(RegisterAccountTypeActivity.this, getString(R.string.registration_email_already_taken_error));
                    } else {
                        UIUtils.snack(RegisterAccountTypeActivity.this, getString(R.string.registration_other_error));
                    }
                    findViewById(R.id.containerCustomerInfo).setVisibility(View.VISIBLE);
                }
            }


        });

    }

    /**
     * Same pattern as the other show methods, plus descArrayID under FRAGMENT_ARRAY_RES_ID. The
     * Bundle size is only an initial capacity.
     */
    private void showGenderSelect(int descArrayID, int titleResID, int infoResID, IntCallback callback) {
        FragmentRegistrationSelector selector = new FragmentRegistrationSelector();
        Bundle selectorArgs = new Bundle(4);
        selectorArgs.putInt(WZFragment.FRAGMENT_TITLE_RES_ID, titleResID);
        selectorArgs.putInt(WZFragment.FRAGMENT_DESC_RES_ID, infoResID);
        selectorArgs.putInt(WZFragment.FRAGMENT_ARRAY_RES_ID, descArrayID);
        selectorArgs.putSerializable(WZFragment.FRAGMENT_CALLBACK, callback);
        selector.setArguments(selectorArgs);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.reg_container, selector)
                .addToBackStack("FragmentRegistrationAccountGender")
                .commit();
    }

    /**
     * Each show method passes the title, description and callback to a new fragment through its
     * arguments bundle. It then replaces reg_container with a named back-stack entry, so back
     * returns to the previous step.
     */
    private void showBirthdaySelect(int titleResId, int infoResId, StringCallback callback) {
        FragmentRegistrationBirthday selector = new FragmentRegistrationBirthday();
        Bundle selectorArgs = new Bundle(3);
        selectorArgs.putInt(WZFragment.FRAGMENT_TITLE_RES_ID, titleResId);
        selectorArgs.putInt(WZFragment.FRAGMENT_DESC_RES_ID, infoResId);
        selectorArgs.putSerializable(WZFragment.FRAGMENT_CALLBACK, callback);
        selector.setArguments(selectorArgs);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.reg_container, selector)
                .addToBackStack("FragmentRegistrationAccountBirthday")
                .commit();
    }

    /**
     * Location step; its callback receives longitude first, then latitude.
     */
    private void showLocationSelect(int titleResId, int infoResId, LocationCallback callback) {
        FragmentRegistrationLocation selector = new FragmentRegistrationLocation();
        Bundle selectorArgs = new Bundle(3);
        selectorArgs.putInt(WZFragment.FRAGMENT_TITLE_RES_ID, titleResId);
        selectorArgs.putInt(WZFragment.FRAGMENT_DESC_RES_ID, infoResId);
        selectorArgs.putSerializable(WZFragment.FRAGMENT_CALLBACK, callback);
        selector.setArguments(selectorArgs);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.reg_container, selector)
                .addToBackStack("FragmentRegistrationAccountLocation")
                .commit();
    }

    /**
     * Final step; its callback delivers the account values that trigger startRegistration.
     */
    private void showAccountData(int titleResId, int infoResId, AccountDataCallback callback) {
        FragmentRegistrationAccountInfo selector = new FragmentRegistrationAccountInfo();
        Bundle selectorArgs = new Bundle(3);
        selectorArgs.putInt(WZFragment.FRAGMENT_TITLE_RES_ID, titleResId);
        selectorArgs.putInt(WZFragment.FRAGMENT_DESC_RES_ID, infoResId);
        selectorArgs.putSerializable(WZFragment.FRAGMENT_CALLBACK, callback);
        selector.setArguments(selectorArgs);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.reg_container, selector)
                .addToBackStack("FragmentRegistrationAccountData")
                .commit();
    }

    private void showPhotoSelect(int titleResId, int infoResId, PhotoCallback callback) {
        FragmentRegistrationPhoto selector = new FragmentRegistrationPhoto();
        Bundle selectorArgs = new Bundle(3);
        selectorArgs.putInt(WZFragment.FRAGMENT_TITLE_RES_ID, titleResId);
        selectorArgs.putInt(WZFragment.FRAGMENT_DESC_RES_ID, infoResId);
        selectorArgs.putSerializable(WZFragment.FRAGMENT_CALLBACK, callback);
        selector.setArguments(selectorArgs);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.reg_container, selector)
                .addToBackStack("FragmentRegistrationAccountPhoto")
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Writes nothing extra to outState, so the collected answers live only in this instance's
     * fields.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
