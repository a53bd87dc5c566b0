/*
 * Shows and edits the signed-in user's profile in seven text fields. onCreateView stores the
 * global user's current password in currentPass and, when online, starts GetProfile, which GETs
 * the user record and fills the fields through setProfileFields. The proceed button validates the
 * fields and starts ProfileUpdateAsync, which PUTs a JSON body built from the fields,
 * authenticated by the cookie and CSRF token kept in shared preferences. A saved response carrying
 * "uid" makes the typed password the new currentPass in both this fragment and the global user,
 * then a success dialog opens and closes itself.
 */
package fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talvatra.R;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import library.ApplicationMemory;
import library.CommonUtils;
import library.DataParsing;
import library.PauseHandler;
import library.ServerUtils;

import model.User;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

import singletons.SharedPrefsSingleton;

public class ProfileFragment extends Fragment {

	
	private static final String TAG = "ProfileFragment";

	/**
	 * Assigned in onCreateView; both tasks read and write these views from their callbacks, and
	 * ProfileUpdateAsync also reads them in doInBackground.
	 */
	private EditText profileName,
					 profileSurnname,
					 profileCompany,
					 profilePhone,
					 profileEmail,
					 profilePassword,
					 profileConfPassword;

	private Button   btn_register_back,
	 				 btn_profile_proceed;
	/**
	 * The password last known to be accepted: it fills both password fields, decides whether an
	 * update sends "pass", and is replaced only after a save whose response has "uid".
	 */
	String currentPass;

	/**
	 * arg1 value that ConcreteTestHandler maps to showDialog, checked only inside messages whose
	 * what is MSG_WHAT.
	 */
	static final int MSG_SHOW_DIALOG = 1;

	static final int MSG_WHAT = 4609089;
	static final int DELAY = 2 * 1000;
	/**
	 * Its processMessage acts only after setActivity has given it a non-null activity.
	 */
	public ConcreteTestHandler handler = new ConcreteTestHandler();
	int value = 1;
	
	
	/**
	 * Enabling the options menu is what makes onCreateOptionsMenu run and hide the toolbar items.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_fragment, container, false);
		
		profileName = (EditText) view.findViewById(R.id.profileName);
		profileSurnname = (EditText) view.findViewById(R.id.profileSurnname);
		profileCompany = (EditText) view.findViewById(R.id.profileCompany);
		profilePhone = (EditText) view.findViewById(R.id.profilePhone);
		profileEmail = (EditText) view.findViewById(R.id.profileEmail);
		profilePassword = (EditText) view.findViewById(R.id.profilePassword);
		profileConfPassword = (EditText) view.findViewById(R.id.profileConfPassword);

		
		btn_profile_proceed = (Button) view.findViewById(R.id.btn_profile_proceed);
		
		// Held final so the click listener can reuse it; its uid is the path segment of both the
		// GET and the PUT.
		final User user = ((ApplicationMemory)getActivity().getApplication()).getGlobalUser();
		currentPass = ((ApplicationMemory)getActivity().getApplication()).getGlobalUser().getCurrentPass();
		// Offline, nothing is fetched and the fields keep the layout's initial contents.
		if(CommonUtils.isConnectionAvailable(getActivity())){
			new GetProfile().execute(Integer.toString(user.getUId()));
		}

		btn_profile_proceed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every check runs even after one fails, so each bad field shows its own toast and
				// several toasts can queue.
				boolean errorFlag = false;

				if(!profileConfPassword.getText().toString().equals(profilePassword.getText().toString())){
					errorFlag  = true;
					Toast.makeText(getActivity(), getString(R.string.toast_reg_passwords_not_equal), Toast.LENGTH_LONG).show();
				}

				// equalsIgnoreCase("") matches only the empty string, so a name of spaces passes
				// this check.
				if(profileName.getText().toString().equalsIgnoreCase("")){
					errorFlag = true;
					Toast.makeText(getActivity(), getString(R.string.toast_empty_profile_name), Toast.LENGTH_LONG).show();
				}

				if(profilePhone.getText().toString().equalsIgnoreCase("")){
					errorFlag = true;
					Toast.makeText(getActivity(), getString(R.string.toast_empty_profile_phone), Toast.LENGTH_LONG).show();
				}

				if(profilePassword.getText().toString().equalsIgnoreCase("")){
					errorFlag = true;
					Toast.makeText(getActivity(), getString(R.string.toast_empty_profile_password), Toast.LENGTH_LONG).show();
				}
				
				
				if(profileCompany.getText().toString().equalsIgnoreCase("")){
					errorFlag = true;
					Toast.makeText(getActivity(), getString(R.string.toast_empty_profile_company), Toast.LENGTH_LONG).show();
				}
				
				if(profileSurnname.getText().toString().equalsIgnoreCase("")){
					errorFlag = true;
					Toast.makeText(getActivity(), getString(R.string.toast_empty_profile_surname), Toast.LENGTH_LONG).show();
				}
				
				// The email check sets the flag but shows no toast here.
				if(!CommonUtils.isValidEmail(getActivity(),profileEmail.getText().toString())){
					errorFlag = true;
				}

				if(!errorFlag){
					// With valid input but no connection the form is not sent and no message is
					// shown.
					if(CommonUtils.isConnectionAvailable(getActivity())){
						new ProfileUpdateAsync().execute(Integer.toString(user.getUId()));
					}
				}
			}
		});

			return view;
		}
		
		
		
		/**
		 * Reads chained getters, so every nested field object of user must be non-null; only the
		 * company's inner value is null-checked.
		 */
		private void setProfileFields(User user){
			profileName.setText(user.getFieldName().getUserName().getName());
			profileSurnname.setText(user.getFieldSurnname().getUserSurname().getSurname());
			profilePhone.setText(user.getFieldPhone().getUserPhone().getPhone());
			// Both password fields are filled from currentPass, captured in onCreateView and
			// updated by a saved password change, not from the server response.
			profilePassword.setText(currentPass); 
			profileConfPassword.setText(currentPass);
			// A null company leaves whatever text the field already held.
			if(user.getFieldCompany().getUserCompany().getCompany()!=null){
				profileCompany.setText(user.getFieldCompany().getUserCompany().getCompany());
			}
			
			profileEmail.setText(user.getEmail());
		}


