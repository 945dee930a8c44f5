package net.zalsalio.trafficmeter;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker dialog that opens on a given date and reports the choice to the listener.
 */
public class fDatePicker extends DialogFragment {

    private Calendar mCalendar = Calendar.getInstance();
    private DatePickerDialog.OnDateSetListener mListener;

    /**
     * Used when the framework recreates the fragment. The dialog's own saved state brings the date
     * back; the listener stays null, so choosing a date just closes it.
     */
    public fDatePicker() {
    }

    public fDatePicker(DatePickerDialog.OnDateSetListener listener, Calendar initialCalendar) {
        mListener = listener;
        // Copies only the instant, so later changes to the caller's Calendar are not seen.
        mCalendar.setTime(initialCalendar.getTime());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(getActivity(),
                mListener,
                mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH));
    }
}
