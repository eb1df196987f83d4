/*
 * Gates entry to the app: it first checks that Google Play services are usable, then either
 * resumes an existing Firebase session or shows an email/password form with password-reset and
 * sign-up paths. onCreate runs initUIComponents before checkLoginStatus, so the views exist before
 * any session check shows or hides them. A valid session and a successful sign-in both go through
 * startApp, which loads the user profile from the web service, stores it on app and hands the
 * launch intent's extras on to ActivityMain. Any failure there falls back to showLogin, which
 * signs out and reveals the form.
 */
package com.beltador.wezoo2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.beltador.wezoo2.interfaces.ConfirmCallback;
import com.beltador.wezoo2.utils.UIUtils;
import com.beltador.wezoo2.webservice.Api;
import com.beltador.wezoo2.webservice.HTTPHandler;
import com.beltador.wezoo2.webservice.HTTPResponseHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import org.json.JSONObject;

import pl.tajchert.nammu.Nammu;

public class LoginRegActivity extends WZActivity{
    public static final String TAG = "LoginRegActivity";
    private EditText inputEmail, inputPassword;
    private EditText resetPassword;
    /**
     * Only assigned in initUIComponents, so it stays null when the Play services check fails;
     * onPause relies on that null check.
     */
    private ProgressBar progressBar;
    private ImageView imgLogo;
    private boolean animateLogo;
    /**
     * Only built when Play services report a user-resolvable error, and dismissing it finishes the
     * activity.
     */
    private Dialog errorDialog;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logreg);
        trackScreen("LoginRegister");

        Log.v(TAG, "LoginRegActivity starting...");


        imgLogo = findViewById(R.id.imgLogo);

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS skips the normal start-up. The user sees either the
        // platform's resolution dialog or a plain message, and closing either one finishes the
        // activity.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                if (errorDialog == null) {
                    errorDialog = googleAPI.getErrorDialog(this, result, 2404);
                    errorDialog.setCancelable(true);
                    errorDialog.setCanceledOnTouchOutside(true);
                }

                // Cancelling also dismisses the dialog, and touch outside is allowed, so every way
                // of closing it ends this screen.
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                if(!errorDialog.isShowing())
                    errorDialog.show();
            } else {
                UIUtils.showDialog(this, R.string.google_play_error_msg, new ConfirmCallback() {
                    @Override
                    public void execute() {
                        finish();
                    }
                });
            }
        }
        else {
            // Extras are only logged here. They are forwarded later, to ActivityMain or to the
            // sign-up screen.
            if (getIntent() != null && getIntent().getExtras() != null) {
                Log.v(TAG, getIntent().getExtras().toString());
            }

            // Nammu is initialised before any permission result can arrive, because
            // onRequestPermissionsResult forwards those results to it.
            Nammu.init(getApplicationContext());
            initUIComponents();
            checkLoginStatus();
        }

    }

    private void initUIComponents() {
        inputEmail = findViewById(R.id.email);
        inputPassword = findViewById(R.id.password);
        progressBar = findViewById(R.id.progressBar);

        progressBar.setVisibility(View.VISIBLE);
        startLogoAnimation();
        UIUtils.hideKeyboard(inputEmail, this);

        // An email passed in as email_entered takes priority over the saved login. The saved value
        // is only used when this extra is absent, as the end of this method shows.
        String emailToVerify = getIntent().getStringExtra("email_entered");
        if(emailToVerify != null) {
            inputEmail.setText(emailToVerify);
        }

        Button btnSignIn = findViewById(R.id.btn_login);

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String email = inputEmail.getText().toString();
                final String password = inputPassword.getText().toString();

                // The typed email is saved as the login preference even if the checks below reject
                // the input. The stored password preference is removed before any attempt.
                app.setPrefStr("login", email);
                app.deletePrefItem("password");

                // An empty email is checked before an empty password. Each case shows its own hint
                // and leaves the form visible.
                if (TextUtils.isEmpty(email)) {
                    UIUtils.snack(LoginRegActivity.this, getString(R.string.enter_email_hint));
                    return;
                }

                if (TextUtils.isEmpty(password)) {
                    UIUtils.snack(LoginRegActivity.this, getString(R.string.enter_pwd_hint));
                    return;
                }

                // The form is hidden while the request runs. Only the failure branch shows it
                // again, because success leaves this screen through startApp.
                findViewById(R.id.containerLogin).setVisibility(View.GONE);
                startLogoAnimation();
                progressBar.setVisibility(View.VISIBLE);

                UIUtils.hideKeyboard(v, LoginRegActivity.this);
                //authenticate user
                app.mAuth.signInWithEmailAndPassword(email, password)
                        .addOnCompleteListener(LoginRegActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {

                                if (!task.isSuccessful()) {
                                    // there was an error
                                    if (password.length() < 6) {
                                        UIUtils.snack(LoginRegActivity.this, getString(R.string.minimum_password));
                                    } else {
                                        if (!UIUtils.isConnectedToInternet(LoginRegActivity.this))
                                            UIUtils.snack(LoginRegActivity.this, getString(R.string.no_connection));
                                        else
                                            UIUtils.snack(LoginRegActivity.this, getString(R.string.auth_failed));

                                    }
                                    findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    stopLogoAnimation();
                                } else {
                                    //logged in! start app!
                                    startApp();
                                }
                            }
                        });

            }
        });

        Button btnReset = findViewById(R.id.btn_reset_password);

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginRegActivity.this);
                alertDialogBuilder.setTitle(R.string.btn_reset_password);

                LayoutInflater layoutInflaterAndroid = getLayoutInflater();
                View dialogView = layoutInflaterAndroid.inflate(R.layout.reset_password_alert, null);
                resetPassword = dialogView.findViewById(R.id.txtPwdReset);
                alertDialogBuilder.setView(dialogView);

                alertDialogBuilder.setIcon(R.drawable.email);
                // Both buttons get null listeners here, and the positive one is rewired in onShow.
                // As a result, tapping OK does not close the dialog by itself: it stays open on
                // invalid input or a failed send, and only a successful send dismisses it.
                alertDialogBuilder.setPositiveButton(R.string.txtOk, null);
                alertDialogBuilder.setNegativeButton(R.string.txtCancel, null);

                final AlertDialog resetDialog = alertDialogBuilder.create();

                resetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        // The positive button is looked up inside onShow, after the dialog has
                        // built its views.
                        Button b = resetDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UIUtils.hideKeyboard(view, LoginRegActivity.this);
                                String emailAddress = resetPassword.getText().toString();
                                emailAddress = emailAddress.trim();
                                if (!TextUtils.isEmpty(emailAddress) && Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                                    startLogoAnimation();
                                    progressBar.setVisibility(View.VISIBLE);
                                    app.mAuth.sendPasswordResetEmail(emailAddress)
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    if (task.isSuccessful()) {
                                                        UIUtils.snack(LoginRegActivity.this, getString(R.string.pwd_reset_sent_hint));
                                                        resetDialog.dismiss();
                                                    } else {
                                                        UIUtils.snack(LoginRegActivity.this, getString(R.string.pwd_reset_fail_hint));
                                                    }
                                                    // Progress is cleared after both outcomes, so a
                                                    // failed send leaves the dialog open and usable
                                                    // again.
                                                    stopLogoAnimation();
                                                    progressBar.setVisibility(View.GONE);
                                                }

                                            });
                                } else {
                                    UIUtils.snack(LoginRegActivity.this, getString(R.string.enter_email_hint));
                                }
                            }
                        });
                    }
                });

                resetDialog.show();
            }

        });


        Button btnSignup = findViewById(R.id.btn_signup);
        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up replaces this screen: launch extras are passed on and this activity
                // finishes.
                Intent intent = new Intent(LoginRegActivity.this, RegisterAccountTypeActivity.class);
                if (getIntent() != null && getIntent().getExtras() != null)
                    intent.putExtras(getIntent().getExtras());
                startActivity(intent);
                finish();
            }
        });

        if (emailToVerify == null)
            inputEmail.setText(app.getPrefStr("login"));
        // The password field is filled from the stored password preference, which the sign-in
        // button removes on every attempt.
        inputPassword.setText(app.getPrefStr("password"));


    }

    private void startLogoAnimation() {
    }

    private void stopLogoAnimation() {
    }

    private void checkLoginStatus() {
        // A cached user alone does not open the app. getIdToken(true) asks Firebase for a fresh
        // token, and startApp runs only when the refresh succeeds, returns a non-null token and a
        // user is still signed in; every other outcome goes to showLogin.
        if(app.mAuth.getCurrentUser() !=null) {
            app.mAuth.getCurrentUser().getIdToken(true).addOnCompleteListener(
                    new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            if (task.isSuccessful() && task.getResult() != null && task.getResult().getToken() != null) {
                                if (app.mAuth.getCurrentUser() != null) {
                                    startApp();
                                } else
                                    showLogin();
                            } else
                                showLogin();
                        }
                    }

            );
        } else
            showLogin();

    }

    private void showLogin() {
        // Signing out first clears a session whose token refresh or profile load failed, so the
        // form always starts from a signed-out state.
        app.signOut(this);
        UIUtils.clearFragmentBackStack(getSupportFragmentManager());

        findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
        // Hiding the keyboard and the progress bar is posted to run 200 ms after the container is
        // made visible.
        findViewById(R.id.containerLogin).postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.hideKeyboard(inputEmail, LoginRegActivity.this);
                        stopLogoAnimation();
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }, 200);
    }

    private void startApp() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        // One fixed uid turns the static Api.ADMIN_MODE on. Every other user gets a login event
        // sent to Answers and the flag is reset to false, so a value left from an earlier session
        // does not carry over.
        if (currentUser != null && currentUser.getUid().equals("CEL7ZKTzUJSKE9GTgb2iZSpfx262")) {
            Api.ADMIN_MODE = true;
        } else {
            LoginEvent loginEvent = new LoginEvent();
            Answers.getInstance().logLogin(loginEvent);
            Api.ADMIN_MODE = false;

        }

        // The profile is requested for the current uid. Only a successful response with a body
        // moves on; any other result goes to the else branch.
        HTTPHandler.instance(this).get("https://api.service.example/profile?feed=0&uid=" + FirebaseAuth.getInstance().getCurrentUser().getUid(), new HTTPResponseHandler(){
            @Override
            public void onResponse(boolean status, JSONObject response) {
                if(status && response != null) {
                    app.currentUser = response;
                    // The profile JSON is also kept as a string preference under userProfile.
                    app.setPrefStr("userProfile", app.currentUser.toString());

                    if(app.currentUser != null){
                        Intent intent = new Intent(LoginRegActivity.this, ActivityMain.class);
                        if (getIntent() != null && getIntent().getExtras() != null)
                            intent.putExtras(getIntent().getExtras());
                        // Launch extras are passed on to ActivityMain, and this screen finishes so
                        // back navigation does not return to it.
                        startActivity(intent);
                        finish();
                        stopLogoAnimation();
                        progressBar.setVisibility(View.GONE);
                    }

                }
                else {
                    // A failed profile load shows a network error and then signs out through
                    // showLogin, so the user has to log in again.
                    showNetworkError();
                    showLogin();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // progressBar is null when the Play services check failed, because initUIComponents never
        // ran.
        if(progressBar != null) {
            stopLogoAnimation();
            progressBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every permission result is handed to Nammu first, whatever the request code.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 666:{
            }
        }
    }


}