		/**
		 * storeMessage returns true for every message; processMessage shows the dialog only for
		 * what MSG_WHAT with arg1 MSG_SHOW_DIALOG and ignores anything else.
		 */
		class ConcreteTestHandler extends PauseHandler {
			protected FragmentActivity activity;

			final void setActivity(FragmentActivity activity) {
				this.activity = activity;
			}

			@Override
			protected final boolean storeMessage(Message message) {
				return true;
			}

			@Override
			protected final void processMessage(Message msg) {
				if (activity != null) {
					switch (msg.what) {
					case MSG_WHAT:
						switch (msg.arg1) {
						case MSG_SHOW_DIALOG:
							showDialog();
							break;
						default:
							break;
						}
						break;
					}
				}
			}
		}

		
		/**
		 * Takes the user id as params[0] and yields the parsed response, or null on any failure.
		 */
		class ProfileUpdateAsync extends AsyncTask<String, Void, JSONObject>{
			
			private JSONObject  jsonResponse;
			
			@Override
			protected JSONObject doInBackground(String... params) {

				try {

					//Create JSON - Object
					JSONObject mainJson = new JSONObject();

					// Body layout: top-level name, mail, current_pass and optional pass, plus
					// field_* entries wrapped as {"und":[{"value":...}]}; phone "555" becomes
					// "field_phone":{"und":[{"value":"555"}]}.
					mainJson.put("name", profileName.getText().toString());
					/*Check If New Password been entered*/
					if(!currentPass.equals(profilePassword.getText().toString())){
						mainJson.put("pass", profilePassword.getText().toString());
						mainJson.put("current_pass", ((ApplicationMemory)getActivity().getApplication()).getGlobalUser().getCurrentPass());
					}else{
						mainJson.put("current_pass", ((ApplicationMemory)getActivity().getApplication()).getGlobalUser().getCurrentPass());
					}
					mainJson.put("mail", profileEmail.getText().toString());

					JSONArray array1 = new JSONArray();
					JSONObject objFirst1 = new JSONObject().put("value", profileName.getText().toString());
					array1.put(objFirst1);

					JSONObject obj = new JSONObject();
					obj.put("und", array1);
					mainJson.put("field_name", obj);

					// The button starts this task only after surname, company and phone passed
					// non-empty checks, so these blocks normally run; an empty value leaves its
					// key out of the body.
					if(!profileSurnname.getText().toString().isEmpty()){
						JSONArray array11 = new JSONArray();
						JSONObject objFirst = new JSONObject().put("value", profileSurnname.getText().toString());
						array11.put(objFirst);

						JSONObject obj1 = new JSONObject();
						obj1.put("und", array11);
						mainJson.put("field_surname", obj1);

					}					
					if(!profileCompany.getText().toString().isEmpty()){
						JSONArray array11 = new JSONArray();
						JSONObject objFirst = new JSONObject().put("value", profileCompany.getText().toString());
						array11.put(objFirst);

						JSONObject obj1 = new JSONObject();
						obj1.put("und", array11);
						mainJson.put("field_org", obj1);

					}


					if(!profilePhone.getText().toString().isEmpty()){
						JSONArray array11 = new JSONArray();
						JSONObject objFirst = new JSONObject().put("value", profilePhone.getText().toString());
						array11.put(objFirst);

						JSONObject obj1 = new JSONObject();
						obj1.put("und", array11);
						mainJson.put("field_phone", obj1);
					}

					// A new client is created for every request; nothing is reused between tasks.
					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpPut httpPutRequest = new HttpPut("https://api.example/backend/manage/user/"+ params[0]);

					StringEntity se = new StringEntity(mainJson.toString(), Consts.UTF_8.name());

					httpPutRequest.setEntity(se);

					// Session cookie and CSRF token come from shared preferences, read with null
					// as the default when missing.
					httpPutRequest.setHeader("Cookie", SharedPrefsSingleton.getInstance().getSharedPrefs().getString("cookie", null));
					httpPutRequest.setHeader("X-CSRF-Token", SharedPrefsSingleton.getInstance().getSharedPrefs().getString("token", null));
					httpPutRequest.addHeader("Accept", "application/json; charset=utf-8");
					httpPutRequest.addHeader("Content-Type", "application/json; charset=utf-8");
					se.setContentEncoding(new BasicHeader("Content-Type","application/json"));

					HttpResponse response = httpclient.execute(httpPutRequest);
					HttpEntity entity = response.getEntity();

					if (entity != null) {
						InputStream instream = entity.getContent();
						Header contentEncoding = response.getFirstHeader("Content-Encoding");
						// Only a response declaring gzip is unzipped; any other encoding is read
						// as is.
						if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
							instream = new GZIPInputStream(instream);
						}
						String resultString = ServerUtils.getStringFromInputStream(instream);

						instream.close();

						// A body that is not a JSON object throws here and ends in the catch,
						// leaving the result null.
						jsonResponse = new JSONObject(resultString);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}

				// Any exception leaves jsonResponse null. onPostExecute then says the server failed.
				return jsonResponse; 
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				// Any JSON object counts, including an error body; the dialog appears only if
				// wrapUser does not throw.
				if(result != null){
					Log.i(TAG, result.toString());
					try
					{
						User user = DataParsing.wrapUser(result);
						// A saved user carries its uid; its password is the current one from now on.
						if(result.has("uid")){
							currentPass = profilePassword.getText().toString();
							((ApplicationMemory)getActivity().getApplication()).getGlobalUser().setCurrentPass(currentPass);
						}
						// Focus is cleared before the dialog opens, then the fields are refilled
						// from the response, with both password fields taking the updated
						// currentPass.
						clearFocuses();
						showDialog();
						setProfileFields(user);

					}catch (Exception e){
						e.printStackTrace();
					}
				}else if(isAdded()){
					Toast.makeText(getActivity(), getString(R.string.toast_server_problem), Toast.LENGTH_LONG).show();
				}
			}


		}

