/*
 * Feeds GridItems to a grid. Each cell is inflated from the given layout, or reused from
 * convertView, and then gets the item's bitmap and its fileName as text. The layout must hold
 * views with the ids gridImage and gridText.
 */
package com.bradano.transphotoprofile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each GridItem's bitmap with its fileName as the label, in list order.
 */
public class GridViewAdapter extends ArrayAdapter<GridItem> {
	private int layoutResourceId;

	public GridViewAdapter(Context context, int layoutResourceId, ArrayList<GridItem> items) {
		super(context, layoutResourceId, items);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reusing convertView skips inflation, and a reused cell has both its image and its label
		// overwritten below, so nothing from its earlier item stays.
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
		GridItem item = getItem(position);
		((ImageView) view.findViewById(R.id.gridImage)).setImageBitmap(item.gbr);
		((TextView) view.findViewById(R.id.gridText)).setText(item.fileName);
		return view;
	}
}
