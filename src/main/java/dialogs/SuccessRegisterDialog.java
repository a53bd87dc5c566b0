/*
 * Confirms a successful registration and hands the registration data back to the hosting activity
 * along with the choice made. newInstance stores the array as an argument and onCreate reads it
 * back. Each of the two buttons passes it to onChoose and then dismisses the dialog. The host
 * activity must implement SuccessDialogCallback.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talvatra.R;

public class SuccessRegisterDialog extends DialogFragment implements View.OnClickListener {

    public interface SuccessDialogCallback {
        /**
         * position is 1 for go-to-objects and 2 for add-object; data is the array given to
         * newInstance.
         */
        void onChoose(int position, String[] data);
    }

	private Dialog mDialog = null;
	private SuccessDialogCallback mListener;
	Button btn_go_to_objects;
	String[] register_data;
	private Button btn_add_more_objects;
	private Button btn_add_object;
	private TextView textview_object_saved;
	
	@Override
    public void onAttach(Activity activity) {
		// Throws ClassCastException if the activity does not implement the callback.
		mListener = (SuccessDialogCallback) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }
    
    public static SuccessRegisterDialog newInstance(String[] registerData) {
    	SuccessRegisterDialog f = new SuccessRegisterDialog();

        // Supply registerData input as an argument.
        Bundle args = new Bundle();
        // Stored in arguments so the array comes back with the fragment after the system recreates
        // it.
        args.putStringArray("register_data", registerData);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments from newInstance; with the plain constructor getArguments() is null
        // and this throws.
        register_data = getArguments().getStringArray("register_data");
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	View v = inflater.inflate(R.layout.register_success_layout, null);
    	
    	btn_go_to_objects = (Button) v.findViewById(R.id.btn_go_to_objects);
    	btn_add_object = (Button) v.findViewById(R.id.btn_add_object);
    	
    	btn_go_to_objects.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		// The data goes to the host before dismiss, while the listener is still set.
        		mListener.onChoose(1, register_data);
				dismiss();
        	}
        });
    	
    	btn_add_object.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		mListener.onChoose(2, register_data);
				dismiss();
        	}
        });

    	textview_object_saved = (TextView) v.findViewById(R.id.textview_object_saved);

        getDialog().setTitle("Title!");

        return v;
    }
	
	public void setDialog(Dialog dialog) {
        mDialog = dialog;        
    }

    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) { 
    	Dialog dialog;
    	if(mDialog == null){
    		dialog = super.onCreateDialog(savedInstanceState);
    		// Set before the fragment adds content, as window features must be.
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	}
    	else
    		dialog = mDialog;

		return dialog;            
    }

	@Override
	public void onClick(View v) {
	}

}
