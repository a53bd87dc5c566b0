package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {
	
	private Dialog mDialog = null;

    public void setDialog(Dialog dialog) {
         mDialog = dialog;        
    }

    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) { 
         // Returns whatever setDialog received, so setDialog must be called before showing. One
         // recreated by the system has none: it shows nothing and goes.
         if (mDialog == null) {
              setShowsDialog(false);
              dismissAllowingStateLoss();
         }
         return mDialog;
    }
    
}
