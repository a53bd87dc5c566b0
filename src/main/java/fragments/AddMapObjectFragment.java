/*
 * Collects the first part of a new object: its name and address from two text fields, and a point
 * chosen by tapping the map, which is marked with a single pin. saveValues copies them into the
 * bundle the host AddNewObjectActivity shares between tabs, then passes that bundle to the host
 * through IClickListener. It runs both when Next switches to tab 2 and whenever the fragment
 * pauses, so leaving the tab either way keeps the entered values. The MapView's create, resume,
 * destroy and low-memory calls are forwarded from the fragment's own.
 */
package fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talvatra.AddNewObjectActivity;
import com.talvatra.R;

import interfaces.IClickListener;

/**
 * Tab 1 of the add screen: the object's name, its address and its point on the map. The name and
 * the point go into the activity's bundle beside what the photo tab left there; the address is
 * kept in nodeAddressString.
 */
public class AddMapObjectFragment extends Fragment {

    /**
     * Static, so the last entered address stays readable from other classes after this fragment is
     * gone.
     */
    public static String nodeAddressString;

    private EditText editObjectName;
    private EditText editObjectAddress;
    private MapView mapView;
    private LatLng point;
    private IClickListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_map_object_fragment, container, false);
        editObjectName = (EditText) view.findViewById(R.id.editObjectName);
        editObjectAddress = (EditText) view.findViewById(R.id.editObjectAddress);
        mapView = (MapView) view.findViewById(R.id.add_object_mapview);
        mapView.onCreate(savedInstanceState);
        final GoogleMap map = mapView.getMap();
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                point = latLng;
                // Clearing first keeps a single marker on the map, at the latest tapped point.
                map.clear();
                map.addMarker(new MarkerOptions().position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mypoint)));
            }
        });
        view.findViewById(R.id.btnNextMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveValues();
                ((AddNewObjectActivity) getActivity()).mTabHost.setCurrentTab(2);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement IClickListener, or this cast throws a
        // ClassCastException.
        listener = (IClickListener) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        saveValues();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /** An empty name is left out, so the category tab reports it missing. */
    private void saveValues() {
        nodeAddressString = editObjectAddress.getText().toString();
        Bundle bundle = ((AddNewObjectActivity) getActivity()).getBundleCommunicate();
        String name = editObjectName.getText().toString();
        if (name.isEmpty()) {
            bundle.remove("object_name");
        } else {
            bundle.putString("object_name", name);
        }
        // Without a tap no coordinates are written, so any point already in the bundle stays as it
        // was.
        if (point != null) {
            bundle.putDouble("point_lat", point.latitude);
            bundle.putDouble("point_lon", point.longitude);
        }
        // The bundle the host returns is not used.
        listener.getExtraBundle(bundle);
    }
}
