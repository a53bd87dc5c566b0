/*
 * Registers a user on the backend and opens the profile from drawer item 1. It checks that fields
 * load, that a changed phone is saved and reads back through the backend, and that an empty name
 * is refused with nothing sent. It also checks that a password change needs a matching
 * confirmation and then replaces the old login. Each save waits for a new success dialog to appear
 * and then close before the test goes on.
 */
package com.talvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile is loaded, checked, saved, and a new password takes effect. */
public class ProfileTest extends AppTestBase {

    static final String MAIL = "olena@example.org";
    static final String PASS = "secret1";

    static String text(MainActivityProper main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static String field(JsonObject user, String name) {
        // Reads the first value of an und-wrapped field, the same shape Objects writes.
        return user.getAsJsonObject(name).getAsJsonArray("und").get(0).getAsJsonObject().get("value").getAsString();
    }

    static MainActivityProper openProfile() throws Exception {
        MainActivityProper main = logIn(MAIL, PASS);
        tapDrawerItem(main, 1);
        // The profile views exist only once the fragment is attached, and the name is filled by a
        // later load, so both conditions are polled.
        idleUntil(() -> main.findViewById(R.id.profileName) != null && text(main, R.id.profileName).equals("Олена"));
        return main;
    }

    static void saveAndWaitForTheDialogToClose(MainActivityProper main) throws Exception {
        // Keeping the previous latest dialog lets the wait tell a new success dialog from an
        // earlier one, including the one left by a prior save in the same test.
        Dialog before = ShadowDialog.getLatestDialog();
        click(main, R.id.btn_profile_proceed);
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(texts(success.getWindow().getDecorView()).contains(main.getString(R.string.label_profile_update_success)));
        idleUntil(() -> !success.isShowing());
    }

    @Test
    public void profileIsShownSavedAndChecked() throws Exception {
        int uid = Objects.register(MAIL, PASS);
        MainActivityProper main = openProfile();
        assertEquals("Коваль", text(main, R.id.profileSurnname));
        assertEquals("Громада", text(main, R.id.profileCompany));
        assertEquals("+380671234567", text(main, R.id.profilePhone));
        assertEquals(MAIL, text(main, R.id.profileEmail));

        type(main, R.id.profilePhone, "+380509998877");
        saveAndWaitForTheDialogToClose(main);
        assertEquals("+380509998877", field(Objects.user(MAIL, PASS, uid), "field_phone"));
        assertEquals("+380509998877", text(main, R.id.profilePhone));

        type(main, R.id.profileName, "");
        type(main, R.id.profilePhone, "+380500000000");
        click(main, R.id.btn_profile_proceed);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_empty_profile_name)));
        // The backend still holds the earlier phone, which shows the refused save sent nothing.
        assertEquals("+380509998877", field(Objects.user(MAIL, PASS, uid), "field_phone"));
    }

    @Test
    public void newPasswordIsSavedWithTheCurrentOne() throws Exception {
        Objects.register(MAIL, PASS);
        MainActivityProper main = openProfile();
        type(main, R.id.profilePassword, "Newpass2");
        // The two entries differ only in the case of the first letter and must still be rejected
        // as unequal.
        type(main, R.id.profileConfPassword, "newpass2");
        click(main, R.id.btn_profile_proceed);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_reg_passwords_not_equal)));

        type(main, R.id.profilePassword, "newpass2");
        type(main, R.id.profileConfPassword, "newpass2");
        saveAndWaitForTheDialogToClose(main);
        // After saving, the field keeps the new password and the backend accepts only that one.
        assertEquals("newpass2", text(main, R.id.profilePassword));
        assertEquals(200, backendLogin(MAIL, "newpass2"));
        assertEquals(401, backendLogin(MAIL, PASS));

        // This second change succeeds only if the app now treats newpass2 as the current password.
        type(main, R.id.profilePassword, "newpass3");
        type(main, R.id.profileConfPassword, "newpass3");
        saveAndWaitForTheDialogToClose(main);
        assertEquals(200, backendLogin(MAIL, "newpass3"));
    }
}
