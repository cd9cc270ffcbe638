/*
 * Runs the two network calls of password restore off the main thread and reports them through one
 * LiveData. Each public call starts an AsyncTask whose background step builds a form map, posts it
 * over HTTPS to the WebApi parameter script and wraps the answer. A non-empty answer becomes
 * CompleteRequest, and an empty or null one becomes ErrorRequest with empty data, both tagged with
 * the action constant. The observer tells the two calls apart only by that action field.
 */
package com.app.restorepass;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class RestoreViewModel extends AndroidViewModel {

    public static final int ACTION_GET_CODE = 1;
    public static final int ACTION_SET_PASSWORD = 2;

    /**
     * Base result; action is ACTION_GET_CODE or ACTION_SET_PASSWORD and data is the raw server
     * answer.
     */
    public static class RequestResult {
        public int action;
        public String data;

        public RequestResult(int action, String data) {
            this.action = action;
            this.data = data;
        }
    }

    /**
     * Inner (non-static) subclasses let observers branch with instanceof; each instance holds a
     * reference to this view model.
     */
    public class CompleteRequest extends RequestResult {

        public CompleteRequest(int action, String data) {
            super(action, data);
        }
    }

    public class ErrorRequest extends RequestResult {

        public ErrorRequest(int action, String data) {
            super(action, data);
        }
    }

    private final String Tag = getClass().getName();
    /**
     * Shared by both calls; postValue hands values to the main thread, and if two posts land
     * before it runs, only the later one is delivered.
     */
    private final MutableLiveData<RequestResult> request = new MutableLiveData<>();
    private final Context context;

    public RestoreViewModel(Application application) {
        super(application);

        // Application context, so no activity is held across configuration changes.
        context = getApplication().getApplicationContext();
    }

    public void getRequestCode(String name, String server) {
        Logger.v(Tag, "Get password code", false);

        // doInBackground runs on a worker thread, which is why the result goes through postValue
        // rather than setValue.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String result = getCode(name, server);
                if (result != null && result.length() != 0) {
                    // The answer carries the restore code, so only its arrival is logged
                    Logger.v(Tag, "Get code request answer received", false);
                    request.postValue(new CompleteRequest(ACTION_GET_CODE, result));
                } else {
                    Logger.v(Tag, "Get code request answer: null", false);
                    // Empty data marks the failure; the activity shows a generic toast for it.
                    request.postValue(new ErrorRequest(ACTION_GET_CODE, ""));
                }
                return null;
            }
        };

        task.execute();
    }

    public MutableLiveData<RequestResult> getRequest() {
        return request;
    }

    private String getCode(String name, String server) {
        SharedPreferences prefs_server = PreferenceManager.getDefaultSharedPreferences(context);
        String user_name = prefs_server.getString("pref_lgt_login", "");
        String user_password = CustomTools.getMD5String(prefs_server.getString("pref_lgt_passwd", ""));

        String result = "";

        // Form fields for the code request: act getpass with mod 1, the entered name as
        // getusername, the server as hostname and the current locale as lang.
        Map<String, String> data = new HashMap<>();

        data.put("act", "getpass");
        data.put("v", "1");
        data.put("mod", "1");
        data.put("getusername", name);
        data.put("hostname", server);
        data.put("lang", Connection.getCurrentLocale(context));

        // Waits for the answer and returns it as a string, so it is called only from
        // doInBackground.
        result = HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), data);

        return result;
    }

    public void changePassword(String code1, String code2, String newPassword, String server) {
        Logger.v(Tag, "Set new password", false);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String result = setPassword(code1, code2, newPassword, server);
                if (result != null && result.length() != 0) {
                    Logger.v(Tag, "Set password request answer: " + result, false);
                    request.postValue(new CompleteRequest(ACTION_SET_PASSWORD, result));
                } else {
                    Logger.v(Tag, "Set password request answer: null", false);
                    request.postValue(new ErrorRequest(ACTION_SET_PASSWORD, ""));
                }
                return null;
            }
        };

        task.execute();
    }

    private String setPassword(String code1, String code2, String newPassword, String server) {
        SharedPreferences prefs_server = PreferenceManager.getDefaultSharedPreferences(context);
        String user_name = prefs_server.getString("pref_lgt_login", "");
        String user_password = CustomTools.getMD5String(prefs_server.getString("pref_lgt_passwd", ""));

        String result = "";

        Map<String, String> data = new HashMap<>();

        // Same act as the code request but without mod, adding tpassd for code1 (the stored code
        // from the first step), p for the typed confirmation code and passwd for the new password.
        data.put("act", "getpass");
        data.put("v", "1");
        data.put("tpassd", code1);
        data.put("p", code2);
        data.put("passwd", newPassword);
        data.put("hostname", server);
        data.put("lang", Connection.getCurrentLocale(context));

        result = HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), data);

        return result;
    }
}
