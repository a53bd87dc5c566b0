/*
 * Drives the registration form on the login activity through five cases. A successful
 * registration's dialog logs the user straight into the main screen. Leaving the form before the
 * server answers must show nothing. An unreachable server, an empty required field and an e-mail
 * already in use must each be reported. openRegisterForm fills every field with valid values, so
 * each test changes only what it checks, and backendLogin answering 200 or 401 tells whether that
 * account and password exist.
 */
package com.talvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import backend.Backend;

import dialogs.SuccessRegisterDialog;

import library.ApplicationMemory;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, then log the new user in from the success dialog. */
public class RegisterTest extends AppTestBase {

    static Activity openRegisterForm() throws Exception {
        Activity login = launchApp();
        click(login, R.id.btn_register);
        // The form appears only after the click, so the test waits for its first field before
        // typing.
        idleUntil(() -> login.findViewById(R.id.regName) != null);
        type(login, R.id.regName, "Олена");
        type(login, R.id.regSurnname, "Коваль");
        type(login, R.id.regCompany, "Громада");
        type(login, R.id.regPhone, "+380671234567");
        type(login, R.id.regEmail, "olena@example.org");
        type(login, R.id.regPassword, "secret1");
        type(login, R.id.regConfPassword, "secret1");
        return login;
    }

    @Test
    public void registeredUserIsLoggedInFromTheSuccessDialog() throws Exception {
        final Activity login = openRegisterForm();
        click(login, R.id.btn_register_proceed);
        // The success dialog is added under the tag "dialog" only after the server answers, so the
        // test polls for that fragment.
        idleUntil(() -> ((FragmentActivity) login).getSupportFragmentManager().findFragmentByTag("dialog") instanceof SuccessRegisterDialog);
        SuccessRegisterDialog dialog = (SuccessRegisterDialog) ((FragmentActivity) login).getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog.getDialog().findViewById(R.id.btn_go_to_objects).performClick());

        MainActivityProper main = follow(login, MainActivityProper.class);
        assertEquals("olena@example.org", ((ApplicationMemory) main.getApplication()).getGlobalUser().getEmail());
        assertEquals(200, backendLogin("olena@example.org", "secret1"));
    }

    @Test
    public void leavingTheFormBeforeTheAnswerShowsNothing() throws Exception {
        Activity login = openRegisterForm();
        click(login, R.id.btn_register_proceed);
        // Back is pressed while the registration request is still pending.
        login.onBackPressed();
        // The account existing shows the request reached the server. The extra half second of
        // idling gives the app time to handle the answer, after which no dialog may be present and
        // the login layout must be back.
        idleUntil(() -> backendLogin("olena@example.org", "secret1") == 200);
        long answered = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > answered);
        assertNotNull(login.findViewById(R.id.btn_login));
        assertNull(((FragmentActivity) login).getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        Activity login = openRegisterForm();
        // Stopping the backend before submitting makes the request fail. That must end in the
        // server-problem toast with no dialog left showing.
        Backend.stop();
        click(login, R.id.btn_register_proceed);
        idleUntil(() -> login.getString(R.string.toast_server_problem).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyRequiredFieldSendsNothing() throws Exception {
        Activity login = openRegisterForm();
        type(login, R.id.regSurnname, "");
        click(login, R.id.btn_register_proceed);
        assertEquals(login.getString(R.string.toast_empty_reg_surname), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A 401 shows that no account was created, since the form never sent anything.
        assertEquals(401, backendLogin("olena@example.org", "secret1"));
    }

    @Test
    public void takenEmailIsReported() throws Exception {
        Activity login = openRegisterForm();
        type(login, R.id.regEmail, ADMIN_MAIL);
        click(login, R.id.btn_register_proceed);
        idleUntil(() -> login.getString(R.string.toast_register_error).equals(ShadowToast.getTextOfLatestToast()));
        // The existing account still refuses the form's password, so registering did not overwrite
        // it.
        assertEquals(401, backendLogin(ADMIN_MAIL, "secret1"));
    }
}
