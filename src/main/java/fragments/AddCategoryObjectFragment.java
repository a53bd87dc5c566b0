/*
 * Final step of adding a damaged place. It collects category, damage level, privacy and
 * description from its own views, and takes the object name, map point and stage list from the
 * bundle held by AddNewObjectActivity and the street address from AddMapObjectFragment's static
 * field. The add button checks these, then SendOrder builds a nested JSON node, posts it with the
 * stored cookie and CSRF token and reads back the new node id. On success a delayed message goes
 * to a PauseHandler subclass, which shows the success dialog with that id. onCreateView must run
 * before a send, since it gives the handler its activity and fills the slider and category lists
 * from the local database.
 */
package fragments;

import adapters.CategoriesSpinnerAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.AddNewObjectActivity;
import com.talvatra.R;

import dialogs.SuccessObjectAddFragmentDialog;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import library.ApplicationMemory;
import library.CommonUtils;
import library.DatabaseHelper;
import library.PauseHandler;
import library.ServerUtils;

import model.CategoryItem;
import model.DamageLevelItem;
import model.StageItem;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import singletons.SharedPrefsSingleton;

public class AddCategoryObjectFragment extends Fragment {

	protected static final String TAG = "AddCategoryObjectFragment";
	private Button spinnerCategory, btnAddObject;
	private LinearLayout strategy_checkbox_layout;
	private TextView textview_damagelevel_desc, textview_category_desc;
	private EditText editDescription;
	private CheckBox strategyCheckBox;
	private CategoryItem choosedCategoryItem;
	String[] object_type_array;
	private SeekBar damage_slider;
	private ServerUtils serverUtils;
	/**
	 * Holds the categories read from the database; the category button's dialog lists them and its
	 * click callback reads the chosen item back from it.
	 */
	CategoriesSpinnerAdapter categoriesAdapter;
	
	
	//handler vars
	  static final int DELAY = 1000;
	  /**
	   * MSG_WHAT is the message code processMessage switches on; its number has no other use in
	   * this class.
	   */
	  static final int MSG_WHAT = 4609110;
	  static final int MSG_SHOW_DIALOG = 2;
	  /**
	   * Passed as arg2 of each success message and incremented after each send; processMessage
	   * does not read it.
	   */
	  int value = 1;
	  /**
	   * Public so that SendOrder can reach the handler of whichever instance currently sits in the
	   * tab container.
	   */
	  public ConcreteTestHandler handler = new ConcreteTestHandler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.add_category_object_fragment_linear, container, false);

		spinnerCategory = (Button) view.findViewById(R.id.spinnerCategory);
		textview_category_desc = (TextView) view.findViewById(R.id.textview_category_desc);
		textview_damagelevel_desc = (TextView) view.findViewById(R.id.textview_damagelevel_desc);
		
		//handler
		handler.setActivity(getActivity());
		
		btnAddObject = (Button) view.findViewById(R.id.btnAddObject);
		strategy_checkbox_layout = (LinearLayout) view.findViewById(R.id.strategy_checkbox_layout);
		strategyCheckBox = (CheckBox) view.findViewById(R.id.checkBox1);
		damage_slider = (SeekBar) view.findViewById(R.id.damage_slider);
		editDescription = (EditText) view.findViewById(R.id.editDescription);		
		serverUtils = new ServerUtils();
		
		
		// Tapping anywhere on the row flips the checkbox, so the whole row works as its touch
		// target.
		strategy_checkbox_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				strategyCheckBox.setChecked(!strategyCheckBox.isChecked());
			}
		});

		btnAddObject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				
				// Every check runs, and each failed one shows its own toast; the node is sent only
				// when none failed.
				boolean errorFlag = false;
				if(getExtraBundles().getParcelableArrayList("stages_list") == null){
					errorFlag = true;
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_empty_list_stages), Toast.LENGTH_LONG).show();
					
				}
				if(getExtraBundles().getString("object_name") == null){
					errorFlag = true;
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_empty_object_name), Toast.LENGTH_LONG).show();
				}
				// A category counts as unchosen while the button still shows the prompt text;
				// choosing one in the dialog replaces that text.
				if(spinnerCategory.getText().toString().equalsIgnoreCase(getResources().getString(R.string.dialog_field_privacy_prompt))){
					errorFlag = true;
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_empty_object_category), Toast.LENGTH_LONG).show();
				}
				// The address is a static field filled by AddMapObjectFragment, so it must have
				// been set on that screen first.
				if(AddMapObjectFragment.nodeAddressString == null || AddMapObjectFragment.nodeAddressString.isEmpty()){
					errorFlag = true;
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_empty_street_category), Toast.LENGTH_LONG).show();
				}
				
				if(!errorFlag){
					// With no connection nothing is sent and no message is shown.
					if(CommonUtils.isConnectionAvailable(getActivity())){
						new SendOrder().execute();
						
					}
				}
			}
			
		});
		
		/**
		 * DAMAGELEVEL
		 */
		ArrayList<DamageLevelItem> damageLevelItemArrayList = new ArrayList<>();
		final DatabaseHelper dbHelper = DatabaseHelper.getDatabaseHelper();
		try {
			// On SQLException the list stays empty.
			damageLevelItemArrayList = (ArrayList<DamageLevelItem>) dbHelper.getDamageLevelDAO().getAllDamageLevels();
		} catch (final SQLException e) {
			e.printStackTrace();
		}
		
		
		/**
		 * CATEGORIES
		 */
		
		ArrayList<CategoryItem> categoryItemArrayList = new ArrayList<>();
		
		try {
			categoryItemArrayList = (ArrayList<CategoryItem>) dbHelper.getCategoryItemDAO().getAllCategories();
		} catch (final SQLException e) {
			e.printStackTrace();
		}
		
		final ArrayList<DamageLevelItem> finalDamageLevelItemArrayList = damageLevelItemArrayList;
		damage_slider.setProgress(1);
		// The slider starts at position 1, so the damage-level list needs at least two entries for
		// this first description.
		textview_damagelevel_desc.setText(finalDamageLevelItemArrayList.get(1).getSubtitle());
		damage_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The progress value is used directly as the list index: progress 0 shows the
				// first level's subtitle, progress 2 the third.
				textview_damagelevel_desc.setText(finalDamageLevelItemArrayList.get(progress).getSubtitle());
			}
		});
		
		
		/**
		 * SPINNER
		 */
		categoriesAdapter = new CategoriesSpinnerAdapter(getActivity(), R.id.text1, categoryItemArrayList);
		spinnerCategory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Choosing an entry sets the button label, the description text and
				// choosedCategoryItem together, then closes the dialog.
				new AlertDialog.Builder(getActivity())
					.setTitle(getActivity().getResources().getString(R.string.dialog_field_privacy_prompt))
					.setAdapter(categoriesAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,final int which) {
						spinnerCategory.setText(categoriesAdapter.getItem(which).getName());
						textview_category_desc.setText(categoriesAdapter.getItem(which).getDescription());
						// SendOrder parses this item's tid; the add button only lets the send
						// start once the button label has changed from the prompt.
						choosedCategoryItem = categoriesAdapter.getItem(which);
						dialog.dismiss();
					}
				})
				.create().show();
			}
		});
		return view;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The shared bundle is read only when the activity holds one.
		if(((AddNewObjectActivity)getActivity()).getBundleCommunicate() != null){
			Bundle bBundle = ((AddNewObjectActivity)getActivity()).getBundleCommunicate();
			ArrayList<StageItem> stagesList = bBundle.getParcelableArrayList("stages_list");
			Log.i("AddCategoryObjectFragmentlat", Double.toString(bBundle.getDouble("point_lat")));
		}
	}

	/**
	 * Retrieve bundles from parent activity
	 */
	private Bundle getExtraBundles(){
		// Casts the host activity, so this fragment only works inside AddNewObjectActivity; the
		// add button and SendOrder read the object name, point and stages here.
		return  ((AddNewObjectActivity)getActivity()).getBundleCommunicate();
	}

	/**
	 * load node json by id
	 */
	class GetNode extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(final String... params) {
			// The first parameter is the node id passed to ServerUtils.getNodeJson.
			return ServerUtils.getNodeJson(params[0]);
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			Log.i(TAG, result.toString());
		}
	}

	 /**
	   * send new node & get its id
	   */
	class SendOrder extends AsyncTask<String, Void, JSONObject> {
		/**
		 * Stays null unless the response body is read and parsed, which is how onPostExecute tells
		 * failure apart.
		 */
		private JSONObject jsonResponse;

		@Override
		protected JSONObject doInBackground(final String... params) {
			
			try {
				
				final JSONObject mainJson = new JSONObject();
				/**
				 *DAMAGE LEVEL
				 */
				final JSONObject damageJson = new JSONObject();
				final JSONArray damageArray = new JSONArray();
				// The slider is 0-based and the server value is 1-based: progress 1 is sent as
				// damage level 2.
				int field_damagelevel = damage_slider.getProgress()+1;
				Log.i(TAG + " field_damagelevel", Integer.toString(field_damagelevel));
				damageArray.put(field_damagelevel);
				// Every field uses the same wrapper, a key "und" holding an array; here it gives
				// {"und":[2]} for progress 1.
				damageJson.put("und", damageArray);
				
				/**
				 * OBJECT NAME
				 */
				String object_name = getExtraBundles().getString("object_name");
				mainJson.put("title", object_name);
				/**
				 * TYPE
				 */
				mainJson.put("type", "place");
				
				/**
				 * DAMAGE LEVEL WRITE
				 */
				mainJson.put("field_damagelevel", damageJson);
				
				// The user id comes from the user object kept in the application instance and is
				// sent as a string.
				mainJson.put("uid", Integer.toString(((ApplicationMemory) getActivity().getApplication()).getGlobalUser().getUId()));
				
				/**
				 * FIELD PRIVACY
				 */
				int field_privacy = 0;
				// A checked box sends privacy 1, an unchecked one sends 0.
				if(strategyCheckBox.isChecked()){
					field_privacy = 1;
				}else{
					field_privacy = 0;
				}
				Log.i(TAG+ " field_privacy", Integer.toString(field_privacy));
				
				final JSONArray privacyArray = new JSONArray();
				final JSONObject privacyJson = new JSONObject();
				privacyArray.put(field_privacy);

				privacyJson.put("und", privacyArray);
				
				mainJson.put("field_privacy", privacyJson);
				
				/**
				 * Place type
				 */
				int index = Integer.parseInt(choosedCategoryItem.getTid());
				final JSONArray typeArray = new JSONArray();
				final JSONObject typeJson = new JSONObject();
				
				typeArray.put(index);
				typeJson.put("und", typeArray);
				mainJson.put("field_type", typeJson);
				
				/**
				 * EDITDESCRIPTION
				 */
				final String field_description = editDescription.getText().toString();
				final JSONArray descriptionArray = new JSONArray();
				// Text fields are wrapped as {"value": text} inside the array, unlike the bare
				// numbers used for damage, privacy and type.
				descriptionArray.put(new JSONObject().put("value", field_description));
				final JSONObject descriptionJson = new JSONObject();
				descriptionJson.put("und", descriptionArray);
				mainJson.put("field_description", descriptionJson);
				
				
				/**
				 * ADDRESS FIELD STRING
				 */
				final JSONArray addressArray = new JSONArray();
				addressArray.put(new JSONObject().put("value", AddMapObjectFragment.nodeAddressString));
				final JSONObject addressJson = new JSONObject();
				addressJson.put("und", addressArray);
				mainJson.put("field_addressstring", addressJson);
				
				/**
				 * LOCATION
				 * "field_location": {"und": [{"input_format": "GEOFIELD_INPUT_LAT_LON", "geom": {"lat": ..., "lon": ...}}]}
				 */
				
				final JSONArray locationArray = new JSONArray();
				final JSONObject locationJson = new JSONObject();
				final JSONObject locationItemJson = new JSONObject();
				
				// Longitude and latitude come from the activity bundle; Bundle.getDouble gives 0.0
				// for a missing key.
				locationItemJson.put("geom", new JSONObject().put("lon", getExtraBundles().getDouble("point_lon")).put("lat", getExtraBundles().getDouble("point_lat")));
				locationItemJson.put("input_format", "GEOFIELD_INPUT_LAT_LON");
				locationArray.put(locationItemJson);
				locationJson.put("und", locationArray);
				mainJson.put("field_location", locationJson);
				Log.i(TAG, locationJson.toString());
				
				/**
				 * MULTISTAGE
				 * "field_multistage": {"und": [ {stage fields}, ... ]}
				 */
				final JSONArray stagesArrayJson = new JSONArray();
				
				Log.i(TAG, Integer.toString(getExtraBundles().getParcelableArrayList("stages_list").size()));
				// Each StageItem becomes one object with photo, name, recovery status and date
				// fields, added in list order; with no stage list the field_multistage key is left
				// out.
				if(getExtraBundles().getParcelableArrayList("stages_list") != null){
					final ArrayList<StageItem> stages = getExtraBundles().getParcelableArrayList("stages_list");
					Log.i(TAG +" size", Integer.toString(stages.size()));
					for(final StageItem item: stages){
						final JSONObject stagesJson = new JSONObject();
						Log.i(TAG + " stage",  item.toString());
						
						/**
						 * FIELD PHOTO
						 * "field_multistage_photo": {"und": [{"fid": ...}]}
	        			 */
	        			
						final JSONArray photoArray = new JSONArray();
						final JSONObject photoJson = new JSONObject();
						
						final JSONObject fidJson = new JSONObject();
						// The stage photo is sent by its fid alone, inside an object in the "und"
						// array.
						fidJson.put("fid", item.getFid());
						photoArray.put(fidJson);
						photoJson.put("und", photoArray);
						stagesJson.put("field_multistage_photo", photoJson);
						/**
						 * FIELD NAME
						 * "field_multistage_name": {"und": [{"value": ...}]}
                         */
						
						final JSONArray nameArray = new JSONArray();
						final JSONObject nameJson = new JSONObject();
						final JSONObject nameItemJson = new JSONObject();
						
						nameItemJson.put("value", item.getPhotoName());
						nameArray.put(nameItemJson);
						nameJson.put("und", nameArray);
						stagesJson.put("field_multistage_name", nameJson);
						
						/**
						 * FIELD STATUS
						 * "field_multistage_recoverystatus": {"und": [status]}
	        			 */
						
						final JSONArray statusArray = new JSONArray();
						final JSONObject statusJson = new JSONObject();
						final JSONObject statusItemJson = new JSONObject();
						
						// The recovery status is sent as a bare value, not wrapped in a "value"
						// object.
						statusArray.put(item.getStatus());
						statusJson.put("und", statusArray);
						stagesJson.put("field_multistage_recoverystatus", statusJson);
						
						/**
						 * FIELD DATE
						 * "field_multistage_date": {"und": [{"value": {"date": ...}}]}
	        			 */
						final JSONArray dateArray = new JSONArray();
						final JSONObject dateJson = new JSONObject();
						final JSONObject dateItemJson = new JSONObject();
						
						JSONObject dateObjectJson = new JSONObject();
						// The date is sent as the stage item returns it, nested as
						// {"value":{"date":...}}.
						dateObjectJson.put("date", item.getDate());
						dateItemJson.put("value", dateObjectJson);
						dateArray.put(dateItemJson);
						dateJson.put("und", dateArray);
						stagesJson.put("field_multistage_date", dateJson);
						Log.i(TAG, dateJson.toString());
						//and last stages array json
						stagesArrayJson.put(stagesJson);
					}
					final JSONObject stagesWrapperJson = new JSONObject();
					Log.i(TAG + " stages json", stagesArrayJson.toString());
					stagesWrapperJson.put("und", stagesArrayJson);
					mainJson.put("field_multistage", stagesWrapperJson);
				}
				final DefaultHttpClient httpclient = new DefaultHttpClient();
				final HttpPost httpPostRequest = new HttpPost(
						"https://site.example/backend/manage/node.json");
				
				/**
				 * Add header
				 */
				StringEntity stringEntity = new StringEntity(mainJson.toString(),
                        Consts.UTF_8.name());
				//READ SHARED PREF
				httpPostRequest.setHeader("Cookie", SharedPrefsSingleton.getInstance().getSharedPrefs().getString("cookie", null));
				httpPostRequest.setHeader("X-CSRF-Token", SharedPrefsSingleton.getInstance().getSharedPrefs().getString("token", null));
				
				httpPostRequest.setEntity(stringEntity);
				httpPostRequest.addHeader("Content-Type", "application/json");	
				httpPostRequest.addHeader("Accept", "application/json; charset=utf-8");	
				
				stringEntity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
				
				final HttpResponse response = httpclient.execute(httpPostRequest);
				Log.i(TAG + " code", Integer.toString(response.getStatusLine().getStatusCode()));
				final HttpEntity entity = response.getEntity();

				if (entity != null) {
					InputStream instream = entity.getContent();
					final Header contentEncoding = response.getFirstHeader("Content-Encoding");
					// Only a body marked as gzip is decompressed; otherwise the stream is read as
					// plain text.
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						instream = new GZIPInputStream(instream);
					}
					
					final String resultString = ServerUtils.getStringFromInputStream(instream);
					instream.close();
					jsonResponse = new JSONObject(resultString);
				}
			} catch (final Exception e) {
				// Any exception, whether from building the JSON, the network or parsing, leaves
				// jsonResponse null, and onPostExecute says the object was not saved.
				e.printStackTrace();
			}
			
			return jsonResponse;
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			// A screen the user has left shows no answer.
			if (!isAdded()) {
				return;
			}
			if (result == null) {
				Toast.makeText(getActivity(), getString(R.string.toast_server_problem), Toast.LENGTH_LONG).show();
				return;
			}
			Log.i(TAG, result.toString());
			try {
				// The response must carry "nid". Without it, as in an error answer, a
				// JSONException is thrown and the user is told the object was not saved.
				final String nid = result.getString("nid");
				// The node id is the one value passed on to the success dialog.
				Log.i(TAG, nid);
				
				final FragmentTransaction ft = getFragmentManager().beginTransaction();
				 final Fragment prev = getFragmentManager().findFragmentByTag("dialog");
				 if (prev != null) {
				  ft.remove(prev);
				 }
				 ft.addToBackStack(null);
				 
				 // The handler of the fragment currently in realtabcontent is used, not
				 // necessarily this instance. If another tab sits there, no dialog is shown.
				 Fragment current = getActivity().getSupportFragmentManager().
				              findFragmentById(R.id.realtabcontent);
				            if (current instanceof AddCategoryObjectFragment) {
				            	AddCategoryObjectFragment fragment = (AddCategoryObjectFragment) current;
				            	Log.i(TAG, "send message");
				            	// The message carries MSG_WHAT, MSG_SHOW_DIALOG as arg1, the
				            	// counter as arg2 and the nid as obj, and is sent after DELAY,
				            	// 1000 ms.
				            	fragment.handler.sendMessageDelayed(fragment.handler.obtainMessage(MSG_WHAT,MSG_SHOW_DIALOG,value++,nid), DELAY);
				            }
				//show dialog
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), getString(R.string.toast_server_problem), Toast.LENGTH_LONG).show();
			}

		}
	}

	
	
	
	/**
	 * A PauseHandler whose message handling is only the success dialog; it needs the activity
	 * given by setActivity to reach its fragment manager.
	 */
	static class ConcreteTestHandler extends PauseHandler {
		  protected FragmentActivity activity;

		  /**
		   * Called from onCreateView; until then activity is null and processMessage drops each
		   * message it gets.
		   */
		  final void setActivity(FragmentActivity activity) {
		    this.activity=activity;
		  }

		  @Override protected final boolean storeMessage(Message message) {
		    // Answers true for every message, without looking at its code or arguments.
		    return true;
		  }

		  @Override protected final void processMessage(Message msg) {
		    // NB: this CAN hold a strong reference to activity - this is bad
			  FragmentActivity activity = this.activity;

		    if(activity!=null) {
		    	Log.i(TAG, "activity isn't null");
		      // Only a message with code MSG_WHAT and arg1 MSG_SHOW_DIALOG leads to a dialog; any
		      // other is ignored.
		      switch(msg.what) {
		        case(MSG_WHAT):
		          switch(msg.arg1) {
		            case MSG_SHOW_DIALOG:
		            	
		            	Log.i(TAG, "aiming to show dialog");
		            	 FragmentManager fm = activity.getSupportFragmentManager();
		            	 // obj holds the nid string put there by SendOrder.onPostExecute.
		            	 String nid = (String) msg.obj;
		            	 // The dialog is shown under the tag "dialog", the same tag SendOrder
		            	 // looks up before sending.
		            	 SuccessObjectAddFragmentDialog.newInstance(nid).show(fm, "dialog");
		            	 
		              break;
		          }
		          break;
		          
		          
		      }
		    }
		  }
		}
}
