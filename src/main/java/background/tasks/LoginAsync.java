/*
 * Logs a user in on a background loader: execute stores the credentials and calling activity in
 * static fields, then shows a progress dialog that runs loadInBackground, and its return value
 * goes to the listener. loadInBackground posts the credentials. On a JSON reply it stores the
 * parsed user on the application object and adds the login name to a list of names kept in shared
 * preferences. It also saves the session id, name, cookie and a fetched token there, then returns
 * "login_success". A 401 with no JSON yields the authentication error string, and other failures
 * yield null.
 */
package background.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dorvano.AbstractTaskLoader;
import com.dorvano.ITaskLoaderListener;
import com.dorvano.TaskProgressDialogFragment;
import com.talvatra.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import library.ApplicationMemory;
import library.DataParsing;
import library.HttpsURLConnectionRest;

import model.User;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import singletons.SharedPrefsSingleton;

public class LoginAsync extends AbstractTaskLoader {

	private static final String TAG = "LoginAsync";
	/**
	 * These are static so that loadInBackground, running on the loader instance, sees the values
	 * execute set; each later execute overwrites them.
	 */
	static Context context;
	static String loginName;
	/**
	 * LoginActivity reads this after a successful login to keep the password on the global user.
	 */
	public static String loginPassword;
	public static User user;
	static Activity currentActivity;

	public static void execute(FragmentActivity contextActivity,
			ITaskLoaderListener activity, String login, String password) {
		LoginAsync loader = new LoginAsync(contextActivity);
		// The statics must be set before show(), since the dialog starts the loader that reads
		// them.
		LoginAsync.loginName = login;
		LoginAsync.currentActivity = contextActivity;
		LoginAsync.loginPassword = password;
		context = contextActivity.getApplicationContext();
		new TaskProgressDialogFragment.Builder(contextActivity, loader,
				contextActivity.getResources().getString(
						R.string.dialog_loading)).setCancelable(true)
				.setTaskLoaderListener(activity).show();
	}

	public LoginAsync(Context context) {
		super(context);
	}

	@Override
	public Object loadInBackground() {

		JSONObject json = null;
		// Created outside the try so its response code can still be read below when the post
		// yields no JSON.
		HttpsURLConnectionRest client = new HttpsURLConnectionRest();
		try {
			// building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", loginName));
			params.add(new BasicNameValuePair("password", loginPassword));
			// Any exception here, including a reply that is not a JSONObject, leaves json null.
			json = (JSONObject) client.sendPost(
					"https://backend.example/backend/manage/user/login.json",
					params);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (json != null) {
			try {
				// Store the wrapped user in the global application instance
				user = DataParsing.wrapUser(json.getJSONObject("user"));
				if (user != null) {
					// user profile data (make sure the object is not null)
					ApplicationMemory gApp = (ApplicationMemory) currentActivity.getApplication();
					gApp.setGlobalUser(user);
				}
				// save the names of all the users logged in
				if (SharedPrefsSingleton.getInstance().getSharedPrefs()
						.getInt("logged_in_users", 0) == 0) {
					// First name ever stored: the count key becomes 1 and the name goes to index
					// 0.
					SharedPrefsSingleton.getInstance().getSharedPrefs().edit()
							.putInt("logged_in_users", 1).commit();
					SharedPrefsSingleton
							.getInstance()
							.getSharedPrefs()
							.edit()
							.putString("logged_in_user0",
									loginName).commit();
				} else {
					// Names are kept as a count plus keys logged_in_user0 to
					// logged_in_user(count-1); e.g. with count 2 holding a and b, a new login c
					// sets count 3 and logged_in_user2 to c, while a repeat login of a changes
					// nothing.
					int numberOfLoggedInUsers = SharedPrefsSingleton
							.getInstance().getSharedPrefs()
							.getInt("logged_in_users", 0);
					String loggedInUserString[] = new String[numberOfLoggedInUsers];
					for (int i = 0; i < numberOfLoggedInUsers; i++) {
						loggedInUserString[i] = SharedPrefsSingleton
								.getInstance()
								.getSharedPrefs()
								.getString(
										"logged_in_user"
												+ Integer.toString(i), "");
					}
					if (!Arrays.asList(loggedInUserString).contains(
							loginName)) {
						SharedPrefsSingleton
								.getInstance()
								.getSharedPrefs()
								.edit()
								.putInt("logged_in_users",
										numberOfLoggedInUsers + 1).commit();
						SharedPrefsSingleton
								.getInstance()
								.getSharedPrefs()
								.edit()
								.putString(
										"logged_in_user"
												+ Integer
														.toString(numberOfLoggedInUsers),
										loginName).commit();
					}
				}
				// getString throws JSONException when sessid is missing, which the outer catch
				// turns into the server-problem message and a null result.
				if (json.getString("sessid") != null) {
					// store the logged in user session to use it later
					// for updating the user
					try {
						SharedPrefsSingleton
								.getInstance()
								.getSharedPrefs()
								.edit()
								.putString("sessid",
										json.getString("sessid")).commit();
						SharedPrefsSingleton
								.getInstance()
								.getSharedPrefs()
								.edit()
								.putString("session_name",
										json.getString("session_name"))
								.commit();
						// The cookie value is built as session_name=sessid from the same reply.
						SharedPrefsSingleton
								.getInstance()
								.getSharedPrefs()
								.edit()
								.putString(
										"cookie",
										json.getString("session_name")
												+ "="
												+ json.getString("sessid"))
								.commit();
						// A failure anywhere in this block ends the login with a message; whatever
						// was committed before it stays stored.
						String response = client
								.sendGet("https://backend.example/services/session/token");

						// The token stored is the raw text of the GET reply.
						SharedPrefsSingleton.getInstance().getSharedPrefs()
								.edit()
								.putString("token", response).commit();
					} catch (Exception e) {
						e.printStackTrace();
						publishMessage(context.getResources().getString(
								R.string.toast_server_problem));
						return null;
					}
					// Reached once the session and its token are stored.
					return "login_success";
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Execution then falls through to the final return null.
				publishMessage(context.getResources().getString(
						R.string.toast_server_problem));
			} catch (Exception e) {
				// show the server problem message
				publishMessage(context.getResources().getString(
						R.string.toast_server_problem));
				// Unlike the JSON case, this path also cancels the load.
				cancelLoad();
				e.printStackTrace();
			}
		} else {
			// Only a 401 gives a non-null result on this branch; LoginActivity matches the
			// returned text against the same string resource.
			if (client.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				return context.getString(R.string.error_authentication);
			}
		}
		return null;
	}

	@Override
	public Bundle getArguments() {
		return null;
	}

	@Override
	public void setArguments(Bundle args) {

	}

}
