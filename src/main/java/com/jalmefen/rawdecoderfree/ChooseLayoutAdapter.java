/*
 * Offers the row layouts as a list of choices. Each choice is drawn as a bordered sample row with
 * placeholder text and an empty-folder icon.
 */
package com.jalmefen.rawdecoderfree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ChooseLayoutAdapter extends ArrayAdapter<Integer> {
	public final static Integer[] LAYOUT = { R.layout.folder_row, R.layout.folder_row2, R.layout.folder_row3 };

	public ChooseLayoutAdapter(Context context) {
		super(context, 0, LAYOUT);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a fresh view on each call instead of reusing convertView, and position must
		// index LAYOUT.
		View view = LayoutInflater.from(getContext()).inflate(LAYOUT[position], null);

		view.setBackgroundResource(R.drawable.border);
		((TextView) view.findViewById(R.id.name_folder)).setText("Sample.jpg");
		((ImageView) view.findViewById(R.id.icon_folder)).setImageResource(R.drawable.folder_empty);
		return view;
	}

	/**
	 * Width for each choice is 600 for the first, 300 for the next two and 100 for any other
	 * position.
	 */
	public static int getPreferredWidthForLayout(int position) {
		if (position == 0) {
			return 600;
		} else if (position == 1) {
			return 300;
		} else if (position == 2) {
			return 300;
		} else {
			return 100;
		}
	}
}
