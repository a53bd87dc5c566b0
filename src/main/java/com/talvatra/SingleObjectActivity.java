/*
 * Shows the details of one node: it reads a node id from the launching intent, fetches that node
 * as JSON in a background task when a connection is available, and fills the title, address,
 * description, damage-level status, category, image pager and map marker from it. GetNode makes
 * the request off the UI thread, converts the JSON with Gson in onPostExecute and hands the result
 * to setView. The MapView gets its lifecycle calls forwarded by the activity, and a Handler loop
 * keeps polling until getMap returns a map. The image adapter calls back into
 * onViewsSwitchCallback to move the pager one page at a time.
 */
package com.talvatra;

import adapters.ImagePagerAdapter;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fragments.ObjectsListFragment;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import library.CommonUtils;
import library.DatabaseHelper;
import library.ServerUtils;

import model.NodeItemSingle;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import singletons.SharedPrefsSingleton;

/**
 * Implements the pager adapter's callback so that controls inside an image page can turn the pager
 * that holds it.
 */
public class SingleObjectActivity extends ActionBarActivity implements ImagePagerAdapter.ImageViewPagerCallback{

    private static final String TAG = SingleObjectActivity.class.getSimpleName();
    /**
     * Stays null until a polling Runnable gets a map from the MapView; setView adds the camera
     * move and the marker only when this is already set.
     */
    private GoogleMap map;
    private MapView mapView;
    private Button btn_register_back;
    /**
     * Set to 1 when the launching extra names MapFragment and to 2 when it names
     * ObjectsListFragment; with any other value, or no extra, it stays 0.
     */
    int keySingleActivity;

    /**
     * Built by GetNode.onPostExecute from the server JSON, then passed to setView.
     */
    NodeItemSingle node;
    /**
     * Each polling Runnable reposts itself through whatever Handler this field holds at that
     * moment, and setView replaces it with a new one.
     */
    private Handler mHandler;
    /**
     * Play Services availability code captured once in onCreate; onResume passes this same value
     * to CommonUtils.checkGoogleServices.
     */
    private int status;

    private TextView textview_object_single_name;
    private TextView textview_object_single_status;
    private TextView textview_object_single_category;
    private TextView textview_object_single_description_label;
    private TextView textview_object_single_address;
    private TextView textview_object_single_description;

