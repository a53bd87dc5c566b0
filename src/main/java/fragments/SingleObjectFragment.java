/*
 * Shows one node fetched from the server: its title, address, description, damage status and
 * category as text, its stages in an image pager, and its location as a marker on a map.
 * onCreateView starts GetNode with the id of ObjectsListFragment.choosedNode. GetNode maps the
 * JSON answer onto a NodeItemSingle with Gson, and setView then fills the views. Category and
 * damage-level names come from the local database fetched in onCreate, before any task can start.
 * Each fragment lifecycle method forwards its event to the MapView, and the pager turns pages
 * through onViewsSwitchCallback.
 */
package fragments;

import adapters.ImagePagerAdapter;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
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
import com.talvatra.R;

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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import singletons.SharedPrefsSingleton;

public class SingleObjectFragment extends Fragment implements
		ImagePagerAdapter.ImageViewPagerCallback {

	private static final String TAG = "SingleObjectFragment";

	ViewPager viewPager;

	private TextView textview_object_single_name, textview_object_single_address,
			textview_object_single_description;
	private TextView textview_object_single_status, textview_object_single_category;
	private Button btn_register_back;

	private GoogleMap map;
	private MapView mapView;

	/**
	 * Set once GetNode parses an answer; null until then.
	 */
	NodeItemSingle node;

	ImageLoader imageLoader = ImageLoader.getInstance();

	DatabaseHelper db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = DatabaseHelper.getDatabaseHelper();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.single_item_fragment, container, false);

		viewPager = (ViewPager) view.findViewById(R.id.view_pager);

		textview_object_single_name = (TextView) view
				.findViewById(R.id.textview_object_single_name);

		if (CommonUtils.isConnectionAvailable(getActivity())) {
			// Started before the remaining views are looked up, which works because onPostExecute
			// runs on the main thread only after this method has returned. Without a connection no
			// request is made and the views keep their layout contents.
			new GetNode().execute(Integer.toString(ObjectsListFragment.choosedNode.getNid()));
		}

		textview_object_single_status = (TextView) view
				.findViewById(R.id.textview_object_single_status);

		textview_object_single_category = (TextView) view
				.findViewById(R.id.textview_object_single_category);

		textview_object_single_address = (TextView) view
				.findViewById(R.id.textview_object_single_address);

		textview_object_single_description = (TextView) view
				.findViewById(R.id.textview_object_single_description);

		mapView = (MapView) view.findViewById(R.id.object_simple_mapview);
		// MapView must get its onCreate before getMap is called; onResume, onPause, onDestroy and
		// onLowMemory below pass on the later events.
		mapView.onCreate(savedInstanceState);
		map = mapView.getMap();
		map.getUiSettings().setMyLocationButtonEnabled(false);
		// The user's location dot is shown, while the button that centers the map on it is hidden
		// above.
		map.setMyLocationEnabled(true);

		// Prepares the maps library, so CameraUpdateFactory and BitmapDescriptorFactory can be
		// used when setView places the camera and marker.
		MapsInitializer.initialize(getActivity());

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mapView is set only once a view has been created, hence the null check.
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public void onResume() {
		// The map view is resumed before the fragment, and paused before the fragment is paused.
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
		mapView.onLowMemory();
	}

	@Override
	public void onViewsSwitchCallback(int flag) {
		// Flag 1 moves back one page and flag 2 forward one; on page 3, flag 1 shows page 2. Any
		// other flag does nothing, and ViewPager clamps a request before the first or past the
		// last page.
		if (flag == 1) {
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
		}
		if (flag == 2) {
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
		}
	}

	/**
	 * Fetches one node by the id in params[0] and hands the parsed answer to setView.
	 */
	class GetNode extends AsyncTask<String, Void, JSONObject> {

		private JSONObject jsonResponse;
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.progress_label));
			// Not cancelable, so the user waits until the request ends.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... params) {

			try {

				DefaultHttpClient httpclient = new DefaultHttpClient();

				HttpGet httpGetRequest = new HttpGet(
						"https://portal.example/backend/manage/node/" + params[0]);
				// Sends the session cookie and CSRF token saved in shared preferences under the
				// keys cookie and token.
				httpGetRequest.setHeader(
						"Cookie",
						SharedPrefsSingleton.getInstance().getSharedPrefs()
								.getString("cookie", null));
				httpGetRequest.setHeader(
						"X-CSRF-Token",
						SharedPrefsSingleton.getInstance().getSharedPrefs()
								.getString("token", null));

				httpGetRequest.addHeader("Accept", "application/json; charset=utf-8");
				httpGetRequest
						.addHeader("Content-Type", "application/json; charset=utf-8");

				HttpResponse response = httpclient.execute(httpGetRequest);

				// Only logged; a JSON body sent with an error status is parsed like any other
				// answer.
				Log.i(TAG + " code", Integer.toString(response.getStatusLine()
						.getStatusCode()));

				HttpEntity entity = response.getEntity();

				if (entity != null) {

					InputStream instream = entity.getContent();
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					// A gzip body is unwrapped before it is read; a body with any other encoding
					// is read as it comes.
					if (contentEncoding != null
							&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						instream = new GZIPInputStream(instream);
					}

					String resultString = ServerUtils.getStringFromInputStream(instream);

					instream.close();

					jsonResponse = new JSONObject(resultString);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Stays null when the request fails, the body is absent or the body is not JSON; the
			// user is then told the server failed.
			return jsonResponse;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			// A screen the user has left shows nothing.
			if (!isAdded()) {
				dialog.dismiss();
				return;
			}
			if (result != null) {
				Log.i(TAG + " single object", result.toString());
				Gson gson = new Gson();
				JsonParser parser = new JsonParser();
				// The org.json answer is turned into Gson's tree through its text, and then mapped
				// onto NodeItemSingle.
				JsonObject json = parser.parse(result.toString()).getAsJsonObject();

				node = gson.fromJson(json, NodeItemSingle.class);

				JsonArray jsonArray = null;

				try {
					// The stages are read separately from field_multistage.und; when that key is
					// missing a JSONException is thrown and jsonArray stays null.
					jsonArray = parser.parse(
							result.getJSONObject("field_multistage")
									.getJSONArray("und").toString()).getAsJsonArray();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// TypeToken keeps the list's element type, which Gson needs to build
				// FieldMultistage items rather than plain maps.
				Type listType = new TypeToken<List<NodeItemSingle.FieldMultistage>>() {
				}.getType();
				// A node without stages has no such array, and gets an empty list.
				ArrayList<NodeItemSingle.FieldMultistage> fieldMultistages = gson.fromJson(jsonArray == null ? "[]" : jsonArray.toString(), listType);

				// The node's stage list is set from this separate parse, so the pager in setView
				// gets these stages.
				node.setFieldMultistages(fieldMultistages);

				setView(node);
				// The progress dialog closes only after the views are filled.
				dialog.dismiss();

			} else {
				dialog.dismiss();
				Toast.makeText(getActivity(), getString(R.string.toast_server_problem), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Fills the views from node; it is called only from GetNode's onPostExecute on the main
	 * thread. A null node leaves the screen as it is.
	 */
	private void setView(NodeItemSingle node) {
		if (node != null) {
			// Each stage becomes a pager page, and this fragment receives the adapter's paging
			// callbacks.
			ImagePagerAdapter adapter = new ImagePagerAdapter(getActivity(),
					node.getFieldMultistages());
			viewPager.setAdapter(adapter);
			adapter.setOnImageViewPagerCallback(this);

			textview_object_single_name.setText(node.getTitle());

			// The address is set only when the nested string is non-null; otherwise the layout's
			// text stays.
			if (node.getFieldAddressString().getNodeAddressString()
					.getFieldAddressString() != null) {
				textview_object_single_address.setText(node.getFieldAddressString()
						.getNodeAddressString().getFieldAddressString());
			}
			if (node.getFieldDescription() != null && node.getFieldDescription().getNodeDescription() != null) {
				textview_object_single_description.setText(node.getFieldDescription()
						.getNodeDescription().getNodeDescriptionField());
			}

			// Levels 1 to 3 each pick a label background; any other level keeps the layout's
			// background.
			if (node.getFieldDamageLevel().getDamageLevel() != null) {
				switch (node.getFieldDamageLevel().getDamageLevel()
						.getDamageLevel()) {
				case 1:
					textview_object_single_status.setBackground(getResources()
							.getDrawable(R.drawable.damagelevel_label_layout_1));
					break;
				case 2:
					textview_object_single_status.setBackground(getResources()
							.getDrawable(R.drawable.damagelevel_label_layout_2));
					break;
				case 3:
					textview_object_single_status.setBackground(getResources()
							.getDrawable(R.drawable.damagelevel_label_layout_3));
					break;
				}
			}

			if (node.getFieldType() != null) {
				// Term ids 1 to 7 each pick a built-in icon, shown until the icon from the
				// category table loads below; other ids keep whatever icon the layout set.
				switch (node.getFieldType().getType().getTid()) {
				case 1:
					textview_object_single_category.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_cultura),
							null,
							null,
							null);
					break;
				case 2:
					textview_object_single_category.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_admin),
							null,
							null,
							null);
					break;
				case 3:
					textview_object_single_category.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_doma),
							null,
							null,
							null);
					break;
				case 4:
					textview_object_single_category.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_highschool),
							null,
							null,
							null);
					break;
				case 5:
					textview_object_single_category.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_gaz),
							null,
							null,
							null);
					break;
				case 6:
					textview_object_single_category.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_socsector),
							null,
							null,
							null);
					break;
				case 7:
					textview_object_single_category.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.ic_shop),
							null,
							null,
							null);
					break;
				}
			}

			try {
				// The category name and icon come from the local category table, keyed by the
				// node's term id, when it has one. The icon loads off the UI thread.
				if (node.getFieldType() != null) {
					// The category row is looked up by the node's term id, and its name becomes
					// the label text.
					textview_object_single_category.setText(db
							.getCategoryItemDAO()
							.queryForId(node.getFieldType().getType().getTid()).getName());

					// The same row is queried again for its icon URI. Once the image loads, the
					// bitmap replaces the built-in icon set above.
					imageLoader.loadImage(CommonUtils.parsePublicUri(db
									.getCategoryItemDAO()
									.queryForId(node.getFieldType().getType().getTid())
									.getIcon().getUri()), new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String uri, View view, Bitmap image) {
							textview_object_single_category.setCompoundDrawablesWithIntrinsicBounds(
									new BitmapDrawable(getResources(), image), null, null, null);
						}
					});
				}

				// The status text comes from the damage-level table, keyed by the level number,
				// when the node has one.
				if (node.getFieldDamageLevel().getDamageLevel() != null) {
					// The damage-level row is looked up by the level number, and its name becomes
					// the status text.
					textview_object_single_status.setText(db
							.getDamageLevelDAO()
							.queryForId(
									node.getFieldDamageLevel().getDamageLevel()
											.getDamageLevel()).getName());
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

			// Centers the map on the node's coordinates at zoom level 6 and marks the spot with a
			// pin icon.
			LatLng objectLatLng = new LatLng(node.getFieldLocation()
					.getNodeLocation().getLat(), node.getFieldLocation()
					.getNodeLocation().getLon());
			Log.i(TAG + " lat lng", objectLatLng.toString());
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
					objectLatLng, 6);
			map.animateCamera(cameraUpdate);
			map.addMarker(new MarkerOptions()
					.position(objectLatLng)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_mypoint)));
		}
	}
}
