/*
 * Fills a spinner from a RelayIcon array, showing each item's image and name in a row from the
 * layout given to the constructor, both closed and in the drop-down.
 */
package com.selsalin.ui.component;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsalin.remotevip.R;
import com.selsalin.ui.data.RelayIcon;

/**
 * Spinner adapter whose items are RelayIcons: each row shows the icon and its name.
 */
public class SpinnerIconAdapter extends ArrayAdapter<RelayIcon> {
	private int _layout;
	private RelayIcon[] _icons;
	private Activity _activity;

	public SpinnerIconAdapter(Context context, int layout, RelayIcon[] icons, Activity activity) {
		super(context, layout, icons);
		_layout = layout;
		_icons = icons;
		_activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// A row is inflated only when no recycled view is offered. A recycled row has both its
			// image and its name overwritten below, so no stale content remains.
			row = _activity.getLayoutInflater().inflate(_layout, parent, false);
		}
		((ImageView) row.findViewById(R.id.ivIcon)).setImageResource(_icons[position].getIcon());
		((TextView) row.findViewById(R.id.tbIconName)).setText(_icons[position].getName());
		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The drop-down list uses the same row as the closed spinner.
		return getView(position, convertView, parent);
	}
}