    /**
     * Loads the category icon bitmap asynchronously and hands it to a listener.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Supplies the DAOs that setView uses to look up category and damage-level names by id; it
     * must be set before GetNode finishes.
     */
    DatabaseHelper db;
    /**
     * Holds one page per stage image of the node; onViewsSwitchCallback moves it.
     */
    ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_item_fragment);

        db = DatabaseHelper.getDatabaseHelper();

        ActionBar actionBar = getSupportActionBar();
        // Enabling the home button makes it arrive in onOptionsItemSelected as android.R.id.home,
        // which closes the activity.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        actionBar.setDisplayShowTitleEnabled(false);

        viewPager = (ViewPager)findViewById(R.id.view_pager);

        //check Google Play Services availability
        status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        textview_object_single_name = (TextView)findViewById(R.id.textview_object_single_name);
        // The extra records which screen started this activity, compared by class name ignoring
        // case.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("single_activity_bundle")){
            //set keySingleActivity to 1 if we are called from Map Fragment
            //set keySingleActivity to 2 if we called from List Fragment
            if(getIntent().getExtras().getString("single_activity_bundle").equalsIgnoreCase(MapFragment.class.getName())){
                keySingleActivity = 1;
            }else if(getIntent().getExtras().getString("single_activity_bundle").equalsIgnoreCase(ObjectsListFragment.class.getName())){
                keySingleActivity = 2;
            }

        }

        // Bundle.getInt gives 0 when the "node from marker" key is absent, so the request would
        // then ask for node 0.
        int nodeId = getIntent().getExtras().getInt("node from marker");

        // Without a connection no request is made, and the views keep what the layout gives them,
        // with no message to the user.
        if(CommonUtils.isConnectionAvailable(SingleObjectActivity.this)){
            // The task starts before the remaining views are looked up; its onPostExecute runs on
            // this UI thread only after onCreate returns, so those fields are set by the time
            // setView reads them.
            GetNode worker = new GetNode();
            worker.execute(Integer.toString(nodeId));
        }

        textview_object_single_status = (TextView)findViewById(R.id.textview_object_single_status);
        textview_object_single_category = (TextView)findViewById(R.id.textview_object_single_category);
        textview_object_single_description_label = (TextView)findViewById(R.id.textview_object_single_description_label);
        textview_object_single_address = (TextView)findViewById(R.id.textview_object_single_address);
        textview_object_single_description = (TextView)findViewById(R.id.textview_object_single_description);

        //Custom map
        mapView = (MapView) findViewById(R.id.object_simple_mapview);
        // MapView needs its lifecycle calls forwarded from the activity: onCreate here, then
        // onResume, onPause, onDestroy and onLowMemory below.
        mapView.onCreate(savedInstanceState);

        //retry until the map is ready
        mHandler = new Handler();
        // Asks the MapView for its map; on null it posts itself again straight away, so it keeps
        // retrying on the UI thread until a map exists, then hides the location button and zoom
        // controls and turns on the my-location layer.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                map = mapView.getMap();
                if (map != null) {
                    map.getUiSettings().setMyLocationButtonEnabled(false);
                    map.getUiSettings().setZoomControlsEnabled(false);
                    map.setMyLocationEnabled(true);
                    MapsInitializer.initialize(SingleObjectActivity.this);
                } else {
                    mHandler.post(this);
                }
            }
        });

        // Initialized here as well as in the poller, so map helpers such as the marker icon
        // factory are ready even before the poller succeeds.
        MapsInitializer.initialize(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        /***** Calling the Destroy method when Activity is destroyed *****/
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onResume() {
        // Reports a missing or outdated Play Services install each time the screen comes back,
        // using the code stored in onCreate.
        CommonUtils.checkGoogleServices(this, status);

        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        /***** Calling the onLowMemory method when Activity is LowMemory *****/
        mapView.onLowMemory();
    }

    /**
     * Flag 1 moves back one page and flag 2 forward one; for example, from page 3, flag 1 selects
     * page 2. Any other flag is ignored.
     */
    @Override
    public void onViewsSwitchCallback(int flag) {
        if (flag == 1){
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
        if (flag == 2){
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    /**
     * Fills every view from a fetched node; a null node leaves the screen as it is.
     */
    private void setView(NodeItemSingle node){
        if (node != null){

            // A second poller, like the one in onCreate, replaces mHandler; the camera and marker
            // step below reads map right away, so it only sees a map an earlier poll already
            // found.
            mHandler = new Handler();
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    map = mapView.getMap();
                    if (map != null) {
                        map.getUiSettings().setMyLocationButtonEnabled(false);
                        map.getUiSettings().setZoomControlsEnabled(false);
                        map.setMyLocationEnabled(true);
                        MapsInitializer.initialize(SingleObjectActivity.this);
                    } else {
                        mHandler.post(this);
                    }
                }
            });

            // The stage list comes from onPostExecute and is empty when the node has no stages,
            // giving a pager with no pages.
            final ImagePagerAdapter adapter = new ImagePagerAdapter(SingleObjectActivity.this, node.getFieldMultistages());
            viewPager.setAdapter(adapter);
            adapter.setOnImageViewPagerCallback(this);

            textview_object_single_name.setText(node.getTitle());
            // Category and description label are made visible only once node data has arrived.
            textview_object_single_category.setVisibility(View.VISIBLE);
            textview_object_single_description_label.setVisibility(View.VISIBLE);
            // The address text is set only when the innermost string is non-null; otherwise the
            // view keeps its layout text.
            if(node.getFieldAddressString().getNodeAddressString().getFieldAddressString() != null){
                textview_object_single_address.setText(node.getFieldAddressString().getNodeAddressString().getFieldAddressString());
            }
            // The description object is the one onPostExecute set from the raw JSON when
            // field_description was an object, or otherwise what Gson produced.
            if(node.getFieldDescription() != null && node.getFieldDescription().getNodeDescription().getNodeDescriptionField() != null){
                textview_object_single_description.setText(node.getFieldDescription().getNodeDescription().getNodeDescriptionField());
            }

            // Damage level 1, 2 or 3 picks one of three background drawables; any other number
            // leaves the background unchanged.
            if(node.getFieldDamageLevel().getDamageLevel() != null){
                // setBackground exists only from API 16 (Jelly Bean), so older devices use the
                // deprecated setBackgroundDrawable.
                int sdk = Build.VERSION.SDK_INT;
                    //set background for status field
                    switch (node.getFieldDamageLevel().getDamageLevel().getDamageLevel()){
                        case 1:
                            if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
                                //noinspection deprecation
                                textview_object_single_status.setBackgroundDrawable(getResources().getDrawable(R.drawable.damagelevel_label_layout_1));
                            }else {
                                textview_object_single_status.setBackground(getResources().getDrawable(R.drawable.damagelevel_label_layout_1));
                            }

                            break;
                        case 2:
                            if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
                                //noinspection deprecation
                                textview_object_single_status.setBackgroundDrawable(getResources().getDrawable(R.drawable.damagelevel_label_layout_2));
                            }else {
                                textview_object_single_status.setBackground(getResources().getDrawable(R.drawable.damagelevel_label_layout_2));
                            }

                            break;
                        case 3:
                            if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
                                //noinspection deprecation
                                textview_object_single_status.setBackgroundDrawable(getResources().getDrawable(R.drawable.damagelevel_label_layout_3));
                            }else {
                                textview_object_single_status.setBackground(getResources().getDrawable(R.drawable.damagelevel_label_layout_3));
                            }

                            break;
                    }
            }

            // Category ids 1 to 7 each pick a built-in icon as a placeholder; any other id leaves
            // no icon until the database icon below finishes loading.
            if(node.getFieldType() != null){
                //set drawable for category field
                switch (node.getFieldType().getType().getTid()){
                    case 1:
                        //noinspection deprecation
                        textview_object_single_category.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_cultura),null, null,null);
                        break;
                    case 2:
                        //noinspection deprecation
                        textview_object_single_category.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_admin),null, null,null);
                        break;
                    case 3:
                        //noinspection deprecation
                        textview_object_single_category.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_doma),null, null,null);
                        break;
                    case 4:
                        //noinspection deprecation
                        textview_object_single_category.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_highschool),null, null,null);
                        break;
                    case 5:
                        //noinspection deprecation
                        textview_object_single_category.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_gaz),null, null,null);
                        break;
                    case 6:
                        //noinspection deprecation
                        textview_object_single_category.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_socsector),null, null,null);
                        break;
                    case 7:
                        //noinspection deprecation
                        textview_object_single_category.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_shop),null, null,null);
                        break;
                }
            }


            // Category name, category icon and status text come from the local database, keyed by
            // the node's ids, for those ids the node has. The icon loads off the UI thread. An
            // SQLException is only logged, and the fields set before it stay as they are.
            try {
                if(node.getFieldType() != null){
                    // The category row is looked up by the node's tid; the same row is fetched a
                    // second time on the next line for its icon.
                    textview_object_single_category.setText(db.getCategoryItemDAO().queryForId(Integer.valueOf(node.getFieldType().getType().getTid())).getName());
                    // The stored icon uri goes through CommonUtils.parsePublicUri before loading,
                    // and when loading completes the bitmap replaces the placeholder set in the
                    // switch above.
                    imageLoader.loadImage(CommonUtils.parsePublicUri(db.getCategoryItemDAO().queryForId(Integer.valueOf(node.getFieldType().getType().getTid())).getIcon().getUri()), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String uri, View view, Bitmap image) {
                            textview_object_single_category.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), image), null, null, null);
                        }
                    });
                }
                // Shows the damage-level name whose row id equals the level number used for the
                // background above.
                if(node.getFieldDamageLevel().getDamageLevel() != null){
                    textview_object_single_status.setText(db.getDamageLevelDAO().queryForId(Integer.valueOf(node.getFieldDamageLevel().getDamageLevel().getDamageLevel())).getName());
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Takes the marker position from the node's location field.
            LatLng latLng = new LatLng(node.getFieldLocation().getNodeLocation().getLat(), node.getFieldLocation().getNodeLocation().getLon());
            Log.i("SingleObjectActivity lat lng", latLng.toString());

            //Custom map
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(latLng, 12);

            // Centers at zoom level 12 on the node; with no map yet, nothing moves or is marked,
            // and no later step retries this.
            if(map != null){
                map.animateCamera(center);
                map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mypoint)));
            }
        }
    }

    /**
     * Fetches one node as JSON; parameter 0 is the node id. It returns null on an error status,
     * when there is no entity or when any exception occurs.
     */
    class GetNode extends AsyncTask<String, Void, JSONObject> {
        /**
         * Being cancelable, the dialog can be closed by the user, but that does not stop the task,
         * and onPostExecute still runs setView.
         */
        private ProgressDialog dialog;
        /**
         * Set only after a successful parse, so it stays null on every failure path.
         */
        private JSONObject jsonResponse;

        @Override
        protected void onPreExecute() {
            // Created and shown on the UI thread before the background request begins.
            dialog = new ProgressDialog(SingleObjectActivity.this);
            dialog.setMessage(getResources().getString(R.string.progress_label));
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... nodeId) {
            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();

                // The node id string is appended to the path as it is, with no encoding.
                String endpoint_url = "https://backend-host.example/backend/manage/node/" + nodeId[0];

                HttpGet httpGetRequest = new HttpGet(
                        endpoint_url);

                // Session cookie and CSRF token are read from shared preferences stored elsewhere;
                // a missing key yields a null header value.
                httpGetRequest.setHeader("Cookie", SharedPrefsSingleton.getInstance().getSharedPrefs().getString("cookie", null));
                httpGetRequest.setHeader("X-CSRF-Token", SharedPrefsSingleton.getInstance().getSharedPrefs().getString("token", null));

                // Asks for a JSON reply; the Content-Type header is set too, although a GET sends
                // no body.
                httpGetRequest.addHeader( "Accept", "application/json; charset=utf-8" );
                httpGetRequest.addHeader( "Content-Type", "application/json; charset=utf-8" );

                HttpResponse response = httpclient.execute(httpGetRequest);
                // Only a 200 answer holds a node; an error status leaves the result null.
                Log.i("SingleObjectActivity code", Integer.toString(response.getStatusLine().getStatusCode()));

                HttpEntity entity = response.getEntity();
                // A body is read only when an entity exists and the status is 200.
                if (entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    InputStream instream = entity.getContent();
                    Header contentEncoding = response
                            .getFirstHeader("Content-Encoding");
                    // Decompresses only when Content-Encoding says gzip, in any letter case; any
                    // other encoding is read as it is.
                    if (contentEncoding != null
                            && contentEncoding.getValue().equalsIgnoreCase(
                            "gzip")) {
                        instream = new GZIPInputStream(instream);
                    }

                    // Reads the whole body into one string before parsing.
                    String resultString = ServerUtils
                            .getStringFromInputStream(instream);
                    instream.close();

                    // A body that is not a JSON object throws here, and the outer catch leaves the
                    // result null.
                    jsonResponse = new JSONObject(resultString);
                }
            } catch (Exception e) {
                // writing error to Log
                e.printStackTrace();
            }
            // Stays null when the response is an error or has no entity, or when reading or parsing
            // threw.
            return jsonResponse;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A null result skips the view update, closes the dialog and says the server failed.
            if (result != null) {
                Log.i("SingleObjectActivity single object", result.toString());
                Gson gson = new Gson();
                JsonParser parser = new JsonParser();

                // Re-parses the org.json result into a Gson tree so that Gson can map it onto the
                // model.
                JsonObject o = parser.parse(result.toString()).getAsJsonObject();

                // Gson fills the fields it maps directly; the stage list and the description are
                // then set again from the raw JSON below.
                node = gson.fromJson(o, NodeItemSingle.class);

                //multistage list and description are parsed separately
                try {
                    // Images come from the array at field_multistage.und. A node without stages has
                    // no such object there, and gets an empty list.
                    JSONObject stages = result.optJSONObject("field_multistage");
                    // For example, {"field_multistage":{"und":[{...},{...}]}} gives two stages,
                    // while an array or absent value gives the empty list; an object without "und"
                    // throws JSONException, which skips both this and the description step.
                    JsonArray arr = parser.parse(stages != null ? stages.getJSONArray("und").toString() : "[]").getAsJsonArray();
                    // TypeToken keeps the generic element type that erasure would drop, so Gson
                    // builds FieldMultistage items rather than maps.
                    Type collectionType = new TypeToken<List<NodeItemSingle.FieldMultistage>>(){}.getType();
                    ArrayList<NodeItemSingle.FieldMultistage> multistage = gson.fromJson(arr.toString(), collectionType);

                    node.setFieldMultistages(multistage);

                    // nextValue shows the JSON shape of field_description; only an object replaces
                    // the description, so an array such as [] leaves Gson's value. A missing key
                    // throws JSONException.
                    Object json = new JSONTokener(result.get("field_description").toString()).nextValue();
                    if (json instanceof JSONObject)
                    {
                        JsonObject arrDescobj = parser.parse(result.get("field_description").toString()).getAsJsonObject();
                        Type collectionTypeDescr = new TypeToken<NodeItemSingle.FieldDescription>(){}.getType();
                        NodeItemSingle.FieldDescription multistageDescr = gson.fromJson(arrDescobj.toString(), collectionTypeDescr);
                        node.setFieldDescription(multistageDescr);

                    }

                } catch (JSONException e) {
                    // After a JSON error the node is still shown, with whatever fields were set
                    // before it.
                    e.printStackTrace();
                }

                // The view is filled before the progress dialog is closed.
                setView(node);
                dialog.dismiss();
            } else {
                dialog.dismiss();
                // A long toast tells the user the server request failed; the screen keeps its
                // layout defaults.
                Toast.makeText(SingleObjectActivity.this, getString(R.string.toast_server_problem), Toast.LENGTH_LONG).show();
            }
        }
    }

}
