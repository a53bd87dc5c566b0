/*
 * Logs in as the administrator, takes the session cookie the app stored in shared preferences, and
 * checks that tapping drawer item 5 closes the main screen and makes the backend refuse that
 * cookie.
 */
package com.talvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.Backend;

import org.junit.Test;

import singletons.SharedPrefsSingleton;

/** The drawer's exit item ends the session on the backend and closes the main screen. */
public class LogoutTest extends AppTestBase {

    @Test
    public void exitEndsTheSession() throws Exception {
        MainActivityProper main = logIn(ADMIN_MAIL, ADMIN_PASS);
        final String cookie = SharedPrefsSingleton.getInstance().getSharedPrefs().getString("cookie", null);
        // The cookie must work before logout, so that a later 401 can only come from the exit.
        assertEquals(200, backendStatus("https://backend.example/services/session/token", cookie));

        tapDrawerItem(main, 5);
        assertTrue(main.isFinishing());
        // Logout runs asynchronously, so this polls until the token endpoint answers 401 instead
        // of checking once.
        idleUntil(() -> backendStatus("https://backend.example/services/session/token", cookie) == 401);
        assertEquals(401, backendStatus("https://api.example/backend/manage/user/1.json", cookie));
        assertFalse(Backend.COOKIE_IN_CLEAR.contains("/backend/manage/user/logout.json"));
    }
}
