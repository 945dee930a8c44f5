/*
 * Dialog that lets the user choose a colour on a wheel with saturation/value and opacity bars. It
 * opens at the colour passed to the constructor; Save reports picker.getColor() through
 * IOnColorPickerListener.onColorPicked, and Cancel calls onCancelled. onCreateDialog inflates the
 * layout into root before onAfterInflate binds the views and sets up the picker.
 */
package net.zalsalio.trafficmeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

import net.zalsalio.trafficmeter.ui.SupportFragment;
import net.zalsalio.trafficmeter.ui.UiView;
import net.zalsalio.trafficmeter.utils.Fonts;
import net.zalsalio.trafficmeter.utils.UiFiller;

public class fColorPicker extends SupportFragment implements DialogInterface.OnClickListener {
	IOnColorPickerListener listener;
	@UiView(id = R.id.picker) ColorPicker picker;
	@UiView(id = R.id.svbar) SVBar svBar;
	@UiView(id = R.id.opacitybar) OpacityBar opacityBar;
	/**
	 * Colour shown when the dialog first opens.
	 */
	int color;

	/**
	 * Used when the framework recreates the dialog. The picker's own saved state brings the colour
	 * back; the listener stays null, so both buttons just close it.
	 */
	public fColorPicker() {
	}

	public fColorPicker(IOnColorPickerListener listener, int color) {
		this.listener = listener;
		this.color = color;
	}

	@Override
	public int getLayoutId() {
		return R.layout.f_color_picker;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_MinWidth);

		root = getActivity().getLayoutInflater().
				inflate(getLayoutId(), null);

		// Runs after root is set, since onAfterInflate binds the views from getRoot().
		onAfterInflate();

		Fonts.setFont(root, "opensans-regular");
		builder.setView(root);
		builder.setPositiveButton(getString(R.string.Save), this);
		builder.setNegativeButton(getString(R.string.Cancel), this);

		AlertDialog dlg = builder.create();
		// Cancelling with Back or a touch outside goes to this fragment's cancel handling, not to
		// onClick, so onCancelled is not called from there.
		dlg.setOnCancelListener(this);
		return dlg;
	}

	@Override protected void onAfterInflate() {
		UiFiller.setViews(this, getRoot(), getChildFragmentManager());
		picker.addSVBar(svBar);
		picker.addOpacityBar(opacityBar);
		picker.setColor(color);
		// Only the new colour is shown in the centre of the wheel, without the previous one beside
		// it.
		picker.setShowOldCenterColor(false);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any other button value, such as a neutral button, is ignored.
		if (listener != null) {
			if (which == DialogInterface.BUTTON_POSITIVE)
				listener.onColorPicked(picker.getColor());
			else if (which == DialogInterface.BUTTON_NEGATIVE)
				listener.onCancelled();
		}
	}


	public interface IOnColorPickerListener {
		void onColorPicked(int color);

		void onCancelled();
	}

}
