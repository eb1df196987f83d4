/*
 * Robolectric tests that drive the registration wizard, login, password change, sign-out and
 * profile deletion by clicking views. They then check dialogs, snackbars and toasts on screen and
 * the state of backend.store. Inherited helpers open the activities and let pending work run, and
 * waitFor polls until a condition holds, because backend answers arrive from worker threads.
 * Endpoints rewires a route to make profile creation fail.
 */
package com.beltador.wezoo2;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.beltador.wezoo2.fragments.FragmentProfileDetailsAdditional;
import com.beltador.wezoo2.fragments.FragmentRegistrationBirthday;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import backend.Endpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /**
     * Robolectric records started intents instead of starting them, so the wizard is launched
     * explicitly from the recorded intent.
     */
    private RegisterAccountTypeActivity openRegistration() {
        LoginRegActivity login = start(LoginRegActivity.class);
        login.findViewById(R.id.btn_signup).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterAccountTypeActivity.class.getName(), next.getComponent().getClassName());
        RegisterAccountTypeActivity wizard = launch(RegisterAccountTypeActivity.class, next);
        settle();
        return wizard;
    }

    private void pickBirthday(RegisterAccountTypeActivity wizard, int yearsAgo) {
        wizard.findViewById(R.id.dateBirthday).performClick();
        answerBirthday(yearsAgo);
    }

    private void answerBirthday(int yearsAgo) {
        settle();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        Calendar day = Calendar.getInstance();
        // The day before the anniversary of today: with 30 the age is 30 whatever today is, and
        // with 17 the person turned 17 yesterday.
        picker.updateDate(day.get(Calendar.YEAR) - yearsAgo, day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH) - 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Fills the three fields and presses finish. It is called again on the same wizard to hit each
     * validation rule in turn.
     */
    private void enterAccount(RegisterAccountTypeActivity wizard, String name, String email, String password) {
        ((EditText) wizard.findViewById(R.id.your_name)).setText(name);
        ((EditText) wizard.findViewById(R.id.your_email)).setText(email);
        ((EditText) wizard.findViewById(R.id.your_pwd)).setText(password);
        wizard.findViewById(R.id.buttonFinishRegistration).performClick();
        settle();
    }

    /** Birthday, photo and a picked place; leaves the wizard on the account data step. */
    private RegisterAccountTypeActivity wizardUpToAccountData() throws Exception {
        RegisterAccountTypeActivity wizard = openRegistration();
        pickBirthday(wizard, 30);
        wizard.findViewById(R.id.btnRegPhoto).performClick();
        pickAndCropPhoto(wizard, photoFile("me"));
        settle();
        wizard.findViewById(R.id.btnPickPlace).performClick();
        Intent picker = shadowOf(wizard).getNextStartedActivityForResult().intent;
        shadowOf(wizard).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_NAME, "Leipzig").putExtra(PlacePicker.EXTRA_LATITUDE, 51.34)
                .putExtra(PlacePicker.EXTRA_LONGITUDE, 12.37));
        settle();
        return wizard;
    }

    private AlertDialog termsDialog(RegisterAccountTypeActivity wizard) throws Exception {
        // The terms dialog is recognised by its checkBoxTnC. It is awaited because it appears only
        // after account and profile creation finish.
        waitFor(() -> dialog() instanceof AlertDialog && dialog().findViewById(R.id.checkBoxTnC) != null);
        return (AlertDialog) dialog();
    }

    @Test
    public void newMemberRegistersAcceptsTheTermsAndIsSignedIn() throws Exception {
        RegisterAccountTypeActivity wizard = wizardUpToAccountData();
        enterAccount(wizard, "Dora", "dora@wezoo.example", "dora-pass");
        AlertDialog terms = termsDialog(wizard);

        // When the terms show, the Firebase user and its profile already exist. "%2F" is the
        // URL-encoded slash of the profile_pictures path.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        JSONObject profile = backend.store.storedProfile(uid);
        assertEquals("Dora", profile.getString("nickname"));
        assertEquals(51.34, profile.getDouble("lat"), 1e-9);
        assertEquals(12.37, profile.getDouble("lng"), 1e-9);
        assertTrue(profile.getString("picture").contains("profile_pictures%2F" + uid));

        // Confirming without the checkbox only shows a toast; after checking, a second
        // confirmation sets accepted_tnc to 1.
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(wizard.getString(R.string.txtTnCConfirmationRequired), ShadowToast.getTextOfLatestToast());
        ((CheckBox) terms.findViewById(R.id.checkBoxTnC)).setChecked(true);
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> backend.store.storedProfile(uid).optInt("accepted_tnc") == 1);

        // The stored password pref is cleared. The wizard goes to the login screen, which signs in
        // on its own and finishes into ActivityMain.
        assertEquals("", wizard.app.getPrefStr("password"));
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(LoginRegActivity.class.getName(), next.getComponent().getClassName());
        LoginRegActivity login = launch(LoginRegActivity.class, next);
        waitFor(login::isFinishing);
        assertEquals(ActivityMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declinedTermsDeleteTheNewProfile() throws Exception {
        RegisterAccountTypeActivity wizard = wizardUpToAccountData();
        enterAccount(wizard, "Emil", "emil@wezoo.example", "emil-pass");
        AlertDialog terms = termsDialog(wizard);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // Declining opens a confirmation dialog; confirming it finishes the wizard and removes the
        // member from the store.
        terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(wizard::isFinishing);
        assertFalse(backend.store.hasMember(uid));
    }

    @Test
    public void aFailedProfileCreationRemovesTheNewAccount() throws Exception {
        RegisterAccountTypeActivity wizard = wizardUpToAccountData();
        // Integer.MAX_VALUE makes every /create_user call answer 503, which HTTPHandler reports as
        // a failure. It must be set before the finish press that triggers creation.
        Endpoints.refuse(backend, "/create_user", Integer.MAX_VALUE);
        enterAccount(wizard, "Fay", "fay@wezoo.example", "fay-pass");
        waitFor(() -> wizard.getString(R.string.registration_other_error).equals(snackText(wizard)));
        // Background work must finish before checking that the new auth account was removed and
        // signed out. The wizard stays on the account data step.
        waitForBackgroundWork();
        assertFalse(backend.store.checkPassword("fay@wezoo.example", "fay-pass"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(wizard.findViewById(R.id.containerCustomerInfo).isShown());
    }

    @Test
    public void wizardRulesKeepTheMemberOnTheStep() throws Exception {
        RegisterAccountTypeActivity wizard = openRegistration();
        // At 17 the minimum age snackbar shows and the birthday step stays visible.
        pickBirthday(wizard, 17);
        assertEquals(wizard.getString(R.string.registration_min_age_error), snackText(wizard));
        assertTrue(wizard.findViewById(R.id.dateBirthday).isShown());
        // a picker the system rebuilds has only its empty constructor
        new FragmentRegistrationBirthday.BirthDatePicker().show(wizard.getSupportFragmentManager(), "rebuilt");
        // The rebuilt dialog is answered instead of the first one; the photo step showing proves
        // its date reached the wizard.
        answerBirthday(30);
        assertTrue(wizard.findViewById(R.id.btnRegPhoto).isShown());

        // A fresh wizard checks the rules in order: a one-letter name, a five-character password,
        // a malformed address and then an address the store already holds.
        wizard = wizardUpToAccountData();
        enterAccount(wizard, "X", "x@wezoo.example", "secret1");
        assertEquals(wizard.getString(R.string.maximum_name), snackText(wizard));
        enterAccount(wizard, "Xaver", "x@wezoo.example", "short");
        assertEquals(wizard.getString(R.string.minimum_password), snackText(wizard));
        enterAccount(wizard, "Xaver", "not-an-address", "secret1");
        assertEquals(wizard.getString(R.string.email_format_err), snackText(wizard));
        enterAccount(wizard, "Xaver", "ben@wezoo.example", "secret1");
        // A final copy, because wizard was reassigned and lambdas need an effectively final
        // variable.
        RegisterAccountTypeActivity w = wizard;
        waitFor(() -> w.getString(R.string.registration_email_already_taken_error).equals(snackText(w)));
    }

    @Test
    public void resetPasswordAnswersForMembersOnly() throws Exception {
        LoginRegActivity login = start(LoginRegActivity.class);
        // Text without "@", a member's address and an unknown address. The expected message is
        // looked up by resource name, and only the member address is recorded as a reset.
        String[][] cases = {{"no address", "enter_email_hint"}, {"carla@wezoo.example", "pwd_reset_sent_hint"},
                {"nobody@wezoo.example", "pwd_reset_fail_hint"}};
        for (String[] c : cases) {
            login.findViewById(R.id.btn_reset_password).performClick();
            settle();
            AlertDialog reset = (AlertDialog) dialog();
            ((EditText) reset.findViewById(R.id.txtPwdReset)).setText(c[0]);
            reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String expected = login.getString(login.getResources().getIdentifier(c[1], "string", login.getPackageName()));
            waitFor(() -> expected.equals(snackText(login)));
            // The dialog is dismissed so that dialog() returns the next iteration's dialog.
            reset.dismiss();
            settle();
        }
        assertEquals(1, backend.store.passwordResets.size());
        assertEquals("carla@wezoo.example", backend.store.passwordResets.get(0));
    }

    @Test
    public void signOutClearsTheTokenAndShowsTheLoginForm() throws Exception {
        ActivityMain main = openMain("anna@wezoo.example", "anna-pass", 4);
        main.findViewById(R.id.btnLogout).performClick();
        waitFor(main::isFinishing);
        // Sign-out clears the stored messaging_token to "" before leaving for the login form.
        assertEquals("", backend.store.storedProfile(ANNA).getString("messaging_token"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginRegActivity.class.getName(), next.getComponent().getClassName());
        LoginRegActivity login = launch(LoginRegActivity.class, next);
        settle();
        assertTrue(login.findViewById(R.id.containerLogin).isShown());
    }

    private FragmentProfileDetailsAdditional additionalSettings(ActivityMain main) {
        main.findViewById(R.id.btnAdditionalSettings).performClick();
        settle();
        return (FragmentProfileDetailsAdditional) main.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    private void changePassword(ActivityMain main, String first, String second) {
        main.findViewById(R.id.btnChangePassword).performClick();
        settle();
        AlertDialog change = (AlertDialog) dialog();
        ((EditText) change.findViewById(R.id.pwdInputInit)).setText(first);
        ((EditText) change.findViewById(R.id.pwdInputConfirm)).setText(second);
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's pending work, so locally rejected input shows
        // its snackbar before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void changedPasswordSignsInAndTheOldOneNoLonger() throws Exception {
        ActivityMain main = openMain("carla@wezoo.example", "carla-pass", 4);
        additionalSettings(main);
        // The first two attempts are rejected before any request, so plain asserts suffice; the
        // valid one goes to the backend and needs waitFor.
        changePassword(main, "abc", "abc");
        assertEquals(main.getString(R.string.minimum_password), snackText(main));
        changePassword(main, "new-carla", "other-carla");
        assertEquals(main.getString(R.string.passWordChangedNoMatch), snackText(main));
        changePassword(main, "new-carla", "new-carla");
        waitFor(() -> main.getString(R.string.passWordChangedHint).equals(snackText(main)));

        assertTrue(backend.store.checkPassword("carla@wezoo.example", "new-carla"));
        assertFalse(backend.store.checkPassword("carla@wezoo.example", "carla-pass"));
    }

    @Test
    public void deleteMyProfileAsksTwiceThenRemovesItAndSignsOut() throws Exception {
        ActivityMain main = openMain("ben@wezoo.example", "ben-pass", 4);
        additionalSettings(main);
        // Deletion needs two positive confirmations in a row before the member is removed and the
        // session ends.
        main.findViewById(R.id.btnDeleteMyProfile).performClick();
        settle();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
        assertFalse(backend.store.hasMember(BEN));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void theAdminsOwnProfileCannotBeDeleted() throws Exception {
        ActivityMain main = openMain("admin@wezoo.example", "admin-pass", 4);
        additionalSettings(main);
        main.findViewById(R.id.btnDeleteMyProfile).performClick();
        settle();
        // Deleting the admin's own profile stops at this snackbar: the member stays in the store
        // and the user stays signed in.
        assertEquals("FOLLFOSTEN", snackText(main));
        assertTrue(backend.store.hasMember("CEL7ZKTzUJSKE9GTgb2iZSpfx262"));
        assertNotEquals(null, FirebaseAuth.getInstance().getCurrentUser());
    }
}
