/*
 * Drives LoginRegActivity through its form. A wrong password stays on the form with auth_failed,
 * while the right one finishes the activity and starts ActivityMain without admin mode. Empty and
 * short inputs give their hints, and an email_entered extra wins over the stored login. An account
 * signed in beforehand skips the form, with the admin turning on Api.ADMIN_MODE.
 */
package com.beltador.wezoo2;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.beltador.wezoo2.webservice.Api;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {

    /**
     * The activity under test; each test assigns it before calling submit.
     */
    private LoginRegActivity login;

    /**
     * Idling the main looper runs what the click posted, but a server answer may still be pending,
     * so callers use waitFor for results that depend on it.
     */
    private void submit(String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void rightPasswordReachesTheMainScreenAndWrongOneStays() throws Exception {
        login = start(LoginRegActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.containerLogin).getVisibility());

        submit("anna@wezoo.example", "not-her-password");
        waitFor(() -> snackText(login) != null);
        assertEquals(login.getString(R.string.auth_failed), snackText(login));
        assertEquals(View.VISIBLE, login.findViewById(R.id.containerLogin).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());

        submit("anna@wezoo.example", "anna-pass");
        // Read right after the successful submit: the password must not be kept in preferences.
        assertEquals("", login.app.getPrefStr("password"));
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertFalse(Api.ADMIN_MODE);

        // The started intent is launched by hand; the main screen must add its fragment and show
        // five tabs, one of them tab_dates.
        ActivityMain main = launch(ActivityMain.class, next);
        settle();
        assertTrue(main.mainFragment.isAdded());
        assertEquals(5, main.bottomBar.getTabCount());
        assertTrue(texts(main.bottomBar).contains(main.getString(R.string.tab_dates)));
    }

    @Test
    public void formRulesShowTheirMessages() throws Exception {
        login = start(LoginRegActivity.class);
        // The empty-field hints are checked right after submit, while the message for a too short
        // password is waited for, so it may come later.
        submit("", "anna-pass");
        assertEquals(login.getString(R.string.enter_email_hint), snackText(login));
        submit("anna@wezoo.example", "");
        assertEquals(login.getString(R.string.enter_pwd_hint), snackText(login));
        submit("anna@wezoo.example", "abc");
        waitFor(() -> login.getString(R.string.minimum_password).equals(snackText(login)));
        assertEquals(login.getString(R.string.minimum_password), snackText(login));
    }

    @Test
    public void anEmailToVerifyStaysInTheFormOverTheStoredLogin() {
        login = start(LoginRegActivity.class);
        // Anna is stored as the last login, yet the email_entered extra must fill the field.
        login.app.setPrefStr("login", "anna@wezoo.example");
        login = launch(LoginRegActivity.class, new Intent(login, LoginRegActivity.class).putExtra("email_entered", "dora@wezoo.example"));
        assertEquals("dora@wezoo.example", ((EditText) login.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void signedInMemberGoesStraightToTheMainScreenAndAdminGetsAdminMode() throws Exception {
        signIn("admin@wezoo.example", "admin-pass");
        login = start(LoginRegActivity.class);
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(Api.ADMIN_MODE);
    }
}
