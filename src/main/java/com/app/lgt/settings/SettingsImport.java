/*
 * Copies settings from a JSON document into the default SharedPreferences and into the premodes
 * table. importSettings parses the text once, then for each enabled flag reads the matching
 * sub-object (such as "authorization" or "gpssettings") and passes it to a loader; load_from_file
 * only reads a file and forwards its text. Each key is read and committed on its own, so a missing
 * or mistyped key is logged and skipped while the others still apply. All loaders share the single
 * editor created in the constructor, but premodes are instead written by replacing the whole
 * table.
 */
package com.app.lgt.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.app.Commons;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.lib.logger.Logger;
import com.lib.tracktools.TrackTools;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load settings from a JSON file. 
 */
public class SettingsImport {

	private static final String Tag = "LGTA_SettingsImport";
	
	private Context ctx;
	private SharedPreferences settings;
	/**
	 * One editor is shared for the object's lifetime; every put is followed by commit, so each
	 * value is stored as soon as it is read.
	 */
	private SharedPreferences.Editor editor;
	
	public SettingsImport(Context c) {
		ctx = c;
		settings = PreferenceManager.getDefaultSharedPreferences(c);
		editor = settings.edit();
	}
	
	/**
	 * Import settings from a JSON string.
	 * 
	 * @param jsonString Settings as JSON text.
	 * @param auth Import authorisation.
	 * @param common Import commons.
	 * @param appfolder Import app folder setting.
	 * @param a6 Import A6 settings.
	 * @param gps Import GPS settings.
	 * @param updatePO Import update and PO settings.
	 * @param premodes Import premodes.
	 */
	public void importSettings(String jsonString, 
							   boolean auth, 
							   boolean common, 
							   boolean appfolder, 
							   boolean a6, 
							   boolean gps, 
							   boolean updatePO, 
							   boolean premodes) 
	{
		
		// If the text does not parse, the import ends before anything is written.
		JSONObject obj = null;

		try {
			obj = new JSONObject(jsonString);
		} catch (JSONException e) {
			Logger.e(Tag, "", e,true);
			return;
		}
		
		// Each section fails on its own: a missing or non-object section is logged, and the later
		// sections still run.
		if (auth) {
			try {
				JSONObject temp = obj.getJSONObject("authorization");
				loadAuthorization(temp);
			} catch (JSONException e) {
				Logger.e(Tag, "", e,true);
			}		
		}
		
		if (common) {
			try {
				JSONObject temp = obj.getJSONObject("commons");
				loadCommons(temp);
			} catch (JSONException e) {
				Logger.e(Tag, "", e,true);
			}			
		}
		
		if (appfolder) {
			String appfolderString;
			
			try {
				// A missing key falls back to an empty string, which the check below replaces with
				// the app path from Commons, so with this flag set the preference is always
				// written.
				appfolderString = obj.getString("appfolder");
			} catch (JSONException e) {
				appfolderString = "";
				Logger.e(Tag, "appfolder", e,true);
			}
			
			if ((appfolderString == null) || (appfolderString.equals("")))
				appfolderString = Commons.getAppPath(ctx);
			
			// Unlike the other sections, this value is a top-level string of the document and not
			// a nested object.
			editor.putString("prefs_app_folder", appfolderString);	
			editor.commit();
		}
		
		if (a6) {
			try {
				JSONObject temp = obj.getJSONObject("a6settings");
				loadA6Settings(temp);
			} catch (JSONException e) {
				Logger.e(Tag, "", e,true);
			}			
		}
		
		if (gps) {
			try {
				JSONObject temp = obj.getJSONObject("gpssettings");
				loadGPSSettings(temp);
			} catch (JSONException e) {
				Logger.e(Tag, "", e,true);
			}
		}
		
		if (updatePO) {
			try {
				JSONObject temp = obj.getJSONObject("update_po");
				loadUpdatePO(temp);
			} catch (JSONException e) {
				Logger.e(Tag, "", e,true);
			}
		}
		
		if (premodes) {
			try {
				JSONObject temp = obj.getJSONObject("premodes");
				loadPremodes(temp);
			} catch (JSONException e) {
				Logger.e(Tag, "", e,true);
			}
		}
	}
	
	/**
	 * Load authorization settings.
	 */
	private void loadAuthorization(JSONObject importObject) {

		
		try {
			// Login and password have separate try blocks so that a missing login does not stop
			// the password from being imported.
			editor.putString("pref_lgt_login", importObject.getString("login"));
			editor.commit();
		} catch (JSONException e) {
			Logger.e(Tag, "", e,true);
		}	
		
		try {
			editor.putString("pref_lgt_passwd", importObject.getString("password"));
			editor.commit();
		} catch (JSONException e) {
			Logger.e(Tag, "", e,true);
		}
	}
	