		/**
		 * Builds the success dialog from its own layout and closes it after 1500 ms on the main
		 * thread; the local Handler hides the handler field.
		 */
		private void showDialog() {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.profile_update_success_layout, null);
			builder.setView(layout);
			final AlertDialog dlg = builder.create();
			dlg.show();

			// Close the success dialog automatically after a short delay
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				public void run() {
					// cancel runs first so any cancel listener fires, then dismiss removes the
					// window.
					dlg.cancel();
					dlg.dismiss();
				}
			}, 1500);


		}


		/**
		 * Fetches user/<uid>.json and returns the parsed body, or null; the status code is only
		 * logged, so an error status with a JSON body is still parsed.
		 */
		class GetProfile extends AsyncTask<String, Void, JSONObject> {

			private JSONObject  jsonResponse;

			@Override
			protected JSONObject doInBackground(String... params) {

				try {

					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpGet httpGetRequest = new HttpGet("https://api.example/backend/manage/user/"+params[0]+".json");
					
					

					httpGetRequest.setHeader("Cookie", SharedPrefsSingleton.getInstance().getSharedPrefs().getString("cookie", null));
					httpGetRequest.setHeader("X-CSRF-Token", SharedPrefsSingleton.getInstance().getSharedPrefs().getString("token", null));
					httpGetRequest.addHeader("Accept", "application/json; charset=utf-8");
					httpGetRequest.addHeader("Content-Type", "application/json; charset=utf-8");

					HttpResponse response = httpclient.execute(httpGetRequest);
					Log.i(TAG+" code", Integer.toString(response.getStatusLine().getStatusCode()));
					HttpEntity entity = response.getEntity();

					if (entity != null) {
						InputStream instream = entity.getContent();
						Header contentEncoding = response.getFirstHeader("Content-Encoding");
						if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
							instream = new GZIPInputStream(instream);
						}

						String resultString = ServerUtils.getStringFromInputStream(instream);


						instream.close();

						jsonResponse = new JSONObject(resultString);

					}
				}catch (Exception e) {
					e.printStackTrace();
				}

				return jsonResponse; 
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				// A null result is dropped without a message, unlike the update task, which shows
				// a server-problem toast.
				if(result != null){

					Log.i(TAG+" profile", result.toString());
					User user = DataParsing.wrapUser(result);
					Log.i(TAG+" user", user.toString());
					
					setProfileFields(user);

				}

			}
		}
		
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// Hides the search, filter and menu items while this screen is shown.
			if (menu != null) {
				menu.findItem(R.id.action_search).setVisible(false);
				menu.findItem(R.id.filter).setVisible(false);
				menu.findItem(R.id.action_menu).setVisible(false);
			}
		} 

		/**
		 * Takes focus off every input so no field stays in editing state while the success dialog
		 * shows and the fields are refilled.
		 */
		private void clearFocuses(){
			profileName.clearFocus();
			profileCompany.clearFocus();
			profilePassword.clearFocus();
			profileConfPassword.clearFocus();
			profileEmail.clearFocus();
			profilePhone.clearFocus();
			profileSurnname.clearFocus();

		}
}
