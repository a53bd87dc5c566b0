/*
 * Exercises the main screen's map. It checks which objects become markers for an ordinary user and
 * for the administrator, what the info window shows, and that the info window opens the object
 * screen. It also checks the error dialog fragment across activity recreation, and the find-me
 * button with GPS on and off. Objects are created on the backend through Objects before the app
 * logs in. Tests that read labels first wait for the local category and damage-level tables to
 * fill.
 */
package com.talvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import dialogs.ErrorDialogFragment;

import java.util.Arrays;
import java.util.List;

import library.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map of objects, its info windows, the strategic rule and "find me". */
public class MapTest extends AppTestBase {

    @Test
    public void mapShowsOneMarkerPerObjectWithInfoWindowThatOpensTheObject() throws Exception {
        Objects.register("user@example.org", "pass1");
        int school = Objects.create("user@example.org", "pass1", "Школа №5", "ул. Мира, 3", 4, 3, false, "2.3.2015", 1);
        // Made by the administrator with the strategic flag set, so the ordinary user's map is
        // expected to list only the school.
        Objects.create(ADMIN_MAIL, ADMIN_PASS, "Подстанция", "ул. Шахтёров, 1", 5, 2, true, "4.3.2015", 2);

        MainActivityProper main = logIn("user@example.org", "pass1");
        // The info window shows category and damage labels looked up in these local tables, so the
        // test waits for the 7 categories and 3 damage levels it expects before tapping.
        idleUntil(() -> DatabaseHelper.getDatabaseHelper().getCategoryItemDAO().getAllCategories().size() == 7
                && DatabaseHelper.getDatabaseHelper().getDamageLevelDAO().getAllDamageLevels().size() == 3);
        tapDrawerItem(main, 0);
        assertEquals(Arrays.asList("Школа №5"), markerTitles(main, 1));

        GoogleMap map = mapOf(main);
        Marker marker = map.getMarkers().get(0);
        // The marker is tapped under a thread policy that logs network use. The assertion checks
        // that the info window code leaves that policy as it found it. The saved policy is
        // restored afterwards so it does not leak into later tests.
        StrictMode.ThreadPolicy policy = StrictMode.getThreadPolicy();
        StrictMode.ThreadPolicy strict = new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(strict);
        List<String> window = texts(map.tapMarker(marker));
        assertEquals(strict.toString(), StrictMode.getThreadPolicy().toString());
        StrictMode.setThreadPolicy(policy);
        assertEquals(Arrays.asList("Школа №5", "Образование", "Тяжёлые повреждения"), window);
        map.tapInfoWindow(marker);
        // The info window click must start SingleObjectActivity with the object's nid in the "node
        // from marker" extra; 0 is only the default for a missing extra.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleObjectActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(school, opened.getIntExtra("node from marker", 0));
    }

    @Test
    public void administratorAlsoSeesStrategicObjects() throws Exception {
        Objects.create(ADMIN_MAIL, ADMIN_PASS, "Школа №5", "ул. Мира, 3", 4, 3, false, "2.3.2015", 1);
        Objects.create(ADMIN_MAIL, ADMIN_PASS, "Подстанция", "ул. Шахтёров, 1", 5, 2, true, "4.3.2015", 2);
        // List equality is order-sensitive, so both objects, the strategic one included, must
        // appear in creation order.
        assertEquals(Arrays.asList("Школа №5", "Подстанция"), markerTitles(logIn(ADMIN_MAIL, ADMIN_PASS), 2));
    }

    @Test
    public void errorDialogRecreatedWithoutItsDialogGoes() throws Exception {
        // An ErrorDialogFragment whose dialog was set directly is shown and the activity is
        // recreated. The restored fragment has no dialog and must not remain under its tag.
        ActivityController<MainActivityProper> controller = Robolectric.buildActivity(MainActivityProper.class).setup();
        ErrorDialogFragment error = new ErrorDialogFragment();
        error.setDialog(new Dialog(controller.get()));
        error.show(controller.get().getSupportFragmentManager(), "Location Updates");
        // Idling the main looper commits the pending show transaction before recreation, and the
        // second idle lets the restore finish before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("Location Updates"));
    }

    @Test
    public void findMeMovesTheCameraOrAsksForGps() throws Exception {
        MainActivityProper main = logIn(ADMIN_MAIL, ADMIN_PASS);
        GoogleMap map = mapOf(main);
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix at 47.1, 37.55 becomes the last known location, giving the button a target;
        // the 1e-9 tolerance below only absorbs double rounding.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.1);
        here.setLongitude(37.55);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        View findMe = main.findViewById(R.id.btnFindMe);
        assertTrue(findMe.performClick());
        assertEquals(47.1, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(37.55, map.getCameraPosition().target.longitude, 1e-9);

        // With the provider disabled, the same click must show the GPS-disabled alert instead of
        // moving the camera.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(findMe.performClick());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(main.getString(R.string.dialog_gps_disabled), shadowOf(alert).getMessage().toString());
    }
}
