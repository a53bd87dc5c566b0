/*
 * Shows a registration form, checks its fields on the main thread, sends them as JSON in a
 * background task and, when the server's answer carries a uid, schedules a success dialog through
 * a handler. The proceed button drives the flow. onClick validates the fields, and RegisterUser
 * sends the request and reads the answer. onPostExecute then either toasts an error or copies the
 * email and password into LoginFragment's static fields before posting a delayed message.
 * ConcreteTestHandler turns that message into a SuccessRegisterDialog on the activity it was given
 * in onCreateView, so setActivity must run before any message is handled.
 */
package fragments;

import android.app.ProgressDialog;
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
import android.widget.EditText;
import android.widget.Toast;

import com.talvatra.R;

import dialogs.SuccessRegisterDialog;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import library.CommonUtils;
import library.PauseHandler;
import library.ServerUtils;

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

public class RegisterFragment extends Fragment{

	private static final String TAG = "RegisterFragment";
	
	private EditText regName, regSurnname, regCompany, regPhone, regEmail, regPassword, regConfPassword;
	private Button btn_register_proceed, btn_register_back;
	
	/**
	 * Counter passed as arg2 of each success message and raised by one after each use;
	 * processMessage in this file never reads arg2.
	 */
	int value = 1;
	
	/**
	 * MSG_WHAT marks the message kind and MSG_SHOW_DIALOG its sub-kind in arg1; both must match in
	 * processMessage for the dialog to appear. DELAY is in milliseconds.
	 */
	static final int MSG_SHOW_DIALOG = 1;
	static final int DELAY = 1000;
	static final int MSG_WHAT = 4609089;
	
