/*
 * Builds the default settings as one JSON object of named sections and returns it as text. The
 * premode names come from string resources, so a Context is needed.
 */
package com.app.lgt.settings;

import android.content.Context;

import com.app.LiveGPSTracker.R;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default settings of the app as the JSON that SettingsImport applies.
 */
public class DefaultSettings {

	private static final String Tag = "LGTA_DefaultSettings";

	public static String getDefaultSettings(Context context) {
		JSONObject settings = new JSONObject();
		try {
			// Login and password start empty.
			settings.put("authorization", new JSONObject()
					.put("login", "")
					.put("password", ""));
			settings.put("commons", new JSONObject()
					.put("settings_password", "")
					.put("notification", false)
					.put("techlog", false)
					.put("autostart", "1"));
			// empty - SettingsImport takes the default app folder
			settings.put("appfolder", "");
			// Brightness, screen_on_time and modes are stored as strings, not numbers.
			settings.put("a6settings", new JSONObject()
					.put("wakeup", false)
					.put("brightness", "0.1")
					.put("screen_on_time", "2")
					.put("modes", "0"));
			settings.put("gpssettings", new JSONObject()
					.put("foreground", false)
					.put("extgps", false)
					.put("fixfotopoint", "0")
					.put("dublefoto", true));
			settings.put("update_po", new JSONObject()
					.put("check_updates", true)
					.put("indicator", false));
			// name, angle, acceleration, speed, time, length
			JSONArray premodes = new JSONArray()
					.put(premode(context.getString(R.string.premode_auto), 5, 15, 40, 1000))
					.put(premode(context.getString(R.string.premode_bike), 3, 5, 20, 500))
					.put(premode(context.getString(R.string.premode_man), 3, 3, 10, 50))
					.put(premode(context.getString(R.string.premode_manrun), 3, 200, 120, 50000));
			// The premodes list sits under premodes_array inside its own section, not directly
			// under premodes.
			settings.put("premodes", new JSONObject().put("premodes_array", premodes));
		} catch (JSONException e) {
			// On a JSONException the error is logged and whatever was filled so far is still
			// returned.
			Logger.e(Tag, "", e, true);
		}
		// The object is returned as compact JSON text.
		return settings.toString();
	}

	/**
	 * Takes angle, speed, time and length from its arguments and always sets acceleration to 1;
	 * e.g. the auto premode gets angle 5, speed 15, time 40 and length 1000.
	 */
	private static JSONObject premode(String name, int angle, int speed, int time, int length) throws JSONException {
		return new JSONObject()
				.put("name", name)
				.put("angle", angle)
				.put("acceleration", 1)
				.put("speed", speed)
				.put("time", time)
				.put("length", length);
	}
}
