/*
 * Shows a 24-hour TimePickerDialog that starts at the hour and minute of mCalendar and hands the
 * result to mListener. The calendar comes from the constructor or setTime, and the listener from
 * the constructor or setListener; both must be set before show, because onCreateDialog reads them.
 * Callers such as fPlan check isCancelled in their listener.
 */
package net.zalsalio.trafficmeter;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class fRadialTimePicker extends DialogFragment {
	protected final Calendar mCalendar = Calendar.getInstance();
	protected TimePickerDialog.OnTimeSetListener mListener;
	protected boolean mIsCancelled = false;

	public fRadialTimePicker() {
	}

	public fRadialTimePicker(TimePickerDialog.OnTimeSetListener listener) {
		mListener = listener;
	}

	/**
	 * Copies only the instant, so later changes to the caller's calendar do not move this picker's
	 * start time.
	 */
	public fRadialTimePicker(Calendar calendar) {
		mCalendar.setTime(calendar.getTime());
	}

	public void setListener(TimePickerDialog.OnTimeSetListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mIsCancelled = false;
		TimePickerDialog dlg =
				new TimePickerDialog(getActivity(), mListener, mCalendar.get(Calendar.HOUR_OF_DAY),
						mCalendar.get(Calendar.MINUTE), true);
		// The cancel button sets a flag, cleared each time the dialog is shown. Listeners check
		// isCancelled() and skip the update when it is set.
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mIsCancelled = true;
				dialog.dismiss();
			}
		});
		return dlg;
	}

	public boolean isCancelled() {
		return mIsCancelled;
	}

	public void setTime(final Calendar calendar) {
		mCalendar.setTime(calendar.getTime());
	}
}
