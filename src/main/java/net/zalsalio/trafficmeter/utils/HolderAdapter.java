package net.zalsalio.trafficmeter.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter that inflates getLayoutId() for new rows and keeps the current row, so findViewById and
 * getRoot inside onGetView answer from it.
 */
public abstract class HolderAdapter<T> extends BaseAdapter {
	private View root;

	public abstract int getLayoutId();

	@Override
	public abstract T getItem(int position);

	public abstract void onGetView(int position, boolean isNew);

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean isNew = convertView == null;
		root = isNew ? LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false) : convertView;
		onGetView(position, isNew);
		return root;
	}

	public View findViewById(int id) {
		return root.findViewById(id);
	}

	public View getRoot() {
		return root;
	}
}
