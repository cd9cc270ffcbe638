/*
 * Registers the current device under the user's account after showing the account's tariff and
 * balance. onCreate reads login, password and message from the launching intent, with stored
 * preferences as a fallback, and requests the balance if there is a network. The balance observer
 * fills in the message text and the test checkbox, and the save button sends the device name
 * through the view model. The result observer turns the server's JSON reply into either RESULT_OK
 * or an error dialog. The static starters and onPause share the "add_device_running" preference,
 * which stops a second copy from being launched while one is open.
 */
package com.app.lgtlogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.lgtregistration.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.constants.ContextUtils;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class AddDeviceActivity extends AppCompatActivity {

    /**
     * Tag for log lines and for the network check calls.
     */
    private final String Tag=getClass().getName();

    private DeviceViewModel  viewModel;
    private SharedPreferences preferences;
    private ProgressBar progressBar;
    private TextView lawText, laterButton, saveButton, messageText;
    private CheckBox lawCheck, testCheck;
    private TextInputLayout nameLayout;
    private TextInputEditText nameEdit;
    /**
     * Tariff and balance data. It starts from the cached value in preferences and is replaced when
     * the balance request returns.
     */
    private Connection.Account account;

    /**
     * True when the intent's "hosting" extra was set. Together with a non-main monitoring
     * platform, it hides the law agreement and selects the payment amount used.
     */
    private boolean is_hosting=false;
    private String login="", password="";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Connection.initLocale(this);
        setContentView(R.layout.add_device_activity_layout);
        viewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
        preferences =  PreferenceManager.getDefaultSharedPreferences(this);

        // The cached JSON is stored under "last_req_" plus the login; when nothing is stored,
        // account may be null, which setTestCheck checks for.
        account = new Gson().fromJson(preferences.getString("last_req_" + preferences.getString("pref_lgt_login", ""), ""), Connection.Account.class);

        messageText = (TextView) findViewById(R.id.message);
        lawText = (TextView) findViewById(R.id.law_text);
        lawCheck = (CheckBox) findViewById(R.id.law_check);
        testCheck = (CheckBox) findViewById(R.id.test_check);
        saveButton = (TextView) findViewById(R.id.add_button);
        laterButton = (TextView) findViewById(R.id.later_button);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        nameLayout = (TextInputLayout) findViewById(R.id.name_layout);
        nameEdit = (TextInputEditText) findViewById(R.id.name_edit);

        if (getIntent() != null) {
            messageText.setText(getIntent().getStringExtra("message"));
            is_hosting = getIntent().getBooleanExtra("hosting", false);
            login = getIntent().getStringExtra("login");
            password = getIntent().getStringExtra("password");
        }

        // Missing or empty intent extras fall back to the credentials saved in preferences.
        if(login == null || login.length() == 0)
            login =  preferences.getString("pref_lgt_login", "");

        if(password == null || password.length() == 0)
            password =  preferences.getString("pref_lgt_passwd", "");

        // Sets the initial enabled state and colour before the listener takes over, so the button
        // matches the checkbox from the start.
        setSaveButtonState(lawCheck.isChecked());

        lawCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            setSaveButtonState(b);
        });

        setTestCheck();

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit clears the "field required" error set by the save handler.
                nameLayout.setError("");
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        lawText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = WebApi.getHttpsDomainPath(AddDeviceActivity.this.getApplicationContext())+"/forum/viewtopic.php?f=30&t=601";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        // For hosting, or a monitoring platform that is set and is not the main domain, no
        // agreement is shown and saving is allowed without it.
        if(is_hosting || (!WebApi.getMonitoringPlatform(this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, "")))){
            lawText.setVisibility(View.GONE);
            lawCheck.setVisibility(View.GONE);
            saveButton.setEnabled(true);
            setSaveButtonState(true);
        }

        saveButton.setOnClickListener(view -> {

            // A name made only of whitespace counts as empty; the name actually sent is the
            // untrimmed text.
            if(nameEdit.getText().toString().trim().length() == 0){
                nameLayout.setErrorEnabled(true);
                nameLayout.setError(getString(R.string.field_required));
                return;
            }

            if(CustomTools.haveNetworkConnection(getApplicationContext(), Tag)){
                progressBar.setVisibility(View.VISIBLE);
                // Stays disabled until the result observer runs, which blocks duplicate requests.
                saveButton.setEnabled(false);
                // Sends the stored IMEI, the typed name and the test flag as 1 or 0.
                viewModel.regDevice(this, preferences.getString("pref_imei", ""), nameEdit.getText().toString(), (testCheck.isChecked() ? 1 : 0));
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
            }
        });

        viewModel.getAddDeviceResult().observe(this, result -> {
            try {
                // Stays -1 only when the reply is empty, and in that case it is never used.
                int tparam = -1;

                if(result != null && result.length() != 0){
                    // The reply is a JSON array; only the "result" integer of its first object is
                    // read.
                    tparam = new JSONArray(result).getJSONObject(0).getInt("result");

                    // 1000 is the only code treated as success; any other code is shown through
                    // Connection.getTparamError.
                    if(tparam == 1000){
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.adddevice_answ_1000));
                        Intent answ = new Intent();
                        answ.putExtra("result", result);

                        // Records the creation time and marks the IMEI as valid before the
                        // activity closes with RESULT_OK and the raw reply.
                        preferences.edit().putLong("test_tracker_created", System.currentTimeMillis()).commit();
                        preferences.edit().putBoolean("imei_valid", true).commit();

                        setResult(Activity.RESULT_OK, answ);
                        finish();
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.error)
                                .setMessage(Connection.getTparamError(getApplicationContext(), tparam))
                                .setPositiveButton(R.string.close, (dialogInterface, i) -> {
                                }).show();
                    }
                } else {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.adddevice_network_error));
                }
            }catch (JSONException e) {
                Logger.e(Tag, "Json error parsing: " + e.getMessage(), true);
                e.printStackTrace();
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.adddevice_network_error));
            }

            // Runs after every reply, whether success, error or parse failure, so the form is
            // usable again unless the activity finished.
            if (saveButton != null)
                saveButton.setEnabled(true);

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        });

        laterButton.setOnClickListener(view -> {
            finish();
        });

        // Handles the reply to loadAccountBalance started at the end of onCreate; a null or empty
        // reply locks the form.
        viewModel.getBalances().observe(this, result -> {

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            if (result != null && !result.equals("")) {
                account = new Gson().fromJson(result, Connection.Account.class);
                // Balance is stored in hundredths, so 12345 becomes 123.45 and 500 becomes 5.0.
                // ntf is tarcost on the main platform without hosting and tarpay otherwise; 9900
                // is formatted as "99.00".
                double balances = account.getBalance() / 100.0,
                        ntf = !is_hosting && (WebApi.getMonitoringPlatform(this, "").equals("") || WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) ? account.getTarcost() : account.getTarpay();

                String message;
                // Tariff ids above 4 use the message with six arguments, the last being the date
                // from getStrDate; the others use the message with five arguments.
                if(account.getTarid() > 4){
                    message = getString(R.string.add_tracker_message,
                            account.getTarname(),
                            balances + " " + account.getVlt(),
                            String.format("%.2f", (ntf / 100.0)) + " " + account.getVlt(),
                            String.format("%.2f", (ntf / 100.0)) + " " + account.getVlt(),
                            (account.getTarcost() / 100.0) + " " + account.getVlt(),
                            getStrDate(getApplicationContext(), is_hosting)
                    );
                } else {
                    message = getString(R.string.add_tracker_message1,
                            account.getTarname(),
                            balances + " " + account.getVlt(),
                            (account.getTarcost() / 100.0) + " " + account.getVlt(),
                            String.format("%.2f", (ntf / 100.0)) + " " + account.getVlt(),
                            (account.getTarcost() / 100.0) + " " + account.getVlt()
                    );
                }
                messageText.setText(message);
                // Checked again because account has just been replaced by the fresh reply.
                setTestCheck();
            } else {
                messageText.setText(R.string.no_balance_info);
                lawCheck.setEnabled(false);
                saveButton.setEnabled(false);
                setSaveButtonState(false);
            }

        });


        // Without a network the form is locked in the same way as an empty balance reply.
        if(CustomTools.haveNetworkConnection(this, Tag)){
            progressBar.setVisibility(View.VISIBLE);
            viewModel.loadAccountBalance(login, password);
        } else {
            messageText.setText(R.string.no_balance_info);
            lawCheck.setEnabled(false);
            saveButton.setEnabled(false);
            setSaveButtonState(false);
        }

        // Default result, so leaving through the later button or back returns cancelled; only a
        // 1000 reply overrides it.
        setResult(Activity.RESULT_CANCELED);

    }

    private void setTestCheck(){
        //флажок виден, если тариф больше 4, есть хостинг или платформа не с главного домена
        if(account != null) {
            if(account.getTarid() > 4 || is_hosting || !(WebApi.getMonitoringPlatform(this, "").equals("") || WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, "")))) {
                testCheck.setVisibility(View.VISIBLE);
            } else {
                testCheck.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the launch guard set by the static starters, so another instance can be started
        // once this one is paused.
        preferences.edit().remove("add_device_running").commit();
    }

    /**
     * Sets the enabled state and the colour together: accent when enabled, dark primary when
     * disabled.
     */
    private void setSaveButtonState(boolean target){

        if(target) {
            saveButton.setEnabled(true);
            saveButton.setTextColor(getResources().getColor(R.color.colorAccent));

        } else {
            saveButton.setEnabled(false);
            saveButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * Returns a date 31 days ahead, as dd.MM.yyyy. For hosting or a non-main platform the day is
     * then moved to the 1st of that month; from the 15th of a 30-day month, +31 gives the 16th of
     * the next month, which becomes the 1st.
     */
    public static String getStrDate(Context ctx, boolean is_hosting){
        PreferenceManager.getDefaultSharedPreferences(ctx);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 31);

        if (is_hosting || (!WebApi.getMonitoringPlatform(ctx, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(ctx, ""))))
            calendar.set(Calendar.DAY_OF_MONTH, 1);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        return dateFormat.format(Long.valueOf(calendar.getTimeInMillis()));
    }

    /**
     * Launches only when "add_device_running" is unset, then sets it, so repeated calls while the
     * screen is open are ignored; no login or password is passed, so onCreate uses stored
     * credentials.
     */
    public static void startActivityForResult(Activity activity, String message, boolean hosting, int code){
        if(!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("add_device_running", false)) {
            Intent intent = new Intent(activity, AddDeviceActivity.class);
            intent.putExtra("message", message);
            intent.putExtra("hosting", hosting);
            activity.startActivityForResult(intent, code);
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("add_device_running", true).commit();
        }
    }

    /**
     * Same guard as the other starter, but also passes login and password, which take priority
     * over the stored ones when not empty.
     */
    public static void startActivityForResult(Activity activity, String message, boolean hosting, int code, String login, String password){
        if(!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("add_device_running", false)) {
            Intent intent = new Intent(activity, AddDeviceActivity.class);
            intent.putExtra("message", message);
            intent.putExtra("hosting", hosting);
            intent.putExtra("login", login);
            intent.putExtra("password", password);
            activity.startActivityForResult(intent, code);
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("add_device_running", true).commit();
        }
    }

}
