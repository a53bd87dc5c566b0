/*
 * Shows a confirmation after an object is saved, appending the object's nid to the layout's
 * message, and reports which of two buttons was pressed to the hosting activity. Create it through
 * newInstance so the nid argument exists, and host it in an activity that implements
 * SuccessDialogCallback.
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

public class SuccessObjectAddFragmentDialog extends DialogFragment implements View.OnClickListener {

    public interface SuccessDialogCallback {
        /**
         * Receives 1 for the go-to-objects button and 2 for the add-more button.
         */
        void onChoose(int position);
    }

	private Dialog mDialog = null;
	private SuccessDialogCallback mListener;
	Button btn_go_to_objects;
	String object_nid;
	private Button btn_add_more_objects;
	private TextView textview_object_saved;
	
	@Override
    public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the activity does not implement the callback.
		mListener = (SuccessDialogCallback) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }
    
    public static SuccessObjectAddFragmentDialog newInstance(String nid) {
    	SuccessObjectAddFragmentDialog f = new SuccessObjectAddFragmentDialog();

        // Supply nid input as an argument.
        Bundle args = new Bundle();
        args.putString("object_nid", nid);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; with the plain constructor getArguments()
        // returns null and this line throws.
        object_nid = getArguments().getString("object_nid");
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	View v = inflater.inflate(R.layout.object_send_success_layout, null);
    	
    	btn_go_to_objects = (Button) v.findViewById(R.id.btn_go_to_objects);
    	btn_add_more_objects = (Button) v.findViewById(R.id.btn_add_more_objects);
    	
    	btn_go_to_objects.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		// Leaves the dialog open, unlike choice 2, so closing it is up to the host.
        		mListener.onChoose(1);
        	}
        });
    	
    	btn_add_more_objects.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		mListener.onChoose(2);
				dismiss();
        	}
        });

    	textview_object_saved = (TextView) v.findViewById(R.id.textview_object_saved);
    	
    	// Appends the nid to the layout's text, so "Saved" and "42" give "Saved 42".
    	String message = textview_object_saved.getText()+" "+object_nid;

        getDialog().setTitle("Title!");
        textview_object_saved.setText(message);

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
    		// Requested here because a window feature must be set before content is added, which
    		// the fragment does later.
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
