package net.zalsalio.trafficmeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tells that weekly, daily and fixed plans are in the paid version.
 */
public class fOnlyInPaid extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.Only_in_paid)
				.setPositiveButton("OK", null)
				.create();
	}
}
