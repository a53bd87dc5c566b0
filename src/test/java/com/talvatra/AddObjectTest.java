/*
 * Drives the three-tab add screen end to end against the backend. Photos come from a camera result
 * built in the test and from a test gallery provider; they are uploaded and given a status and a
 * date, then the map and category tabs are filled and the object is sent. The helpers build on
 * each other in order: openAddScreen registers the gallery and camera, addPhoto or sendPhoto add
 * rows, setStatusAndDate fills a row, fillMapAndCategory passes through the second and third tabs,
 * and sendAndWaitForSuccess waits for the result dialog. Gallery.picturePath is static state
 * shared by every test in the class.
 */
package com.talvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import backend.Backend;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import dialogs.SuccessObjectAddFragmentDialog;

import java.io.File;
import java.io.FileOutputStream;

import model.StageItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Add an object through the three tabs, then see it on the map. */
public class AddObjectTest extends AppTestBase {

    /** The device's gallery: one picture, whose file path is in the _data column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the provider instance that Robolectric creates can read the path that
         * openAddScreen writes; until it is set, the cursor row holds null.
         */
        static String picturePath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ignores the uri, the projection and the selection: every query returns a one-row
            // cursor whose MediaStore DATA column holds picturePath.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picturePath});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Answers an insert with the given uri plus a trailing /1 and stores nothing; delete
            // and update likewise report zero rows.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static Bitmap picture(int color) {
        // Returns a 16x16 ARGB bitmap filled with one colour. Red is used for the camera photo and
        // blue for the gallery file, so the two images differ.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static ListView stages(Activity add) {
        return (ListView) add.findViewById(R.id.listStages);
    }

    static StageItem stage(Activity add, int position) {
        return (StageItem) stages(add).getAdapter().getItem(position);
    }

    /** Adds a photo from the camera or the gallery and waits for its upload's file id. */
    static void addPhoto(AddNewObjectActivity add, boolean camera) throws Exception {
        // The adapter is null until the first photo is added, so the starting count falls back to
        // 0.
        int rows = stages(add).getAdapter() == null ? 0 : stages(add).getAdapter().getCount();
        sendPhoto(add, camera);
        // Waits for three things: one more row, a fid on that row once its upload has finished,
        // and one more laid-out child view, which setStatusAndDate needs because it reaches rows
        // by getChildAt.
        idleUntil(() -> stages(add).getAdapter().getCount() == rows + 1 && stage(add, rows).getFid() != null
                && stages(add).getChildCount() == rows + 1);
    }

    /** Adds a photo from the camera or the gallery; its upload goes on in the background. */
    static void sendPhoto(AddNewObjectActivity add, boolean camera) {
        // Does not wait for the upload, so two calls in a row leave both uploads running at once.
        click(add, R.id.btnAddImage);
        Dialog choice = ShadowDialog.getLatestDialog();
        // The latest dialog is the camera-or-gallery choice; performClick returns false when the
        // chosen button has no listener, and that fails the test.
        assertTrue(choice.findViewById(camera ? R.id.btnAddPhoto_capture : R.id.btnAddPhoto_disk).performClick());
        // Takes the intent the screen started for a result and checks that its action matches the
        // chosen source.
        ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
        Intent data = new Intent();
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
            // A camera result carries the picture as a bitmap in the data extra, as
            // ACTION_IMAGE_CAPTURE does for thumbnails.
            data.putExtra("data", picture(Color.RED));
        } else {
            assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
            // A gallery result carries a content uri under the media authority, which reaches
            // Gallery; its cursor then points to the blue PNG file.
            data.setData(Uri.parse("content://media/external/images/media/7"));
        }
        // Delivers RESULT_OK and the data to the add screen, as if the camera or the gallery had
        // returned.
        shadowOf(add).receiveResult(asked.intent, Activity.RESULT_OK, data);
    }

    /** Picks the row's status in the statuses dialog and its date in the date picker. */
    static void setStatusAndDate(AddNewObjectActivity add, int row, int statusIndex) throws Exception {
        // Rows are reached by child index, so the list must already be laid out with this row
        // among its children.
        View rowView = stages(add).getChildAt(row);
        assertTrue(rowView.findViewById(R.id.btnAddStatus).performClick());
        // Chooses the status by its position in the statuses dialog; the first test shows that
        // index 1 is stored as status "2".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(statusIndex);
        assertTrue(rowView.findViewById(R.id.btnChangeDate).performClick());
        idleUntil(() -> add.getSupportFragmentManager().findFragmentByTag("Date Picker") != null);
        // The picker is found by its fragment tag. updateDate takes a zero-based month, so 2015,
        // 2, 5 is the fifth of March.
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) add.getSupportFragmentManager().findFragmentByTag("Date Picker")).getDialog();
        picker.updateDate(2015, 2, 5);
        assertTrue(picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // The row stores the date as day.month.year without padding: day 5, month index 2 plus 1,
        // and 2015 give "5.3.2015".
        idleUntil(() -> "5.3.2015".equals(stage(add, row).getDate()));
    }

    static void fillMapAndCategory(AddNewObjectActivity add) throws Exception {
        // The second tab's map view exists only after the first tab has handed over, so the test
        // waits for it.
        idleUntil(() -> add.findViewById(R.id.add_object_mapview) != null);
        type(add, R.id.editObjectName, "Библиотека");
        type(add, R.id.editObjectAddress, "ул. Пушкина, 12");
        ((MapView) add.findViewById(R.id.add_object_mapview)).getMap().tapMap(new LatLng(48.01, 37.8));
        click(add, R.id.btnNextMap);
        idleUntil(() -> add.findViewById(R.id.spinnerCategory) != null);
        // The bundle shared between the tabs must already carry the stages, the name and the
        // latitude before the third tab sends anything.
        assertTrue(add.getBundleCommunicate().getParcelableArrayList("stages_list").size() > 0);
        assertEquals("Библиотека", add.getBundleCommunicate().getString("object_name"));
        assertEquals(48.01, add.getBundleCommunicate().getDouble("point_lat"), 1e-9);

        // Sending with no category chosen must be refused with the empty-category toast.
        click(add, R.id.btnAddObject);
        assertTrue(ShadowToast.showedToast(add.getString(R.string.toast_empty_object_category)));
        click(add, R.id.spinnerCategory);
        // Picks the first entry of the category dialog, after which the spinner shows that
        // category's name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Культура", ((TextView) add.findViewById(R.id.spinnerCategory)).getText().toString());
        ((SeekBar) add.findViewById(R.id.damage_slider)).setProgress(2);
        type(add, R.id.editDescription, "Сгорел читальный зал");
    }

    static SuccessObjectAddFragmentDialog sendAndWaitForSuccess(AddNewObjectActivity add) throws Exception {
        click(add, R.id.btnAddObject);
        // The success fragment is tagged dialog, and its Dialog can exist later than the fragment,
        // so the test waits for both before reading any view inside it.
        idleUntil(() -> add.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SuccessObjectAddFragmentDialog
                && ((SuccessObjectAddFragmentDialog) add.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog() != null);
        return (SuccessObjectAddFragmentDialog) add.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    static AddNewObjectActivity openAddScreen(MainActivityProper main) throws Exception {
        // Registers Gallery for the media authority so that the content uri of a gallery pick
        // reaches it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers a camera activity for ACTION_IMAGE_CAPTURE so that the package manager can
        // resolve that intent.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        File picture = new File(main.getCacheDir(), "picked.png");
        // Writes a blue 16x16 PNG to the cache dir; its path becomes the _data value of the
        // gallery cursor.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            picture(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.picturePath = picture.getPath();
        // The drawer's fifth item starts the add screen, and follow builds it from the started
        // intent.
        tapDrawerItem(main, 4);
        AddNewObjectActivity add = follow(main, AddNewObjectActivity.class);
        idleUntil(() -> add.findViewById(R.id.btnAddImage) != null);
        return add;
    }

    @Test
    public void addedObjectIsOnTheMapWithItsStage() throws Exception {
        MainActivityProper main = ObjectTest.mainWithDatabase();
        AddNewObjectActivity add = openAddScreen(main);

        // Next with an empty photo list stays on the tab and shows the empty-list toast.
        click(add, R.id.btnNext);
        assertTrue(ShadowToast.showedToast(add.getString(R.string.toast_empty_list_stages)));
        addPhoto(add, true);
        addPhoto(add, false);
        // Two separate uploads must give two different file ids.
        assertTrue(!stage(add, 0).getFid().equals(stage(add, 1).getFid()));
        setStatusAndDate(add, 0, 1);
        assertEquals("2", stage(add, 0).getStatus());
        click(add, R.id.btnNext);
        // The second row has no status yet, so Next shows the empty-status toast followed by that
        // row's photo name and stays on tab 0.
        assertTrue(ShadowToast.showedToast(add.getString(R.string.toast_empty_status) + stage(add, 1).getPhotoName()));
        assertEquals(0, add.mTabHost.getCurrentTab());
        // Deleting the second row leaves one complete row, after which Next moves on to tab 1.
        assertTrue(stages(add).getChildAt(1).findViewById(R.id.btnDeletePhoto).performClick());
        assertEquals(1, stages(add).getAdapter().getCount());
        click(add, R.id.btnNext);
        assertEquals(1, add.mTabHost.getCurrentTab());

        fillMapAndCategory(add);
        SuccessObjectAddFragmentDialog success = sendAndWaitForSuccess(add);
        TextView saved = (TextView) success.getDialog().findViewById(R.id.textview_object_saved);
        // Strips every non-digit from the saved message, which leaves the new object's node id;
        // the map marker's title must equal it.
        String nid = saved.getText().toString().replaceAll("\\D+", "");
        assertTrue(success.getDialog().findViewById(R.id.btn_go_to_objects).performClick());
        // The go-to-objects button finishes the add screen; its result is handed back to the main
        // screen, which then shows the new marker.
        returnResult(main, add);

        // markerTitles reads the name from each snippet's JSON, while the marker title itself
        // holds the node id.
        assertTrue(markerTitles(main, 1).contains("Библиотека"));
        GoogleMap map = mapOf(main);
        Marker marker = map.getMarkers().get(0);
        assertEquals(nid, marker.getTitle());
        assertEquals(48.01, marker.getPosition().latitude, 1e-9);
        map.tapMarker(marker);
        // Tapping the marker and then its info window opens the single object screen.
        map.tapInfoWindow(marker);
        SingleObjectActivity single = ObjectTest.shown(follow(main, SingleObjectActivity.class), "Библиотека");
        assertEquals("Культура", ObjectTest.text(single, R.id.textview_object_single_category));
        assertEquals("Тяжёлые повреждения", ObjectTest.text(single, R.id.textview_object_single_status));
        assertEquals("Сгорел читальный зал", ObjectTest.text(single, R.id.textview_object_single_description));
        // One stage was kept, so the view pager holds exactly one page.
        idleUntil(() -> ((android.view.ViewGroup) single.findViewById(R.id.view_pager)).getChildCount() == 1);
        // The stored date 5.3.2015 is shown zero-padded as 05.03.2015 under the status text,
        // joined to it by the platform line separator.
        assertEquals("Идет ремонт" + System.lineSeparator() + "05.03.2015", ((TextView) ((android.view.ViewGroup) single
                .findViewById(R.id.view_pager)).getChildAt(0).findViewById(R.id.object_stage_label_single)).getText().toString());
    }

    @Test
    public void photosAddedTogetherKeepTheirFilesAndAFailedSendIsReported() throws Exception {
        AddNewObjectActivity add = openAddScreen(ObjectTest.mainWithDatabase());
        // Both photos are sent before either upload finishes, to check that they still end on
        // separate rows with different fids.
        sendPhoto(add, true);
        sendPhoto(add, false);
        idleUntil(() -> stages(add).getAdapter().getCount() == 2 && stages(add).getChildCount() == 2
                && stage(add, 0).getFid() != null && stage(add, 1).getFid() != null);
        assertTrue(!stage(add, 0).getFid().equals(stage(add, 1).getFid()));
        setStatusAndDate(add, 0, 0);
        setStatusAndDate(add, 1, 2);
        click(add, R.id.btnNext);
        fillMapAndCategory(add);
        // Stops the backend after the form is filled, so sending fails and the test waits for the
        // server-problem toast.
        Backend.stop();
        click(add, R.id.btnAddObject);
        idleUntil(() -> ShadowToast.showedToast(add.getString(R.string.toast_server_problem)));
    }

    @Test
    public void addMoreEmptiesThePhotosTab() throws Exception {
        AddNewObjectActivity add = openAddScreen(ObjectTest.mainWithDatabase());
        addPhoto(add, true);
        setStatusAndDate(add, 0, 0);
        click(add, R.id.btnNext);
        fillMapAndCategory(add);
        SuccessObjectAddFragmentDialog success = sendAndWaitForSuccess(add);
        // Add more must go back to an empty photo tab that still has its add-image button.
        assertTrue(success.getDialog().findViewById(R.id.btn_add_more_objects).performClick());
        idleUntil(() -> add.findViewById(R.id.listStages) != null);
        assertEquals(0, add.mTabHost.getCurrentTab());
        assertEquals(0, stages(add).getAdapter().getCount());
        assertNotNull(add.findViewById(R.id.btnAddImage));
    }
}