	/**
	 * Load common settings.
	 */
	private void loadCommons(JSONObject importObject) {

		
		try {
			// Each JSON name is stored under a preference key of a different name, so this mapping
			// is the only link between the file format and the stored keys.
			editor.putString("prefs_setings_password", importObject.getString("settings_password"));
			editor.commit();
		} catch (JSONException e) {
			Logger.e(Tag, "settings_password", e,true);
		}

		try {
			editor.putBoolean("pref_notification_icon", importObject.getBoolean("notification"));
			editor.commit();
		} catch (JSONException e) {
			Logger.e(Tag, "notification", e,true);
		}
		
		try {
			editor.putBoolean("pref_log_mode", importObject.getBoolean("techlog"));
			editor.commit();
		} catch (JSONException e) {
			Logger.e(Tag, "techlog", e,true);
		}
		
		try {
			editor.putString("pref_autostart_new", importObject.getString("autostart"));
			editor.commit();
		} catch (JSONException e) {
			Logger.e(Tag, "autostart", e,true);
		}
	}
	
	/**
	 * Load A6 settings.
	 */
	private void loadA6Settings(JSONObject importObject) {

		// Below API level 23 (M) the whole section is skipped, and these preferences keep their
		// current values.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			try {
				editor.putBoolean("pref_wakeup_device", importObject.getBoolean("wakeup"));
				editor.commit();
			} catch (JSONException e) {
				Logger.e(Tag, "", e,true);
			} catch (NullPointerException e) {
				Logger.e(Tag, "", e,true);
			}
		
			try {
				// Brightness is read as text, parsed and clamped into 0.01..1: "0" or "-0.5"
				// becomes 0.01, "1.7" becomes 1 and "0.4" stays; text that does not parse throws
				// NumberFormatException, and the stored value stays as it was.
				float brightness = Float.valueOf(importObject.getString("brightness"));
				if (brightness <= 0.000) {
					brightness = 0.01f;
				}
				
				if (brightness > 1) {
					brightness = 1f;
				}
				
				editor.putFloat("pref_brightness", brightness );
				editor.commit();
			} catch (NumberFormatException e) {
				Logger.e(Tag, "", e,true);
			} catch (JSONException e) {
				Logger.e(Tag, "", e,true);
			} catch (NullPointerException e) {
				Logger.e(Tag, "", e,true);
			}
			
			try {
				editor.putString("pref_time_screenon", importObject.getString("screen_on_time"));
				editor.commit();
			} catch (JSONException e) {
				Logger.e(Tag, "", e,true);
			} catch (NullPointerException e) {
				Logger.e(Tag, "", e,true);
			}	
			
