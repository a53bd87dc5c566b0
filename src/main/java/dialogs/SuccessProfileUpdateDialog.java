/*
 * Shows a profile-update confirmation layout titled from a string resource. newInstance sets no
 * arguments, so register_data stays null and no buttons are wired. The host activity must still
 * implement SuccessDialogCallback because onAttach casts to it.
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

public class SuccessProfileUpdateDialog extends DialogFragment implements View.OnClickListener {

    public interface SuccessDialogCallback {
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
    
    public static SuccessProfileUpdateDialog newInstance() {
    	return new SuccessProfileUpdateDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Only instances given arguments elsewhere get register_data; those from newInstance never
        // do.
        if (args != null)
            register_data = args.getStringArray("register_data");
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	View v = inflater.inflate(R.layout.profile_update_success_layout, null);

        // The title comes from resources and goes on whichever dialog onCreateDialog returned.
        getDialog().setTitle(getResources().getString(R.string.label_profile_update_success));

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
    		// Must precede content being set on the window, which the fragment does after this
    		// method.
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
