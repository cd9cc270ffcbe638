/*
 * Edits one premode's fields as preferences loaded from R.xml.premodes_fields. Each
 * EditTextPreference shows its stored text as its summary, and onPreferenceChange keeps that
 * summary current as the user edits. The name field stays editable only when the launching
 * intent's premode_isdefault extra is "0". The back key refuses to close the screen while the name
 * is empty; otherwise it sets result 10006 for the caller.
 */
package com.app.lgt.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

public class Activity_PreModesEdit extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private static final String Tag = "LGTA_Activity_PreModesEdit";
	
    @Override
    protected void attachBaseContext(Context base) {
    	Logger.v(Tag, "OnAttach", false);
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		Commons.initLocale(this);
		addPreferencesFromResource(R.xml.premodes_fields); 
		// The same variable is reused for every field. Each block catches NullPointerException, so
		// a key missing from the XML is logged and setup moves on to the next field.
		EditTextPreference ppa;
		ppa = (EditTextPreference) findPreference("pref_premode_name");
		try{
			// Seeding the summary from the stored text shows current values before any edit is
			// made.
			ppa.setSummary(ppa.getText());
			ppa.setOnPreferenceChangeListener(this);	        			
	    } catch ( NullPointerException e) {
	    	Logger.e(Tag, "", e, false);
	    }
		// default premodes keep their name
		if(getIntent()!=null)
		ppa.setEnabled(getIntent().getStringExtra("premode_isdefault").equals("0"));
		
		ppa = (EditTextPreference) findPreference("pref_premode_angle");
		try{
			ppa.setSummary(ppa.getText());
			ppa.setOnPreferenceChangeListener(this);	        			
	    } catch ( NullPointerException e) {
	    	Logger.e(Tag, "", e, false);
	    }
		
		ppa = (EditTextPreference) findPreference("pref_premode_acceleration");
		try{
			ppa.setSummary(ppa.getText());
			ppa.setOnPreferenceChangeListener(this);	        			
	    } catch ( NullPointerException e) {
	    	Logger.e(Tag, "", e, false);
	    }
		
		ppa = (EditTextPreference) findPreference("pref_premode_speed");
		try{
			ppa.setSummary(ppa.getText());
			ppa.setOnPreferenceChangeListener(this);	        			
	    } catch ( NullPointerException e) {
	    	Logger.e(Tag, "", e, false);
	    }
		
		ppa = (EditTextPreference) findPreference("pref_premode_time");
		try{
			ppa.setSummary(ppa.getText());
			ppa.setOnPreferenceChangeListener(this);	        			
	    } catch ( NullPointerException e) {
	    	Logger.e(Tag, "", e, false);
	    }
		
		ppa = (EditTextPreference) findPreference("pref_premode_length");
		try{
			ppa.setSummary(ppa.getText());
			ppa.setOnPreferenceChangeListener(this);	        			
	    } catch ( NullPointerException e) {
	    	Logger.e(Tag, "", e, false);
	    }

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
	
		// The cast holds because this listener is attached only to EditTextPreference fields,
		// whose values are strings; returning true lets the new value be saved.
		preference.setSummary((CharSequence) newValue);
		return true;
	}
	    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.v(Tag, "onKeyDown", false);
		if (keyCode == KeyEvent.KEYCODE_BACK) {		
			EditTextPreference ppa;
			ppa = (EditTextPreference) findPreference("pref_premode_name");
			// With an empty name the method shows a toast and returns before super.onKeyDown, so
			// the back press does not close the screen.
			if(ppa.getText().equals("")){
    			CustomTools.ShowToast(getApplicationContext(), getString(R.string.prefs_premodes_error));
				return false;
			}
			Intent mIntent = new Intent();
        	// The result is set before super handles the back press, so the caller receives 10006
        	// with an empty intent when the activity finishes.
        	setResult(10006, mIntent);
        }
		return super.onKeyDown(keyCode, event);
			   
	}
}
