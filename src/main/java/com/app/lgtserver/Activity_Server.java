/*
 * Screen for choosing the server address, launched expecting a result. When no "platform" extra is
 * given, the text field is locked to the default monitoring platform name from WebApi. A row flips
 * the "other server" checkbox, which unlocks the field for free text or restores the default name.
 * Saving either hands a typed address to Connection.TaskConfirmServer or returns the default name
 * to the caller and finishes.
 */
package com.app.lgtserver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.app.lgtregistration.R;
import com.lib.constants.Connection;
import com.lib.constants.ContextUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

public class Activity_Server extends Activity { 
	private static final String Tag = "RTT_Server";
	/**
	 * True from onCreate until the first onResume after it.
	 */
	private boolean is_oncreate = false;
	private EditText edit_server;
	
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext( ContextUtils.setLocale(newBase) );
    }
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.server_form);
		
	    Logger.i(Tag, "onCreate", false);
	    is_oncreate = true;
	    
	    String monitoring_platform = "";
	    
		// getExtras() returns null when the intent carries no extras; the catch leaves
		// monitoring_platform empty in that case.
		try {
			monitoring_platform = getIntent().getExtras().getString("platform");
		} catch (NullPointerException e) {
		}
	    
	    this.edit_server = (EditText) findViewById(R.id.edit_server);
	    
	    // With no platform passed in, the field shows the default name and takes no typing;
	    // otherwise it keeps the layout's initial state.
	    if (monitoring_platform == null || monitoring_platform.equals("")) {
	    	this.edit_server.setText(WebApi.getMonitoringPlatformName(this));
	    	this.edit_server.setEnabled(false);
	    	this.edit_server.setInputType(InputType.TYPE_NULL);
	    } 
	    
	    LinearLayout layout_other_server = (LinearLayout)findViewById(R.id.layout_other_server);
	    
	    layout_other_server.setOnClickListener(new View.OnClickListener() {
			
	    	
	        @Override
	        public void onClick(View v) {
				CheckBox chekbox_other_server = ((CheckBox)findViewById(R.id.chekbox_other_server));
				
				
				// The click lands on the row, not the checkbox, so its state is inverted by hand:
				// unchecked becomes checked and checked becomes unchecked.
				boolean checked = !chekbox_other_server.isChecked();
				
				chekbox_other_server.setChecked(checked);
				
				
				
				if (checked) {
					
					edit_server.setEnabled(true);
					edit_server.setText("");
					edit_server.setInputType(InputType.TYPE_CLASS_TEXT);
					
				} else {
					
					edit_server.setEnabled(false);
					// Unchecking restores the default name, so a later save without a custom
					// address reports that name.
					edit_server.setText(WebApi.getMonitoringPlatformName(getApplicationContext()));
					edit_server.setInputType(InputType.TYPE_NULL);
				}
	    	}
	    });

	    ImageButton btn_save_server = (ImageButton)findViewById(R.id.btn_save_server);
	    
	    btn_save_server.setOnClickListener(new View.OnClickListener() {
			
	        @Override
	        public void onClick(View v) {
				CheckBox chekbox_other_server = ((CheckBox)findViewById(R.id.chekbox_other_server));
				
				String server = edit_server.getText().toString();
				
				// A typed address is confirmed only when the checkbox is on and the text is
				// non-empty; a checked box with an empty field falls to the default branch.
				if (chekbox_other_server.isChecked() && !server.equals("")) {
					Connection.TaskConfirmServer task_confirm = new Connection.TaskConfirmServer(Activity_Server.this);
					task_confirm.execute(server, "", "");
				} else {
					Intent intent = new Intent();
					
					intent.putExtra("platform", WebApi.getMonitoringPlatformName(getApplicationContext()));
					setResult(10007, intent);
					finish();
				}
				
	        }
	    });
		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (is_oncreate) {
			is_oncreate = false;
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
}
