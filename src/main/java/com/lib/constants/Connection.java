/*
 * Turns numeric server answer codes into localized messages and applies the app language kept in
 * the "pref_language" preference. It also holds account data, background tasks that send login,
 * server-check and device-registration requests, and helpers that supply device identifiers. Each
 * task reads its positional string arguments in doInBackground, hashes the password with
 * CustomTools.getMD5String and posts a parameter map through HttpTools to a WebApi path. The raw
 * answer then goes back on the main thread to a delegate or a toast. Request fields depend on
 * which substrings the running package name contains, so one class serves several app builds.
 */
package com.lib.constants;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.lgtregistration.AsyncTaskComplete;
import com.app.lgtregistration.R;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Connection {

	/**
	 * Both values are meant as the optional fifth argument of TaskAddDevice; only the exact text
	 * "check" turns on the IMEI check, and "nocheck" or any other non-empty value turns it off.
	 */
	public static final String	IMEI_NO_CHECK	= "nocheck";
	public static final String	IMEI_CHECK		= "check";

	/**
	 * data must be non-null. The checks are separate ifs, not else-ifs, but each compares against
	 * a different whole code, so at most one matches. Any code outside 1000 to 1008 gives an empty
	 * string, and an empty answer gives a dedicated "empty answer" message.
	 */
	public static String TranslateRegistrationCode(Context p, String data) {
		String s = "";
		if (data.equalsIgnoreCase("1000")) {
			s = p.getString(R.string.registration_answ_1000);
		}
		if (data.equalsIgnoreCase("1001")) {
			s = p.getString(R.string.registration_answ_1001);
		}
		if (data.equalsIgnoreCase("1002")) {
			s = p.getString(R.string.registration_answ_1002);
		}
		if (data.equalsIgnoreCase("1003")) {
			s = p.getString(R.string.registration_answ_1003);
		}
		if (data.equalsIgnoreCase("1004")) {
			s = p.getString(R.string.registration_answ_1004);
		}
		if (data.equalsIgnoreCase("1005")) {
			s = p.getString(R.string.registration_answ_1005);
		}
		if (data.equalsIgnoreCase("1006")) {
			s = p.getString(R.string.registration_answ_1006);
		}
		if (data.equalsIgnoreCase("1007")) {
			s = p.getString(R.string.registration_answ_1007);
		}
		if (data.equalsIgnoreCase("1008")) {
			s = p.getString(R.string.registration_answ_1008);
		}
		if (data.equals("")) {
			s = p.getString(R.string.registration_confirm_answ_empty);
		}
		return (s);
	}

	/**
	 * Same mapping pattern for confirmation answers 1000 to 1004. Any other value, including an
	 * empty answer, gives "".
	 */
	public static String TranslateConfirmCode(Context p, String data) {
		String s = "";
		if (data.equalsIgnoreCase("1000")) {
			s = p.getString(R.string.registration_confirm_answ_1000);
		}
		if (data.equalsIgnoreCase("1001")) {
			s = p.getString(R.string.registration_confirm_answ_1001);
		}
		if (data.equalsIgnoreCase("1002")) {
			s = p.getString(R.string.registration_confirm_answ_1002);
		}
		if (data.equalsIgnoreCase("1003")) {
			s = p.getString(R.string.registration_confirm_answ_1003);
		}
		if (data.equalsIgnoreCase("1004")) {
			s = p.getString(R.string.registration_confirm_answ_1004);
		}
		return (s);
	}

	/**
	 * Covers only codes 1000 to 1003, so a server answer of "1004" here yields an empty message.
	 */
	public static String TranslateConfirmNewCode(Context p, String data) {
		String s = "";
		if (data.equalsIgnoreCase("1000")) {
			s = p.getString(R.string.registration_confirm_new_code_answ_1000);
		}
		if (data.equalsIgnoreCase("1001")) {
			s = p.getString(R.string.registration_confirm_new_code_answ_1001);
		}
		if (data.equalsIgnoreCase("1002")) {
			s = p.getString(R.string.registration_confirm_new_code_answ_1002);
		}
		if (data.equalsIgnoreCase("1003")) {
			s = p.getString(R.string.registration_confirm_new_code_answ_1003);
		}
		return (s);
	}

	/**
	 * Maps 1000 to 1004; anything else gives "". The match ignores case, which only matters if a
	 * code ever holds letters.
	 */
	public static String TranslateCheckCodeConfirmation(Context p, String data) {
		String s = "";
		if (data.equalsIgnoreCase("1000")) {
			s = p.getString(R.string.registration_check_confirmation_answ_1000);
		}
		if (data.equalsIgnoreCase("1001")) {
			s = p.getString(R.string.registration_check_confirmation_answ_1001);
		}
		if (data.equalsIgnoreCase("1002")) {
			s = p.getString(R.string.registration_check_confirmation_answ_1002);
		}
		if (data.equalsIgnoreCase("1003")) {
			s = p.getString(R.string.registration_check_confirmation_answ_1003);
		}
		if (data.equalsIgnoreCase("1004")) {
			s = p.getString(R.string.registration_check_confirmation_answ_1004);
		}
		return (s);
	}

	/**
	 * Unlike the others, code 1005 is checked with contains, so any answer that includes "1005" is
	 * returned verbatim. For example, "1005: extra text" comes back unchanged, which lets the
	 * server put its own wording after that code. 1009 and unknown codes give "".
	 */
	public static String TranslateAddDeviceAnswer(Context p, String data) {
		String s = "";
		if (data.equalsIgnoreCase("1000")) {
			s = p.getString(R.string.adddevice_answ_1000);
		}
		if (data.equalsIgnoreCase("1001")) {
			s = p.getString(R.string.adddevice_answ_1001);
		}
		if (data.equalsIgnoreCase("1002")) {
			s = p.getString(R.string.adddevice_answ_1002);
		}
		if (data.equalsIgnoreCase("1003")) {
			s = p.getString(R.string.adddevice_answ_1003);
		}
		if (data.equalsIgnoreCase("1004")) {
			s = p.getString(R.string.adddevice_answ_1004);
		}
		if (data.contains("1005")) {
			s = data;
		}
		if (data.equalsIgnoreCase("1006")) {
			s = p.getString(R.string.adddevice_answ_1006);
		}
		if (data.equalsIgnoreCase("1007")) {
			s = p.getString(R.string.adddevice_answ_1007);
		}
		if (data.equalsIgnoreCase("1008")) {
			s = p.getString(R.string.adddevice_answ_1008);
		}
		if (data.equalsIgnoreCase("1010")) {
			s = p.getString(R.string.adddevice_answ_1010);
		}
		return (s);
	}

	public static String TranslateConfirmServerCode(Context p, String data) {
		String s = "";
		if (data.equalsIgnoreCase("1000")) {
			s = p.getString(R.string.server_confirm_answ_1000);
		}
		if (data.equalsIgnoreCase("1001")) {
			s = p.getString(R.string.server_confirm_answ_1001);
		}
		if (data.equalsIgnoreCase("1002")) {
			s = p.getString(R.string.server_confirm_answ_1002);
		}
		if (data.equalsIgnoreCase("1003")) {
			s = p.getString(R.string.server_confirm_answ_1003);
		}
		if (data.equalsIgnoreCase("1004")) {
			s = p.getString(R.string.server_confirm_answ_1004);
		}
		return (s);
	}

	/**
	 * There is no 1000 entry, so a "1000" answer maps to "". The 1103 and 1105 answers select the
	 * IMEI-related login messages.
	 */
	public static String TranslateConfirmLoginCode(Context p, String data) {
		String s = "";
		if (data.equalsIgnoreCase("1001")) {
			s = p.getString(R.string.login_confirm_answ_1001);
		}
		if (data.equalsIgnoreCase("1002")) {
			s = p.getString(R.string.login_confirm_answ_1002);
		}
		if (data.equalsIgnoreCase("1003")) {
			s = p.getString(R.string.login_confirm_answ_1003);
		}
		if (data.equalsIgnoreCase("1004")) {
			s = p.getString(R.string.login_confirm_answ_1004);
		}
		if (data.equalsIgnoreCase("1103")) {
			s = p.getString(R.string.login_incorrect_imei);
		}
		if (data.equalsIgnoreCase("1105")) {
			s = p.getString(R.string.login_disabled_imei);
		}
		if (data.equals("")) {
			s = p.getString(R.string.login_confirm_answ_empty);
		}
		return (s);
	}

	/**
	 * Returns the language index that callers should treat as current. A stored "3" applies
	 * Spanish and returns 3. A stored "0", a negative value or text such as "abc" falls back to
	 * system-language detection, which also overwrites the preference. A stored value above 4 (say
	 * "7") is returned as 7 but applies English, because setLocale sends unknown indexes to "en".
	 */
	public static int initLocale(Activity activity) {
		int lang = 1;
		// The preference is fetched twice; the "1" default in the second read never applies
		// because contains() has already confirmed the key exists.
		if (PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).contains("pref_language")) {
			try {
				int curlang = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("pref_language", "1")).intValue();
				if (curlang > 0) {
					setLocale(activity, curlang);
					lang = curlang;
				} else {
					lang = setDefaultLocale(activity);
				}
			} catch (NumberFormatException er) {
				lang = setDefaultLocale(activity);
			}

		} else {
			lang = setDefaultLocale(activity);
		}
		return (lang);
	}

	@SuppressWarnings("deprecation")
	public static void setLocale(Activity activity, int index) {
		String lang = "en";
		Locale locale = null;
		switch (index) {
		case 1:
			lang = "en";
			break;
		case 2:
			lang = "ru";
			break;
		case 3:
			lang = "es";
			break;
		case 4:
			lang = "et";
			break;
		default:
			lang = "en";
			break;
		}
		locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
	}

	@SuppressWarnings("deprecation")
	public static int setDefaultLocale(Activity activity) {
		int lang = 1;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String l = "";
		// From API 24 the configuration keeps a locale list, and the first entry is the user's top
		// choice; older releases expose only the single locale field.
		if (Build.VERSION.SDK_INT >= 24) {
			l = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
		} else {
			l = Resources.getSystem().getConfiguration().locale.getLanguage();
		}
		String lcode = "en";
		if (l.equals("ru") || l.equals("be") || l.equals("uk")) {
			lang = 2;
			lcode = "ru";
			Logger.v("SetDefaultLocale", "Value rus", false);
		} else if (l.equals("es")) {
			lang = 3;
			lcode = "es";
			Logger.v("SetDefaultLocale", "Value spain", false);
		} else if (l.equals("et")) {
			lang = 4;
			lcode = "et";
			Logger.v("SetDefaultLocale", "Value estonian", false);
		} else {
			lang = 1;
			lcode = "en";
			Logger.v("SetDefaultLocale", "Value en", false);
		}
		// commit() writes synchronously, so the stored language is on disk before this method
		// returns and applies the locale.
		prefs.edit().putString("pref_language", String.valueOf(lang)).commit();
		Locale locale = new Locale(lcode);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());

		return (lang);
	}

	/**
	 * Only reads the preference and never changes any locale. An absent or unparsable value counts
	 * as 1 and gives "en", while a numeric index outside 1 to 4 gives an empty string. Callers
	 * pass the result as a language code, for example as the third argument of TaskAccountInfo.
	 */
	public static String getCurrentLocale(Context activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int lang = 1;
		String l = "";
		try {
			lang = Integer.valueOf(prefs.getString("pref_language", "1"));
		} catch (NumberFormatException err) {
			lang = 1;
		}
		switch (lang) {
		case 1:
			l = "en";
			break;
		case 2:
			l = "ru";
			break;
		case 3:
			l = "es";
			break;
		case 4:
			l = "et";
			break;
		default:
			l = "";
			break;
		}
		return (l);
	}

	/**
	 * Mutable holder for account values. Numbers default to 0 and strings to "", so an instance
	 * built before any server data is filled reads as zeros and empty text rather than nulls.
	 */
	public static class Account {
		private int		result		= 0;
		private int		tarfree		= 0;
		private int		tarid		= 0;
		private double	tarcost		= 0.0;
		private String	tarname		= "";
		private double	balance		= 0.0;
		private String	vlt			= "";
		private String	cc			= "";
		private String	rst			= "";
		private int		cdev		= 0;
		private int		checkimei	= 0;
		private String	apppass		= "";
		private double	tarpay		= 0.0;

		/**
		 * @return the tarpay
		 */
		public double getTarpay() {
			return tarpay;
		}

		/**
		 * @param tarpay
		 *            the tarpay to set
		 */
		public void setTarpay(double tarpay) {
			this.tarpay = tarpay;
		}

		public String getApppass() {
			return apppass;
		}

		public void setApppass(String apppass) {
			this.apppass = apppass;
		}

		public int getResult() {
			return result;
		}

		public void setResult(int result) {
			this.result = result;
		}

		public int getTarfree() {
			return tarfree;
		}

		public void setTarfree(int tarfree) {
			this.tarfree = tarfree;
		}

		public int getTarid() {
			return tarid;
		}

		public void setTarid(int tarid) {
			this.tarid = tarid;
		}

		public double getTarcost() {
			return tarcost;
		}

		public void setTarcost(double tarcost) {
			this.tarcost = tarcost;
		}

		public String getTarname() {
			return tarname;
		}

		public void setTarname(String tarname) {
			this.tarname = tarname;
		}

		public double getBalance() {
			return balance;
		}

		public void setBalance(double balance) {
			this.balance = balance;
		}

		public String getVlt() {
			return vlt;
		}

		public void setVlt(String vlt) {
			this.vlt = vlt;
		}

		/**
		 * The country getter and setter are backed by the field named cc, so Gson in clone()
		 * writes this value under the key "cc", not "country".
		 */
		public String getCountry() {
			return cc;
		}

		public void setCountry(String country) {
			this.cc = country;
		}

		public String getRst() {
			return rst;
		}

		public void setRst(String rst) {
			this.rst = rst;
		}

		public int getCdev() {
			return cdev;
		}

		public void setCdev(int cdev) {
			this.cdev = cdev;
		}

		public int getCheckimei() {
			return checkimei;
		}

		public void setCheckimei(int checkimei) {
			this.checkimei = checkimei;
		}

		@Override
		public Account clone() {
			Account ac;
			Gson gson = new Gson();
			String data = gson.toJson(this);
			ac = gson.fromJson(data, Account.class);
			return (ac);
		}

		/**
		 * Always prints two decimals with a dot separator, whatever the current locale. For
		 * example, 3.456 becomes "3.46" and 1234.5 becomes "1234.50", with no grouping separator
		 * because the pattern has none. Other symbols still come from the default locale that
		 * setLocale may have changed.
		 */
		public static String format(double value) {
			DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
			symbols.setDecimalSeparator('.');
			DecimalFormat f = new DecimalFormat("0.00", symbols);
			return (f.format(value));
		}
	}

	/**
	 * Expects execute(login, password, languageCode[, imei]), with the imei read only in the build
	 * whose package name has the tracker substring. The raw answer from the info endpoint goes to
	 * delegate on the main thread. When delegate is null, the answer is dropped.
	 */
	public static class TaskAccountInfo extends AsyncTask<String, Void, String> {

		private final Context			context;
		private String					login;
		private String					password;
		private String					locale;
		private String					imei		= "";
		public CheckLoginTaskComplete	delegate	= null;

		public TaskAccountInfo(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... data) {
			String l = "";
			try {
				// If fewer arguments are passed, the IndexOutOfBoundsException is swallowed.
				// Fields assigned before the missing index keep their values and the rest stay
				// null, so the request still goes out with whatever was read.
				if (data.length > 0) {
					login = data[0];
					password = data[1];
					locale = data[2];
					if (context.getPackageName().contains("realtimetracker")) {
						imei = data[3];
					}
				}
			} catch (IndexOutOfBoundsException er) {
			}
			String pass = CustomTools.getMD5String(password);
			// Registration check done first in this build. A reg_state of 0 or below, or no stored
			// value at all (default -1), triggers a confirm request with the same credentials
			// before the info request.
			if (context.getPackageName().contains("realtimetracker")) {
				Map<String, String> regParameters;
				regParameters = new HashMap<String, String>();
				regParameters.put("username", login);
				regParameters.put("passmd", pass);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// Reset the registration state when the server answers 1001
				if (prefs.getInt("reg_state", -1) <= 0) {
					if (HttpTools.get_https_post_response(context, WebApi.getRegConfirmPhpPath(context), regParameters).equalsIgnoreCase("1001")) {
						prefs.edit().putInt("reg_state", 0).commit();
					}
				}
			}
			Map<String, String> parameters;
			parameters = new HashMap<String, String>();
			parameters.put("login", login);
			parameters.put("passmd", pass);
			parameters.put("lang", locale);
			// The "app" parameter tells the server which client is calling. A package name
			// matching neither substring sends no "app" key at all.
			if (context.getPackageName().contains("rtt.viewer")) {
				parameters.put("app", "mda");
			}
			if (context.getPackageName().contains("realtimetracker")) {
				parameters.put("app", "rtt");
				// An empty imei, either the default "" or an empty fourth argument, leaves the key
				// out instead of sending a blank value.
				if (imei.length() != 0) {
					parameters.put("imei", imei);
				}
			}

			l = HttpTools.get_https_post_response(context, WebApi.getRttInfoPhpPath(context), parameters);

			return l;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (delegate != null) {
				delegate.checkLoginProcessFinish(result);
			}

		}

	}

	/**
	 * Expects execute(hostname, user, password). The server's answer code becomes a localized
	 * toast through TranslateConfirmServerCode, so an unknown code shows an empty toast.
	 */
	public static class TaskConfirmServer extends AsyncTask<String, Void, String> {

		private final Context	context;
		private String			hostname;
		private String			user;
		private String			password;

		public TaskConfirmServer(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... data) {
			String l = "";
			try {
				if (data.length > 0) {
					hostname = data[0];
					user = data[1];
					password = data[2];
				}
			} catch (IndexOutOfBoundsException er) {
			}
			String pass = CustomTools.getMD5String(password);
			Map<String, String> parameters;
			parameters = new HashMap<String, String>();
			parameters.put("hostname", hostname);
			parameters.put("username", user);
			parameters.put("passmd", pass);

			l = HttpTools.get_https_post_response(context, WebApi.getCheckServerPhpPath(context), parameters);

			return l;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onPostExecute runs on the main thread, which the toast call needs.
			if (result != null) {
				CustomTools.ShowToast(context, TranslateConfirmServerCode(context, result));
			}

		}

	}

	/**
	 * Expects execute(login, password). The three constructors only differ in the firstLogin flag
	 * and an extra password sent as "gapass". Both extras are used only in the viewer build.
	 */
	public static class TaskLoginConfirm extends AsyncTask<String, Void, String> {

		private final Context			context;
		private String					login;
		private String					password;
		public CheckLoginTaskComplete	delegate		= null;
		private boolean					firstLogin		= false;
		private String					gaPassword		= "";

		public TaskLoginConfirm(Context context) {
			this.context = context;
		}

		public TaskLoginConfirm(Context context, boolean firstLogin) {
			this.context = context;
			this.firstLogin = firstLogin;
		}

		public TaskLoginConfirm(Context context, boolean firstLogin, String garegpass) {
			this.context = context;
			this.firstLogin = firstLogin;
			this.gaPassword = garegpass;
		}

		@Override
		protected String doInBackground(String... data) {
			String l = "";
			Logger.d("TaskLoginConfirm", "Task start.", false);
			try {
				if (data.length > 0) {
					login = data[0];
					password = data[1];
				}
			} catch (IndexOutOfBoundsException er) {
			}
			// The password goes out only as its MD5 hash under "passmd", the same key the other
			// tasks use.
			String pass = CustomTools.getMD5String(password);
			Map<String, String> parameters;
			parameters = new HashMap<String, String>();
			parameters.put("login", login);
			parameters.put("passmd", pass);
			// tgst tells the server which client build is calling, and tgsv is sent as "12" by
			// every build. If the package name matches none of the substrings, both keys are left
			// out.
			if (context.getPackageName().contains("LiveGPSTracker")) {
				parameters.put("tgst", "lgta");
				parameters.put("tgsv", "12");
			}
			if (context.getPackageName().contains("rtt.viewer")) {
				parameters.put("tgst", "mda");
				parameters.put("tgsv", "12");
				if (firstLogin) {
					parameters.put("firstlogin", "1");
				}
				if (gaPassword.length() != 0) {
					parameters.put("gapass", gaPassword);
				}
			}

			if (context.getPackageName().contains("realtimetracker")) {
				parameters.put("tgst", "rtt");
				parameters.put("tgsv", "12");
			}

			// appid is the ANDROID_ID from getDeviceId, or its "err_" fallback text when the
			// system gives no ID, so this key is never empty.
			parameters.put("appid", getDeviceId(context));

			l = HttpTools.get_https_post_response(context, WebApi.getCheckUserPhpPath(context), parameters);

			return l;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * A non-null answer goes to delegate, so delegate must be set before execute whenever an
		 * answer can arrive.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				delegate.checkLoginProcessFinish(result);
			}
			Logger.d("TaskLoginConfirm", "Task finish.", false);

		}

	}

	/**
	 * Sends a device registration request with the fixed device type "6". Expects execute(login,
	 * password, imei, payState[, "check" or "nocheck"]). The constructor chosen sets the delivery
	 * rule in onPostExecute, and delegate must be set in either case.
	 */
	public static class TaskAddDevice extends AsyncTask<String, Void, String> {

		private final Context		context;
		private String				login, password, imei, pay_state;
		public AsyncTaskComplete	delegate				= null;
		private boolean				isServiceRun;
		private boolean				checkImei				= false;
		/**
		 * A weak reference lets the activity be garbage collected while the request is in flight;
		 * onPostExecute then finds null and skips the delegate.
		 */
		private WeakReference<Activity>	mainActivityWeakRef	= null;

		public TaskAddDevice(Context context) {
			this.context = context;
			this.isServiceRun = true;
		}

		public TaskAddDevice(Context context, Activity mainActivity) {
			this.context = context;
			this.isServiceRun = false;
			mainActivityWeakRef = new WeakReference<Activity>(mainActivity);
		}

		@Override
		protected String doInBackground(String... data) {
			String l = "";
			try {
				if (data.length > 0) {
					login = data[0];
					password = data[1];
					imei = data[2];
					pay_state = data[3];
					// In the tracker build a fifth argument is read. A missing one throws
					// IndexOutOfBoundsException, which the catch below absorbs, and a null or
					// empty one leaves checkImei false.
					if (context.getPackageName().contains("realtimetracker")) {
						if ((data[4] != null) && (data[4].length() != 0)) {
							if (data[4].equals("check")) {
								checkImei = true;
							} else {
								checkImei = false;
							}
						}
					}
				}
			} catch (IndexOutOfBoundsException er) {
			}
			String pass = CustomTools.getMD5String(password);
			Map<String, String> parameters;
			parameters = new HashMap<String, String>();
			// In the tracker build an empty login means a device-only registration, so no
			// credentials are sent. Other builds always send both keys.
			if (context.getPackageName().contains("realtimetracker")) {
				if (login.length() != 0) {
					parameters.put("username", login);
					parameters.put("passmd", pass);
				}
			} else {
				parameters.put("username", login);
				parameters.put("passmd", pass);
			}
			parameters.put("dev", "6");
			parameters.put("imei", imei);
			parameters.put("pay", pay_state);
			if (context.getPackageName().contains("realtimetracker")) {
				// The checkimei action is added only when the check was requested and an imei is
				// present, so "check" with an empty imei sends a plain registration.
				if (checkImei) {
					if (imei.length() != 0) {
						parameters.put("action", "checkimei");
					}
				}
			}
			l = HttpTools.get_https_post_response(context, WebApi.getRegDevicePhpPath(context), parameters);

			return l;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * The activity constructor sets isServiceRun false and the context-only constructor sets
		 * it true, so at most one branch below delivers. In activity mode the answer is dropped
		 * when the activity is gone or finishing, which keeps the callback from touching a dying
		 * UI.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mainActivityWeakRef != null) {
				if ((mainActivityWeakRef.get() != null) && (!mainActivityWeakRef.get().isFinishing())) {
					delegate.processFinish(result);
				}
			}
			if (isServiceRun) {
				delegate.processFinish(result);
			}

		}

	}

	/**
	 * Takes the code as an int, unlike the Translate methods. Any code without its own case goes
	 * to the generic network-error message, including the gaps 1013 to 1015 and 1020 to 1032. For
	 * example, 1014 yields adddevice_network_error.
	 */
	public static String getTparamError(Context context, int error) {
		String errorStr = "";
		switch (error) {
		case 1001:
			errorStr = context.getString(R.string.tracker_error_1001);
			break;
		case 1002:
			errorStr = context.getString(R.string.tracker_error_1002);
			break;
		case 1003:
			errorStr = context.getString(R.string.tracker_error_1003);
			break;
		case 1004:
			errorStr = context.getString(R.string.tracker_error_1004);
			break;
		case 1005:
			errorStr = context.getString(R.string.tracker_error_1005);
			break;
		case 1006:
			errorStr = context.getString(R.string.tracker_error_1006);
			break;
		case 1007:
			errorStr = context.getString(R.string.tracker_error_1007);
			break;
		case 1008:
			errorStr = context.getString(R.string.tracker_error_1008);
			break;
		case 1009:
			errorStr = context.getString(R.string.tracker_error_1009);
			break;
		case 1010:
			errorStr = context.getString(R.string.tracker_error_1010);
			break;
		case 1011:
			errorStr = context.getString(R.string.tracker_error_1011);
			break;
		case 1012:
			errorStr = context.getString(R.string.tracker_error_1012);
			break;
		case 1016:
			errorStr = context.getString(R.string.tracker_error_1016);
			break;
		case 1017:
			errorStr = context.getString(R.string.tracker_error_1017);
			break;
		case 1018:
			errorStr = context.getString(R.string.tracker_error_1018);
			break;
		case 1019:
			errorStr = context.getString(R.string.tracker_error_1019);
			break;
		case 1033:
			errorStr = context.getString(R.string.tracker_error_1033);
			break;
		case 1034:
			errorStr = context.getString(R.string.tracker_error_1034);
			break;
		case 1035:
			errorStr = context.getString(R.string.tracker_error_1035);
			break;
		case 1036:
			errorStr = context.getString(R.string.tracker_error_1036);
			break;
		default:
			errorStr = context.getString(R.string.adddevice_network_error);
			break;
		}
		return (errorStr);
	}

	/**
	 * Returns the telephony device ID when the device has telephony and READ_PHONE_STATE is
	 * granted. Otherwise, if Wi-Fi is connected, it returns the Wi-Fi MAC address with colons
	 * removed, so "0A:1B:2C:3D:4E:5F" becomes "0A1B2C3D4E5F". With neither it returns "".
	 */
	public static String getImei(Context context) {
		String imei = "";
		try {
			// If device have phone
			if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && CustomTools.check_permission(context, Manifest.permission.READ_PHONE_STATE)) {
				TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// The telephony manager may return null here, so the result can be null instead of
				// "".
				imei = manager.getDeviceId();
			} else { // if device without phone module
				if (checkWifiOnAndConnected(context)) {
					WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
					imei = wifiInfo.getMacAddress();
					// A null MAC address throws a NullPointerException, which the catch below
					// turns into an empty result.
					imei = imei.replaceAll(":", "");
				}
			}

		} catch (java.lang.NullPointerException er) {
		}

		return (imei);
	}

	/**
	 * A connection requires both an enabled adapter and association with an access point; having
	 * the adapter on while not joined to a network counts as disconnected.
	 */
	public static boolean checkWifiOnAndConnected(Context context) {
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

			// WifiInfo reports network ID -1 when the adapter is not joined to any configured
			// network.
			if (wifiInfo.getNetworkId() == -1) {
				return false; // Not connected to an access point
			}
			return true; // Connected to an access point
		} else {
			return false; // Wi-Fi adapter is OFF
		}
	}

	/**
	 * Never returns null or empty. When ANDROID_ID is missing, it builds an "err_" text from
	 * manufacturer, model and release, shaped like "err_<maker> <model>_Android <release>", so the
	 * server can see the device had no system ID.
	 */
	public static String getDeviceId(Context context) {
		String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if ((androidID != null) && (!androidID.isEmpty())) {
			// Only whether the ID is valid is logged, not the ID itself. Inside this branch the
			// string is never empty, so the log always says "valid".
			Logger.d("DeviceID", "Device id is " + (androidID.isEmpty() ? "empty" : "valid"), true);
			return (androidID);
		} else {
			String error = "err_" + Build.MANUFACTURER + " " + Build.MODEL + "_Android " + Build.VERSION.RELEASE;
			Logger.d("DeviceID", "Device id is null. Set error id: " + error, true);
			return (error);
		}
	}

}
