/*
 * Models a country with a code, a name, a default currency and a set of available currencies, and
 * parses these from the JSON text of a get_countries request. getCountry sends that request using
 * the stored login and the MD5 of the stored password, and returns the raw response.
 * getRequestResult reads the result field of the array's first element, and getAllCountryFromJson
 * uses it to decide whether to parse at all. Elements after the first become Country objects
 * through fromJson. A response holding only the first element yields a single Country that carries
 * just its currencies. getChangeVltError turns a result code into a localized message.
 */
package com.lib.customtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Country{
	private static final String Tag = "Country";

	public static final String PREF_COUNTRY = "pref_country";
	public static final String PREF_DOMAIN = "pref_domain";
	private String code;
	private String country;
	private String defaultCurrency;
	/**
	 * Assigned directly by the constructor and setter, so the set passed in is the same object
	 * held here; fromJson adds to the set created by the no-argument constructor.
	 */
	private Set<String> availableCurrencies;

	/**
	 * Changed only through setCurrent; nothing in this class sets it from JSON.
	 */
	private boolean current=false;

	public Country(String code, String country, String defaultCurrency, Set<String> availableCurrencies) {
		this.code = code;
		this.country = country;
		this.defaultCurrency = defaultCurrency;
		this.availableCurrencies = availableCurrencies;
		current = false;
	}

	/**
	 * Empty strings and an empty mutable set, so fromJson can fill the fields one at a time and
	 * add currencies directly.
	 */
	public Country(){
		code="";
		country="";
		defaultCurrency="";
		availableCurrencies = new HashSet<>();
		current = false;
	}

	public boolean isCurrent() {
		return current;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}

	public boolean isCurrencyAvailable(String currency){
		return availableCurrencies.contains(currency);
	}
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getDefaultCurrency() {
		return defaultCurrency;
	}

	public void setDefaultCurrency(String defaultCurrency) {
		this.defaultCurrency = defaultCurrency;
	}

	public Set<String> getAvailableCurrencies() {
		return availableCurrencies;
	}

	public void setAvailableCurrencies(Set<String> availableCurrencies) {
		this.availableCurrencies = availableCurrencies;
	}

	/**
	 * The response is a JSON array whose element 0 carries the result code. Null, blank or
	 * malformed text, or an element 0 without an int result, returns 0.
	 */
	public static int getRequestResult(String jsonText){
		int resultRequest=0;
		if (jsonText!=null && jsonText.trim().length()!=0) {
			try {
				resultRequest=new JSONArray(jsonText).getJSONObject(0).getInt("result");
			}catch (JSONException e){
				e.printStackTrace();
			}
		} 
		return resultRequest;
	}
	
	/**
	 * Reads cc from the first array element and returns an empty string on null, blank or
	 * unparsable input.
	 */
	public static String getCurrentCountry(String jsonText){
		String selc="";
		
		if (jsonText!=null && jsonText.trim().length()!=0) {
			try {
				JSONArray jsonArray=new JSONArray(jsonText);
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				selc = jsonObject.getString("cc");
			}catch (JSONException e){
				e.printStackTrace();
			}
		} 
		
		return selc;
	}
	
	public static ArrayList<Country> getAllCountryFromJson(String countryJson){
		ArrayList<Country> countries = new ArrayList<Country>();

		String tagDebug = Tag;

		Logger.v(tagDebug, "Parsing country list request from json",false);
		// The returned list is never null. A JSON error part-way through the loop keeps the
		// countries already added, and other failures leave the list empty.
		if (countryJson!=null && countryJson.trim().length()!=0) {
			try {
				int errorCode = getRequestResult(countryJson);
				int countOfCountry = 0;
				// Only result 1000 is parsed. Any other code, including 0 from an unreadable
				// element 0, is only logged.
				if (errorCode == 1000){
					JSONArray jsonArray=new JSONArray(countryJson);
					// Example: [{result:1000},{A},{B}] runs i=1..2 and keeps A and B if both are
					// complete; element 0 is skipped because it holds the result.
					if (jsonArray.length() > 1) {
						for (int i = 1; i < jsonArray.length(); i++) {
							Country ctry = fromJson(jsonArray.getString(i));
							if (ctry != null) {
								countries.add(ctry);
								// Incomplete entries are dropped, so the logged count is the
								// number kept, not the array length minus one.
								countOfCountry++;
							}
						}
					} else {
						// With no country elements, element 0 itself must carry defvlt and vlt; if
						// either is missing a JSONException is thrown and caught below. The
						// resulting Country has empty code and name, and the log still reports a
						// count of 0.
						JSONArray allDataJsonArray = new JSONArray(countryJson);
						JSONObject jsonObject = allDataJsonArray.getJSONObject(0);
						String defVlt = jsonObject.getString("defvlt");
						JSONArray availableVlt = jsonObject.getJSONArray("vlt");
						Set<String> currencies = new HashSet<>();
						for (int i = 0; i < availableVlt.length(); i++){
							currencies.add(availableVlt.getString(i));
						}
						Country ctry = new Country();
						ctry.setDefaultCurrency(defVlt);
						ctry.setAvailableCurrencies(currencies);
						countries.add(ctry);
					}
					Logger.v(tagDebug, "Parsing country list request completed. Count of country ".concat(String.valueOf(countOfCountry)), false);
				} else {
					Logger.v(tagDebug, "Parsing country list request error. Request error code ".concat(String.valueOf(errorCode)), false);
				}
			} catch (JSONException e){
				e.printStackTrace();
				Logger.v(tagDebug, "Parsing country list request error. Json error " + e.getMessage(), false);
			}
		}else {
			Logger.v(tagDebug, "Parsing country list request error. Request is empty or null",false);
		}
		
		return countries;
	}
	
	/**
	 * Returns a Country only when code, country, defvlt and vlt are all present. Otherwise, or on
	 * null, blank or malformed text, it returns null. isNull is true both for an absent key and
	 * for a JSON null value.
	 */
	public static Country fromJson(String jsonText){
		String tagDebug = Tag;
		if (jsonText!=null && jsonText.trim().length()!=0) {
			Country country = new Country();
			try {
				JSONObject jsonObject = new JSONObject(jsonText);
				boolean isCorrect = true;

				if (!jsonObject.isNull("code")) {
					country.setCode(jsonObject.getString("code"));
				} else {
					isCorrect = false;
				}
				if (!jsonObject.isNull("country")) {
					country.setCountry(jsonObject.getString("country"));
				} else {
					isCorrect = false;
				}
				if (!jsonObject.isNull("defvlt")) {
					country.setDefaultCurrency(jsonObject.getString("defvlt"));
				} else {
					isCorrect = false;
				}
				if (!jsonObject.isNull("vlt")) {
					JSONArray currencies = jsonObject.getJSONArray("vlt");
					if (currencies!=null){
						for (int i = 0; i < currencies.length(); i++) {
							country.availableCurrencies.add(currencies.getString(i));
						}
					}
				} else {
					isCorrect = false;
				}
				if (isCorrect) {
					Logger.v(tagDebug, "Converting json data of country request for country ".concat(country.country)
							.concat(" was completed"), false);
					return country;
				} else {
					Logger.v(tagDebug, "Converting json data of country request for country failure. Not all data present", false);
				}
			} catch (JSONException e) {
				Logger.v(tagDebug, "Error of converting json data of country request", false);
			}
		}
		return null;
	}

	/**
	 * Maps a result code to a string resource. Codes 1024, 1010 and 1003 pass the code as a format
	 * argument, 0 uses a message without one, and any other code gives an empty string.
	 */
	public static String getChangeVltError(Context context,int errorCode) {
		switch (errorCode) {
			case 1024:
				return context.getString(R.string.change_vlt_error_1024, String.valueOf(errorCode));
			case 1010:
				return context.getString(R.string.change_vlt_error_1010, String.valueOf(errorCode));
			case 1003:
				return context.getString(R.string.change_vlt_error_1003, String.valueOf(errorCode));
			case 0:
				return context.getString(R.string.change_vlt_error_0);
			default:
				return "";
		}
	}
	
	/**
	 * Credentials default to empty strings if they were never saved, and only the MD5 of the
	 * password is sent. hst is added only when hasHistory is true. The HttpTools response is
	 * returned unparsed, for getAllCountryFromJson to read.
	 */
	public static String getCountry(Context context,String lang,boolean hasHistory) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String login = sharedPref.getString("pref_lgt_login", "");
		String plainPassword = sharedPref.getString("pref_lgt_passwd", "");
		String md5Hex = CustomTools.getMD5String(plainPassword);				
		Map<String, String> params = new HashMap<>();
		
		params.put("username", login);
		params.put("passmd", md5Hex);
		params.put("v", "1");
		params.put("act", "get_countries");
		params.put("lang", lang);
		if (hasHistory) {
			params.put("hst", "1");
		}
		
		String  countryJsonRequest = HttpTools.get_https_post_response(context,WebApi.getParamPhpPath(context),params); 
		return countryJsonRequest;
	}
}
