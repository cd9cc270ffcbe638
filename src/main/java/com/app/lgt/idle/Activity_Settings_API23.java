/*
 * Preference screen for the idle feature, with an app toolbar attached through an
 * AppCompatDelegate. onCreate adds the toolbar, pads the list so it starts below it, and loads the
 * preferences from XML. It then wires each entry: the wake-up checkbox, which works only on API
 * 23, and a link to the system write-settings screen. It also sets up the screen-on time in
 * seconds, a brightness slider and a link to an instructions page. onPreferenceChange accepts
 * every change and keeps the screen-on time summary current.
 */
package com.app.lgt.idle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.app.lgt.settings.Activity_Instructions;
import com.app.lgt.views.SeekbarPreference;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

public class Activity_Settings_API23 extends PreferenceActivity implements
	Preference.OnPreferenceChangeListener {
	private static final String Tag="RTT_Activity_Settings_API23";
	private SharedPreferences settings;
	private AppCompatDelegate mDelegate;

	private void setSupportActionBar(Toolbar toolbar) {
		getDelegate().setSupportActionBar(toolbar);
	}

	/**
	 * Created on first use so both setSupportActionBar and any later caller share one delegate.
	 */
	private AppCompatDelegate getDelegate() {
		if (mDelegate == null) {
			mDelegate = AppCompatDelegate.create(this, null);
		}
		return mDelegate;
	}
	private TextView brightness_val;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Commons.initLocale(this);
		// The toolbar layout is inflated into the content view, on top of the preference list,
		// which is why the list gets top padding below.
		getLayoutInflater().inflate(R.layout.toolbar,
				(ViewGroup) findViewById(android.R.id.content));
		Toolbar toolbar = (Toolbar) findViewById(com.lorvito.updater.R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle(getString(R.string.pref_item_api23_title));
		toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Fixed 2 dp side and bottom padding around the preference list.
		int side_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,2,getResources().getDisplayMetrics());
		int footer_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,2,getResources().getDisplayMetrics());
		int app_t_bar = (int) getResources().getDimension(R.dimen.app_toolbar_dimen);
		app_t_bar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,app_t_bar,getResources().getDisplayMetrics());
		int action_bar = app_t_bar;
		// On Honeycomb and later, the theme's actionBarSize in pixels replaces app_t_bar as top
		// padding; if the attribute does not resolve, app_t_bar is kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Calculate ActionBar height
			TypedValue tv = new TypedValue();
			if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			{
				action_bar = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
			}
		}
		getListView().setPadding(side_margin, action_bar,side_margin,footer_height);
		addPreferencesFromResource(R.xml.api23_settings);

		settings=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());





		// -------- Wake Up
		final Preference wake_up = (CheckBoxPreference) findPreference("pref_wakeup_device");
		// Each block is wrapped so that a preference missing from the XML only logs the
		// NullPointerException and the remaining preferences are still set up.
		try {
			// On any version other than 23, a click shows a warning naming the release and forces
			// the box back to unchecked; only on 23 do changes go through onPreferenceChange.
			if (Build.VERSION.SDK_INT != 23) {
				((CheckBoxPreference) wake_up).setChecked(false);
				wake_up.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Commons.showAlertDialog(Activity_Settings_API23.this, getString(R.string.api_warinig, Build.VERSION.RELEASE));
						((CheckBoxPreference) wake_up).setChecked(false);
						return true;
					}
				});
			} else {
				((CheckBoxPreference) wake_up).setOnPreferenceChangeListener(Activity_Settings_API23.this);
			}
		} catch (NullPointerException e) {
			Logger.e(Tag, "", e, true);
		}

		// -------- Write Settings permission
		final Preference write_settings = (Preference) findPreference("pref_write_settings_permission");
		try {
			write_settings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						CustomTools.ShowToast(Activity_Settings_API23.this,getString(R.string.pref_not_api23));}
					else {
						// Opens the system screen where the user lets this package modify system
						// settings, which the idle screen needs in order to change the screen-off
						// timeout.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivity(intent);
					}
					return true;
				}
			});
		} catch (NullPointerException e) {
			Logger.e(Tag, "", e, true);
		}

		// -------- Screen on time
		Preference screen_on_time = (EditTextPreference) findPreference("pref_time_screenon");
		try {
			((EditTextPreference) screen_on_time).setSummary(((EditTextPreference) screen_on_time).getText());
			screen_on_time.setOnPreferenceChangeListener(Activity_Settings_API23.this);
		} catch (NullPointerException e) {
			Logger.e(Tag, "", e, true);
		}
		// -------- Brightness
		final SeekbarPreference brightness = (SeekbarPreference) findPreference("pref_brightness");
		try {
			// Same key and same 0.1 default that the idle screen reads, so the slider starts at
			// the brightness that screen will apply.
			float brightness_pref = settings.getFloat("pref_brightness", (float) 0.1);
			brightness.setBrightness(brightness_pref);
			brightness.setText(String.valueOf(brightness_pref));
			brightness.setOnPreferenceChangeListener(Activity_Settings_API23.this);
			brightness.set_activity(Activity_Settings_API23.this);
		} catch (NullPointerException e) {
			Logger.e(Tag, "", e, true);
		}
		// -------- Doze Info
		final Preference dozeinfo = (Preference) findPreference("pref_doze_info");
		try {
			dozeinfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent openInstr = new Intent(Activity_Settings_API23.this, Activity_Instructions.class);
					// The instructions activity gets an asset file URL built from a string
					// resource naming the page.
					openInstr.putExtra("page", "file:///android_asset/" + getString(R.string.intstr_a6_file));
					startActivity(openInstr);
					return true;
				}
			});
		} catch (NullPointerException e) {
			Logger.e(Tag, "", e, true);
		}

		}

		/**
		 * Returning true lets every change be saved; only the screen-on time updates its summary,
		 * so the new value shows at once.
		 */
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference.getKey().equals("pref_time_screenon")) {
				preference.setSummary((CharSequence) newValue);
			}
			if (preference.getKey().equals("pref_brightness")) {
			}
			if (preference.getKey().equals("pref_wakeup_device")) {
				boolean demand = Boolean.valueOf(newValue.toString());
			}
			return true;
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
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}



	}
