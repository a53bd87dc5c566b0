/*
 * Shows a DatePickerDialog built from the fragment's arguments; setCallBack must come first, as
 * the listener is read when the dialog is created.
 */
package dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A date picker that opens on the arguments' "year", "month" and "day" and reports the chosen
 * date to the callback.
 */
public class DatePickerFragmentDialog extends DialogFragment {

    private DatePickerDialog.OnDateSetListener onDateSet;

    public void setCallBack(DatePickerDialog.OnDateSetListener onDate) {
        onDateSet = onDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments must be set; a missing key reads as 0, and month counts from 0 as
        // DatePickerDialog expects.
        return new DatePickerDialog(getActivity(), onDateSet, args.getInt("year"), args.getInt("month"), args.getInt("day"));
    }
}
