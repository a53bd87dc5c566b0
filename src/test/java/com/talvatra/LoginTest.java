/*
 * Checks logging in through the login screen. A good login must open the main screen, keep the
 * user in the application object, and store a session cookie and a 32-character token in the
 * shared preferences. The next launch must then offer the mail for autocompletion. Empty fields,
 * an invalid mail and a wrong password must each show their toast and leave the user on the login
 * screen.
 */
package com.talvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AutoCompleteTextView;

import library.ApplicationMemory;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import singletons.SharedPrefsSingleton;

/** Log in, and the mistakes the login screen checks. */
public class LoginTest extends AppTestBase {

    @Test
    public void loginOpensMainScreenStoresSessionAndRemembersName() throws Exception {
        MainActivityProper main = logIn(ADMIN_MAIL, ADMIN_PASS);
        ApplicationMemory app = (ApplicationMemory) main.getApplication();
        assertEquals(ADMIN_MAIL, app.getGlobalUser().getEmail());
        assertTrue(app.getGlobalUser().isAdmin());
        assertEquals(ADMIN_PASS, app.getGlobalUser().getCurrentPass());
        // The session cookie is kept under the key cookie and starts with SESSbackend=, and the
        // token under the key token is 32 characters long.
        assertTrue(SharedPrefsSingleton.getInstance().getSharedPrefs().getString("cookie", "").startsWith("SESSbackend="));
        assertEquals(32, SharedPrefsSingleton.getInstance().getSharedPrefs().getString("token", "").length());

        // A second launch must offer exactly one remembered name, the mail just used.
        AutoCompleteTextView name = (AutoCompleteTextView) launchApp().findViewById(R.id.loginName);
        assertEquals(1, name.getAdapter().getCount());
        assertEquals(ADMIN_MAIL, name.getAdapter().getItem(0));
    }

    @Test
    public void emptyFieldsInvalidEmailAndWrongPasswordAreRefused() throws Exception {
        Activity login = launchApp();
        click(login, R.id.btn_login);
        assertTrue(ShadowToast.showedToast(login.getString(R.string.toast_empty_login_credentials)));
        // No activity was started, so the app is still on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.loginName, "not-an-email");
        type(login, R.id.loginPassword, "x");
        click(login, R.id.btn_login);
        // Compares against the latest toast, because the empty-fields toast was shown earlier.
        assertEquals(login.getString(R.string.toast_invalid_email), ShadowToast.getTextOfLatestToast());

        type(login, R.id.loginName, ADMIN_MAIL);
        type(login, R.id.loginPassword, "wrong");
        click(login, R.id.btn_login);
        // The wrong password is refused only once the backend replies, so the test waits for the
        // toast.
        idleUntil(() -> login.getString(R.string.error_authentication).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login leaves no user in the application object and keeps the login fields on
        // screen.
        assertNull(((ApplicationMemory) login.getApplication()).getGlobalUser());
        assertNotNull(login.findViewById(R.id.loginName));
    }
}
