/*
 * Binds permission_info items to list rows that show a title, a summary and a checked state. It
 * reuses recycled row views when possible and keeps a reference to the same list the activity
 * passed in. UpdateData replaces an entry in that list.
 */
package com.app.lgt.idle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.app.LiveGPSTracker.R;
import com.app.lgt.idle.Activity_Permissions_List.permission_info;

import java.util.ArrayList;

public class Adapter_Permissions_List extends ArrayAdapter<permission_info> {

	private ArrayList<permission_info> items;
	private Context context;

	public Adapter_Permissions_List(Context context,int textViewResourceId, ArrayList<permission_info> objects) {
		super(context,textViewResourceId,objects);
		// The same list given to the superclass, so items.get and the inherited getItem see the
		// same objects.
		this.items = objects;
		this.context=context;
		}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Inflates a new row only when there is no recycled view to reuse.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = vi.inflate(R.layout.checked_list_row_hint, null);

		}
		permission_info perm = items.get(position);

		if (perm != null) {
			//create and view list item data
			TextView title = (TextView) v.findViewById(R.id.permission_title);
			title.setText(perm.get_title());
			TextView summary = (TextView) v.findViewById(R.id.permission_summary);
			summary.setText(perm.get_summary());
			CheckBox checked = (CheckBox)v.findViewById(R.id.permission_checkbox);
	        checked.setChecked(perm.get_checked());
		}
		return v;
		}
	
	/**
	 * Replaces the entry in the shared list; the caller must call notifyDataSetChanged for the row
	 * to redraw.
	 */
	public void UpdateData(int position, permission_info settings_data){
		items.set(position, settings_data);
	}
}
