/*
 * Hosts the login fragment and runs login through LoginAsync, acting as the listener for its
 * result. checkEvent handles the fragment's login (1) and guest entry (2) events. onChoose handles
 * the register dialog's choices by logging in with the name and password it supplies, and choice 2
 * also sets addObject so a successful login opens the main screen ready to add an object. Guest
 * entry starts the main screen for result 87, whose reply names a section that needs login, and
 * that message is shown in a dialog.
 */
package com.talvatra;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import background.tasks.LoginAsync;

import com.dorvano.ITaskLoaderListener;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;

import dialogs.SuccessRegisterDialog;

import fragments.LoginFragment;

import interfaces.IClickListener;

import library.ApplicationMemory;
import library.CommonUtils;
import library.Constants;

public class LoginActivity extends FragmentActivity implements ITaskLoaderListener, IClickListener, SuccessRegisterDialog.SuccessDialogCallback {

	private final static String TAG = "LoginActivity";
	private boolean addObject;
	/**
	 * Static so other classes can reach this activity's fragment manager; each onCreate reassigns
	 * it.
	 */
	public static FragmentManager fragmentManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.login_framelayout);
		ApplicationMemory applicationMemory = ((ApplicationMemory) getApplication());
	
		applicationMemory.getTracker(ApplicationMemory.TrackerName.APP_TRACKER);
	
		fragmentManager = getSupportFragmentManager();
		// The fragment is only added when the layout has the container.
		if (findViewById(R.id.fragment_container) != null) {
			
			// On recreation the fragment manager restores the existing fragment, so adding another
			// here would duplicate it.
			if (savedInstanceState != null) {
		        	return;
		    }
			
	        	LoginFragment loginFragment = new LoginFragment();
	        	loginFragment.setArguments(getIntent().getExtras());
	        	getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, loginFragment).commit();
		}

	}


	
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Get an Analytics tracker to report app starts and uncaught exceptions etc.
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    // Stop the analytics tracking
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void checkEvent(int id) {
		if(id == 1){
		if(CommonUtils.isConnectionAvailable(this)){
			// Credentials come from LoginFragment's static fields, which must be filled before
			// event 1 is sent.
			LoginAsync.execute(this, this, LoginFragment.loginName, LoginFragment.loginPassword);  
			// A plain login clears any add-object request left over from a registration choice.
			if (addObject == true){
				addObject = false;
			}
			
		}	
		}
		if(id == 2){
		if(CommonUtils.isConnectionAvailable(this)){
			Intent intent = new Intent(LoginActivity.this, MainActivityProper.class);
			startActivityForResult(intent, 87);
			// Entering as guest also clears any stored user.
			ApplicationMemory gApp = (ApplicationMemory) (getApplication());
			gApp.setGlobalUser(null);
			}
		}
	}
	
	/**
	 * Results that are not a String, such as null on failure, are ignored, as is any text other
	 * than the two matched below.
	 */
	@Override
	public void onLoadFinished(Object result) {
		if(result instanceof String){
			// This is the exact token LoginAsync returns once the session is stored, compared
			// ignoring case.
			if(((String) result).equalsIgnoreCase("login_success")){
				Intent intent = new Intent(this, MainActivityProper.class);
				if(addObject == true){
					intent.putExtra(Constants.FLAG_ADD_OBJECT, true);
				}
				// The password this login used is then kept on the global user that LoginAsync
				// stored during it.
				startActivity(intent);
				((ApplicationMemory) getApplication()).getGlobalUser().setCurrentPass(LoginAsync.loginPassword);
			}else if(((String) result).equalsIgnoreCase(getString(R.string.error_authentication))){
				Toast.makeText(this, getString(R.string.error_authentication), Toast.LENGTH_LONG).show();
			}
		}	
	}
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode,
	 Intent data) {
	
	 // 87 is the request code of the guest-entry startActivityForResult in checkEvent.
	 if (requestCode == 87 && resultCode == RESULT_OK
	 && data != null) {
	
				// Expects a user_no_auth string extra naming the section the guest tried to open:
				// profile, new_object or my_objects.
				if (data.getStringExtra("user_no_auth").equalsIgnoreCase("profile")) {
					showAlertDialog(getString(R.string.toast_no_auth_profile));
				}
					
				if (data.getStringExtra("user_no_auth").equalsIgnoreCase("new_object")) {
					showAlertDialog(getString(R.string.toast_no_auth_new_object));
				}
				
				if (data.getStringExtra("user_no_auth").equalsIgnoreCase("my_objects")) {
					showAlertDialog(getString(R.string.toast_no_auth_my_objects));
				}	
	
	 }
	 super.onActivityResult(requestCode, resultCode, data);
	 }

	/**
	 * Shows an untitled dialog with the message and an image button that dismisses it.
	 */
	private void showAlertDialog(String message) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_login_dialog);
		TextView textView = (TextView) dialog.findViewById(R.id.alert_textview);
		textView.setText(message);
		ImageView dialogButton = (ImageView) dialog.findViewById(R.id.alert_close_btn);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}


	@Override
	public void onCancelLoad() {
		
	}


	@Override
	public Bundle getExtraBundle(Bundle bundle) {
		return null;
	}




	/**
	 * buttonChoice holds the login name at index 0 and the password at index 1; both choices
	 * re-add the login fragment before logging in.
	 */
	@Override
	public void onChoose(int choice, String[] buttonChoice) {
		if(choice == 1){
			if(CommonUtils.isConnectionAvailable(this)){
				LoginFragment loginFragment = new LoginFragment();
				loginFragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, loginFragment).commit();
				Log.i(TAG, " register " + buttonChoice[0]);
				LoginAsync.execute(this, this, buttonChoice[0], buttonChoice[1]);
			}	
			}
			if(choice == 2){
			if(CommonUtils.isConnectionAvailable(this)){
				// Makes a successful login start the main screen with the add-object flag.
				addObject = true;
				LoginFragment loginFragment = new LoginFragment();
				loginFragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, loginFragment).commit();
				LoginAsync.execute(this, this, buttonChoice[0], buttonChoice[1]);
				}
			}
	}
	
	
	

}
