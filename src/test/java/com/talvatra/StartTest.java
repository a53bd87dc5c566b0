/*
 * Launches the app through launchApp, requires the first activity to be a LoginActivity, and
 * checks that the strings texts gathers from its decor view include the two field hints and the
 * three button labels.
 */
package com.talvatra;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;

/** The launcher activity shows the login form. The README's start command runs it. */
public class StartTest extends AppTestBase {

    @Test
    public void appStartsOnTheLoginForm() throws Exception {
        Activity activity = launchApp();
        assertTrue(activity instanceof LoginActivity);
        List<String> texts = texts(activity.getWindow().getDecorView());
        // Every gathered string is printed first, so a failed check below shows what the screen
        // held.
        for (String text : texts) {
            System.out.println("login screen: " + text);
        }
        assertTrue(texts.contains(activity.getString(R.string.hint_login_email)));
        assertTrue(texts.contains(activity.getString(R.string.hint_password)));
        assertTrue(texts.contains(activity.getString(R.string.btn_login)));
        assertTrue(texts.contains(activity.getString(R.string.btn_login_without_reg)));
        assertTrue(texts.contains(activity.getString(R.string.btn_register)));
    }
}
