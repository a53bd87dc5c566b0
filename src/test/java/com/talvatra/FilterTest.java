/*
 * Checks the filter screen end to end. Three objects are created on the backend, then a filter on
 * one category row and one damage row leaves one marker. The choice survives reopening the map and
 * the filter screen, and cancel clears it. row builds fresh rows from the adapter, so checked
 * reads the adapter's state rather than a view on screen.
 */
package com.talvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.Arrays;

import library.DatabaseHelper;

import org.junit.Test;

/** The filter screen narrows the objects, is remembered, and clears. */
public class FilterTest extends AppTestBase {

    // Rows: 0 label, 1-7 categories, 8 label, 9-11 damage levels, 12 label, 13-15 statuses, 16 buttons.
    static final int EDUCATION = 4;
    /**
     * Row 11 is the last of the damage rows 9 to 11, and BUTTONS is the final row that holds the
     * filter and cancel buttons.
     */
    static final int HEAVY_DAMAGE = 11;
    static final int BUTTONS = 16;

    static View row(SettingsActivity settings, int position) {
        ListView list = (ListView) settings.findViewById(R.id.settings_listview);
        // Returns a fresh view from getView, which reflects the adapter's items rather than any
        // view on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static boolean checked(SettingsActivity settings, int position) {
        return ((CheckBox) row(settings, position).findViewById(R.id.setting_checkbox)).isChecked();
    }

    @Test
    public void filterShowsMatchingObjectsIsRememberedAndClears() throws Exception {
        Objects.create(ADMIN_MAIL, ADMIN_PASS, "Школа №5", "ул. Мира, 3", 4, 3, false, "2.3.2015", 1);
        Objects.create(ADMIN_MAIL, ADMIN_PASS, "Гимназия", "ул. Садовая, 8", 4, 1, false, "2.3.2015", 1);
        Objects.create(ADMIN_MAIL, ADMIN_PASS, "Дом культуры", "ул. Артёма, 5", 1, 3, false, "5.3.2015", 3);
        MainActivityProper main = logIn(ADMIN_MAIL, ADMIN_PASS);
        // The row numbers above assume 7 categories and 3 damage levels in the local database, so
        // the test waits until both have loaded.
        idleUntil(() -> DatabaseHelper.getDatabaseHelper().getCategoryItemDAO().getAllCategories().size() == 7
                && DatabaseHelper.getDatabaseHelper().getDamageLevelDAO().getAllDamageLevels().size() == 3);
        // Waits until all three markers are shown before filtering.
        markerTitles(main, 3);

        shadowOf(main).clickMenuItem(R.id.filter);
        SettingsActivity settings = follow(main, SettingsActivity.class);
        ((CheckBox) row(settings, EDUCATION).findViewById(R.id.setting_checkbox)).setChecked(true);
        ((CheckBox) row(settings, HEAVY_DAMAGE).findViewById(R.id.setting_checkbox)).setChecked(true);
        assertTrue(row(settings, BUTTONS).findViewById(R.id.btn_settings_filter).performClick());
        returnResult(main, settings);
        // Of the three objects, only the first has both 4 and 3 in its two numeric arguments; the
        // second shares only the 4 and the third only the 3, so one marker remains.
        assertEquals(Arrays.asList("Школа №5"), markerTitles(main, 1));

        tapDrawerItem(main, 0);
        // Reopening the map from the drawer keeps the filter.
        assertEquals(Arrays.asList("Школа №5"), markerTitles(main, 1));

        shadowOf(main).clickMenuItem(R.id.filter);
        settings = follow(main, SettingsActivity.class);
        assertTrue(checked(settings, EDUCATION) && checked(settings, HEAVY_DAMAGE));
        // The neighbouring rows 3 and 10 stay unticked, so the ticks were kept for each row
        // separately.
        assertTrue(!checked(settings, EDUCATION - 1) && !checked(settings, HEAVY_DAMAGE - 1));
        assertTrue(row(settings, BUTTONS).findViewById(R.id.btn_settings_cancel).performClick());
        // Cancel unticks both chosen rows.
        assertTrue(!checked(settings, EDUCATION) && !checked(settings, HEAVY_DAMAGE));
    }
}
