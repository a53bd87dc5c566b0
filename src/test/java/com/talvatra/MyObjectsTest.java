/*
 * Checks that drawer item 3 narrows the map to the logged-in user's own objects. It also checks
 * that two GetNodesAsync loaders built with different URLs do not interfere, so the unfiltered one
 * still returns every object.
 */
package com.talvatra;

import static org.junit.Assert.assertEquals;

import background.tasks.GetNodesAsync;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The drawer's "my objects" shows only the user's own objects. */
public class MyObjectsTest extends AppTestBase {

    @Test
    public void myObjectsShowsOnlyOwnObjects() throws Exception {
        Objects.register("user@example.org", "pass1");
        Objects.create("user@example.org", "pass1", "Мой дом", "ул. Мира, 7", 3, 2, false, "2.3.2015", 2);
        Objects.create(ADMIN_MAIL, ADMIN_PASS, "Школа №5", "ул. Мира, 3", 4, 3, false, "2.3.2015", 1);
        MainActivityProper main = logIn("user@example.org", "pass1");
        // Two markers are expected first, so the later one-marker result reflects the filter and
        // not a load that had not finished.
        markerTitles(main, 2);

        tapDrawerItem(main, 3);
        assertEquals(Arrays.asList("Мой дом"), markerTitles(main, 1));
    }

    @Test
    public void eachListLoadFetchesItsOwnUrl() throws Exception {
        int uid = Objects.register("user@example.org", "pass1");
        Objects.create("user@example.org", "pass1", "Мой дом", "ул. Мира, 7", 3, 2, false, "2.3.2015", 2);
        Objects.create(ADMIN_MAIL, ADMIN_PASS, "Школа №5", "ул. Мира, 3", 4, 3, false, "2.3.2015", 1);
        String all = "http://app-backend.example/backend/noauth/places_general_list";
        GetNodesAsync allObjects = new GetNodesAsync(RuntimeEnvironment.getApplication(), all);
        // A second loader with the uid-filtered URL is built but never run; the first loader must
        // still fetch its own unfiltered URL and return both objects.
        new GetNodesAsync(RuntimeEnvironment.getApplication(), all + "?uid=" + uid);
        assertEquals(2, ((List<?>) allObjects.loadInBackground()).size());
    }
}
