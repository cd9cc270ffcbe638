/*
 * Builds one of three preference screens, chosen by the "mode" argument, and wires each preference
 * to update its summary, open another screen or activity, or write derived settings.
 * onCreatePreferences inflates the XML for that mode and runs the matching init method. The
 * main-screen setup ends with language, map and photo setup. Listeners share the preferences and
 * editor fields and the preference fields captured during setup, such as volumePref, premodes and
 * app_folder. Choosing an app folder takes several steps: a click asks for write permission or
 * opens the folder picker, the result arrives in onActivityResult, and a dialog then saves the
 * folder and can queue a ConvertWorker job.
 */
package com.app.lgt.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.app.ConvertWorker;
import com.app.LiveGPSTracker.app.filemanager.FileActivity;
import com.app.lgt.idle.Activity_Permissions_List;
import com.app.lgt.idle.Activity_Settings_API23;
import com.app.lgt.permissions.PermissionActivity;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

public class SettingsScreenFragment extends PreferenceFragmentCompat implements  Preference.OnPreferenceChangeListener
{
	/**
	 * Log tag passed to every Logger.e call in this fragment.
	 */
	private final static String Tag = "LGTA_SettingsScreenFragment";
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	/**
	 * Read from the "mode" argument and compared with the SettingsScreen MODE_ constants; it stays
	 * 0 when there are no arguments and is also passed to the host title in onResume.
	 */
	private int mode;
	private EditTextPreference tracksname;
	private EditTextPreference in_passwd;
	private CheckBoxPreference check_external_gps;
	private CheckBoxPreference notification_icon;
	private CheckBoxPreference log_mode;
	private ListPreference fix_point;
	private ListPreference track_mode;
	private ListPreference point_mode;
	private ListPreference pointCreate;
	/**
	 * Assigned in initPhoto and read later by the photo-creation listener to enable or disable the
	 * volume option.
	 */
	private Preference volumePref;
	private ListPreference fixMode;
	private ListPreference sendparam;
	private ListPreference boot_up_start;
	private Preference update_PO;
	private Preference instruction;
	private Preference about;
	private Preference api23_Settings;
	private CheckBoxPreference foreground_serv;
	private Preference prefAndroid5;
	private Preference prefAndroid6;
	private Preference prefAndroid7;
	private Preference prefAndroid8;
	/**
	 * Shown or hidden by the extended-mode checkbox.
	 */
	private Preference premodes;
	private Preference permissions;
	private Preference app_folder;
	private CheckBoxPreference extMode;
	/**
	 * Request codes that let onActivityResult tell the permission result apart from the
	 * folder-picker result.
	 */
	private static final int WRITE_REQUEST = 5000;
	private static final int CHOOSE_FOLDER_REQUEST = 5001;
	private int LOGIN_REQUEST = 1001;
	private String login = "";
	private Preference mapSettingsPreference;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// The locale is set up before any string resource is read below.
		Commons.initLocale(getContext());
		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		editor = preferences.edit();
		Bundle args = getArguments();
		if (null != args)
		{
			mode = args.getInt("mode");
		}
		login = preferences.getString("pref_lgt_login", "");
		// These are independent checks, so each mode value loads its own XML and init method, and
		// a value that matches none of them leaves the screen empty.
		if (mode == SettingsScreen.MODE_MAIN)
		{
			setPreferencesFromResource(R.xml.preferences, rootKey);
			initMainPrefs();
		}
		if (mode == SettingsScreen.MODE_BACKGROUND)
		{
			setPreferencesFromResource(R.xml.background_preferences, rootKey);
			initBackgroundMode();
		}
		if (mode == SettingsScreen.MODE_A5)
		{
			setPreferencesFromResource(R.xml.android5_preferences, rootKey);
			initA5Prefs();
		}


	}



	/**
	 * Looks up each main-screen preference by key, shows its stored value or label as the summary,
	 * and attaches listeners. The earlier entries are guarded by null checks and
	 * NullPointerException catches, so a missing key is skipped. From extended mode onward,
	 * preferences are used directly.
	 */
	private void initMainPrefs()
	{
		tracksname = (EditTextPreference) findPreference(getString(R.string.pref_tracksname));
		if (null != tracksname)
		{
			try
			{
				// The summary starts as the current track name; later edits go through
				// onPreferenceChange, which copies the new text into the summary.
				tracksname.setSummary(tracksname.getText());
				tracksname.setOnPreferenceChangeListener(this);
			}
			catch (NullPointerException e)
			{
				Logger.e(Tag, "", e, false);
			}
		}

		in_passwd = (EditTextPreference) findPreference("prefs_setings_password");
		if (null != in_passwd)
		{
			try
			{
				// The summary is a fixed message and never the entered password.
				in_passwd.setSummary(getString(R.string.pref_passwd_message));
                in_passwd.setOnPreferenceChangeListener(this);
			}
			catch (NullPointerException e)
			{
				Logger.e(Tag, "", e, false);
			}
		}

		boot_up_start = (ListPreference) findPreference("pref_autostart_new");
		try
		{
			// The value is stored as a string and defaults to "1" when unset. A non-numeric value
			// throws NumberFormatException, which is caught below and leaves the summary as
			// defined in XML.
			int selected_item = Integer.valueOf(preferences.getString("pref_autostart_new", "1"));
			if (null != boot_up_start)
			{
				// Example: a stored "2" becomes translateAutostart(2), which returns the third
				// entry of the boot_up_start array.
				boot_up_start.setSummary(translateAutostart(selected_item));
				boot_up_start.setOnPreferenceChangeListener(this);

			}
		}
		catch (NullPointerException e)
		{
			Logger.e(Tag, "", e, false);
		}
		catch (NumberFormatException e)
		{
			Logger.e(Tag, "", e, false);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			Logger.e(Tag, "", e, false);
		}

		check_external_gps = (CheckBoxPreference) findPreference("pref_external_gps");
		if (null != check_external_gps)
		{
			try
			{
				check_external_gps.setOnPreferenceChangeListener(this);
			}
			catch (NullPointerException e)
			{
				Logger.e(Tag, "", e, false);
			}
		}

		notification_icon = (CheckBoxPreference) findPreference("pref_notification_icon");
		if (null != notification_icon)
		{
			try
			{
				// On API 26 and above the notification option is forced on and hidden from the
				// user.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					notification_icon.setChecked(true);
					notification_icon.setVisible(false);
				}
				notification_icon.setOnPreferenceChangeListener(this);

			}
			catch (NullPointerException e)
			{
				Logger.e(Tag, "", e, false);
			}
		}

		fix_point = (ListPreference) findPreference("pref_fixpoints");
		if (null != fix_point)
		{
			try {
				// getEntry returns the visible label that belongs to the stored value.
				fix_point.setSummary(fix_point.getEntry());
				fix_point.setOnPreferenceChangeListener((preference, newValue) -> {
					// The new value is used as an index into fixvariants, so a value of "2" shows
					// the third label; entry values must be 0-based positions in that array.
					preference.setSummary(getResources().getStringArray(R.array.fixvariants)[Integer.valueOf(newValue.toString())]);
					return true;
				});
			} catch (NullPointerException e) {
				Logger.e(Tag, "", e, false);
			}
		}

		app_folder = findPreference("prefs_app_folder");
		if (null != app_folder)
		{
			try
			{
				// Shows the stored folder path, or an empty summary when none is stored.
				app_folder.setSummary(preferences.getString("prefs_app_folder", ""));
				app_folder.setOnPreferenceClickListener(preference -> {
					// Without write permission, the permission screen is opened first and its
					// result returns as WRITE_REQUEST, which then opens the picker; with
					// permission, the picker opens at once on the current folder.
					if (!CustomTools.check_permission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        PermissionActivity.startForResult(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, WRITE_REQUEST);
                    }
					else
                    {
                        FileActivity.start(this, preferences.getString("prefs_app_folder", ""), CHOOSE_FOLDER_REQUEST, false);
                    }
					return true;
				});
			}
			catch (Exception e)
			{
				Logger.e(Tag, "", e, false);
			}
		}

		log_mode = (CheckBoxPreference) findPreference("pref_log_mode");
		// The hint text is formatted with the support mail address.
		String summury = getString(R.string.pref_pref_log_mode_hint, WebApi.getSupportMail(requireContext()));
		log_mode.setSummary(summury);
		try
		{
			if (null != log_mode)
				log_mode.setOnPreferenceChangeListener(this);
		}
		catch (NullPointerException e)
		{
			Logger.e(Tag, "", e, false);
		}

		update_PO = findPreference("prefs_update_po");
		if (null != update_PO)
		{
			try
			{
				update_PO.setOnPreferenceClickListener(preference -> {
					startActivity(new Intent(requireContext(), Activity_Settings_UpdatePO.class));
					return true;
				});
			}
			catch (NullPointerException e)
			{
				Logger.e(Tag, "", e, true);
			}
		}


		instruction = findPreference("prefs_instruction");
		if (null != instruction)
		{
			try
			{
				instruction.setOnPreferenceClickListener(preference -> {
					Intent intent = new Intent(requireContext(), Activity_Instructions.class);
					// Country "ru" or "by", in any letter case, gets the Russian manual; an unset
					// country defaults to "ru", so it also gets the Russian one.
					if ((preferences.getString("pref_country",
							"ru")
							.equalsIgnoreCase("ru")) || (preferences.getString("pref_country",
							"ru")
							.equalsIgnoreCase("by")))
						intent.putExtra("page", "file:///android_asset/" + getString(R.string.intstr_manual_ru));
					else
						intent.putExtra("page", "file:///android_asset/" + getString(R.string.intstr_manual));

					startActivity(intent);
					return true;
				});
			}
			catch (NullPointerException e)
			{
				Logger.e(Tag, "", e, true);
			}
		}

		about = findPreference("prefs_about");
		if (null != about)
		{
			try
			{
				about.setOnPreferenceClickListener(preference -> {
					startActivity(new Intent(requireContext(), AboutActivity.class));
					return true;
				});
			}
			catch (NullPointerException e)
			{
				Logger.e(Tag, "", e, true);
			}
		}

		api23_Settings = findPreference("prefs_api23");
		if (null != api23_Settings)
		{
			try
			{
				api23_Settings.setOnPreferenceClickListener(preference -> {
					// The host is cast to SettingsScreen and asked to swap in the background-mode
					// screen.
					SettingsScreen activity = (SettingsScreen) getActivity();
					if (activity != null)
					{
						activity.loadSettingsScreen(SettingsScreen.MODE_BACKGROUND);
					}
					return true;
				});
			}
			catch (NullPointerException e)
			{
				Logger.e(Tag, "", e, true);
			}
		}
		premodes = findPreference("pref_premodes");
		if (null != premodes)
		{
			try
			{
				premodes.setOnPreferenceClickListener(preference -> {
					startActivity(new Intent(requireContext(), Activity_PreModesList.class));
					return true;
				});
			}
			catch (NullPointerException e)
			{
				Logger.e(Tag, "", e, true);
			}
		}
		extMode = (CheckBoxPreference) findPreference("pref_extended_mode");
		// The pre-modes entry is visible only while extended mode is checked.
		if (!extMode.isChecked())
		{
			premodes.setVisible(false);
		}
		// Unchecking hides pre-modes at once. Checking opens a confirmation dialog. Because the
		// listener returns true, the checkbox is stored as checked before the user answers. "Yes"
		// shows pre-modes, and "No" calls setChecked(false), which unchecks it and stores false.
		extMode.setOnPreferenceChangeListener((preference, newValue) -> {
			if(!((boolean)newValue))
			{
				premodes.setVisible(false);
			}
			else
			{
				new AlertDialog.Builder(requireActivity())
						.setMessage(getString(R.string.warning_dialog_text))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								premodes.setVisible(true);
								dialog.dismiss();
							}
						})

						.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								extMode.setChecked(false);
								dialog.dismiss();
							}
						})
						.create()//создаем AlertDialog
						.show();
			}
			return true;
		});


		point_mode = (ListPreference)findPreference("prefs_point");
		// The same index-to-label mapping as the fix-points list, here with the point_modes array.
		point_mode.setSummary(point_mode.getEntry().toString());
		point_mode.setOnPreferenceChangeListener((preference, newValue) -> {
			String [] buf = getResources().getStringArray(R.array.point_modes);
			point_mode.setSummary(buf[Integer.valueOf(newValue.toString())]);
			return true;
		});

		pointCreate = (ListPreference)findPreference("pref_photo_create");
		pointCreate.setSummary(pointCreate.getEntry().toString());
		pointCreate.setOnPreferenceChangeListener((preference, newValue) -> {
			String [] buf = getResources().getStringArray(R.array.photo_values);
			pointCreate.setSummary(buf[Integer.valueOf(newValue.toString())]);
			// volumePref is set by initPhoto during setup, so it is in place before any user
			// change; the value "0" disables the photo-volume option.
			if (null != volumePref)
			{
				if (newValue.toString().equals("0"))
					volumePref.setEnabled(false);
				else
					volumePref.setEnabled(true);
			}
			return true;
		});

		track_mode = (ListPreference)findPreference("prefs_track");
		track_mode.setSummary(track_mode.getEntry().toString());
		track_mode.setOnPreferenceChangeListener((preference, newValue) -> {
			String [] buf = getResources().getStringArray(R.array.track_modes);
			track_mode.setSummary(buf[Integer.valueOf(newValue.toString())]);
			return true;
		});


		fixMode = (ListPreference)findPreference("pref_fix_type_dlg");
		int fixtypeIndex = preferences.getInt("pref_fix_type", 1);
		String [] buf = getResources().getStringArray(R.array.fixpoints_dlg_pref);
		fixMode.setSummary(fixMode.getEntry().toString());
		// Turns the dialog choice into stored settings. Items 0 to 2 store that index as
		// pref_fix_type and set pref_fix_save to true. Item 3 only sets pref_fix_save to false and
		// leaves the previous fix type. Any other value writes nothing.
		fixMode.setOnPreferenceChangeListener((preference, newValue) -> {
			int selectedItem = Integer.valueOf(newValue.toString());
			switch (selectedItem)
			{
				case 0:
					preferences.edit().putInt("pref_fix_type", 0).commit();
					preferences.edit().putBoolean("pref_fix_save", true).commit();
					break;
				case 1:
					preferences.edit().putInt("pref_fix_type", 1).commit();
					preferences.edit().putBoolean("pref_fix_save", true).commit();
					break;
				case 2:
					preferences.edit().putInt("pref_fix_type", 2).commit();
					preferences.edit().putBoolean("pref_fix_save", true).commit();
					break;
				case 3:
					preferences.edit().putBoolean("pref_fix_save", false).commit();
					break;
				default:
					break;
			}
			// The summary label comes from fixpoints_dlg_pref at the same index.
			preference.setSummary(buf[Integer.valueOf(newValue.toString())]);
			return true;
		});

		// These run last; initPhoto reads pointCreate, which is assigned above.
		init_lang();
		initMap();
		initPhoto();

	}

	/**
	 * Enables the photo-volume option unless the photo-creation value is "0"; it is skipped when
	 * pointCreate was not found.
	 */
	private void initPhoto()
	{
		volumePref = (Preference) findPreference("pref_volume_make_photo");
		if (null != pointCreate)
		{
            if (pointCreate.getValue().equals("0"))
                volumePref.setEnabled(false);
            else
                volumePref.setEnabled(true);
        }
	}

	/**
	 * Opens the map settings activity when its entry is clicked.
	 */
	private void initMap()
	{
		mapSettingsPreference = findPreference("pref_map_settings");
		mapSettingsPreference.setOnPreferenceClickListener(preference -> {
			startActivity(new Intent(getContext(), Activity_Settings_Map.class));
			return true;
		});
	}

	/**
	 * Maps 0, 1 and 2 to the matching boot_up_start label. Any other value gives an empty string,
	 * and so does an array too short for the index, which is logged.
	 */
	private String translateAutostart(int selected_item)
	{
		String[] autostartModes = getResources().getStringArray(R.array.boot_up_start);
		String summary = "";
		try
		{
			if (selected_item == 0)
				summary = autostartModes[0];
			else if (selected_item == 1)
				summary = autostartModes[1];
			else if (selected_item == 2)
				summary = autostartModes[2];
		}
		catch (IndexOutOfBoundsException e)
		{
			Logger.e(Tag, "", e, true);
		}
		return summary;
	}

	/**
	 * On a language change, finds which known status text is stored under "send_msg" before
	 * Commons.setLocale runs. After the locale call it rewrites that text from the same resource
	 * id, renames the pre-modes rows and recreates the activity. The stored text is compared with
	 * the strings read before the locale call.
	 */
	private void init_lang()
	{
		ListPreference pref_lang = (ListPreference) findPreference("pref_language");
		pref_lang.setSummary(pref_lang.getEntry());
		pref_lang.setOnPreferenceChangeListener((preference, newValue) -> {
			int selected_item = Integer.valueOf(String.valueOf(newValue));
			// 0 means no known status text matched, and then "send_msg" is left as it is.
			int travel_state = 0;
			if (preferences.getString("send_msg", "").equals(getString(R.string.no_send_travel)))
				travel_state = R.string.no_send_travel;
			if (preferences.getString("send_msg", "").equals(getString(R.string.nodata_send_travel)))
				travel_state = R.string.nodata_send_travel;
			if (preferences.getString("send_msg", "").equals(getString(R.string.stop_send_travel)))
				travel_state = R.string.stop_send_travel;
			if (preferences.getString("send_msg", "").equals(getString(R.string.error_send_travel)))
				travel_state = R.string.error_send_travel;
			Commons.setLocale(requireContext(), selected_item);
			if (travel_state != 0)
			{
				preferences.edit().putString("send_msg", getString(travel_state)).commit();
			}
			preference.setSummary(newValue.toString());
			// Pre-mode names are rewritten before recreate() rebuilds the activity.
			load_screens();
			requireActivity().recreate();
			return true;
		});
	}

	/**
	 * Reads up to five rows of table_premodes in the order the query returns them and renames the
	 * first four, one by one, to the localized auto, bike, man and man-run names. Each row is
	 * matched by its first column as _id. The cursor is closed afterwards.
	 */
	private void load_screens()
	{
		Cursor c1 = SQL_DataBaseManager.getInstance().openDatabase()
				.rawQuery("SELECT * FROM table_premodes LIMIT 5", null);
		// An empty table renames nothing.
		if (c1.moveToFirst())
		{
			// localized names may contain quotes, so they are escaped for the SQL literal
			SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_premodes SET premode_name = '"
							+ getString(R.string.premode_auto).replace("'", "''")
						+ "' WHERE _id='" + c1.getInt(0) + "'");
			c1.moveToNext();
			SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_premodes SET premode_name = '"
					+ getString(R.string.premode_bike).replace("'", "''")
					+ "' WHERE _id='" + c1.getInt(0) + "'");
			c1.moveToNext();
			SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_premodes SET premode_name = '"
					+ getString(R.string.premode_man).replace("'", "''")
					+ "' WHERE _id='" + c1.getInt(0) + "'");
			c1.moveToNext();
			SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_premodes SET premode_name = '"
					+ getString(R.string.premode_manrun).replace("'", "''")
					+ "' WHERE _id='" + c1.getInt(0) + "'");
		}
		c1.close();
	}

	/**
	 * Sets up the send-parameter list for the given send type: time intervals, lengths, file
	 * sizes, or disabled for manual sending. With explicit true, as on a send-type change, the
	 * stored parameter resets to the type's default. Otherwise the current entry is kept and
	 * stored again. A send type matching none of these leaves the list unchanged.
	 */
	private void SetNetworkEntries(String sendtype, boolean explicit)
	{
		sendparam = (ListPreference) findPreference(getString(R.string.pref_sendparam));
		if (sendtype.equals(getString(R.string.pref_sndtype_time)))
		{
			sendparam.setEntries(R.array.timeinterval);
			sendparam.setEntryValues(R.array.timeinterval_val);
			if (explicit || sendparam.getEntry() == "")
			{
				// Resets to the default time value and shows the first timeinterval label.
				editor.putString(getString(R.string.pref_sendparam), getString(R.string.pref_default_time_value));
				editor.commit();
				sendparam.setSummary(getResources().getStringArray(R.array.timeinterval)[0]);
			}
			else
			{
				// The visible label is passed through Commons.ConvertTimeIntervalSI, and the
				// result is stored as the parameter value.
				editor.putString(getString(R.string.pref_sendparam), Commons.ConvertTimeIntervalSI(requireContext(), sendparam.getEntry().toString()));
				editor.commit();
				sendparam.setSummary(sendparam.getEntry().toString());
			}
			sendparam.setEnabled(true);
		}
		else if (sendtype.equals(getString(R.string.pref_sndtype_length)))
		{
			sendparam.setEntries(R.array.lengthinterval);
			// Labels and values come from the same array, so the stored value equals the visible
			// text; the default is "10000".
			sendparam.setEntryValues(R.array.lengthinterval);
			if (explicit || sendparam.getEntry() == "")
			{
				sendparam.setSummary("10000");
				editor.putString(getString(R.string.pref_sendparam), "10000");
			}
			else
			{
				editor.putString(getString(R.string.pref_sendparam), sendparam.getEntry().toString());
				sendparam.setSummary(sendparam.getEntry());
			}
			editor.commit();
			sendparam.setEnabled(true);

		}
		else if (sendtype.equals(getString(R.string.pref_sndtype_filesize)))
		{
			sendparam.setEntries(R.array.filesizeinterval);
			// The same pattern as length, with "30" as the default.
			sendparam.setEntryValues(R.array.filesizeinterval);
			if (explicit || sendparam.getEntry() == "")
			{
				sendparam.setSummary("30");
				editor.putString(getString(R.string.pref_sendparam), "30");
			}
			else
			{
				editor.putString(getString(R.string.pref_sendparam), sendparam.getEntry().toString());
				sendparam.setSummary(sendparam.getEntry());
			}
			editor.commit();
			sendparam.setEnabled(true);
		}
		else if (sendtype.equals(getString(R.string.pref_sndtype_byhands)))
		{
			sendparam.setEnabled(false);
		}
	}

	/**
	 * Handles every preference registered with this fragment as its listener. The new value is
	 * copied into the summary first, then key-specific actions follow. It always returns true, so
	 * every change is stored, including ones that a dialog may revert later.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object o)
	{
		// Skips copying for the listed keys. The checkbox keys carry Boolean values, which the
		// CharSequence cast would reject. Autostart gets a translated label and the password keeps
		// its fixed hint.
		if (!preference.getKey().equals("pref_autostart_new")
                && !preference.getKey().equals(getString(R.string.pref_in_passwd))
                && !preference.getKey().equals("pref_external_gps")
                && !preference.getKey().equals("pref_notification_icon")
                && !preference.getKey().equals("pref_log_mode")
                && !preference.getKey().equals("is_foreground"))
			preference.setSummary((CharSequence) o);

        // A send-type change resets the parameter list and value for the new type.
        if (preference.getKey().equals(getString(R.string.pref_sendtype)))
        {
            SetNetworkEntries(o.toString(), true);
        }

        if (preference.getKey().equals(getString(R.string.pref_sendparam)))
        {
            // Only under the time send type is the chosen minutes value shown as the label from
            // Commons.ConvertTimeIntervalIS.
            if (preferences.getString(getString(R.string.pref_sendtype), "").equals(getString(R.string.pref_sndtype_time)))
            {
                String minutes = o.toString();
                preference.setSummary(
                        Commons.ConvertTimeIntervalIS(requireContext(), minutes));
            }

        }

		if (preference.getKey().equals("pref_autostart_new"))
		{
            preference.setSummary(translateAutostart(Integer.valueOf(o.toString())));
		}

		// Only enabling external GPS shows the warning. Cancel stores false through the editor and
		// unchecks the box; the positive button just closes and keeps it on.
		if (preference.getKey().equals("pref_external_gps") && ((boolean) o))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
			builder.setTitle(getText(R.string.external_gps_alert_title).toString())
					.setMessage(getText(R.string.external_gps_alert_message).toString())
					.setCancelable(false)
					.setNegativeButton(getString(com.lorvito.updater.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									editor.putBoolean("pref_external_gps", false);
									editor.commit();
									((CheckBoxPreference) findPreference("pref_external_gps")).setChecked(false);
									dialog.cancel();
								}
							});
			builder.setPositiveButton(getString(R.string.extermal_gps_on_btn),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

		if (preference.getKey().equals("pref_log_mode"))
		{
			// The checkbox value turns file logging on or off right away.
			Logger.setFileLogging((Boolean.valueOf(o.toString())));
		}

		// The new foreground setting is sent as a broadcast with action "frgrnd_mode_intent" and a
		// boolean "new_value" extra.
		if (preference.getKey().equals("is_foreground"))
		{
			boolean value = Boolean.valueOf(o.toString());
			Intent intent = new Intent();
			intent.setAction("frgrnd_mode_intent");
			intent.putExtra("new_value", value);
			requireContext().sendBroadcast(intent);
		}

		return true;
	}

	/**
	 * Sets up four info entries, each tied to a range of Android versions. An entry that does not
	 * match the running version gets its title, summary and icon tinted with the same fixed
	 * colour. The matching entry gets the my_version_os text in front of its summary. Ranges:
	 * pref_api5 below API 23, pref_api23 exactly 23, pref_a7_info 24 to 25, pref_a8_info 26 and
	 * above. Tinted entries stay clickable.
	 */
	private void initBackgroundMode()
	{
		prefAndroid5 = findPreference("pref_api5");
		prefAndroid6 = findPreference("pref_api23");
		prefAndroid7 = findPreference("pref_a7_info");

		prefAndroid8 = findPreference("pref_a8_info");

		permissions = findPreference("pref_permissions");
		try
		{
			// The permissions entry is hidden below API 23, and its click handler checks the
			// version again before opening the list.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				permissions.setVisible(false);
			permissions.setOnPreferenceClickListener(preference -> {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					startActivity(new Intent(requireContext(), Activity_Permissions_List.class));
				}
				else
				{
					CustomTools.ShowToast(requireContext(), getString(R.string.pref_not_api23));
				}
				return true;
			});
		}
		catch (NullPointerException e)
		{
			Logger.e(Tag, "", e, true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{

			// The colour span covers the whole text, and the icon gets the same colour with
			// SRC_ATOP.
			SpannableString s = new SpannableString(prefAndroid5.getTitle());
			s.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, s.length(), 0);
			prefAndroid5.setTitle(s);

			// The summary is replaced with a string resource here, while the Android 7 and 8
			// entries keep their XML summary text.
			SpannableString sum = new SpannableString(getString(R.string.pref_api5_summary) + " ");
			sum.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, sum.length(), 0);
			prefAndroid5.setSummary(sum);

			Drawable drawable = prefAndroid5.getIcon();
			drawable.setColorFilter(Color.parseColor("#868686"), PorterDuff.Mode.SRC_ATOP);

		}
		else
			prefAndroid5.setSummary(getString(R.string.my_version_os) + "\n" + "\n" + prefAndroid5.getSummary());

		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M)
		{
			SpannableString s1 = new SpannableString(prefAndroid6.getTitle());
			s1.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, s1.length(), 0);
			prefAndroid6.setTitle(s1);

			SpannableString sum1 = new SpannableString(getString(R.string.pref_api23_summary) + " ");
			sum1.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, sum1.length(), 0);
			prefAndroid6.setSummary(sum1);

			Drawable drawable1 = prefAndroid6.getIcon();
			drawable1.setColorFilter(Color.parseColor("#868686"), PorterDuff.Mode.SRC_ATOP);
		}
		else
			prefAndroid6.setSummary(getString(R.string.my_version_os) + "\n" + "\n" + prefAndroid6.getSummary());

		// Tinted unless the API level is 24 or 25.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
		{
			SpannableString s7 = new SpannableString(prefAndroid7.getTitle());
			s7.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, s7.length(), 0);
			prefAndroid7.setTitle(s7);

			SpannableString sum7 = new SpannableString(prefAndroid7.getSummary() + " ");
			sum7.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, sum7.length(), 0);
			prefAndroid7.setSummary(sum7);

			Drawable drawable7 = prefAndroid7.getIcon();
			drawable7.setColorFilter(Color.parseColor("#868686"), PorterDuff.Mode.SRC_ATOP);
		}
		else
			prefAndroid7.setSummary(getString(R.string.my_version_os) + "\n" + "\n" + prefAndroid7.getSummary());

		prefAndroid8 = findPreference("pref_a8_info");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			SpannableString s8 = new SpannableString(prefAndroid8.getTitle());
			s8.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, s8.length(), 0);
			prefAndroid8.setTitle(s8);

			SpannableString sum8 = new SpannableString(prefAndroid8.getSummary() + " ");
			sum8.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, sum8.length(), 0);
			prefAndroid8.setSummary(sum8);

			Drawable drawable8 = prefAndroid8.getIcon();
			drawable8.setColorFilter(Color.parseColor("#868686"), PorterDuff.Mode.SRC_ATOP);
		}
		else
		{
			prefAndroid8.setSummary(getString(R.string.my_version_os) + "\n" + "\n" + prefAndroid8.getSummary());
		}

		// Navigates inside the same host activity to the A5 screen.
		prefAndroid5.setOnPreferenceClickListener(preference -> {
			SettingsScreen activity = (SettingsScreen) getActivity();
			if (activity != null)
			{
				activity.loadSettingsScreen(SettingsScreen.MODE_A5);
			}
			return true;
		});

		prefAndroid6.setOnPreferenceClickListener(preference -> {
				startActivity(new Intent(requireContext(), Activity_Settings_API23.class));
			return true;
		});

		prefAndroid7.setOnPreferenceClickListener(preference -> {
				Intent intent = new Intent(requireContext(), Activity_Instructions.class);
				intent.putExtra("page", "file:///android_asset/" + getString(R.string.intstr_a7_file));
				startActivity(intent);
			return true;
		});

		prefAndroid8.setOnPreferenceClickListener(preference -> {
			Intent intent = new Intent(requireContext(), Activity_Instructions.class);
			intent.putExtra("page", "file:///android_asset/" + getString(R.string.intstr_a8_file));
			startActivity(intent);
			return true;
		});
	}

	/**
	 * From API 23 the foreground-service option is forced off, tinted, and clicking it shows a
	 * warning with the release version. Below 23 its changes go through onPreferenceChange, which
	 * broadcasts them.
	 */
	private void initA5Prefs()
	{
		foreground_serv = (CheckBoxPreference)findPreference("is_foreground");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			foreground_serv.setChecked(false);

			SpannableString s1 = new SpannableString(foreground_serv.getTitle());
			s1.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, s1.length(), 0);
			foreground_serv.setTitle(s1);

			SpannableString sum1 = new SpannableString(getString(R.string.pref_is_foreground_hint) + " ");
			sum1.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, sum1.length(), 0);
			foreground_serv.setSummary(sum1);

			Drawable drawable1 = foreground_serv.getIcon();
			drawable1.setColorFilter(Color.parseColor("#868686"), PorterDuff.Mode.SRC_ATOP);

			foreground_serv.setOnPreferenceClickListener(preference -> {
				Commons.showAlertDialog(getActivity(), (getString(R.string.api_warinig, Build.VERSION.RELEASE)));
				// The checkbox toggles before the click listener runs, so it is unchecked again
				// here.
				foreground_serv.setChecked(false);
				return true;
			});
		}
		else
		{
			try
			{
				foreground_serv.setOnPreferenceChangeListener(this);
			}
			catch (NullPointerException e)
			{
				Logger.e(Tag, "", e, true);
			}
		}



	}

	/**
	 * Sets the host title from mode each time the fragment resumes, including on return from
	 * another screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SettingsScreen activity = (SettingsScreen) getActivity();
		if (activity != null)
		{
			activity.setTitile(mode);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Permission is checked for every result but used only by the WRITE_REQUEST branch, which
		// opens the picker once access is granted.
		boolean allow = CustomTools.check_permission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (requestCode == WRITE_REQUEST)
        {
            if (!allow)
                CustomTools.ShowToast(requireContext(), getString(R.string.request_permission_write_map_error));
            else
            {
                FileActivity.start(this, preferences.getString("prefs_app_folder", ""), CHOOSE_FOLDER_REQUEST, false);
            }
        }

		if (requestCode == CHOOSE_FOLDER_REQUEST)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // A picker result must carry a "folder" extra; without one nothing happens.
                if (data == null || data.getExtras() == null)
                    return;
                String oldAppFolder = preferences.getString("prefs_app_folder", "");
                String appFolder = data.getExtras().getString("folder");
                // Choosing the same folder again does nothing. A different folder opens a dialog:
                // "Yes" saves the folder and starts conversion, "No" changes nothing, and the
                // neutral button saves the new folder without conversion.
                if (!oldAppFolder.equals(appFolder))
                {
                    new AlertDialog.Builder(requireActivity())
                            .setTitle(R.string.warning_title)
                            .setMessage(getString(R.string.app_folder_convert_message, appFolder))
                            .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                                // commit() writes synchronously, so both the old and new folder
                                // keys are stored before the worker is enqueued.
                                preferences.edit().putString("old_app_folder", oldAppFolder).commit();
                                preferences.edit().putString("prefs_app_folder", appFolder).commit();
                                app_folder.setSummary(preferences.getString("prefs_app_folder", ""));
                                Data.Builder dataConvert = new Data.Builder();
                                // Input type 1 is passed to ConvertWorker, which runs with no
                                // network requirement.
                                dataConvert.putInt("type", 1);
                                Constraints constraints = new Constraints.Builder()
                                        .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                                        .build();
                                OneTimeWorkRequest convertFolderWorker =
                                        new OneTimeWorkRequest.Builder(ConvertWorker.class)
                                                .setConstraints(constraints)
												.setInputData(dataConvert.build())
                                                .build();
                                // All of the app's queued WorkManager work is cancelled, not only
                                // earlier conversions, before the new job is enqueued.
                                WorkManager.getInstance(requireContext()).cancelAllWork();
                                WorkManager.getInstance(requireContext()).enqueue(convertFolderWorker);
                            })
                            .setNegativeButton(R.string.no, null)
                            .setNeutralButton(R.string.cancel_and_create_button, (dialogInterface, i) -> {
                                preferences.edit().putString("prefs_app_folder", appFolder).commit();
                                app_folder.setSummary(preferences.getString("prefs_app_folder", ""));
                            })
                            .show();
                }
            }
        }
	}
}
