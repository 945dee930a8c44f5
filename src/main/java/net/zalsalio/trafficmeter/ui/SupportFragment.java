package net.zalsalio.trafficmeter.ui;

import android.support.v4.app.DialogFragment;
import android.view.View;

import net.zalsalio.trafficmeter.Main;
import net.zalsalio.trafficmeter.utils.UiFiller;

/**
 * Dialog fragment whose subclasses inflate root in onCreateDialog and set it on their AlertDialog.
 */
public abstract class SupportFragment extends DialogFragment {
	protected View root;

	public abstract int getLayoutId();

	/**
	 * Binds this fragment's @UiView fields from root.
	 */
	protected void setViews() {
		UiFiller.setViews(this, root, getChildFragmentManager());
	}

	/**
	 * Called once root is inflated; subclasses set up their views here.
	 */
	protected void onAfterInflate() {
	}

	public View getRoot() {
		return root;
	}

	public Main getMain() {
		return (Main) getActivity();
	}
}