	/**
	 * Public so that a task can reach the handler of whichever RegisterFragment sits in the
	 * container. It exists from construction, but has no activity until onCreateView runs.
	 */
	public ConcreteTestHandler handler = new ConcreteTestHandler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.register_fragment, container, false);
		
		// Each view creation hands the handler the current activity, so a rebuilt form replaces
		// the one stored before.
		handler.setActivity(getActivity());
		
		btn_register_back = (Button) view.findViewById(R.id.btn_register_back);
		btn_register_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pops the top entry of the activity's back stack, which leaves this form when it
				// was pushed there.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		
		regName = (EditText) view.findViewById(R.id.regName);
		regSurnname = (EditText) view.findViewById(R.id.regSurnname);
		regCompany = (EditText) view.findViewById(R.id.regCompany);
		regPhone = (EditText) view.findViewById(R.id.regPhone);
		regEmail = (EditText) view.findViewById(R.id.regEmail);
		regPassword = (EditText) view.findViewById(R.id.regPassword);
		regConfPassword = (EditText) view.findViewById(R.id.regConfPassword);
		
		btn_register_proceed = (Button) view.findViewById(R.id.btn_register_proceed);
		btn_register_proceed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Every check runs even after one fails, so the user may see several toasts at
				// once; any single failure blocks the request.
				boolean errorFlag = false;
				
				if (regName.getText().toString().isEmpty()) {
					errorFlag = true;
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.toast_empty_reg_name),
							Toast.LENGTH_LONG).show();
				}
				
				if (regPhone.getText().toString().isEmpty()) {
					errorFlag = true;
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.toast_empty_reg_phone),
							Toast.LENGTH_LONG).show();
				}
				
				if (regEmail.getText().toString().isEmpty()) {
					errorFlag = true;
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.toast_empty_reg_email),
							Toast.LENGTH_LONG).show();
				}
				
				if (regPassword.getText().toString().isEmpty()) {
					errorFlag = true;
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.toast_empty_reg_password),
							Toast.LENGTH_LONG).show();
				}
				
				// Compared exactly, so two empty fields pass here and only the empty-password
				// check above catches them.
				if (!regPassword.getText().toString()
						.equals(regConfPassword.getText().toString())) {
					errorFlag = true;
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.toast_reg_passwords_not_equal),
							Toast.LENGTH_LONG).show();
				}
				
				if (regSurnname.getText().toString().isEmpty()) {
					errorFlag = true;
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.toast_empty_reg_surname),
							Toast.LENGTH_LONG).show();
				}
				
				// This check adds no toast of its own here; an invalid address only sets the flag.
				if (!CommonUtils.isValidEmail(getActivity(), regEmail.getText().toString())) {
					errorFlag = true;
				}
				
				if (!errorFlag) {
					// Without a connection the click does nothing more in this method.
					if (CommonUtils.isConnectionAvailable(getActivity())) {
						new RegisterUser().execute();
					}
				}

			}
		});
		return view;
		
	}
	
	/**
	 * Runs one registration request: the progress dialog on the main thread, the POST in the
	 * background, and the handling of the answer back on the main thread.
	 */
	class RegisterUser extends AsyncTask<Void, Void, JSONObject> {

		/**
		 * Stays null unless a response body arrives and parses as JSON.
		 */
		private JSONObject jsonResponse;
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {

			try {

				JSONObject mainJson = new JSONObject();
				
				mainJson.put("name", regName.getText().toString());
				mainJson.put("pass", regPassword.getText().toString());	
				mainJson.put("mail", regEmail.getText().toString());
				
				// Profile fields are wrapped as {"und":[{"value":...}]}; for a name Ann this gives
				// field_name {"und":[{"value":"Ann"}]}. field_name is always sent, while
				// field_surname, field_org and field_phone are added only when their text is
				// non-empty.
				JSONArray tempJsonArray = new JSONArray();
				JSONObject tempJson = new JSONObject();
				tempJson.put("value", (regName.getText().toString()));
				tempJsonArray.put(tempJson);
				JSONObject childJson = new JSONObject();
				childJson.put("und", tempJsonArray);
				mainJson.put("field_name", childJson);

				// onClick already requires a surname, so on requests started from there this check
				// always passes.
				if (!regSurnname.getText().toString().isEmpty()) {
					tempJsonArray = new JSONArray();
					tempJson = new JSONObject();
					tempJson.put("value", (regSurnname.getText().toString()));
					tempJsonArray.put(tempJson);
					childJson = new JSONObject();
					childJson.put("und", tempJsonArray);
					mainJson.put("field_surname", childJson);
				}

				if (!regCompany.getText().toString().isEmpty()) {
					tempJsonArray = new JSONArray();
					tempJson = new JSONObject();
					tempJson.put("value", (regCompany.getText().toString()));
					tempJsonArray.put(tempJson);
					childJson = new JSONObject();
					childJson.put("und", tempJsonArray);
					mainJson.put("field_org", childJson);
				}

				if (!regPhone.getText().toString().isEmpty()) {
					tempJsonArray = new JSONArray();
					tempJson = new JSONObject();
					tempJson.put("value", (regPhone.getText().toString()));
					tempJsonArray.put(tempJson);
					childJson = new JSONObject();
					childJson.put("und", tempJsonArray);

					mainJson.put("field_phone", childJson);
				}

				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPostRequest = new HttpPost("https://portal.example/backend/noauth/user.json");

				// The JSON text is encoded as UTF-8, so names with non-ASCII letters reach the
				// server intact.
				StringEntity se = new StringEntity(mainJson.toString(), Consts.UTF_8.name());

				httpPostRequest.setEntity(se);

				httpPostRequest.addHeader("Accept", "application/json; charset=utf-8");
				httpPostRequest.addHeader("Content-Type", "application/json; charset=utf-8");

				se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));

				HttpResponse response = httpclient.execute(httpPostRequest);

				// The status code is only logged; success is decided later from the uid in the
				// body, so an error status with a JSON body is still parsed.
				Log.i(TAG + " code", Integer.toString(response.getStatusLine().getStatusCode()));

				HttpEntity entity = response.getEntity();

				if (entity != null) {

					InputStream instream = entity.getContent();
					Header contentEncoding = response.getFirstHeader("Content-Encoding");

					// A gzip body is unwrapped before it is read; a body with any other encoding
					// is read as it comes.
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						instream = new GZIPInputStream(instream);
					}

					String resultString = ServerUtils.getStringFromInputStream(instream);

					instream.close();
					
					Log.i(TAG + " register response", resultString);

					// A network error or a non-JSON body lands in the catch below, and the task
					// then returns null, which is reported as a server problem.
					jsonResponse = new JSONObject(resultString);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonResponse;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			try {
				// A form the user has left with Back shows no answer.
				if (result != null && isAdded()) {
					// Only an answer holding a uid key counts as success; any other JSON object,
					// such as an error answer, takes the else branch.
					if (result != null && result.has("uid") && result.get("uid") != null) {
						
						progressDialog.dismiss();
						
						final FragmentTransaction ft = getFragmentManager().beginTransaction();
						
						// Looks for a fragment tagged dialog, the same tag under which
						// processMessage shows the success dialog.
						Fragment prev = getFragmentManager().findFragmentByTag("dialog");
						if (prev != null) {
							ft.remove(prev);
						}
						
						// Email first, then password: the array that travels as the message's obj
						// to SuccessRegisterDialog.
						String[] array = { regEmail.getText().toString(),
								regPassword.getText().toString() };
						ft.addToBackStack(null);
						
						// Static fields, so the login form can read these credentials after this
						// form is gone.
						LoginFragment.loginName = regEmail.getText().toString();
						LoginFragment.loginPassword = regPassword.getText().toString();
						
						// The message is posted through the handler of the registration form
						// currently in the container, not through this task's outer instance.
						Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
						// Posting is skipped when the container holds some other fragment by then.
						if (fragment instanceof RegisterFragment) {
							((RegisterFragment) fragment).handler.sendMessageDelayed(((RegisterFragment) fragment).handler.obtainMessage(MSG_WHAT, MSG_SHOW_DIALOG, value++, array), DELAY);
						}
						
					} else {
						progressDialog.dismiss();
						Toast.makeText(getActivity(),getString(R.string.toast_register_error), Toast.LENGTH_LONG).show();
					}
				} else if (isAdded()) {
					// No answer, or one that is not JSON.
					progressDialog.dismiss();
					Toast.makeText(getActivity(),getString(R.string.toast_server_problem), Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}
	
	/**
	 * Static, so it holds no reference to a fragment and reaches the UI only through the activity
	 * it was given.
	 */
	static class ConcreteTestHandler extends PauseHandler {

		protected FragmentActivity activity;

		final void setActivity(FragmentActivity activity) {
			this.activity = activity;
		}

		@Override
		protected final boolean storeMessage(Message message) {
			// Answers true for every message, whatever its kind.
			return true;
		}

		@Override
		protected final void processMessage(Message msg) {
			// Copied to a local so that the null check and the use below see the same activity.
			FragmentActivity activity = this.activity;

			if (activity != null) {
				// Messages with any other what or arg1 fall through and are ignored; without an
				// activity every message is dropped.
				switch (msg.what) {

				case MSG_WHAT:
					switch (msg.arg1) {
					case MSG_SHOW_DIALOG:
						FragmentManager fm = activity.getSupportFragmentManager();

						String[] array = (String[]) msg.obj;

						// Shown under the tag dialog, which onPostExecute searches for before
						// scheduling the next one.
						SuccessRegisterDialog.newInstance(array).show(fm, "dialog");
						break;
					}
				}
			}
		}
	}
	
}
