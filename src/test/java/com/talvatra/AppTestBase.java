/*
 * Serves as the base for every test here. It starts the backend before each test and offers
 * helpers that launch the app, tap views, type text and follow activity starts the way a user and
 * Android would. The app does its work on real background threads and on the main looper, so every
 * wait goes through idleUntil, which alternates advancing the looper with real sleeps. launchApp,
 * follow and returnResult build and connect activities through Robolectric, while the backend
 * helpers speak HTTP directly and bypass the app.
 */
package com.talvatra;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import backend.Backend;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import fragments.MapFragment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the backend stand-in with its seed data and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String ADMIN_MAIL = "admin@example.org";
    static final String ADMIN_PASS = "admin-pass";

    /**
     * JUnit runs this before every test method, so each test finds the backend started.
     */
    @Before
    public void startBackend() throws Exception {
        Backend.start();
    }

    /** Idles the main looper until the condition holds (loaders and requests run on real threads). */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 20000 ms of real time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round first runs the main-looper tasks due within 20 ms of looper time, then
            // checks the condition, then sleeps 20 ms of real time so that background threads can
            // deliver results. A condition that is already true still costs one idle round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that turns true just
            // past it still passes; a condition still false past it fails with timed out waiting.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts the app as Android does: the manifest's launcher activity. */
    @SuppressWarnings("unchecked")
    static Activity launchApp() throws Exception {
        // Asks the package manager for the launch intent of com.talvatra and builds the class that
        // its component names.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talvatra");
        assertNotNull(intent);
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Waits for the activity to start another one, then starts that one as Android would. */
    static <T extends Activity> T follow(final Activity from, Class<T> expected) throws Exception {
        // A one-element array lets the lambda store the intent it finds.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity takes the next started intent off the queue, so the test polls
        // until one appears; a later call returns the one after it.
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // The failure message is the class that was actually started.
        assertTrue(next[0].getComponent().getClassName(), next[0].getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /** Hands the finished activity's result back to the activity that started it. */
    static void returnResult(Activity caller, Activity finished) {
        // Only a finishing activity has a result to return. The caller receives its result code
        // and intent, matched by the intent that started it.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** A tap on the main screen's drawer item at this position. */
    static void tapDrawerItem(MainActivityProper main, int position) {
        ListView list = (ListView) main.findViewById(R.id.left_drawerView);
        // Builds a fresh row view from the adapter rather than using a laid-out child, and passes
        // the position as the id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The map that the main screen's map fragment shows, once it is there. */
    static GoogleMap mapOf(final MainActivityProper main) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        idleUntil(() -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // Only a MapFragment in the content frame whose view already exists counts; a list
            // fragment there keeps the wait going.
            map[0] = shown instanceof MapFragment && shown.getView() != null
                    ? ((MapView) shown.getView().findViewById(R.id.mapview)).getMap() : null;
            return map[0] != null;
        });
        return map[0];
    }

    /** The titles of the markers, once the map holds this many. */
    static List<String> markerTitles(MainActivityProper main, int count) throws Exception {
        final GoogleMap map = mapOf(main);
        // Waits for exactly count markers, so a caller also proves that no extra markers are
        // shown.
        idleUntil(() -> map.getMarkers().size() == count);
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) {
            // Each snippet is a JSON object, and the object's name is read from
            // key_node_info_title; the titles keep the map's marker order.
            titles.add(new org.json.JSONObject(marker.getSnippet()).getString("key_node_info_title"));
        }
        return titles;
    }

    /** The status code of a GET to the backend with the given session cookie. */
    static int backendStatus(String url, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Sends the given session cookie unchanged and returns only the response code.
        connection.setRequestProperty("Cookie", cookie);
        return connection.getResponseCode();
    }

    /** The status code of a login to the backend with these credentials. */
    static int backendLogin(String mail, String pass) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://backend.example/backend/manage/user/login.json").openConnection();
        // Enabling output turns the request into a POST with a form body of username and password.
        connection.setDoOutput(true);
        connection.getOutputStream().write(("username=" + mail + "&password=" + pass).getBytes("UTF-8"));
        return connection.getResponseCode();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so a view without a listener
        // fails the test.
        assertTrue(activity.findViewById(id).performClick());
    }

    /** Logs in through the login screen and returns the main screen it opens. */
    static MainActivityProper logIn(String mail, String pass) throws Exception {
        Activity login = launchApp();
        type(login, R.id.loginName, mail);
        type(login, R.id.loginPassword, pass);
        click(login, R.id.btn_login);
        return follow(login, MainActivityProper.class);
    }

    /** Every text shown in the view tree, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // An invisible view is skipped together with all of its children.
        if (view.getVisibility() == View.VISIBLE) {
            // EditText is a TextView, so its hint is used only when its text is empty.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
                texts.add(((EditText) view).getHint().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    // Works depth first: a group's own text comes before its children's, which
                    // follow in child order.
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
