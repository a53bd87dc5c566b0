/*
 * Shows NodeItem objects as markers on an embedded MapView. Data is loaded indirectly: numbered
 * events go to the host activity, which is cast to IClickListener in onAttach, and the host is
 * expected to call setNodeList, which clears the map and draws one marker per node. Each marker
 * carries its node id as its title and a JSON snippet for PopupMapAdapter. Tapping a marker's info
 * window opens SingleObjectActivity. A location client connects in onStart and disconnects in
 * onStop; the Find-me button moves the camera to the last known fix. The filter screen's result
 * (request 14) becomes a query string in filterString, and a submitted search narrows the static
 * nodeList by title.
 */
package fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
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

import java.util.ArrayList;
import java.util.List;

import library.ApplicationMemory;
import library.CommonUtils;
import library.DatabaseHelper;
import library.ServerUtils;

import model.NodeItem;

import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment implements 
LocationListener,
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener,
ActionBar.OnNavigationListener,
GoogleMap.OnInfoWindowClickListener,
SearchView.OnQueryTextListener{

	private SearchView mSearchView;
	final int RQS_GooglePlayServices = 1;
	private Handler mHandler;
	boolean isFilterEnabled = false;
	GoogleMap map;
	/**
	 * Request code given to the Play services resolution and error dialogs.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	private Location mCurrentLocation;
	private MenuItem searchItem;
	protected static final String TAG = "MapFragment";
	MapView mapView;
	/**
	 * The Play services availability code, captured in onCreateView and passed to
	 * checkGoogleServices on each resume.
	 */
	int status;
	private TextView btnAddObject;
	private TextView btnFindMe;
	private GoogleApiClient mLocationClient;
	private SupportMapFragment mMapFragment;
	/**
	 * These static lists are shared across instances. nodeList is the source for title search, and
	 * nodeToDisplay holds the last non-empty list that was drawn.
	 */
	public static ArrayList<NodeItem> nodeList;
	public static ArrayList<NodeItem> nodeToDisplay;
	public static ArrayList<NodeItem> searchArrayList;
	List<LatLng> latLngList;
	private IClickListener listener;
	ServerUtils serverUtils;
	/**
	 * The query URL built from the last filter result. It is set before event 4 is sent.
	 */
	public static String filterString;
    public ArrayList<NodeItem> getNodeList() {
 		return nodeList;
 	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	 final View v = inflater.inflate(R.layout.map_fragment, container, false);
         latLngList = new ArrayList<LatLng>();
         status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
    	// The host is told to load data before the map exists. setMarker does nothing until map is
    	// set, so markers sent before then are never drawn. "My objects" loads its own list
    	// (event 5 below) instead of all objects.
    	if (getArguments() == null || !getArguments().containsKey("my_objects")) listener.checkEvent(1);
		// Events 2 and 3 are sent on every view creation, whatever the arguments.
		listener.checkEvent(2);
		listener.checkEvent(3);
		mapView = (MapView) v.findViewById(R.id.mapview);
		// MapView needs the fragment's lifecycle forwarded to it. That is why onResume, onDestroy
		// and onLowMemory also call into mapView.
		mapView.onCreate(savedInstanceState);
		btnAddObject = (TextView)v.findViewById(R.id.btnAddObject);
		btnFindMe = (TextView)v.findViewById(R.id.btnFindMe);
		// The client is only built here. It connects in onStart.
		mLocationClient = 
				new GoogleApiClient.Builder(getActivity()).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();	
		btnFindMe.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				LocationManager manager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE );
				// When the GPS provider is off, only an alert is shown and the camera does not
				// move.
				if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
				    CommonUtils.buildAlertMessageNoGps(getActivity());	    
				}
				else {
					mCurrentLocation = mLocationClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mLocationClient) : null;
					// getLocation's only visible effect is through servicesConnected, which may
					// show an error dialog when Play services is unavailable.
					getLocation();
					// There is no location when there is no fix yet or the client is not connected
					// (it is not asked then). The camera then stays where it is.
					if (mCurrentLocation!=null) {
						// The camera centres on the fix at zoom level 10.
						CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), 10);
			 			map.animateCamera(cameraUpdate);
					}
				}
			}
		});			

		btnAddObject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AddNewObjectActivity.class);	
				// Request code 21 is handled in onActivityResult, which reloads the nodes
				// afterwards.
				startActivityForResult(intent, 21);
			}
		});
            
        mHandler = new Handler();
        // The Runnable posts itself again until getMap returns a map, retrying once per pass of
        // the main loop. An exception from initialize is only printed, so the retries go on.
        mHandler.post(new Runnable() {
            public void run() {
                  try {                  
                     MapsInitializer.initialize(getActivity());
                } catch (Exception e) {
                     e.printStackTrace();
                }
                  // Set Google Map object from the map view
                  map = mapView.getMap();
                  if(map != null){
                      // The built-in location and zoom buttons are hidden, because btnFindMe takes
                      // the place of the location button. The blue my-location dot stays on.
                      map.getUiSettings().setMyLocationButtonEnabled(false);
                      map.getUiSettings().setZoomControlsEnabled(false);
                      map.setMyLocationEnabled(true);
                      CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(48.248941, 38.21636), 6);
                      map.animateCamera(cameraUpdate);
                  }               
                  else    
                	  mHandler.post(this); //If map is not created yet, try again on next iteration in the loop                  
            }
        });  


		Bundle bundle = getArguments();
		if (bundle!=null) {
			// If both keys are present, this branch wins, and because my_objects also suppressed
			// event 1 above, neither event 1 nor event 5 is sent.
			if (bundle.getBoolean("open_new_obj_act")) btnAddObject.performClick(); 
			else if (bundle.containsKey("my_objects")) listener.checkEvent(5); 
		}
		return v;
    }
    @Override
	public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
	// This fragment adds no items to the options menu.
	setHasOptionsMenu(false);


}
    @Override
	public void onResume() {
	// The Play services check uses the status read at view creation, not a fresh one.
	CommonUtils.checkGoogleServices(getActivity(),status);
	mapView.onResume();
	super.onResume();
}
    
	@Override
	public void onStart() {
	      super.onStart();
	      // Connect the client.
	      mLocationClient.connect();
	}

	  /**
	   * Called when the activity is no longer visible.
	   */
	  @Override
	  public void onStop() {
	      // If the client is connected
	      if (mLocationClient.isConnected()) {
	        // Disconnecting only when connected keeps the onStart/onStop pairing balanced.
	        stopPeriodicUpdates();
	      }
	      super.onStop();
	  }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onDestroy can be reached without a view ever being created, in which case mapView is
		// still null.
		if (mapView != null)
			mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity); 
	    try {  
	    	listener = (IClickListener) activity;  
	        } catch (ClassCastException e) {  
	        throw new ClassCastException(activity.toString()  
	                + " must implement OnHeadlineSelectedListener");  
	        }  
	}
	
	  /*
	   * Called by Location Services if the connection to the
	   * location client drops because of an error.
	   */
	   @Override
	  public void onConnectionFailed(ConnectionResult connectionResult) {
		 // Errors that Play services can resolve start its resolution activity. Otherwise the
		 // error dialog below is shown.
		 if (connectionResult.hasResolution()) {
	      try {
	        // Start an Activity that tries to resolve the error
	        connectionResult.startResolutionForResult(
	            getActivity(),
	            CONNECTION_FAILURE_RESOLUTION_REQUEST);
	        /*
	         * Thrown if Google Play services canceled the original
	         * PendingIntent
	         */
	      } catch (IntentSender.SendIntentException e) {
	        // Log the error
	        e.printStackTrace();
	      }
	    } else {
	      /*
	       * If no resolution is available, display a dialog to the
	       * user with the error.
	       */
	      showErrorDialog(connectionResult.getErrorCode());
	    }
}
	   /**
	    * The location it fetches is discarded. A caller wanting the fix reads it separately, as
	    * the Find-me button does.
	    */
	   public void getLocation() {
		      if (servicesConnected() && mLocationClient.isConnected()) {
		            
		            LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
		      }
		    }

	   /**
	    * Wraps the Play services error dialog in an ErrorDialogFragment tagged "Location Updates".
	    */
	   private void showErrorDialog(int errorCode) {
		    // Get the error dialog from Google Play services
	       Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
	            errorCode,
	            getActivity(),
	           CONNECTION_FAILURE_RESOLUTION_REQUEST);
	      // Create a new DialogFragment in which to show the error dialog
	            ErrorDialogFragment errorFragment =
	               new ErrorDialogFragment();
	      // Set the dialog in the DialogFragment
	            errorFragment.setDialog(errorDialog);
	     // Show the error dialog in the DialogFragment
	           errorFragment.show(
	               getFragmentManager(),
	              "Location Updates");
	  }

	   /**
	    * Nothing happens on connect. The location is read on demand by the Find-me button.
	    */
	   @Override
	   public void onConnected(Bundle connectionHint) {
	    }
	 
	   @Override
	   public void onConnectionSuspended(int cause) {
	   }

	   /**
	    * Nothing in this class requests location updates, so this callback does nothing.
	    */
	   @Override
	   public void onLocationChanged(Location location) {
	   }

	   private void stopPeriodicUpdates() {
	        // Removes this fragment as a location listener before disconnecting the client.
	        LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, MapFragment.this);
	        mLocationClient.disconnect();
	    }
	   

	      /*
	         * Google Play services can resolve some errors it detects.
	         * If the error has a resolution, try sending an Intent to
	         * start a Google Play services activity that can resolve
	         * error.
	         */
	    private boolean servicesConnected() {
	           // Check that Google Play services is available
	        int resultCode =
	                   GooglePlayServicesUtil.
	                          isGooglePlayServicesAvailable(getActivity());
	           // If Google Play services is available
	         if (resultCode == ConnectionResult.SUCCESS) {
	               return true;
	           } else {
	               // For any code other than SUCCESS, a dialog is shown when Play services offers
	               // one for that code, and the method returns false either way.
	               Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
	                       getActivity(),
	                       CONNECTION_FAILURE_RESOLUTION_REQUEST);
	               if (errorDialog != null) {
	                   ErrorDialogFragment errorFragment =
	                           new ErrorDialogFragment();
	                   errorFragment.setDialog(errorDialog);
	                   errorFragment.show(
	                           this.getFragmentManager(),
	                           "Location Updates");
	               }
	           }
	           return false;
	       }

	/**
	 * Does nothing while map is still null.
	 */
	public void setMarker(NodeItem item) {
		if (map != null) {
			String damageLevel = null;
			String category = null;
			String categoryIconUri = null;
			DatabaseHelper helper = DatabaseHelper.getDatabaseHelper();
			JSONObject json = new JSONObject();
			try {
				// The ids are stored as strings and parsed here. If any lookup or parse throws,
				// the rest of the block is skipped; for example, a non-numeric damage level leaves
				// category and categoryIconUri null too.
				damageLevel = helper.getDamageLevelDAO().queryForId(Integer.parseInt(item.getFieldDamageLevel().getFieldDamageLevelValue())).getName();
				category = helper.getCategoryItemDAO().queryForId(item.getFieldType().getType()).getName();
				categoryIconUri = CommonUtils.parsePublicUri(helper.getCategoryItemDAO().queryForId(Integer.parseInt(item.getFieldType().toString())).getIcon().getUri());
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// A node without stages has no photo.
				String photoUri = item.getFieldMultistages() == null || item.getFieldMultistages().isEmpty() ? null
						: CommonUtils.parsePublicUri(item.getFieldMultistages().get(0).getMultiStagesPhotoes().get("und").get(0).getUri());
				// With org.json, putting a null value removes the key, so failed lookups leave
				// their keys out of the snippet.
				json.put("key_node_info_cat", category);
				json.put("key_node_info_damage", damageLevel);
				json.put("key_node_info_photo", photoUri);
				json.put("key_node_info_title", item.getTitle());
				json.put("key_damagelevel_id", item.getFieldDamageLevel().getFieldDamageLevelValue());
				json.put("key_category_icon", categoryIconUri);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The title holds the node id as a string and is parsed back to an int when the info
			// window is tapped.
			map.addMarker(new MarkerOptions()
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mypoint))
			.position(item.getCoordinate())
			.title(Integer.toString(item.getNid()))
			.snippet(json.toString()));
			// The adapter and the click listener are replaced on every call. The last ones set
			// serve every marker on the map.
			map.setInfoWindowAdapter(new PopupMapAdapter(getActivity().getLayoutInflater()));
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					Intent singleObjectIntent = new Intent(getActivity(), SingleObjectActivity.class);
					singleObjectIntent.putExtra("node from marker", Integer.parseInt(marker.getTitle()));
                    singleObjectIntent.putExtra("single_activity_bundle", MapFragment.class.getName()); 
					startActivity(singleObjectIntent);
					// Hiding the window stops the popup from still being open when the user
					// returns from SingleObjectActivity.
					marker.hideInfoWindow();
				}
			});
		}
	}

	public void setNodeList(ArrayList<NodeItem> list) {
	       	// The map is cleared only if a list was shown before. An empty or null list then
	       	// leaves the map blank but keeps nodeToDisplay pointing at the old list.
	       	if (nodeToDisplay!=null) clearMap();
			if (list!=null&&!list.isEmpty()) {
				for (NodeItem item:list) {
					// setMarker reads getCoordinate, so the coordinate must be parsed from the
					// point string first.
					item.setCoordinate(CommonUtils.getLatLngFromString(item.getPoint()));
					setMarker(item);
				}
			nodeToDisplay = list;
			}

	}	
	
	/**
	 * Removes every marker and overlay from the map.
	 */
	public void clearMap(){
		if (map!=null) {
		map.clear();
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The title is the node id set in setMarker.
		Toast.makeText(getActivity(), marker.getTitle(), Toast.LENGTH_LONG).show();
		}

	@Override
	public boolean onNavigationItemSelected(int arg0, long arg1) {
		// Returning false leaves every navigation selection unhandled.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult "+Integer.toString(requestCode)+" "+Integer.toString(resultCode));
		// Returning from the add screen reloads all nodes (event 1) when an object was added or
		// when the screen was cancelled.
		if (requestCode==21&&resultCode==Activity.RESULT_OK) {
			if (data!=null) {
			boolean objectWasAdded = data.getExtras().getBoolean("object_was_added");
			if (objectWasAdded) listener.checkEvent(1);
			}
		}
		
		if (requestCode==21&&resultCode==Activity.RESULT_CANCELED) {
			listener.checkEvent(1);
		}
		
		// Builds the filter query. Each parameter is joined with "&" unless the builder still ends
		// in "?". For example, status 3, damage levels [1,2] and category [7] give
		// "?field_multistage_field_multistage_recoverystatus_value=3&field_damagelevel_value[]=1&field_damagelevel_value[]=2&tid[]=7".
		// With nothing chosen, the string ends in "?".
		if (requestCode==14&&resultCode==Activity.RESULT_OK) {
			if (data!=null) {
			clearMap();
		StringBuilder sb = new StringBuilder("http://maps.example/backend/noauth/places_general_list");
		sb.append("?");
		
		if (data.getIntExtra("statuses_filter_list", 0)!=0) {
			int statusId =data.getIntExtra("statuses_filter_list", 0);
			if (sb.substring(sb.length() - 1).equalsIgnoreCase("?")) {
				sb.append("field_multistage_field_multistage_recoverystatus_value="+ Integer.toString(statusId));	
			}
			else {
				sb.append("&field_multistage_field_multistage_recoverystatus_value="+ Integer.toString(statusId));
			}
		// statusId is non-zero here, so the status is always stored on this path. A missing status
		// stores 0 instead.
		if (statusId!=0) ((ApplicationMemory) getActivity().getApplication()).setFilterStatus(data.getIntExtra("statuses_filter_list", statusId));
		}
		else ((ApplicationMemory) getActivity().getApplication()).setFilterStatus(0);
		
        if (data.getIntegerArrayListExtra("damagelevels_filter_list")!=null) {
		for (Integer item: data.getIntegerArrayListExtra("damagelevels_filter_list")) {
			if (sb.substring(sb.length() - 1).equalsIgnoreCase("?")) {
				sb.append("field_damagelevel_value[]="+item.toString());	
			}
			else {
				sb.append("&field_damagelevel_value[]="+item.toString());
			}			
		}
		((ApplicationMemory) getActivity().getApplication()).setFilterDamageLevels(data.getIntegerArrayListExtra("damagelevels_filter_list"));
        }
        else
        ((ApplicationMemory) getActivity().getApplication()).setFilterDamageLevels(null);
        if (data.getIntegerArrayListExtra("categories_filter_list")!=null) {
        for (Integer item:data.getIntegerArrayListExtra("categories_filter_list")) {
			if (sb.substring(sb.length() - 1).equalsIgnoreCase("?")) {
				sb.append("tid[]="+item.toString());	
			}
			else {
				sb.append("&tid[]="+item.toString());
			}	
		}
        ((ApplicationMemory) getActivity().getApplication()).setFilterCategories(data.getIntegerArrayListExtra("categories_filter_list"));
        }
        else
        ((ApplicationMemory) getActivity().getApplication()).setFilterCategories(null);
		// filterString must be set before event 4 is sent.
		filterString = sb.toString();
                listener.checkEvent(4);
                ApplicationMemory.globalVariables.setFilterEnabled(true);
			}
		}
	}

@Override
public boolean onQueryTextSubmit(String query) {
	// The search view collapses if it is on screen; otherwise Back is pressed.
	if (mSearchView != null) {
		if (mSearchView.isShown()) mSearchView.setIconified(true);
		else getActivity().onBackPressed();
	}
	ArrayList<NodeItem> searchArrayList = new ArrayList<NodeItem>();
	// nodeList must already be set. The match is a case-sensitive substring test, so "Sch" finds
	// "School" but not "school".
	Log.i("MapFragment list size", Integer.toString(nodeList.size()));
	for (NodeItem item: nodeList) {
		Log.i(TAG, item.getTitle());
		if (item.getTitle().contains(query)) {
			Log.i("MapFragment item", item.toString());
			searchArrayList.add(item);
		}
	}
	// An empty result clears markers already shown and draws none.
	setNodeList(searchArrayList);
	return true;
}

@Override
public boolean onQueryTextChange(String newText) {
	// Typing changes nothing; only a submitted query filters.
	return true;
}
	}
