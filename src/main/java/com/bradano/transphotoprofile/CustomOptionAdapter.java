/*
 * Turns a list of CustomOption into menu rows. For each position, getView builds a fresh TextView
 * with the option's icon at its start and the title beside it, vertically centred, with padding in
 * pixels.
 */
package com.bradano.transphotoprofile;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row an option, its icon beside its title, in list order.
 */
public class CustomOptionAdapter extends ArrayAdapter<CustomOption> {
	public CustomOptionAdapter(Context context, ArrayList<CustomOption> options) {
		// Resource 0 is passed because getView inflates nothing and builds each row itself.
		super(context, 0, options);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CustomOption option = getItem(position);
		TextView row = new TextView(getContext());
		row.setText(option.title);
		row.setCompoundDrawablesWithIntrinsicBounds(option.icon, null, null, null);
		row.setCompoundDrawablePadding(16);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(24, 16, 24, 16);
		return row;
	}
}
