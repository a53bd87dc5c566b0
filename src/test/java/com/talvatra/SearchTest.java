/*
 * Creates two objects and checks that the action bar's SearchView filters by title or by address,
 * ignoring letter case, first on the map and then in the list. The view is read from
 * MainActivityProper's private searchView field. The test also checks that a row picked from a
 * filtered list opens the object that row shows.
 */
package com.talvatra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.SearchView;

import adapters.ObjectListAdapter;

import fragments.ObjectsListFragment;

import java.util.Arrays;

import model.NodeItem;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The action bar's search filters the shown map or list by title or address. */
public class SearchTest extends AppTestBase {

    @Test
    public void searchFiltersMapAndListByTitleOrAddress() throws Exception {
        Objects.create(ADMIN_MAIL, ADMIN_PASS, "Школа №5", "ул. Мира, 3", 4, 3, false, "2.3.2015", 1);
        int hospital = Objects.create(ADMIN_MAIL, ADMIN_PASS, "Больница", "пр. Ленина, 10", 6, 2, false, "3.3.2015", 2);
        MainActivityProper main = logIn(ADMIN_MAIL, ADMIN_PASS);
        markerTitles(main, 2);
        SearchView search = ReflectionHelpers.getField(main, "searchView");

        // "школа" matches the title Школа №5 and "ЛЕНИНА" matches the address пр. Ленина, 10, so
        // case is ignored for both title and address.
        search.setQuery("школа", true);
        assertEquals(Arrays.asList("Школа №5"), markerTitles(main, 1));
        search.setQuery("ЛЕНИНА", true);
        assertEquals(Arrays.asList("Больница"), markerTitles(main, 1));

        shadowOf(main).clickMenuItem(R.id.action_menu);
        ListAdapter rows = ListTest.listOf(main, 2).getListAdapter();
        ((ObjectListAdapter) rows).getFilter().filter("ленина");
        idleUntil(() -> rows.getCount() == 1);
        assertEquals("Больница", ((NodeItem) rows.getItem(0)).getTitle());
        // A later query from the search view overrides the adapter filter: "мира" now leaves only
        // the school.
        search.setQuery("мира", true);
        assertEquals("Школа №5", ((NodeItem) ListTest.listOf(main, 1).getListAdapter().getItem(0)).getTitle());
        search.setQuery("ленина", true);
        ObjectsListFragment list = ListTest.listOf(main, 1);
        // Row 0 of the list filtered by "ленина" must be the hospital, and clicking it must start
        // the object screen with the hospital's nid.
        list.getListView().performItemClick(list.getListAdapter().getView(0, null, list.getListView()), 0, 0);
        assertEquals(hospital, shadowOf(main).getNextStartedActivity().getIntExtra("node from marker", 0));
    }
}
