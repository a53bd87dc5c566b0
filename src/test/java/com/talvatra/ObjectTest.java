/*
 * Opens a single object's screen from a map marker and from the list, and checks its text fields,
 * its stage pager with arrows and photo dialog, and the cases with no stages or no description.
 * The helpers log in as the administrator and wait for the local category and damage tables before
 * any label is read. They then wait for the title view to fill, since the object's details load
 * after the activity starts. A separate test writes both stage classes through a Parcel.
 */
package com.talvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import fragments.ObjectsListFragment;

import java.util.Arrays;
import java.util.HashSet;

import library.DatabaseHelper;

import model.NodeItem;
import model.NodeItemSingle;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** One object's screen, opened from the map and from the list. */
public class ObjectTest extends AppTestBase {

    /**
     * Blocks until the category table has 7 rows and the damage-level table 3, because the
     * category and status texts on the object screen are looked up there.
     */
    static MainActivityProper mainWithDatabase() throws Exception {
        MainActivityProper main = logIn(ADMIN_MAIL, ADMIN_PASS);
        idleUntil(() -> DatabaseHelper.getDatabaseHelper().getCategoryItemDAO().getAllCategories().size() == 7
                && DatabaseHelper.getDatabaseHelper().getDamageLevelDAO().getAllDamageLevels().size() == 3);
        return main;
    }

    static String text(SingleObjectActivity single, int id) {
        return ((TextView) single.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the name view shows the expected title, then returns the same activity so calls
     * can be chained.
     */
    static SingleObjectActivity shown(SingleObjectActivity single, String title) throws Exception {
        idleUntil(() -> text(single, R.id.textview_object_single_name).equals(title));
        return single;
    }

    @Test
    public void objectFromTheMapShowsFieldsStagesAndPhoto() throws Exception {
        // Statuses 1 and 2 give two stages that share one uploaded photo and the date 2.3.2015.
        Objects.create(ADMIN_MAIL, ADMIN_PASS, "Школа №5", "ул. Мира, 3", 4, 3, false, "2.3.2015", 1, 2);
        MainActivityProper main = mainWithDatabase();
        tapDrawerItem(main, 0);
        markerTitles(main, 1);
        GoogleMap map = mapOf(main);
        Marker marker = map.getMarkers().get(0);
        map.tapMarker(marker);
        map.tapInfoWindow(marker);
        SingleObjectActivity single = shown(follow(main, SingleObjectActivity.class), "Школа №5");

        assertEquals("ул. Мира, 3", text(single, R.id.textview_object_single_address));
        assertEquals("Крыша и окна повреждены", text(single, R.id.textview_object_single_description));
        assertEquals("Образование", text(single, R.id.textview_object_single_category));
        assertEquals("Тяжёлые повреждения", text(single, R.id.textview_object_single_status));

        ViewPager pager = (ViewPager) single.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The adapter count is known at once, but pages are attached as children only after
        // layout, so the test waits for both children before reading them.
        idleUntil(() -> pager.getChildCount() == 2);
        String nl = System.lineSeparator();
        // Compared as sets because child order in the pager need not match page order. Each label
        // is a stage status and its date on separate lines, with the date padded to two-digit day
        // and month, so 2.3.2015 shows as 02.03.2015.
        assertEquals(new HashSet<String>(Arrays.asList("Разрушен" + nl + "02.03.2015", "Идет ремонт" + nl + "02.03.2015")),
                new HashSet<String>(Arrays.asList(
                        ((TextView) pager.getChildAt(0).findViewById(R.id.object_stage_label_single)).getText().toString(),
                        ((TextView) pager.getChildAt(1).findViewById(R.id.object_stage_label_single)).getText().toString())));
        // Both arrow buttons are taken from the first child: right moves to item 1 and left back
        // to item 0.
        assertTrue(pager.getChildAt(0).findViewById(R.id.btn_arrow_right).performClick());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getChildAt(0).findViewById(R.id.btn_arrow_left).performClick());
        assertEquals(0, pager.getCurrentItem());

        // Clicking the stage image opens a dialog, and its back button must close it.
        assertTrue(pager.getChildAt(0).findViewById(R.id.single_object_image).performClick());
        Dialog photo = ShadowDialog.getLatestDialog();
        assertTrue(photo.isShowing());
        assertTrue(photo.findViewById(R.id.btn_dialog_back).performClick());
        assertFalse(photo.isShowing());
    }

    @Test
    public void objectWithoutStagesOpensFromTheMapWithItsDescription() throws Exception {
        // No statuses are given, so the node is sent with an empty stage list and the pager must
        // report 0 pages. The title starts with Школа, so Objects still gives it the damage
        // description.
        Objects.create(ADMIN_MAIL, ADMIN_PASS, "Школа №7", "ул. Мира, 5", 4, 1, false, "2.3.2015");
        MainActivityProper main = mainWithDatabase();
        tapDrawerItem(main, 0);
        markerTitles(main, 1);
        GoogleMap map = mapOf(main);
        Marker marker = map.getMarkers().get(0);
        assertEquals("Школа №7", texts(map.tapMarker(marker)).get(0));
        map.tapInfoWindow(marker);
        SingleObjectActivity single = shown(follow(main, SingleObjectActivity.class), "Школа №7");
        assertEquals("Крыша и окна повреждены", text(single, R.id.textview_object_single_description));
        assertEquals(0, ((ViewPager) single.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void stagesSurviveAParcel() {
        // Each stage class is built from empty JSON so all its fields keep their defaults. Both
        // are written with writeList and read back, and getting two items shows that defaults-only
        // instances survive the round trip.
        Parcel parcel = Parcel.obtain();
        parcel.writeList(Arrays.asList(new Gson().fromJson("{}", NodeItem.FieldMultistage.class),
                new Gson().fromJson("{}", NodeItemSingle.FieldMultistage.class)));
        // Writing leaves the position at the end, so it must be rewound to 0 before reading.
        parcel.setDataPosition(0);
        assertEquals(2, parcel.readArrayList(getClass().getClassLoader()).size());
    }

    @Test
    public void objectWithoutDescriptionOpensFromTheList() throws Exception {
        // The title does not start with Школа, so Objects stores an empty description, which the
        // screen must show as empty text.
        int nid = Objects.create(ADMIN_MAIL, ADMIN_PASS, "Больница", "пр. Ленина, 10", 6, 2, false, "3.3.2015", 2);
        MainActivityProper main = mainWithDatabase();
        markerTitles(main, 1);
        // After the action menu item, the list fragment is expected to hold the one object, and
        // clicking row 0 must open it with its nid.
        shadowOf(main).clickMenuItem(R.id.action_menu);
        ObjectsListFragment list = ListTest.listOf(main, 1);
        list.getListView().performItemClick(list.getListAdapter().getView(0, null, list.getListView()), 0, 0);
        SingleObjectActivity single = shown(follow(main, SingleObjectActivity.class), "Больница");
        assertEquals(nid, single.getIntent().getIntExtra("node from marker", 0));
        assertEquals("", text(single, R.id.textview_object_single_description));
        assertEquals("Социальная сфера", text(single, R.id.textview_object_single_category));
    }
}
