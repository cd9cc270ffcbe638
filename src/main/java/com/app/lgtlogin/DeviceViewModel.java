/*
 * Backs device screens with a view model that sends account requests to the tracking server on
 * background tasks and hands the results to observers through LiveData fields. The three form
 * requests built here (addTracker, getDevicesList and setPayTracker) read the stored login and the
 * MD5 of the stored password from default shared preferences and post a parameter map over HTTPS.
 * Each task ends by setting or posting a value to its own LiveData, so observers receive a raw
 * server response, a parsed DeviceState, a country list or a status code. Some steps also write
 * back to preferences: the test tracker creation time, the country cache time and the raw country
 * list.
 */
package com.app.lgtlogin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.lgtregistration.AsyncTaskComplete;
import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceViewModel extends AndroidViewModel {

    /**
     * Fully qualified class name, used as the log tag by every Logger call in this class.
     */
    private final String Tag = getClass().getName();

    /**
     * Raw server response of the last tracker_add request, set on the main thread from
     * onPostExecute.
     */
    private final MutableLiveData<String> addDeviceResult = new MutableLiveData<>();

    public MutableLiveData<String> getAddDeviceResult() {
        return addDeviceResult;
    }

    /**
     * Outcome of getTrackerState: result holds one of the RESULT_ codes, and in the shown code
     * isTest becomes true only together with RESULT_OK.
     */
    public static class DeviceState {
        public int result;
        public boolean isTest;

        public DeviceState(int result, boolean isTest) {
            this.result = result;
            this.isTest = isTest;
        }
    }

    /**
     * RESULT_FAIL means the device list could not be fetched or read. RESULT_EPSENT means it was
     * read, but the IMEI saved under pref_imei is not a test device in it. RESULT_OK means it is.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_FAIL = 2;
    public static final int RESULT_EPSENT = 3;
    private final MutableLiveData<DeviceState> testTrackerState = new MutableLiveData<>();

    public MutableLiveData<DeviceState> getTestTrackerState() {
        return testTrackerState;
    }

    /**
     * Raw response of the tracker_enable request started by setPaymentTracker.
     */
    private final MutableLiveData<String> payData = new MutableLiveData<>();

    public MutableLiveData<String> getPayData() {
        return payData;
    }
    /**
     * Result string from the account info task, or an empty string when there is no network.
     */
    private final MutableLiveData<String> balances = new MutableLiveData<>();

    public MutableLiveData<String> getBalances() {
        return balances;
    }

    public DeviceViewModel(Application application) {
        super(application);
    }

    /**
     * Registers a tracker with the fixed model value 262, and the server's answer arrives later in
     * addDeviceResult. testDevice is sent as its decimal string.
     */
    public void regDevice(Context context, String imei, String name, int testDevice) {
        CreateTrackerTask task = new CreateTrackerTask(context, imei, 262, name, testDevice);
        task.execute();
    }

    /**
     * Holds the request arguments so the network call runs off the main thread in doInBackground,
     * while onPostExecute publishes on the main thread with setValue.
     */
    private class CreateTrackerTask extends AsyncTask<Void, Void, String> {
        private final Context context;
        private final String imei;
        private final int model;
        private final int testdevice;
        private final String name;
        private String addResult;

        public CreateTrackerTask(Context context, String imei, int model, String name, int testdevice) {
            this.context = context;
            this.model = model;
            this.name = name;
            this.testdevice = testdevice;
            this.imei = imei;
        }

        @Override
        protected String doInBackground(Void... voids) {
            Logger.i(Tag, "Save tracker task started", true);
            addResult = addTracker(context, imei, model, name, testdevice);
            return addResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Logger.i(Tag, "Save tracker task result: " + result, true);
            addDeviceResult.setValue(result);
        }
    }

    /**
     * Builds the tracker_add form (API version "1") from the stored credentials and the given
     * device data. It returns whatever HttpTools answers, unparsed. The call blocks until the
     * response is in, which is why regDevice runs it from doInBackground.
     */
    public static String addTracker(Context context, String imei, int model, String name, int testdevice) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String username = preferences.getString("pref_lgt_login", "");
        String password = preferences.getString("pref_lgt_passwd", "");
        // The password itself never goes into the form, only its MD5 string under passmd.
        String passmd = CustomTools.getMD5String(password);
        String version = "1";
        String act = "tracker_add";

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("passmd", passmd);
        params.put("v", version);
        params.put("act", act);
        params.put("imei", imei);
        params.put("model", String.valueOf(model));
        params.put("name", name);
        params.put("testdevice", String.valueOf(testdevice));

        String result = HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
        return result;
    }

    /**
     * Checks whether the IMEI saved under pref_imei is a test device in the account's device list,
     * then posts a DeviceState to testTrackerState.
     */
    public void getTrackerState() {
        new AsyncTask<Void, Void, Void>() {
            private SharedPreferences preferences;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Preferences are fetched in onPreExecute on the main thread and then read from
                // doInBackground.
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
            }

            @Override
            protected Void doInBackground(Void... voids) {

                // Starts as RESULT_FAIL, so a null or empty response, a JSONException or a result
                // other than "ok" all end as failure.
                int result = RESULT_FAIL;
                boolean isTest = false;
                Logger.v(Tag, "Get devices list from server", false);
                String response = getDevicesList(DeviceViewModel.this.getApplication().getApplicationContext());
                if (response != null && response.length() != 0) try {
                    JSONObject obj = new JSONObject(response);
                    String res = obj.getString("result");
                    if (res.equalsIgnoreCase("ok")) {
                        JSONArray arr = obj.getJSONArray("Data");
                        // once the list is read, the device counts as absent until a test device is found
                        result = RESULT_EPSENT;
                        // Scans the entries in order. A matching IMEI whose testdev is missing,
                        // empty, non-numeric or not 1 does not stop the loop, so a later entry
                        // with the same IMEI can still match. For example, testdev "0" leaves
                        // RESULT_EPSENT unless another entry for that IMEI has testdev "1".
                        for(int i = 0; i < arr.length(); i++) {
                            JSONObject dataobj = arr.getJSONObject(i);
                            if (dataobj != null && !dataobj.isNull("imei")) {
                                String imei = dataobj.getString("imei");
                                if (imei.equals(preferences.getString("pref_imei", ""))) {
                                    Logger.v(Tag, "Device " + imei + " was found.", false);
                                    if (!dataobj.isNull("testdev")) {
                                        String testdev = dataobj.getString("testdev");
                                        if (testdev != null && testdev.length() != 0)
                                            try {
                                                int test = Integer.parseInt(testdev);
                                                if (test == 1) {
                                                    isTest = true;
                                                    // The creation time is taken from the server only
                                                    // once. While the stored value is 0, dt is parsed
                                                    // and saved, and later checks keep the stored value.
                                                    if (preferences.getLong("test_tracker_created", 0) == 0) {
                                                        Logger.v(Tag, "Test date value is 0. Set from request for device.", false);
                                                        if (!dataobj.isNull("dt")) {
                                                            String dt = dataobj.getString("dt");

                                                            // Parses dt as a local date and time in the device's
                                                            // default time zone, giving milliseconds since the
                                                            // epoch. If dt cannot be parsed, the error is
                                                            // printed, the preference stays 0 and the result is
                                                            // still RESULT_OK.
                                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                            try {
                                                                Date date = dateFormat.parse(dt);
                                                                long daten = date.getTime();
                                                                // commit writes synchronously, which is acceptable
                                                                // here because this runs on the background thread.
                                                                preferences.edit()
                                                                        .putLong("test_tracker_created", daten)
                                                                        .commit();
                                                                Logger.v(Tag, "Test date set to " + daten, false);
                                                            } catch (ParseException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                    result = RESULT_OK;
                                                    break;
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException part way through the list keeps the result reached so far,
                    // so it can end as RESULT_EPSENT rather than RESULT_FAIL.
                    e.printStackTrace();
                }
                // Uses postValue because this runs on the background thread, and one state is
                // posted per call whatever the outcome.
                testTrackerState.postValue(new DeviceState(result, isTest));
                return null;
            }
        }.execute();
    }

    /**
     * Fetches the account's device list from the view-device endpoint with API version "3" and app
     * "mda". It blocks, so getTrackerState calls it from doInBackground.
     */
    private static String getDevicesList(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String username = preferences.getString("pref_lgt_login", "");
        String password = preferences.getString("pref_lgt_passwd", "");
        String passmd = CustomTools.getMD5String(password);
        String version = "3";
        String app = "mda";

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("passmd", passmd);
        params.put("v", version);
        params.put("app", app);
        String response = HttpTools.get_https_post_response(context, WebApi.getViewDevicePhpPath(context), params);
        return response;
    }

    /**
     * Enables paid tracking for the stored IMEI, and the raw response lands in payData.
     */
    public void setPaymentTracker(Context context) {
        PayTrackerTask task = new PayTrackerTask(context);
        task.execute();
    }

    private class PayTrackerTask extends AsyncTask<Void, Void, Void> {

        private final Context context;
        private final SharedPreferences preferences;
        private final String imei;
        private final String lang;

        /**
         * The IMEI and locale are read when the task is built, on the caller's thread, so a change
         * to pref_imei after setPaymentTracker returns does not affect this request.
         */
        public PayTrackerTask(Context context) {
            this.context = context;
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
            this.imei = preferences.getString("pref_imei", "");
            this.lang = Connection.getCurrentLocale(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String result = setPayTracker(context, imei, lang);
            payData.postValue(result);
            return null;
        }
    }

    /**
     * Builds tracker_enable with notfree "1", API version "1" and the given language, and posts it
     * to the same parameter endpoint as addTracker. It blocks until the response arrives.
     */
    public static String setPayTracker(Context context, String imei, String lang) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String username = preferences.getString("pref_lgt_login", "");
        String password = preferences.getString("pref_lgt_passwd", "");
        String passmd = CustomTools.getMD5String(password);
        String v = "1";
        String act = "tracker_enable";
        String notfree = "1";

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("passmd", passmd);
        params.put("v", v);
        params.put("act", act);
        params.put("imei", imei);
        params.put("notfree", notfree);
        params.put("lang", lang);
        String response = HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
        return response;
    }

    /**
     * Fetches account info through Connection.TaskAccountInfo using the credentials passed in, not
     * the stored ones, and reports the answer through balances.
     */
    public void loadAccountBalance(String username, String password) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
        String accountData = preferences
                .getString("last_req_" + preferences.getString("pref_lgt_login", ""), "");
        if (accountData != null && accountData.length() != 0) {
            Connection.Account account = new Gson().fromJson(accountData, Connection.Account.class);
        }
        // With no connection, balances is set to an empty string at once, so observers still
        // receive a value.
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
            Connection.TaskAccountInfo task = new Connection.TaskAccountInfo(getApplication().getApplicationContext());
            task.delegate = new CheckLoginTaskComplete() {
                @Override
                public void checkLoginProcessFinish(String result) {
                    balances.setValue(result);
                }
            };
            final String imei = preferences.getString("pref_imei", "");
            // Arguments are passed in this order: username, password, the fixed locale "ru" and
            // the stored IMEI.
            task.execute(username, password, "ru", imei);
        }
        else {
            balances.setValue("");
        }
    }

    public MutableLiveData<Intent> getReceiverAction() {
        return receiverAction;
    }

    private final MutableLiveData<Intent> receiverAction = new MutableLiveData<>();

    private final MutableLiveData<Boolean> validImeiState = new MutableLiveData<>();

    public MutableLiveData<Boolean> getValidImeiState() {
        return validImeiState;
    }

    private final MutableLiveData<Boolean> mapVisible = new MutableLiveData<>();

    public MutableLiveData<Boolean> getMapVisible() {
        return mapVisible;
    }

    private final MutableLiveData<ArrayList<Country>> countryList = new MutableLiveData<>();

    public MutableLiveData<ArrayList<Country>> getCountryList() {
        return countryList;
    }

    /**
     * Loads the country list for the current locale off the main thread. isArnavi4 is forwarded
     * unchanged to Country.getCountry.
     */
    public void loadCountries(boolean isArnavi4) {
        GetCountryTask task = new GetCountryTask(isArnavi4);
        task.execute();
    }

    /**
     * Receives the request result code only when it differs from 1000. Success is reported through
     * countryList instead.
     */
    private final MutableLiveData<Integer> countryLoadResult = new MutableLiveData<>();

    public MutableLiveData<Integer> getCountryLoadResult() {
        return countryLoadResult;
    }

    private class GetCountryTask extends AsyncTask<Void, Void, Void> {
        private final boolean isArnavi4;

        public GetCountryTask(boolean isArnavi4) {
            this.isArnavi4 = isArnavi4;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String response = Country.getCountry(getApplication().getApplicationContext(), Connection.getCurrentLocale(getApplication().getApplicationContext()), isArnavi4);
            Logger.d(Tag, "Get country list request result: " + response, false);
            int result = Country.getRequestResult(response);
            // Only code 1000 is treated as success. The first country whose code equals the
            // server's current country code is flagged current, and if that code is null or empty,
            // none is.
            if (result == 1000) {
                ArrayList<Country> countries = Country.getAllCountryFromJson(response);
                String current_country_code = Country.getCurrentCountry(response);
                if (countries != null) {
                    if (current_country_code != null && current_country_code.length() != 0) {
                        for (Country country : countries) {
                            if (country.getCode().equals(current_country_code)) {
                                country.setCurrent(true);
                                break;
                            }
                        }
                    }
                    // The cache time is stamped only when a list was built, and it uses wall-clock
                    // milliseconds.
                    countryList.postValue(countries);
                    PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).edit()
                            .putLong("country_cache_time", System.currentTimeMillis()).commit();
                    Logger.v(Tag, "Load currency from server completed. Result: " + result + " size: " + countries.size(), false);
                } else {
                    Logger.v(Tag, "Load currency from server completed. Result: " + result + " List is null", false);
                }
                // The raw response is stored under COUNTRY_LIST whenever the code is 1000, even
                // when no list could be built from it.
                PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).edit()
                        .putString(COUNTRY_LIST, response).commit();
            } else {
                Logger.v(Tag, "Load currency from server completed. Result: " + result, false);
                countryLoadResult.postValue(result);
            }
            return null;
        }
    }

    /**
     * Result of checkImei: the saved IMEI, the server's answer to the check, or
     * NO_INTERNER_REQUEST.
     */
    private final MutableLiveData<String> checkImei = new MutableLiveData<>();

    public MutableLiveData<String> getCheckImei() {
        return checkImei;
    }

    /**
     * savedImei must not be null because its length is read first. A non-empty savedImei is echoed
     * back at once with no request. If savedImei is empty and the device is online but imei is
     * empty, the task is built but never run, and nothing is published.
     */
    public void checkImei(Activity activity, String imei, String savedImei) {
        if (savedImei.length() == 0) {
            if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
                final Connection.TaskAddDevice registration = new Connection.TaskAddDevice(activity, activity);
                registration.delegate = new AsyncTaskComplete() {
                    @Override
                    public void processFinish(String result) {
                        checkImei.setValue(result);
                    }
                };

                if (!imei.equals("")) {
                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
                    final String username = preferences.getString("pref_lgt_login", "");
                    final String password = preferences.getString("pref_lgt_passwd", "");
                    final String apiver = "1";
                    final String operation = "check";

                    // Positional arguments: the stored login, the stored password, the IMEI, API
                    // version "1" and operation "check".
                    registration.execute(username, password, imei, apiver, operation);
                }
            } else {
                checkImei.setValue(NO_INTERNER_REQUEST);
            }
        }
        else {
            checkImei.setValue(savedImei);
        }
    }

    /**
     * COUNTRY_LIST is the preference key for the raw country response. NO_INTERNER_REQUEST, the
     * string "1", is what checkImei publishes when there is no network connection.
     */
    public static final String COUNTRY_LIST = "country_list";
    public static final String NO_INTERNER_REQUEST = "1";
}
