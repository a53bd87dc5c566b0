/*
 * Shows the login screen: a name field that suggests remembered names, and a password field whose
 * right-hand icon switches the text between masked and plain. The login button checks the input,
 * copies the name and password into static fields and then sends event 1 to the host activity. The
 * other buttons send event 2 or open RegisterFragment. onAttach must run before any click, since
 * it stores the host as the IClickListener that every event goes to. On each resume the
 * suggestions are reloaded from shared preferences.
 */
package fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.talvatra.R;

import interfaces.IClickListener;

import java.io.ByteArrayOutputStream;

import library.CommonUtils;

import singletons.SharedPrefsSingleton;

public class LoginFragment extends Fragment{

	private AutoCompleteTextView editLoginName;
	private EditText editLoginPassword;
	private Button btn_login;
	private Button btn_login_without_reg;
	private Button btn_register;
	private ImageView image_logo;

    /**
     * These are written only after validation passes, just before event 1 is sent, so the host can
     * read the submitted name and password when that event arrives. Being static, they are shared
     * by every instance.
     */
    public static String loginName;
    public static String loginPassword;
    /**
     * Starts false. False means the password is masked and shows the visibility_off icon; true
     * means it is shown as plain text.
     */
    boolean passwordHide;
    private IClickListener listener;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
       // Inflate the layout for this fragment
       View view = inflater.inflate(R.layout.login, container, false);
       editLoginName = (AutoCompleteTextView) view.findViewById(R.id.loginName);
       editLoginPassword = (EditText) view.findViewById(R.id.loginPassword);
       editLoginPassword.setOnTouchListener(new View.OnTouchListener() {  
          @Override  
          public boolean onTouch(View v, MotionEvent event) {
        	  boolean handled = false;  
              if(event.getAction() == MotionEvent.ACTION_UP) {  
                  // Only a touch on the right-hand drawable toggles visibility
                  if(event.getX() >= (editLoginPassword.getWidth() - editLoginPassword.getCompoundDrawables()[2].getBounds().width())) {
                	  passwordHide = !passwordHide;
                	  // The flag has already been flipped here, so false leads to masking and true
                	  // leads to plain text.
                	  if(!passwordHide) {
                		  editLoginPassword.setCompoundDrawablesWithIntrinsicBounds(null, null,  getResources().getDrawable(R.drawable.ic_action_visibility_off), null);
                		  editLoginPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                	  }
                	  else {
                		  editLoginPassword.setCompoundDrawablesWithIntrinsicBounds(null, null,  getResources().getDrawable(R.drawable.ic_action_visibility), null);
                		  editLoginPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                	  }
                	  // Returning true consumes only this ACTION_UP. Other touches return false
                	  // and reach the field's normal handling.
                	  handled = true;  
                  }  
              }  
              return handled;  
          }  
       });  
       // Picking a remembered name masks the password again, with its icon, and moves focus to
       // it, ready for typing.
       editLoginName.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			passwordHide = false;
			editLoginPassword.setCompoundDrawablesWithIntrinsicBounds(null, null,  getResources().getDrawable(R.drawable.ic_action_visibility_off), null);
			editLoginPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			editLoginPassword.requestFocus();
		}
	});
       
       btn_login_without_reg = (Button) view.findViewById(R.id.btn_login_without_reg);
       btn_register = (Button) view.findViewById(R.id.btn_register);
       btn_login = (Button) view.findViewById(R.id.btn_login);
       image_logo = (ImageView)  view.findViewById(R.id.image_logo);
       
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	boolean errorFlag = false;
            	// The toast appears only when both fields are empty. With one field filled, this
            	// check passes and the email check below decides alone.
            	if(editLoginName.getText().toString().isEmpty() & editLoginPassword.getText().toString().isEmpty()) {
            		errorFlag = true;
            		Toast.makeText(getActivity(), getString(R.string.toast_empty_login_credentials), Toast.LENGTH_SHORT).show();
            	}
           	    // A name that isValidEmail rejects blocks login, and no toast is shown here.
           	    if(!CommonUtils.isValidEmail(getActivity(), editLoginName.getText().toString())){
           	    	errorFlag = true;
           	    }
           	    if(!errorFlag) {
           	    	loginName = editLoginName.getText().toString();
           	    	loginPassword = editLoginPassword.getText().toString();
           	        // The static fields are set first, so the host sees the current values when it
           	        // handles event 1.
           	        listener.checkEvent(1);
           	    }         
            }
        });
        btn_login_without_reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.checkEvent(2);
            }
        });

		btn_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				// The form is replaced inside fragment_container. The back-stack entry makes Back
				// return to this login screen.
				ft.replace(R.id.fragment_container, new RegisterFragment(),
						"NewFragmentTag");
				ft.addToBackStack(null);
				ft.commit();
			}
		});
       return view;
    }
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity); 
	    try {  
	    	// The host activity must implement IClickListener. If it does not, a
	    	// ClassCastException is thrown with the host's name in the message.
	    	listener = (IClickListener) activity;  
	        } catch (ClassCastException e) {  
	        throw new ClassCastException(activity.toString()  
	                + " must implement OnHeadlineSelectedListener");  
	        }  
	}
	
	/**
	 * Decodes the logo and scales it by the display's scaledDensity on both axes, with filtering.
	 * For example, a 100x50 logo at scaledDensity 2.0 gives 200x100.
	 */
	private Bitmap scaleImage() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Bitmap icon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.logo);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		  icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
		  
		Bitmap bitmapOrg = new BitmapDrawable(getResources(), icon).getBitmap();
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		float scaleWidth = metrics.scaledDensity;
		float scaleHeight = metrics.scaledDensity;
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);
		// recreate the new Bitmap
		return Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);		
	}
	private MotionEvent event;
	private boolean onClickSearch(View view) {  
    event.setAction(MotionEvent.ACTION_CANCEL);
    return false;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// The adapter is rebuilt on every resume, so names saved while the screen was hidden
		// appear. When the stored count is 0, getLoggedIn returns null and the existing adapter is
		// kept.
		String[] loggedInArray = getLoggedIn();
		if (loggedInArray!=null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_dropdown_item_1line, getLoggedIn());
			editLoginName.setAdapter(adapter);
		}
	}

	private String[] getLoggedIn() {
		String[] loggedIn = null;
		// The count defaults to 0 when it was never stored.
		int usernamesArraySize = SharedPrefsSingleton.getInstance().getSharedPrefs().getInt("logged_in_users", 0);
		Log.i("logged in size", Integer.toString(usernamesArraySize));
		if (usernamesArraySize!=0) {
		loggedIn = new String [usernamesArraySize];
		for (int i = 0; i < usernamesArraySize; i++) {

			// Keys run from logged_in_user0 to logged_in_user(N-1). A missing key yields an empty
			// string in that slot.
			loggedIn[i] = SharedPrefsSingleton.getInstance().getSharedPrefs().getString("logged_in_user" + Integer.toString(i), "");
		}
	} return loggedIn;
		}
}
