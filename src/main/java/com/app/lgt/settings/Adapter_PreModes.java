/*
 * Builds each premode row of the cursor itself instead of using the base class's column binding.
 * It reads the "premode_name" column at that position and colours the row from the caller's
 * selection array or from an alternating pair of colours. changeCursor keeps the adapter's own
 * cursor reference in step with the one the base class holds.
 */
package com.app.lgt.settings;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.app.LiveGPSTracker.R;
import com.lib.logger.Logger;

/**
 * Custom SimpleCursorAdapter showing premode names. Rows alternate colors
 * and selected rows are highlighted.
 */
public class Adapter_PreModes extends SimpleCursorAdapter {

	/**
	 * getView reads this cursor directly, so it must always be the adapter's current cursor.
	 */
	private Cursor cursor;

	private Context context;
	private static final String Tag = "LGTA_Adapter_PreModes";
	/**
	 * Positions mapped to true are highlighted; this class only reads the array and never writes
	 * to it.
	 */
	private SparseBooleanArray selected;
	private int[] colors;

	public Adapter_PreModes(Context context, int layout, Cursor c, String[] from, int[] to, int flags, SparseBooleanArray selected) {
		super(context, layout, c, from, to, flags);
		colors = new int[]{Color.parseColor("#000000"),Color.parseColor("#0B0B0B")};
		this.selected = new SparseBooleanArray();
		this.context = context;
		cursor = c;
		// The caller's array replaces the empty one created above, so selections the caller
		// changes show on the next getView.
		this.selected = selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Logger.i(Tag, "getView " + position,false);
		// Inflate the row view if there is none to reuse
		if(convertView == null){
			LayoutInflater li = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.simple_list_text_row, null);
		}
		
		
		// Get the premode name from this row in the database
		cursor.moveToPosition(position);
		// The cursor was just moved to this position, so the name read here belongs to the row
		// being built.
		String name = cursor.getString(cursor.getColumnIndex("premode_name"));
		TextView text = (TextView)convertView.findViewById(android.R.id.text1);

		text.setText(name);
		
		// A selected row takes the highlight colour instead of its alternating colour.
		if (selected.get(position)) {
			convertView.setBackgroundColor(Color.parseColor("#474646"));
		} 
		else {
			// Unselected rows alternate by parity: position 4 gives 4 % 2 = 0 and the first
			// colour, and position 5 gives the second.
			convertView.setBackgroundColor(colors[position % colors.length]);
		}

		return convertView;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// Stored after super.changeCursor so getView reads the new cursor and not the old one the
		// base class has replaced.
		this.cursor = cursor;
	}
}
