/*
 * Logs in as admin, taps the drawer's third item, and waits until the about text view exists and
 * its text starts with the backend's about page wording.
 */
package com.talvatra;

import android.widget.TextView;

import org.junit.Test;

/** The drawer's "about" shows the backend's about page. */
public class AboutTest extends AppTestBase {

    @Test
    public void aboutShowsTheBackendsText() throws Exception {
        MainActivityProper main = logIn(ADMIN_MAIL, ADMIN_PASS);
        tapDrawerItem(main, 2);
        idleUntil(() -> main.findViewById(R.id.about_project_textview) != null
                && ((TextView) main.findViewById(R.id.about_project_textview)).getText().toString()
                .startsWith("Проект собирает сведения о зданиях"));
    }
}
