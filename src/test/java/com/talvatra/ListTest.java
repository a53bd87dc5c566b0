/*
 * Checks the list view of objects. One object is created on the backend, and the action bar item
 * swaps the map for a list. The row shows the object's texts and opens the single object screen
 * with its node id, and the same item swaps back to the map.
 */
package com.talvatra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import fragments.ObjectsListFragment;

import java.util.Arrays;

import library.DatabaseHelper;

import org.junit.Test;

/** The action bar's map/list item swaps in the list of objects and back. */
public class ListTest extends AppTestBase {

    static ObjectsListFragment listOf(MainActivityProper main, int rows) throws Exception {
        final ObjectsListFragment[] list = new ObjectsListFragment[1];
        // Assigns the fragment inside the condition, and waits until it is the list fragment, has
        // an adapter and holds exactly rows rows.
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ObjectsListFragment
                && (list[0] = (ObjectsListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListAdapter() != null
                && list[0].getListAdapter().getCount() == rows);
        return list[0];
    }

    @Test
    public void listShowsTheObjectsAndOpensOne() throws Exception {
        int nid = Objects.create(ADMIN_MAIL, ADMIN_PASS, "Школа №5", "ул. Мира, 3", 4, 3, false, "2.3.2015", 1);
        MainActivityProper main = logIn(ADMIN_MAIL, ADMIN_PASS);
        idleUntil(() -> DatabaseHelper.getDatabaseHelper().getCategoryItemDAO().getAllCategories().size() == 7);
        markerTitles(main, 1);

        shadowOf(main).clickMenuItem(R.id.action_menu);
        ObjectsListFragment list = listOf(main, 1);
        View row = list.getListAdapter().getView(0, null, list.getListView());
        // texts gives the name, the category, the damage, then the status and the date joined by a
        // line separator; the created date 2.3.2015 is shown as 02.03.2015.
        assertEquals(Arrays.asList("Школа №5", "Образование", "Тяжёлые повреждения", "Разрушен" + System.lineSeparator() + "02.03.2015"), texts(row));
        list.getListView().performItemClick(row, 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleObjectActivity.class.getName(), opened.getComponent().getClassName());
        // The node from marker extra must carry the id that Objects.create returned; 0 would mean
        // the extra is missing.
        assertEquals(nid, opened.getIntExtra("node from marker", 0));

        shadowOf(main).clickMenuItem(R.id.action_menu);
        assertEquals(Arrays.asList("Школа №5"), markerTitles(main, 1));
    }
}
