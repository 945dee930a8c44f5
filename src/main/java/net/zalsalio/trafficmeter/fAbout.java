/*
 * Shows the about layout in an AlertDialog whose single OK button only closes it; the view is
 * inflated and stored in root before setViews, fonts and onAfterInflate run on it.
 */
package net.zalsalio.trafficmeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import net.zalsalio.trafficmeter.ui.SupportFragment;
import net.zalsalio.trafficmeter.utils.Fonts;

public class fAbout extends SupportFragment {
	@Override
	public int getLayoutId() {
		return R.layout.f_about;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		root = getActivity().getLayoutInflater().
				inflate(getLayoutId(), null);
		setViews();
		Fonts.setFont(root, "opensans-regular");
		onAfterInflate();
		builder.setView(root);
		builder.setNegativeButton("OK", null);
		return builder.create();
	}
}
