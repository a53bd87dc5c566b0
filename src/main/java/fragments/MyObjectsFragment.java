package fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talvatra.AddNewObjectActivity;
import com.talvatra.R;
import com.talvatra.SingleObjectActivity;

import customviews.PopupMapAdapter;

import dialogs.ErrorDialogFragment;

import interfaces.IClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import library.ApplicationMemory;
import library.CommonUtils;
import library.DatabaseHelper;
import library.ServerUtils;

import model.NodeItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen that shows the user's objects as markers. It is also the callback target for the
 * location client, info-window clicks and the search view. The node lists and filterString are
 * static, so every instance of this fragment shares them.
 */
public class MyObjectsFragment extends Fragment implements LocationListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		ActionBar.OnNavigationListener,
		GoogleMap.OnInfoWindowClickListener, SearchView.OnQueryTextListener {

	// request code for resolving google play services connection failures
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	MapView mapView;
	GoogleMap map;
	private SupportMapFragment mMapFragment;
	List<LatLng> latLngList;
	/**
	 * Set in onAttach, which always runs before onCreateView, so onCreateView can call it right
	 * away.
	 */
	private IClickListener listener; // Listener to notify the hosting activity

	private GoogleApiClient mLocationClient; // current gps location client

	private Location mCurrentLocation; //get current location

	private Handler mHandler; // handler to check if map is ready

	public static ArrayList<NodeItem> nodeList;
    public static ArrayList<NodeItem> nodeToDisplay;
    public static ArrayList<NodeItem> searchArrayList;
	public static String filterString;
	ServerUtils serverUtils;

	boolean isFilterEnabled = false;
	protected static final String TAG = "MapFragment";

	private TextView btnAddObject; // Button to add new object
	private TextView btnFindMe; //Button for current location

    //the options that displayed in main action bar at up
    private SearchView mSearchView;
    private MenuItem searchItem;

	public ArrayList<NodeItem> getNodeList() {
		return nodeList;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// map fragment layout
		View v = inflater.inflate(R.layout.map_fragment, container, false);
		Log.i("MapFragment", "onCreateView");
		latLngList = new ArrayList<>();
        // The host activity is sent codes 1, 2 and 3 before the map is ready; what each code does
        // is up to the activity.
        listener.checkEvent(1);
        listener.checkEvent(2);
        listener.checkEvent(3);

		mapView = (MapView) v.findViewById(R.id.mapview);
		// MapView needs its lifecycle calls forwarded, and this one must get the saved state
		// before the map is read in the posted runnable below.
		mapView.onCreate(savedInstanceState);
		btnAddObject = (TextView) v.findViewById(R.id.btnAddObject);
		btnFindMe = (TextView) v.findViewById(R.id.btnFindMe);

		// Built here but connected in onStart and disconnected in onStop. onStart runs after
		// onCreateView, so the client always exists by then.
		mLocationClient = new GoogleApiClient.Builder(getActivity())
				.addApi(LocationServices.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		// current location button listener
		btnFindMe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// get last available location
				mCurrentLocation = LocationServices.FusedLocationApi
						.getLastLocation(mLocationClient);
				// enable users current location on map
				getLocation();
				// if it is not null
				if (mCurrentLocation != null) {
					// move to users current location;
					CameraUpdate cameraUpdate = CameraUpdateFactory
							.newLatLngZoom(new LatLng(mCurrentLocation
									.getLatitude(), mCurrentLocation
									.getLongitude()), 10);
					map.animateCamera(cameraUpdate);

				}
			}

		});

		// new object button listener
		btnAddObject.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// start activitiy for adding a new object on a map
				Intent intent = new Intent(getActivity(),
						AddNewObjectActivity.class);
				// Perform activity with startActivityForResult
				startActivityForResult(intent, 21);

			}

		});

		// get map info async
		mHandler = new Handler();
		// Polls on the main looper. While getMap returns null, the runnable reposts itself with no
		// delay and no retry limit, until a map is available.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// here we get map
				map = mapView.getMap();

				if (map != null) {
					// map settings
					map.getUiSettings().setMyLocationButtonEnabled(false);
					map.getUiSettings().setZoomControlsEnabled(false);
					map.setMyLocationEnabled(true);
					MapsInitializer.initialize(getActivity());

					// map zoom by default
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
							new LatLng(48.248941, 38.216360), 6);
					map.animateCamera(cameraUpdate);
				} else {
					mHandler.post(this);
				}
			}
		});

        Bundle bundleFromActivity = this.getArguments();

        // An argument "open_new_obj_act" set to true opens the add screen at once through the same
        // click handler, so its result also comes back with code 21.
        if (bundleFromActivity != null) {
            //if is started for this value
            if (bundleFromActivity.getBoolean("open_new_obj_act")) {
                //open add new object activity
                btnAddObject.performClick();
            }
        }
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);		
    }

	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// connect is asynchronous; the outcome arrives in onConnected or onConnectionFailed.
		mLocationClient.connect();
	}

	@Override
	public void onStop() {
		// If the client is connected
		if (mLocationClient.isConnected()) {
			/*
			 * Remove location updates for a listener. This fragment is
			 * the listener, so the argument is "this".
			 */
			LocationServices.FusedLocationApi.removeLocationUpdates(
					mLocationClient, this);
			mLocationClient.disconnect();
		}

		super.onStop();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// The map retry loop stops with the fragment.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		// mapView is null if the view was never created.
		if (mapView != null) {
			mapView.onDestroy();
		}

	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host must implement IClickListener. A failed cast is rethrown with the host's name,
		// so the error shows at attach time.
		try {
			listener = (IClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	/*
	 * Called by Location Services if the attempt to Location Services fails.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) { // listener
		/*
		 * Google Play services can resolve some errors it detects. If the error
		 * has a resolution = try sending an Intent to start a Google Play
		 * services activity that can resolve error.
		 */
		if (connectionResult.hasResolution()) {

			// The resolution UI is started on the activity with code 9000, so its result goes to
			// the activity, not to this fragment.
			try {
				// Start an Activity that tries to resolve the error
				connectionResult
						.startResolutionForResult(getActivity(),
								CONNECTION_FAILURE_RESOLUTION_REQUEST);
				/*
				 * Thrown if Google Play services canceled the original
				 * PendingIntent
				 */
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else { // no resolution is available, display a dialog to the user
			showErrorDialog(connectionResult.getErrorCode());
		}
	}

	/**
	 * The current location button click
	 */
	public void getLocation() {

		// The location returned here is not used. The visible effect is the availability check,
		// which may show an error dialog.
		if (servicesConnected()) {
			LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
		}
	}

	private void showErrorDialog(int errorCode) {
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
				getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
		// create a new DialogFragment to show error dialog
		ErrorDialogFragment errorFragment = new ErrorDialogFragment();
		errorFragment.setDialog(errorDialog); // set dialog in fragment
		errorFragment.show(getFragmentManager(), "Location Updates");
	}
	
    @Override
	public void onConnected(Bundle dataBundle) {
		if (servicesConnected()) {
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onLocationChanged(Location location) {

	}

	// check for google play services availability
	private boolean servicesConnected() {

		// get current status of google play services
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity());
		// is available? so return
		if (resultCode == ConnectionResult.SUCCESS) {

			return true;

		} else { // display error dialog
			// Any status other than SUCCESS returns false. A dialog is shown only when Play
			// services offers one for that code.
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
					resultCode, getActivity(),
					CONNECTION_FAILURE_RESOLUTION_REQUEST);
			// if dialog exists, show it to user
			if (errorDialog != null) {
				// create a new DialogFragment to show error dialog
				ErrorDialogFragment errorFragment = new ErrorDialogFragment();
				// Set dialog in fragment
				errorFragment.setDialog(errorDialog);
				// Show dialog
				errorFragment.show(getFragmentManager(), "Location Updates");
			}
		}
		return false;
	}

	public void setMarker(final NodeItem node) {

		// Does nothing until the map has been obtained.
		if (map != null) {
			JSONObject InfoJObj = new JSONObject();
			DatabaseHelper helper = DatabaseHelper.getDatabaseHelper();
			String damage_state = null;
			String category_name = null;
			String photoUri = null;
            String iconUri = null;
			// An SQL failure leaves the label or icon null, and the marker is still added. A
			// damage level value that is not an integer throws NumberFormatException, which this
			// catch does not handle.
			try {
				damage_state = helper
						.getDamageLevelDAO()
						.queryForId(
								Integer.parseInt(node.getFieldDamageLevel()
										.getFieldDamageLevelValue())).getName();
				category_name = helper.getCategoryItemDAO()
						.queryForId(node.getFieldType().getType()).getName();
                String uri = helper.getCategoryItemDAO().queryForId(Integer.parseInt(node.getFieldType()
                        .toString())).getIcon().getUri();
                iconUri = CommonUtils.parsePublicUri(uri);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Uses the first photo under "und" of the first multistage; a node without stages
			// has no photo.
			try {
				ArrayList<NodeItem.FieldMultistage.FieldMultistagePhoto> photos = node.getFieldMultistages() == null
						|| node.getFieldMultistages().isEmpty() ? null : node
						.getFieldMultistages().get(0).getMultiStagesPhotoes()
						.get("und");
				photoUri = photos == null || photos.isEmpty() ? null : photos.get(0).getUri();
				photoUri = CommonUtils.parsePublicUri(photoUri);
				InfoJObj.put("key_node_info_cat", category_name);
				InfoJObj.put("key_node_info_damage",
						damage_state);
				InfoJObj.put("key_node_info_photo", photoUri);
				InfoJObj.put("key_node_info_title",
						node.getTitle());
				InfoJObj.put("key_damagelevel_id",
						node.getFieldDamageLevel().getFieldDamageLevelValue());
                InfoJObj.put("key_category_icon", iconUri);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.i("MapFragment node ID", Integer.toString(node.getNid()));
			// The title holds the node id as decimal text, and the click handler parses it back
			// with parseInt, so the title must stay a plain integer. The snippet carries the JSON
			// built above.
			map.addMarker(new MarkerOptions()
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_mypoint))
					.position(node.getCoordinate())
					.title(Integer.toString(node.getNid()))
					.snippet(InfoJObj.toString()));

			// Each call replaces the adapter and click listener with equivalent ones, so all
			// markers behave the same.
			map.setInfoWindowAdapter(
					new PopupMapAdapter(getActivity().getLayoutInflater()));
			 map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
	              @Override
	              public void onInfoWindowClick(Marker marker) {

					Intent intent = new Intent(MyObjectsFragment.this.getActivity(),
							SingleObjectActivity.class);
	            	  // "node from marker" holds the nid as an int; both list fragments use the
	            	  // same key.
	            	  intent.putExtra("node from marker", Integer.parseInt(marker.getTitle()));
	            	  // activity is started with requested "bundle"
	            	  startActivity(intent);
	                  marker.hideInfoWindow();
	              }
	          });
		}
	}

    //set node list on the map
	public void setNodeList(ArrayList<NodeItem> nodeList) {
		Log.i("MapFragment", " setNodeList");
		// The map is cleared only when an earlier list was shown. clearMap needs map to be
		// non-null by then.
		if (nodeToDisplay != null) {
			clearMap();
		}
		// The static field keeps the given list itself, not a copy made here.
		nodeToDisplay = nodeList;
		
		if (!nodeList.isEmpty()) {
			for (NodeItem node : nodeList) {
				
				//get coordinates of node in exact format
				LatLng latLng = CommonUtils.getLatLngFromString(node.getPoint());
				// Stored on the node because setMarker reads the position from getCoordinate.
				node.setCoordinate(latLng);
				setMarker(node);
			}
		}
	}
    
	// clear map
    private void clearMap() {
		// Removes every marker, including any added outside setNodeList.
		map.clear();

	}

    //click on the node pop-up listener
	@Override
	public void onInfoWindowClick(Marker marker) {
		Toast.makeText(getActivity(), marker.getTitle(), Toast.LENGTH_LONG).show();

	}


	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("MapFragment", "onActivityResult " + Integer.toString(requestCode) + " " + Integer.toString(resultCode));
		// if object was added (returning from AddNewObjectActivity)
		if (requestCode == 21 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				// if extra parameter is true
				if (data.getExtras().getBoolean("object_was_added")) {
					// get latest object
					listener.checkEvent(1);
				}
			}
		}
		// if object was not added (just returning from AddNewObjectActivity)
		if (requestCode == 21 && resultCode == Activity.RESULT_CANCELED) {
			listener.checkEvent(1);
		}
		// if user has added some filter settings (returning from Settings
		// Activity)
		if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
			// if result all is all right
			if (data != null) {
				// clear map and view

				clearMap();
				// string for query
				StringBuilder request = new StringBuilder(
						"http://places.example/backend/noauth/places_general_list");
				// append "?" for parse url
				request.append("?");
				// if user has any variants for filter on map
				if (data.getIntExtra("statuses_filter_list", 0) != 0) {
					// A status of 0 means no status filter, and the stored filter status is then
					// reset to 0.
					int statusId = data.getIntExtra("statuses_filter_list", 0);
					// first parameter goes right after "?"
					if (request.substring(request.length() - 1)
							.equalsIgnoreCase("?")) {
						request.append("field_multistage_field_multistage_recoverystatus_value"
								+ "="
								+ Integer.toString((statusId)));
					} else {
						//append more
						request.append("&field_multistage_field_multistage_recoverystatus_value"
								+ "="
								+ Integer.toString((statusId)));
					}
					if (statusId != 0) {
						((ApplicationMemory) (getActivity()).getApplication())
								.setFilterStatus(data.getIntExtra(
										"statuses_filter_list", statusId));
					}
				}  else {
						((ApplicationMemory) (getActivity()).getApplication())
								.setFilterStatus(0);
				}
				// if user has any variants for filter on map
				if (data
						.getIntegerArrayListExtra("damagelevels_filter_list") != null) {
					// get full list of 'damage level' array
					ArrayList<Integer> damageLevelsList = data
							.getIntegerArrayListExtra("damagelevels_filter_list");
					// parse every element of array to append in request
					for (Integer value : damageLevelsList) {
						// Each damage level becomes one repeated field_damagelevel_value[]
						// parameter. Only the first parameter goes straight after "?"; later ones
						// start with "&".
						if (request.substring(request.length() - 1)
								.equalsIgnoreCase("?")) {
							request.append("field_damagelevel_value" + "[]"
									+ "=" + value.toString());
						} else {
							request.append("&field_damagelevel_value" + "[]"
									+ "=" + value.toString());
						}
					}
					((ApplicationMemory) (getActivity()).getApplication())
							.setFilterDamageLevels(data
									.getIntegerArrayListExtra("damagelevels_filter_list"));
				} else {
					((ApplicationMemory) (getActivity()).getApplication())
							.setFilterDamageLevels(null);
				}
				// if user has any variants for filter on map
				if (data
						.getIntegerArrayListExtra("categories_filter_list") != null) {
					// get full list of 'category' array
					ArrayList<Integer> categoryList = data
							.getIntegerArrayListExtra("categories_filter_list");
					// parse every element of array to append in request
					for (Integer value : categoryList) {
						// Categories are sent the same way, as repeated tid[] parameters. A null
						// list clears the stored category filter.
						if (request.substring(request.length() - 1)
								.equalsIgnoreCase("?")) {
							request.append("tid" + "[]" + "=" + value.toString());
						} else {
							request.append("&tid" + "[]" + "="
									+ value.toString());
						}
					}
					((ApplicationMemory) (getActivity()).getApplication())
							.setFilterCategories(data
									.getIntegerArrayListExtra("categories_filter_list"));
				} else {
					((ApplicationMemory) (getActivity()).getApplication())
							.setFilterCategories(null);
				}

				// Example: status 3, damage levels [1,2] and category 5 give
				// "...?field_multistage_field_multistage_recoverystatus_value=3&field_damagelevel_value[]=1&field_damagelevel_value[]=2&tid[]=5".
				// With no filters the string ends in "?".
				filterString = request.toString();
				listener.checkEvent(4);
				// The filter flag is set even when no parameter was added.
				ApplicationMemory.globalVariables.setFilterEnabled(true);
			}
		}
	}

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mSearchView != null) {
            if (!mSearchView.isShown()) {
                getActivity().onBackPressed();
            } else {
                mSearchView.setIconified(true);
            }
        }
        // This local list hides the static searchArrayList, which stays as it was.
        ArrayList<NodeItem> searchArrayList = new ArrayList<>();
        Log.i("MapFragment list size", Integer.toString(nodeList.size()));
        for (NodeItem item : nodeList) {
            Log.i("MapFragment", item.getTitle());
            // The match is a case-sensitive substring test, so an empty query matches every item.
            if (item.getTitle().contains(query)) {
                Log.i("MapFragment item", item.toString());
                searchArrayList.add(item);
            }
        }
        // Only the markers change; nodeList itself is left as is, so each search runs over the
        // full list.
        setNodeList(searchArrayList);

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning true marks the change as handled; filtering happens only on submit.
        return true;
    }
}
