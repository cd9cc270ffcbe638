/*
 * Lists three runtime permissions (location, storage, camera), each with a checkbox showing
 * whether it is granted, and lets the user request one by tapping its row. The tapped row index is
 * stored in default shared preferences before the request. onRequestPermissionsResult reads that
 * index back to update the matching item, then refreshes the adapter. The single button closes the
 * screen, and its label changes to the ready text once any permission is granted. In portrait,
 * onResume limits the dialog height.
 */
package com.app.lgt.idle;

import android.Manifest;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;

public class Activity_Permissions_List extends ListActivity {
	private static final String Tag="RTT_Permissions_List";
	/**
	 * Request codes, one per permission; the result handler never checks them and finds the row
	 * through the stored position instead.
	 */
	private static final int GPS_BACK = 123456;
	private static final int CAMERA_BACK = 123457;
	private static final int STORAGE_BACK = 123459;
    /**
     * True only from onCreate until the first onResume or onPause; used only to choose a log
     * message.
     */
    private boolean is_oncreate=false;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

	private Adapter_Permissions_List adapter;
    private ArrayList<permission_info> data;
    private LinearLayout layout;
    private Button lateButton;

    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		Commons.initLocale(this);
		setContentView(R.layout.link_form);

    	Logger.i(Tag, "onCreate", false);
		is_oncreate=true;

		settings = PreferenceManager.getDefaultSharedPreferences(this);
    	settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    	// Must be assigned before fill_array runs, because fill_array may change its label.
    	lateButton = (Button)findViewById(R.id.apply);
		lateButton.setOnClickListener(new View.OnClickListener() { // обработка нажатия
			public void onClick(View v)
			{
				finish();
			}

		});
		layout=(LinearLayout) findViewById(R.id.dialog_layout);
		data=new ArrayList<permission_info>();
		fill_array();
    	adapter = new Adapter_Permissions_List(this, R.layout.checked_list_row_hint, data);

		ListView lv = getListView();
		lv.setAdapter(adapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				// The row index is committed synchronously so onRequestPermissionsResult can read
				// it back and know which item to update.
				permission_info item = (permission_info) parent.getItemAtPosition(position);
				settings_editor.putInt("item_position", position);
				settings_editor.commit();
				String permission_name=item.get_group();
				// Stays 0 for any permission other than the three known ones.
				int back=0;
				if (permission_name.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
					back=GPS_BACK;
				}
				else if (permission_name.equals(Manifest.permission.CAMERA)) {
					back=CAMERA_BACK;
				}
				else if (permission_name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					back=STORAGE_BACK;
				}
				ActivityCompat.requestPermissions(Activity_Permissions_List.this, new String[]{permission_name}, back);
			}
		});

	}
	/**
	 * One list row: the display title and summary, the manifest permission string passed to the
	 * request, and whether it is granted; the adapter reads these to draw the row.
	 */
	public class permission_info{
		private String pemission_title;
		private String permission_summary;
		private String permission_group;
		private boolean permission_checked;
		
		public permission_info(){
			
		}
		
		public void set_title(String permission_title) {
			pemission_title = permission_title;
			
		}
		
		public void set_summary(String permission_summary) {
			this.permission_summary = permission_summary;
			
		}

		public void set_permission_group(String permission_string) {
			this.permission_group = permission_string;
			
		}

		public void set_checked(boolean permission_checked) {
			this.permission_checked = permission_checked;
			
		}
		public String get_title(){return pemission_title;}
		public String get_summary(){return permission_summary;}
		public String get_group(){return permission_group;}
		public boolean get_checked(){return permission_checked;}

	}
	private permission_info fill_data(String title, String summary, String op_key, boolean checked) {
		permission_info temp=new permission_info();
		temp.set_title(title);
		temp.set_summary(summary);
		temp.set_permission_group(op_key);
		temp.set_checked(checked);
		return temp;
	}
	/**
	 * Rebuilds data in the fixed order location, storage, camera, with each item checked if the
	 * permission is already granted; that order sets the row positions used for requests.
	 */
	private void fill_array() {
		if (data==null){
			data = new ArrayList<permission_info>();	
		}
		else{
			data.clear();
		}
		//GPS
		data.add(fill_data(getString(R.string.permission_GPS_title),getString(R.string.permission_GPS_summary),Manifest.permission.ACCESS_FINE_LOCATION,
				CustomTools.check_permission(this,Manifest.permission.ACCESS_FINE_LOCATION)));
		//Storage
		data.add(fill_data(getString(R.string.permission_Storage_title),getString(R.string.permission_Storage_summary),Manifest.permission.WRITE_EXTERNAL_STORAGE,
				CustomTools.check_permission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)));
		//Camera
		data.add(fill_data(getString(R.string.permission_camera_title),getString(R.string.permission_camera_summary),Manifest.permission.CAMERA,
				CustomTools.check_permission(this,Manifest.permission.CAMERA)));
		// If at least one of the three permissions is already granted, the button shows the ready
		// text.
		if (CustomTools.check_permission(this,Manifest.permission.ACCESS_FINE_LOCATION)
				||CustomTools.check_permission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
				||CustomTools.check_permission(this,Manifest.permission.CAMERA)){
			lateButton.setText(R.string.ready_button);
		}
	}


	@Override
	public void onPause()
	{
	    super.onPause();
    	Logger.i(Tag, "onPause", false);
		is_oncreate=false;
	}
	@Override
	public void onResume()
	{
	    super.onResume();
    	Logger.i(Tag, "onResume", false);
		if (is_oncreate==false){
			Logger.i(Tag, "onResume. Create false", false);
		}
		else{
			Logger.i(Tag, "onResume. Create true", false);
			is_oncreate=false;
		}
		// In portrait the dialog height is capped at the smaller of 600 dp and the display height;
		// for example, 600 dp at density 2.0 is 1200 px, so on a 1000 px tall display the height
		// becomes 1000.
		int orientation = getResources().getConfiguration().orientation;
		Resources r = getResources();
	    if (orientation==Configuration.ORIENTATION_PORTRAIT){
		    int pixel_min_hight_px=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 600, r.getDisplayMetrics());
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
			layoutParams.height=Math.min(getWindowManager().getDefaultDisplay().getHeight(),pixel_min_hight_px);
	   }
	} 

	  @Override
	   protected void onSaveInstanceState(Bundle savedInstanceState) {
	      super.onSaveInstanceState(savedInstanceState);
	   }
	   @Override
	   protected void onRestoreInstanceState(Bundle savedInstanceState){
	      super.onRestoreInstanceState(savedInstanceState);
	   }

		@Override
		public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
			Logger.i(Tag,"onRequestPermissionsResult",false);
			// -1 means no row position is stored, for example when no row click preceded the
			// result; in that case nothing is updated.
			int position=settings.getInt("item_position", -1);
			if(position>=0) {
				// Cleared right away so a later result cannot reuse this row.
				settings_editor.remove("item_position");
				settings_editor.commit();
				permission_info permission= adapter.getItem(position);
				// An empty grantResults, as happens when a request is interrupted, counts as
				// denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					permission.set_checked(true);
					lateButton.setText(getString(R.string.ready_button));
				} else {
					permission.set_checked(false);
				}
				// getItem returns the object already in the list, so UpdateData stores the same
				// item again and notifyDataSetChanged redraws its checkbox.
				adapter.UpdateData(position, permission);
				adapter.notifyDataSetChanged();
			}
		}

		@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.v(Tag,"onKeyDown",false);
			Logger.v(Tag,"return super.onKeyDown(keyCode, event)",false);
			return (super.onKeyDown(keyCode, event));
	}

}
