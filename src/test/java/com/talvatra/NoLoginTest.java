/*
 * Enters the main screen without logging in, which leaves the application with no global user,
 * then taps the Profile drawer item. The main screen's result is handed back to the login
 * activity, which must show its alert with the no-auth-profile message.
 */
package com.talvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import library.ApplicationMemory;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Continue without login; the drawer's Profile leads back to the login screen's alert. */
public class NoLoginTest extends AppTestBase {

    @Test
    public void profileWithoutLoginReturnsToLoginWithAlert() throws Exception {
        Activity login = launchApp();
        click(login, R.id.btn_login_without_reg);
        MainActivityProper main = follow(login, MainActivityProper.class);
        // A null global user is how the anonymous session shows up here.
        assertNull(((ApplicationMemory) main.getApplication()).getGlobalUser());

        tapDrawerItem(main, 1);
        returnResult(login, main);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(login.getString(R.string.toast_no_auth_profile),
                ((TextView) alert.findViewById(R.id.alert_textview)).getText().toString());
    }
}