			try {
				editor.putString("pref_wakeup_mode", importObject.getString("modes"));
				editor.commit();
			} catch (JSONException e) {
				Logger.e(Tag, "", e,true);
			} catch (NullPointerException e) {
				Logger.e(Tag, "", e,true);
			}
		}
	}
	
	/**
	 * Load GPS settings.
	 */
	private void loadGPSSettings(JSONObject importObject) {

		
		try {
			// The JSON name "foreground" is stored under the key "is_foreground"; as elsewhere, a
			// failed read leaves the old value.
			editor.putBoolean("is_foreground", importObject.getBoolean("foreground"));
			editor.commit();
		} catch (JSONException e) {
			Logger.e(Tag, "", e,true);
		}
		
		try {
			editor.putBoolean("pref_external_gps", importObject.getBoolean("extgps"));
			editor.commit();
		} catch (JSONException e) {
			Logger.e(Tag, "extgps", e,true);
		}
		
		try {
			editor.putString("pref_fixpoints", importObject.getString("fixfotopoint"));
			editor.commit();
		} catch (JSONException e) {
			Logger.e(Tag, "", e,true);
		}
		
		try {
			editor.putBoolean("pref_copy_foto", importObject.getBoolean("dublefoto"));
			editor.commit();
		} catch (JSONException e) {
			Logger.e(Tag, "dublefoto", e,true);
		}
	}
	
	/**
	 * Load update PO settings.
	 */
	private void loadUpdatePO(JSONObject importObject) {

		try {
			// Both update flags must be JSON booleans or boolean text, or that single preference
			// is skipped.
			editor.putBoolean("pref_auto_check_updates", importObject.getBoolean("check_updates"));
			editor.commit();
		} catch (JSONException e) {
			Logger.e(Tag, "", e,true);
		} catch (NullPointerException e) {
			Logger.e(Tag, "", e,true);
		}
		
		try {
			editor.putBoolean("pref_update_notification", importObject.getBoolean("indicator"));
			editor.commit();
		} catch (JSONException e) {
			Logger.e(Tag, "", e,true);
		} catch (NullPointerException e) {
			Logger.e(Tag, "", e,true);
		}
	}
	
	/**
	 * Load Premodes settings.
	 */
	private void loadPremodes(JSONObject importObject) {

		
		// The empty array is only a placeholder: a missing "premodes_array" returns here and
		// leaves the existing table untouched.
		JSONArray array = new JSONArray();
		
		try {
			array = importObject.getJSONArray("premodes_array");
		} catch (JSONException e) {
			Logger.e(Tag, "", e,true);
			return;
		}
		
		// The table is dropped and recreated before any entry is read, so once the array is
		// present all stored premodes are replaced, even if the array is empty or every entry is
		// rejected.
		SQL_DataBaseWrapper.ExecuteQuery("DROP TABLE IF EXISTS table_premodes");
		// recreate the premodes table
		String query="CREATE TABLE IF NOT EXISTS table_premodes"
				+"( _id integer primary key autoincrement, "
				+"premode_name text not null,"
				+"premode_angle integer not null,"
				+"premode_acceleration integer not null,"
				+"premode_speed integer not null,"
				+"premode_time integer not null,"
				+"premode_length integer not null);";
		SQL_DataBaseWrapper.ExecuteQuery(query);
		
		for (int i = 0 ; i < array.length(); i++) {

			
			// An entry that is not an object is logged and skipped without stopping the loop.
			JSONObject temp = null;
			
			try {
				temp = array.getJSONObject(i);
			} catch (JSONException e) {
				Logger.e(Tag, "", e,true);
				continue;
			}
			
			// The defaults "" and -1 mark a missing field, and they fail the check below, so an
			// incomplete entry is dropped instead of stored.
			String name = "";
			int angle = -1;
			int acceleration = -1;
			int speed = -1;
			int time = -1;
			int length = -1;
			
			try {
				name = temp.getString("name");
			} catch (JSONException e) {
				Logger.e(Tag, "", e,true);
			}		
			
			try {
				angle = temp.getInt("angle");
			} catch (JSONException e) {
				Logger.e(Tag, "", e,true);
			}	
			
			try {
				acceleration = temp.getInt("acceleration");
			} catch (JSONException e) {
				Logger.e(Tag, "", e,true);
			}

			try {
				speed = temp.getInt("speed");
			} catch (JSONException e) {
				Logger.e(Tag, "", e,true);
			}
			
			try {
				time = temp.getInt("time");
			} catch (JSONException e) {
				Logger.e(Tag, "", e,true);
			}	
			
			try {
				length = temp.getInt("length");
			} catch (JSONException e) {
				Logger.e(Tag, "", e,true);
			}
			
			// Only entries with a non-empty name and all five numbers strictly positive are
			// inserted: an entry with "length": 0 is dropped even if every other field is valid;
			// _id is left to the autoincrement column.
			if (!name.equals("") && angle > 0 && acceleration > 0 && speed > 0 && time > 0 && length > 0 ) {
				// escape quotes so the name stays a single SQL literal
				String safeName = name.replace("'", "''");
				// The numbers are written as quoted literals, and the integer column affinity in
				// SQLite stores them as integers.
				SQL_DataBaseWrapper.ExecuteQuery("INSERT INTO table_premodes"
						+ " ("
						+ "premode_name"
						+ "," 
						+ "premode_angle"
						+ "," 
						+ "premode_acceleration"
						+ "," 
						+ "premode_speed"
						+ "," 
						+ "premode_time"
						+ "," 
						+ "premode_length"
						+ ") VALUES ('"+ safeName + "','" + angle + "','" + acceleration + "','" + speed + "','" + time + "','" + length + "')");
			}
		}
		
		
	}
	
	/**
	 * Loads Config for JSON-File.
	 * 
	 * @param file_path Path to settings file.
	 * 
	 * @param auth Import authorisation.
	 * @param common Import commons.
	 * @param appfolder Import app folder setting.
	 * @param a6 Import A6 settings.
	 * @param gps Import GPS settings.
	 * @param updatePO Import update and PO settings.
	 * @param premodes Import premodes.
	 */
	public void load_from_file(String file_path,
							   boolean auth, 
							   boolean common, 
							   boolean appfolder, 
							   boolean a6, 
							   boolean gps, 
							   boolean updatePO,
							   boolean premodes) {
		// Einlesen der Config
		String file_data = "";
		// The whole file is read before importSettings runs, so a read failure is logged and
		// nothing at all is imported.
		try {
			file_data = TrackTools.read_file_as_string(file_path);
			this.importSettings(file_data,auth,common,appfolder,a6,gps,updatePO, premodes);
		} catch (IOException excep) {
			Logger.e(Tag, "", excep,true);
		}	
	}
	
} //END CLASS
