/*
 * Runs the sign-in screen, which works in one of two modes. In sign-in mode it validates and
 * submits a login and password. In settings mode it shows the stored account read-only and turns
 * the main button into a quit action. Every submission goes through loginConfirm, which starts
 * Connection.TaskLoginConfirm with this activity as delegate, so the answer returns in
 * checkLoginProcessFinish. That callback stores credentials in the default shared preferences and
 * finishes with result 10004 and an "exit" extra. It may instead open the code dialog, or, for
 * packages that pass the package-name check, first query account info about the device identifier.
 * The preference flag auth2_show, the shared progressDialog and authPass carry state between the
 * dialog, onResume and instance saving.
 */
package com.app.lgtlogin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.app.lgtregistration.Activity_Registration;
import com.app.lgtregistration.R;
import com.app.restorepass.RestorePasswordActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.constants.Connection;
import com.lib.constants.ContextUtils;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing CheckLoginTaskComplete lets this activity act as the delegate of
 * Connection.TaskLoginConfirm, so login results arrive in checkLoginProcessFinish on the calling
 * side.
 */
public class Activity_LoginForm extends AppCompatActivity implements CheckLoginTaskComplete {
    /**
     * These request codes are matched in onActivityResult and onRequestPermissionsResult.
     * Registration is started with the literal codes 10003 and 1 instead of a constant.
     */
    private static final int RESTORE_PASSWORD_REQUEST = 5000;
    private static final int ADD_TRACKER_REQUEST = 5001;
    private static final int IMEI_REQUEST = 5002;
    private Button regButton;
    private Button saveButton;
    private TextInputEditText loginEdit;
    private TextInputEditText passwordEdit;
    private TextInputEditText imeiEdit;
    private TextInputLayout passwordLayout;
    private TextInputLayout loginLayout;
    private TextInputLayout imeiLayout;
    private TextView restoreButton;
    private TextView login_caption_view;
    /**
     * When true, the logo frame and the policy checkbox are hidden and the box is forced checked.
     * The value is also forwarded to registration, restore and add-device, and it makes getStrDate
     * snap to the first of the month.
     */
    private boolean reg_hosting = false;
    private String reg_logo_caption;
    private TextView logoCaption;

    private boolean is_oncreate = false;
    /**
     * When true, leaving through back or through the empty-credential branch of loginConfirm
     * reports exit=true. It does this instead of clearing the stored account.
     */
    private boolean login_required;
    private CheckBox policyCheck;
    private TextView logoText;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

    private AlertDialog auth2Dialog;
    /**
     * Holds the text typed in the code dialog. It is saved only while that dialog is showing and
     * read back in onCreate, so a recreated activity refills the field. Both dialog buttons reset
     * it to "".
     */
    private String authPass = "";
    private ImageView imeiEditButton;
    private RelativeLayout imeiMainLayout;
    private RelativeLayout logoFrame;
    private String app_prefix;
    private String app_version;
    private static final String Tag = "LoginForm";
    /**
     * A value of 1 switches the logo, logo caption and login caption to dark text colours. The
     * value is also passed on to registration.
     */
    private int app_theme = 0;
    /**
     * Decides whether a finished or confirmed registration continues to the add-device step or
     * just finishes. In settings mode, the add-device frame is shown only when this is false.
     */
    private boolean device_reg;
    /**
     * A single non-cancelable progress dialog is shared by loginConfirm and the code dialog's
     * apply button. Any earlier one is dismissed before a new one is shown, and
     * checkLoginProcessFinish closes it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void attachBaseContext(Context context) {
        // The locale wrapper is applied to the base context before super, so that resources
        // resolve in the chosen language. SplitCompat.installActivity then makes split-installed
        // module code and resources reachable from this activity.
        super.attachBaseContext(ContextUtils.setLocale(context));
        SplitCompat.installActivity(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.app_name));

        Logger.v(Tag, "Locale type = " + Connection.getCurrentLocale(this), false);
        Connection.initLocale(this);

        setContentView(R.layout.login_form);
        Logger.i(Tag, "onCreate", false);

        policyCheck = (CheckBox) findViewById(R.id.policy_check);
        regButton = (Button) findViewById(R.id.signup_button);
        restoreButton = (TextView) findViewById(R.id.lost_paswword_button);
        logoFrame = (RelativeLayout) findViewById(R.id.logo_frame);
        passwordLayout = (TextInputLayout) findViewById(R.id.password_layout);
        loginLayout = (TextInputLayout) findViewById(R.id.name_layout);
        imeiMainLayout = (RelativeLayout) findViewById(R.id.imei_main_layout);
        imeiLayout = (TextInputLayout) findViewById(R.id.imei_layout);
        imeiEdit = (TextInputEditText) findViewById(R.id.imei_edit);
        imeiEditButton = (ImageView)findViewById(R.id.edit_imei_button);
        is_oncreate = true;

        // Restores the typed code for setGoogleAuthCode. onSaveInstanceState writes this key only
        // while the dialog is visible.
        if (savedInstanceState != null)
            authPass = savedInstanceState.getString("auth");

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // settings is used for reads. settings_editor is one long-lived editor whose pending puts
        // are written by each later commit call, including puts made in other methods.
        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // Restores acceptance from the privacy_policy flag, which loginConfirm writes on every
        // attempt.
        policyCheck.setChecked(settings.getBoolean("privacy_policy", false)); 

        reg_hosting = false;
        device_reg = false;
        app_version = "";
        app_prefix = "";
        Bundle app_args = null;
        // Each extra is read in its own try, so a missing extras bundle leaves the defaults set
        // above. A bundle that lacks a key yields the Bundle defaults: false, 0, or null for
        // strings.
        try {
            app_args = this.getIntent().getExtras();
        }catch (NullPointerException e){

        }

        try {
            app_theme = app_args.getInt("app_theme");
        }catch (NullPointerException e){
        }

        boolean start_from_settings = false;
        try {
            start_from_settings = app_args.getBoolean("start_from_settings");
        }catch (NullPointerException e){

        }
        boolean reg_not_confirm = false;
        try {
            reg_not_confirm = app_args.getBoolean("reg_not_confirm");
        }catch (NullPointerException e){

        }

        try {
            app_version = app_args.getString("app_version");
        }catch (NullPointerException e){

        }

        try {
            app_prefix = app_args.getString("app_prefix");
        }catch (NullPointerException e){

        }

        try {
            device_reg = app_args.getBoolean("device_reg");
        }catch (NullPointerException e){

        }

        try {
            reg_hosting = app_args.getBoolean("reg_hosting");
        }catch (NullPointerException e){

        }
        String login_caption_mess = "";
        try {
            login_caption_mess = app_args.getString("login_caption");
        }catch (NullPointerException e){

        }

        try{
            login_required = app_args.getBoolean("login_required");
        }catch (NullPointerException e){
            login_required = false;

        }

        try{
            reg_logo_caption = app_args.getString("reg_logo_caption");
        }catch (NullPointerException e){
            reg_logo_caption = "";
        }

        // Sends the stored login and password in the background to check a pending registration
        // confirmation. The answer is handled in TaskRegistrationCheckConfirmation.onPostExecute,
        // which may reopen registration or finish this screen.
        if(reg_not_confirm){
            new TaskRegistrationCheckConfirmation().execute(settings.getString("pref_lgt_login",""),settings.getString("pref_lgt_passwd",""));
        }

        logoText = (TextView) findViewById(R.id.logo_text);

        String logoname = WebApi.getLogoName(this);

        Spannable wordtoSpan = new SpannableString(logoname);

        // Characters from index 5 up to, but not including, 8 are drawn red. For a ten-character
        // name, the sixth to eighth characters change colour. setSpan throws when the text is
        // shorter than 8 characters, so the logo name must be at least that long.
        wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), 5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        logoText.setText(wordtoSpan, TextView.BufferType.SPANNABLE);

        logoCaption = findViewById(R.id.logo_caption);
        // The caption is hidden when the extra is missing or empty, and shown with its text
        // otherwise.
        if(reg_logo_caption == null || reg_logo_caption.isEmpty()){
            logoCaption.setVisibility(View.GONE);
        }else {
            logoCaption.setText(reg_logo_caption);
        }

        if(app_theme == 1){
            logoText.setTextColor(Color.BLACK);
            logoCaption.setTextColor(Color.GRAY);
        }

        if(reg_hosting){
            logoFrame.setVisibility(View.GONE);
        }

        saveButton = (Button) findViewById(R.id.signin_button);

        // Sign-in stays enabled only while the policy is accepted, and the grey #AAAAAA text marks
        // the disabled state.
        if(!reg_hosting){
            if (!policyCheck.isChecked()) {
                saveButton.setEnabled(false);
                saveButton.setTextColor(Color.parseColor("#AAAAAA"));

            } else {
                saveButton.setEnabled(true);
                saveButton.setTextColor(Color.WHITE);
            }

            // The listener does nothing while the button shows the quit text. This matters because
            // the quit click itself unchecks the box, and the quit button must stay usable.
            policyCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {

                if (!saveButton.getText().toString().equals(getString(R.string.quit_account))) {

                    if (!isChecked) {
                        saveButton.setEnabled(false);
                        saveButton.setTextColor(Color.parseColor("#AAAAAA"));

                    } else {
                        saveButton.setEnabled(true);
                        saveButton.setTextColor(Color.WHITE);
                    }
                }
            });
        }else {
            // In hosted mode there is no policy prompt. The box is forced checked so that every
            // later isChecked test passes.
            policyCheck.setVisibility(View.GONE);
            policyCheck.setChecked(true);
        }

        String privacy_policy_link = WebApi.getPrivacyPolicyPath(this);
        String user_agreement_link = WebApi.getTermsPath(this);

        // The string resource takes the two links as format arguments. Html.fromHtml turns them
        // into spans, and LinkMovementMethod makes them tappable inside the checkbox label.
        policyCheck.setText(Html.fromHtml(getString(R.string.policy_and_ofert_check_text, privacy_policy_link, user_agreement_link)));
        policyCheck.setMovementMethod(new LinkMovementMethod());

        loginEdit = (TextInputEditText) findViewById(R.id.name_edit);
        passwordEdit = (TextInputEditText) findViewById(R.id.password_edit);
        FrameLayout addDeviceButton = (FrameLayout) findViewById(R.id.empty_layout_add_device);
        addDeviceButton.setVisibility(View.GONE);

        login_caption_view = (TextView)findViewById(R.id.login_caption_view);
        login_caption_view.setText(login_caption_mess);
        // Settings mode is kept only when a login or password is stored. For example, with both
        // preferences empty, start_from_settings becomes false and the normal sign-in form appears
        // even if the caller asked for settings.
        String login_str = settings.getString("pref_lgt_login", "");
        String passwd_str = settings.getString("pref_lgt_passwd", "");
        if (login_str.equals("") && passwd_str.equals(""))
            start_from_settings = false;

        // The device identifier block appears only for packages that pass the package-name check,
        // and only in sign-in mode. The field is prefilled from pref_imei either way.
        if (getPackageName().contains("realtimetracker")) {
            if (!start_from_settings) //если не сохранен логин и пароль
                imeiMainLayout.setVisibility(View.VISIBLE);
            else
                imeiMainLayout.setVisibility(View.GONE);
            imeiEdit.setText(settings.getString("pref_imei", ""));
        } else
            imeiMainLayout.setVisibility(View.GONE);

        // Settings mode shows the stored credentials in disabled fields and hides registration,
        // restore and the password toggle. It relabels the main button as quit and enables it
        // regardless of the checkbox.
        if (start_from_settings) {
            loginEdit.setText(login_str);
            passwordEdit.setText(passwd_str);
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        // The Done key calls loginConfirm directly here, only when the box is
                        // checked, and then hides the keyboard. Returning false leaves the action
                        // unconsumed.
                        if (policyCheck.isChecked())
                            loginConfirm();

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);

                    }
                    return false;
                }
            });

            regButton.setVisibility(View.GONE);
            passwordLayout.setPasswordVisibilityToggleEnabled(false);
            loginEdit.setEnabled(false);
            passwordEdit.setEnabled(false);
            restoreButton.setVisibility(View.GONE);
            saveButton.setText(R.string.quit_account);
            saveButton.setEnabled(true);
            saveButton.setTextColor(Color.WHITE);
            if (device_reg) {
                addDeviceButton.setVisibility(View.GONE);

            } else {
                addDeviceButton.setVisibility(View.VISIBLE);

            }
        } else {
            // Registration receives app_prefix and app_version joined by "_", so prefix "p" and
            // version "v" give "p_v". Its outcome is read in the 10003 result-code branch of
            // onActivityResult.
            regButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(final View v) {
                    Intent regForm = new Intent(Activity_LoginForm.this, Activity_Registration.class);
                    regForm.putExtra("app_ver", app_prefix + "_" + app_version);
                    regForm.putExtra("reg_hosting", reg_hosting);
                    regForm.putExtra("logo_caption", reg_logo_caption);
                    regForm.putExtra("app_theme", app_theme);
                    startActivityForResult(regForm, 10003);
                }
            });

            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        // The Done key goes through performClick, so empty-field errors and the
                        // identifier check run exactly as they do for a tap.
                        if (policyCheck.isChecked())
                            saveButton.performClick();

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);

                    }
                    return false;
                }
            });
        }

        // Ids for the two popup items, which the click listener compares against item.getItemId().
        final int AUTO_IMEI_MENU_ID = 0;
        final int MANUAL_IMEI_MENU_ID = 1;

        imeiEditButton.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(Activity_LoginForm.this, imeiEditButton);
            popupMenu.getMenu().add(Menu.NONE, AUTO_IMEI_MENU_ID, Menu.NONE, getString(R.string.auto_imei));
            popupMenu.getMenu().add(Menu.NONE, MANUAL_IMEI_MENU_ID, Menu.NONE, getString(R.string.hand_imei));
            popupMenu.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == AUTO_IMEI_MENU_ID) {
                    String id = "";

                    // The automatic source depends on API level. Up to M, the IMEI is used when
                    // READ_PHONE_STATE is held, otherwise ANDROID_ID. Above M through P,
                    // selectImeiDialog is shown and its listener fills the field later from
                    // pref_imei, hence the early return. Newer levels use ANDROID_ID.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE))
                            id = Connection.getImei(Activity_LoginForm.this);
                        else
                            id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
                    } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M &&
                            Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        selectImeiDialog(Activity_LoginForm.this, new OnSelectImeiDialogListener() {
                            @Override
                            public void onClick() {
                                imeiEdit.setText(settings.getString("pref_imei", ""));
                                imeiEdit.setEnabled(false);
                            }
                        });
                        return true;
                    } else {
                        id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                    }

                    // A non-empty id is written into the field and locked. Otherwise a toast
                    // appears, the field is unlocked and focused with the cursor at the end, and
                    // the keyboard is requested.
                    if (id != null && !id.equals("")) {
                        imeiEdit.setText(id);
                        imeiEdit.setEnabled(false);
                    } else {
                        CustomTools.ShowToast(Activity_LoginForm.this, getString(R.string.pref_imei_not_exist));
                        imeiEdit.setEnabled(true);
                        imeiEdit.requestFocus();
                        imeiEdit.setSelection(imeiEdit.getText().toString().length());
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(imeiEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                } else {
                    // For manual entry, the field is unlocked and focused. The keyboard request is
                    // posted 100 ms later on the main thread, so it runs after this menu click
                    // handler has returned.
                    imeiEdit.setEnabled(true);
                    imeiEdit.requestFocus();
                    imeiEdit.setSelection(imeiEdit.getText().toString().length());

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(imeiEdit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }, 100);
                }
                return true;
            });
            popupMenu.show();
        });

        loginEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Each of the three watchers clears its own layout error on any edit. An error set
                // by the save button therefore disappears as soon as the user types in that field.
                loginLayout.setError("");
                loginLayout.setErrorEnabled(false);
            }

            public void afterTextChanged(Editable s) {
            }

        });

        passwordEdit.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                passwordLayout.setError("");
                passwordLayout.setErrorEnabled(false);

            }

            public void afterTextChanged(Editable s) {
            }

        });

        imeiEdit.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                imeiLayout.setError("");
                imeiLayout.setErrorEnabled(false);

            }

            public void afterTextChanged(Editable s) {
            }
        });


        // The label decides the role of the button: the quit text means leaving the account, and
        // anything else means signing in.
        saveButton.setOnClickListener(v -> {
            boolean show_error = false;

            if (saveButton.getText().toString().equals(getString(R.string.quit_account))) {
                // Quit empties both fields, so loginConfirm takes its empty-credential branch.
                // Unchecking the box does not disable the button, thanks to the label test in the
                // checkbox listener.
                loginEdit.setText("");
                passwordEdit.setText("");
                policyCheck.setChecked(false);

                loginConfirm();
            } else {
                // Both fields are checked before returning, so both errors can appear together.
                // Whitespace-only input counts as empty.
                if (loginEdit.getText().toString().trim().length() == 0) {
                    loginLayout.setError(getString(R.string.field_required));
                    loginLayout.setErrorEnabled(true);
                    show_error = true;
                }

                if (passwordEdit.getText().toString().trim().length() == 0) {
                    passwordLayout.setError(getString(R.string.field_required));
                    passwordLayout.setErrorEnabled(true);
                    show_error = true;
                }

                if (show_error)
                    return;

                // Nothing happens while the policy is unchecked. For packages that pass the
                // package-name check, the identifier must be non-empty and is committed to
                // pref_imei first, because the account info request reads it from preferences
                // rather than from the field.
                if (policyCheck.isChecked()) {
                    if (getPackageName().contains("realtimetracker")) {
                        if (imeiEdit.getText().toString().length() != 0)
                            settings_editor.putString("pref_imei", imeiEdit.getText().toString()).commit();
                        else {
                            imeiLayout.setError(getString(R.string.field_required));
                            imeiLayout.setErrorEnabled(true);
                            return;
                        }
                    }

                    loginConfirm();
                }
            }
        });

        if(app_theme == 1){
            login_caption_view.setTextColor(Color.BLACK);
        }

        // The restore screen gets reg_hosting under the "caption" key. Its returned user and
        // password are applied in onActivityResult.
        restoreButton.setOnClickListener(v -> {

            Intent restoreIntent = new Intent(Activity_LoginForm.this,
                    RestorePasswordActivity.class);
            restoreIntent.putExtra("caption", reg_hosting);

            startActivityForResult(restoreIntent, RESTORE_PASSWORD_REQUEST);
        });
    }

    /**
     * Shows one non-cancelable dialog that asks for an extra code and resends the current login
     * and password together with it. An already visible dialog is left as is, so repeated calls
     * from onResume and checkLoginProcessFinish never stack dialogs.
     */
    private void setGoogleAuthCode() {
        boolean dialogVisible = false;
        if (auth2Dialog != null && auth2Dialog.isShowing())
            dialogVisible = true;

        if (!dialogVisible) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(Activity_LoginForm.this);
            LayoutInflater inflater = getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.google_auth_dialog_layout, null);
            builder.setView(dialogView);
            builder.setCancelable(false);
            final EditText pass = (EditText) dialogView.findViewById(R.id.password);
            TextView applyButton = (TextView) dialogView.findViewById(R.id.apply_button);
            TextView cancel = (TextView) dialogView.findViewById(R.id.cancel_button);
            auth2Dialog = builder.create();
            auth2Dialog.show();

            Window window = auth2Dialog.getWindow();
            // A transparent window background lets the inflated layout draw its own shape.
            window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transperent)));

            // Refills the restored text. The first watcher then copies every edit into authPass,
            // so onSaveInstanceState always has the latest value.
            pass.setText(authPass);

            pass.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    authPass = pass.getText().toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            // Cancel removes auth2_show so that onResume will not reopen the dialog, and it
            // forgets the typed code.
            cancel.setOnClickListener(v -> {

                auth2Dialog.dismiss();
                settings_editor.remove("auth2_show").commit();
                authPass = "";
            });

            // A blank code is ignored. Without a network, a toast appears and the dialog stays
            // open. Otherwise the flow matches loginConfirm, except that the code goes in as the
            // third constructor argument. The dialog is closed and the flag removed only after the
            // request has started.
            applyButton.setOnClickListener(v -> {

                if (pass.getText().toString().trim().length() == 0)
                    return;

                if (CustomTools.haveNetworkConnection(Activity_LoginForm.this, Tag)) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    progressDialog = new ProgressDialog(Activity_LoginForm.this);

                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.progress_auth));
                    progressDialog.show();
                    
                    Connection.TaskLoginConfirm taskLoginConfirm = new Connection.TaskLoginConfirm(Activity_LoginForm.this, true, pass.getText().toString());
                    taskLoginConfirm.delegate = Activity_LoginForm.this;
                    taskLoginConfirm.execute(loginEdit.getText().toString().trim(), passwordEdit.getText().toString().trim());
                    auth2Dialog.dismiss();
                    settings_editor.remove("auth2_show").commit();
                    authPass = "";
                } else {
                    CustomTools.ShowToast(Activity_LoginForm.this, getString(R.string.no_inent_connection));
                }
            });
            pass.requestFocus();

            // Enables apply only for non-empty text. It is added after setText(authPass), so it
            // reacts only to later edits, and the initial button state comes from the layout.
            pass.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() == 0) {
                        applyButton.setEnabled(false); 
                        applyButton.setTextColor(Color.GRAY);
                    } else {
                        applyButton.setEnabled(true); 
                        applyButton.setTextColor(Activity_LoginForm.this.getResources().getColor(R.color.colorBtn));
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }
    
    
    @Override
    public void onBackPressed(){
        // When login is required, back reports 10004 with exit=true so the caller can close as
        // well. The pending-dialog flag is removed in every case.
        if (login_required) {
            final Intent intent = new Intent();
            intent.putExtra("exit", true);
            this.setResult(10004, intent);
        }
            settings_editor.remove("auth2_show").commit();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(Tag, "onActivityResult", false);

        // This branch tests the result code 10003, not the request code. A finish_state of 0 leads
        // to the add-device step when device_reg is set, or to finish otherwise. Any other value,
        // including the default -1 when the extra is absent, shows a toast and finishes.
        if (resultCode == 10003) {
            int finishMode = data.getIntExtra("finish_state", -1);
            if (finishMode == 0) {
                if (device_reg) {
                    AddDeviceRegistrationStep();
                } else {
                    finish();
                }
            } else {
                CustomTools.ShowToast(this, getResources().getString(R.string.registration_not_finished));
                finish();
            }
        }

        if (requestCode == RESTORE_PASSWORD_REQUEST) {
            if (resultCode == RESULT_OK) {
                if (data == null)
                    return;
                // Returned credentials are applied only when the login field is empty or already
                // holds the same user, so a different typed login is not overwritten.
                if (loginEdit.getText().toString().trim().length() == 0 || loginEdit.getText().toString().equals(data.getExtras().getString("user"))) {

                    loginEdit.setText(data.getExtras().getString("user"));
                    passwordEdit.setText(data.getExtras().getString("pass"));
                }
            }
        }


        // Whatever the add-device screen returns, this screen reports 10004 with exit=false and
        // closes.
        if (requestCode == ADD_TRACKER_REQUEST) {

            final Intent intent = new Intent();
            intent.putExtra("exit", false);
            this.setResult(10004, intent);
            finish();
            finish();
        }
    }
    

    @Override
    public void onPause() {
        super.onPause();
    }
    

    @Override
    public void onResume() {
        super.onResume();
        // Only resets the flag that onCreate sets.
        if (is_oncreate) {
            is_oncreate = false;
        }

            // auth2_show is committed when the server asks for a code, so the dialog returns after
            // a pause or recreation. It reappears only if both fields still hold text; otherwise
            // the flag is dropped.
            if (settings.getBoolean("auth2_show", false)) {

                if (loginEdit.getText().toString().trim().length() != 0 && passwordEdit.getText().toString().trim().length() != 0 ) {
                    setGoogleAuthCode();
                } else {
                    settings_editor.remove("auth2_show").commit();
                }
            }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The code is saved only while the dialog is visible. onCreate reads it under the "auth"
        // key.
        if (auth2Dialog != null && auth2Dialog.isShowing())
            outState.putString("auth", authPass);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    
    /**
     * Submits or clears the account depending on the fields. Filled fields start the login
     * request, and empty fields act as logout or exit.
     */
    private void loginConfirm() {

        // Connectivity is checked only when both fields have text, so the empty-credential logout
        // path also works offline.
        if (!loginEdit.getText().toString().trim().equals("")
                && !passwordEdit.getText().toString().trim().equals("")
                && !CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
            return;
        }
        
        // Writes the trimmed values back so that credentials later saved from the fields carry no
        // spaces. The rewrite also fires the watchers, which clear any field errors.
        loginEdit.setText(loginEdit.getText().toString().trim());
        passwordEdit.setText(passwordEdit.getText().toString().trim());
        // The acceptance flag is stored on every call. After quit, which unchecks the box, the
        // next launch therefore starts unchecked.
        settings.edit().putBoolean("privacy_policy", policyCheck.isChecked()).commit();

        if (!loginEdit.getText().toString().trim().equals("")
                && !passwordEdit.getText().toString().trim().equals("")) {

            // The previously stored login is kept in old_login before the new attempt. Several
            // failure branches in checkLoginProcessFinish reset it to "".
            settings_editor.putString("old_login", settings.getString("pref_lgt_login", ""));
            settings_editor.commit();

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            progressDialog = new ProgressDialog(Activity_LoginForm.this);

            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.progress_auth));
            progressDialog.show();

            // The task receives the trimmed credentials. With this activity as delegate, its
            // answer reaches checkLoginProcessFinish.
            Connection.TaskLoginConfirm taskLoginConfirm = new Connection.TaskLoginConfirm(Activity_LoginForm.this, true);
            taskLoginConfirm.delegate = Activity_LoginForm.this;
            taskLoginConfirm.execute(loginEdit.getText().toString().trim(), passwordEdit.getText().toString().trim());
        } else {
            // Empty credentials with login_required set only report exit=true and keep the stored
            // data. Otherwise the stored login, password and platform are cleared, reg_state
            // becomes -1, imei_valid becomes false for packages that pass the package-name check,
            // and exit=false is reported. Both paths finish.
            if (login_required) {
                final Intent intent = new Intent();
                intent.putExtra("exit", true);
                this.setResult(10004, intent);
            } else {
                settings_editor.putString("pref_lgt_login", "");
                settings_editor.putString("pref_lgt_passwd", "");
                settings_editor.putString("m_platform", "");
                settings_editor.putInt("reg_state", -1);     
                if(getPackageName().contains("realtimetracker"))
                    settings_editor.putBoolean("imei_valid", false);

                settings_editor.commit();

                final Intent intent = new Intent();
                intent.putExtra("exit", false);
                this.setResult(10004, intent);
            }
            finish();
        }
    }

    /**
     * Opens the add-device screen with the current field text. Its result is handled under
     * ADD_TRACKER_REQUEST, which closes this screen.
     */
    private void AddDeviceRegistrationStep() {
        AddDeviceActivity.startActivityForResult(this, "", reg_hosting, ADD_TRACKER_REQUEST, loginEdit.getText().toString(), passwordEdit.getText().toString());
    }

    /**
     * Returns the date 31 days ahead, formatted as dd.MM.yyyy. The day snaps to 1 in hosted mode,
     * or when the stored monitoring platform is non-empty and not the main domain. For example, a
     * target date on day 20 of some month becomes day 01 of that month.
     */
    public String getStrDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 31);
        
        if(reg_hosting)
            cal.set(Calendar.DAY_OF_MONTH, 1);
        else if (!WebApi.getMonitoringPlatform(this, "").equals("") &&
                !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, "")))
            cal.set(Calendar.DAY_OF_MONTH, 1);
        
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        return sdf.format(cal.getTimeInMillis());

    }


    /**
     * Receives the login answer, a four-character code optionally followed by one separator
     * character and a platform name. The code picks one of three paths: save and finish, ask for
     * the extra code, or show a translated error.
     */
    @Override
    public void checkLoginProcessFinish(String output) {
        String result;

        // The progress dialog is touched only while the activity is alive.
        if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        // A null or empty answer shows the translation of the empty code, and nothing else
        // changes.
        if (output == null || output.equals("")) {
            CustomTools.ShowToast(this, Connection.TranslateConfirmLoginCode(this, ""));
            
        } else {
            // For example, "1000:abc" gives result "1000" and platform "abc", with index 4
            // skipped. An answer shorter than four characters makes substring throw, so result
            // becomes "" and the final error branch runs.
            try {
                result = output.substring(0, 4);
            } catch (StringIndexOutOfBoundsException e) {
                result = "";
                Logger.e(Tag, "", e, true);
            }

            if (result.equals("1000")) {
                String platform = output.substring(5);
                // For packages that pass the package-name check, nothing is saved yet. A second
                // request about the account and the stored identifier decides the outcome.
                if (getPackageName().contains("realtimetracker")) {
                    Connection.TaskAccountInfo taskAccountInfo = new Connection.TaskAccountInfo(getApplicationContext());
                    taskAccountInfo.delegate = new CheckLoginTaskComplete() {

                        @Override
                        public void checkLoginProcessFinish(String output) {
                            String result = "00";

                            // A null or empty reply, or a finishing activity, shows the translated
                            // empty code and saves nothing.
                            if (output == null || output.equals("") || Activity_LoginForm.this.isFinishing()) {
                                CustomTools.ShowToast(Activity_LoginForm.this, Connection.TranslateConfirmLoginCode(Activity_LoginForm.this, ""));
                            } else {
                                try {
                                    JSONObject infoResponseObj = new JSONObject(output);

                                    result = infoResponseObj.getString("result");

                                    // Only a JSON result of "1000" continues. Any other value ends
                                    // silently here.
                                    if (result.equals("1000")) {
                                        try {
                                            String flag = "";

                                            if (!infoResponseObj.isNull("apppass")) {
                                                String apppass = infoResponseObj.getString("apppass");
                                                // left-pad apppass with zeros to 9 characters
                                                int cnt = 9 - apppass.length();

                                                // The existing comment gives the rule. For example,
                                                // "42" gives cnt 7 and the stored value "000000042",
                                                // while a value of 9 or more characters gets no
                                                // zeros. flag keeps the padded text for the 1104
                                                // test. A null apppass stores "0" and leaves flag
                                                // empty.
                                                for (int i = 0; i < cnt; i++)
                                                    flag += "0";

                                                settings_editor.putString("apppass", flag + apppass).commit();
                                                flag += apppass;
                                            } else{
                                                settings_editor.putString("apppass", "0").commit();
                                            }


                                            // Without a stored identifier, only a warning dialog
                                            // appears. Nothing is saved and the screen stays open.
                                            if (settings.getString("pref_imei", "").length() == 0) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_LoginForm.this);
                                                builder.setTitle(getString(R.string.warning_title));
                                                builder.setMessage(getString(R.string.imei_empty_error_dlg));
                                                builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                                builder.create().show();
                                            } else {
                                                // If checkimei is missing, or holds a value not
                                                // handled below, nothing further happens.
                                                if (!infoResponseObj.isNull("checkimei")) {
                                                    int checkimei = infoResponseObj.getInt("checkimei");

                                                    Logger.v(Tag, "IMEI check result: " + checkimei, false);

                                                    // For 1102, the credentials and platform are saved,
                                                    // imei_valid is set true, exit=false is reported and
                                                    // the screen closes.
                                                    if (checkimei == 1102) {
                                                        settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                                                        settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                                                        settings_editor.putString("m_platform", platform);
                                                        settings_editor.commit();
                                                        settings_editor.putBoolean("imei_valid", true).commit();

                                                        final Intent intent = new Intent();
                                                        intent.putExtra("exit", false);
                                                        Activity_LoginForm.this.setResult(10004, intent);
                                                        finish();
                                                    } else if (checkimei == 1104) {
                                                        if (flag.length() != 0) {
                                                            char[] flagChars = flag.toCharArray();
                                                            if (flagChars != null && flagChars.length != 0) {
                                                                if (flagChars[flagChars.length - 1] == '1') {
                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_LoginForm.this);
                                                                    builder.setTitle(getString(R.string.warning_title));
                                                                    builder.setMessage(getString(R.string.warning_pin));
                                                                    builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            settings_editor.putString("old_login", "");
                                                                            settings_editor.commit();
                                                                        }
                                                                    });
                                                                    builder.create().show();
                                                                } else {
                                                                    settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                                                                    settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                                                                    settings_editor.putString("m_platform", platform);
                                                                    settings_editor.commit();                                                                         
                                                                    AddDeviceRegistrationStep();
                                                                }
                                                            } else {
                                                                settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                                                                settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                                                                settings_editor.putString("m_platform", platform);
                                                                settings_editor.commit();
                                                                AddDeviceRegistrationStep();
                                                            }
                                                        } else {
                                                            settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                                                            settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                                                            settings_editor.putString("m_platform", platform);
                                                            settings_editor.commit();
                                                            AddDeviceRegistrationStep();
                                                        }
                                                    } else if (checkimei == 1103 || checkimei == 1105) {

                                                        // For 1103, old_login is cleared and a translated
                                                        // toast is shown. For 1105, the credentials are
                                                        // saved with imei_valid false and the screen
                                                        // finishes with exit=false.
                                                        if (checkimei == 1103) { 
                                                            settings_editor.putString("old_login", "");
                                                            settings_editor.commit();

                                                            CustomTools.ShowToast(Activity_LoginForm.this, Connection.TranslateConfirmLoginCode(Activity_LoginForm.this, String.valueOf(checkimei)));
                                                        } else {
                                                            settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                                                            settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                                                            settings_editor.putString("m_platform", platform);
                                                            settings_editor.commit();

                                                            settings_editor.putBoolean("imei_valid", false).commit();

                                                            final Intent intent = new Intent();
                                                            intent.putExtra("exit", false);
                                                            Activity_LoginForm.this.setResult(10004, intent);
                                                            finish();
                                                        }
                                                    }

                                                }
                                            }
                                        } catch (NumberFormatException e) {
                                            // A number format problem is only logged. A JSON
                                            // error, such as a missing "result" key, is printed,
                                            // and the user sees no message.
                                            Logger.e(Tag, "unavailable json format", true);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                    };

                    // Arguments are passed in order: login, password, current locale and the
                    // identifier committed by the save button.
                    taskAccountInfo.execute(loginEdit.getText().toString(), passwordEdit.getText().toString(),
                            Connection.getCurrentLocale(this), settings.getString("pref_imei", ""));
                } else {

                    // Other packages save the credentials and platform as soon as the code is
                    // "1000", report exit=false and close.
                    settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                    settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                    settings_editor.putString("m_platform", platform);
                    settings_editor.commit();
                    final Intent intent = new Intent();
                    intent.putExtra("exit", false);
                    this.setResult(10004, intent);
                    finish();
                }

            } else if (result.equals("1005")) { 
                
                // The flag is committed before the dialog opens, so onResume can reopen it after
                // recreation until cancel or apply removes it.
                settings_editor.putBoolean("auth2_show", true).commit();
                setGoogleAuthCode();
            } else {

                // For any other code, old_login is reset and the translated message is shown. The
                // typed fields are kept for another try.
                settings_editor.putString("old_login", "");
                settings_editor.commit();

                CustomTools.ShowToast(this, Connection.TranslateConfirmLoginCode(this, result));
                
            }
        }
    }

 
    /**
     * Expects two arguments, login then password. It posts them to the registration confirmation
     * path and reacts to the raw response string on the main thread.
     */
    public class TaskRegistrationCheckConfirmation extends AsyncTask<String, Void, String>{
        String login, password;
        @Override
        protected String doInBackground(String... params) {
            // With a single argument, reading params[1] throws, the throw is caught, and password
            // stays unset. With none, both fields stay unset.
            try {
                if (params.length > 0) {
                    login = params[0];
                    password = params[1];
                }
            }catch (IndexOutOfBoundsException e){
               
            }

            String result;
            // The password is sent only as the digest from CustomTools.getMD5String under
            // "passmd", next to the plain username.
            String md5Pass = CustomTools.getMD5String(password);
            Map<String,String> postParams = new HashMap<>();
            postParams.put("username", login);
            postParams.put("passmd", md5Pass);

            result = HttpTools.get_https_post_response(Activity_LoginForm.this, WebApi.getRegConfirmPhpPath(getApplicationContext()), postParams);
            return result;
        }

        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            // A null response leaves the screen unchanged.
            if (result != null) {
                // For "1000", registration reopens with event 2 and request code 1, plus the same
                // extras as the registration button.
                if (result.equalsIgnoreCase("1000")) {
                    Intent regForm = new Intent(Activity_LoginForm.this, Activity_Registration.class);
                    regForm.putExtra("event", 2);
                    regForm.putExtra("app_ver", app_prefix + "_" + app_version);
                    regForm.putExtra("reg_hosting", reg_hosting);
                    regForm.putExtra("logo_caption", reg_logo_caption);
                    regForm.putExtra("app_theme", app_theme);
                    startActivityForResult(regForm, 1);
                } else if (result.equalsIgnoreCase("1001")) { 
                        
                     // For "1001", reg_state becomes 0 through a fresh editor. Then either the
                     // add-device step runs or the screen finishes.
                     SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Activity_LoginForm.this);
                     SharedPreferences.Editor settings_editor = settings.edit();
                     settings_editor.putInt("reg_state", 0);
                     settings_editor.commit();

                     if(device_reg) {
                         AddDeviceRegistrationStep();
                     }else{
                         finish();}
                } else {
                    // Any other response is shown as translated text in an alert, but only while
                    // the activity is not finishing. A BadTokenException from a window that is
                    // already gone is caught.
                    View message_view = View.inflate(Activity_LoginForm.this, R.layout.alert_message, null);
                    TextView text_alert = (TextView)message_view.findViewById(R.id.text_alert);
                    text_alert.setText(Connection.TranslateCheckCodeConfirmation(Activity_LoginForm.this, result));

                    if (!Activity_LoginForm.this.isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_LoginForm.this);
                        builder.setView(message_view);
                        builder.setTitle(getString(R.string.registration_alert_title));
                        builder.setNegativeButton(getString(R.string.close),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Close resets reg_state to -1 and clears the stored
                                        // credentials through the activity's editor field. It then
                                        // restarts this activity with the same intent and
                                        // reg_not_confirm false, so the check does not repeat, and
                                        // suppresses the transition animation.
                                        settings_editor.putInt("reg_state", -1);
                                        settings_editor.putString("pref_lgt_login", "");
                                        settings_editor.putString("pref_lgt_passwd", "");
                                        settings_editor.commit();
                                        dialog.dismiss();
                                        startActivity(getIntent().putExtra("reg_not_confirm", false));
                                        finish();
                                        overridePendingTransition(0, 0);
                                    }
                                });

                        try {
                            builder.show();
                        } catch (WindowManager.BadTokenException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    }


    /**
     * Handles the permission request made by selectImeiDialog. When it is granted on M through P,
     * the IMEI is put into the field and locked. pref_imei is written later, when the save button
     * commits the field.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == IMEI_REQUEST){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
                if(CustomTools.check_permission(this, Manifest.permission.READ_PHONE_STATE)) {
                    String id = Connection.getImei(this);
                    if (id != null && !id.equals("")) {
                        imeiEdit.setText(id);
                        imeiEdit.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Shows a two-item chooser: item 0 uses the IMEI and item 1 uses ANDROID_ID. Works from any
     * activity. The chosen value is stored in pref_imei and then the listener runs, which is how
     * the popup menu gets its value after returning early.
     */
    public static void selectImeiDialog(Activity activity, OnSelectImeiDialogListener listener){
        SharedPreferences settings = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        String[] items = new String[2];
        items[0] = activity.getString(R.string.imei_method);
        items[1] = activity.getString(R.string.id_method);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.imei_dialog_title);
        builder.setItems(items, (dialog, position) -> {
            settings.edit().putBoolean("imei_valid", false).commit(); //по умолчанию не актуально
            if (position == 0) {

                // Without the permission, the request is made and the method returns without
                // calling the listener. The value then arrives only through the activity's
                // onRequestPermissionsResult.
                if(!CustomTools.check_permission(activity, Manifest.permission.READ_PHONE_STATE)) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, IMEI_REQUEST);
                }else {
                    // Reads and stores only on M through P. On other levels nothing is stored, but
                    // the listener still runs and shows whatever pref_imei already holds.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        String id = "";

                        if(CustomTools.check_permission(activity, Manifest.permission.READ_PHONE_STATE)) 
                            id = Connection.getImei(activity);

                        if (id != null && !id.equals("")) {
                            
                            settings.edit().putString("pref_imei", id).commit();
                        }
                    }
                    if(listener != null)
                        listener.onClick();
                }
            }   

            // ANDROID_ID is stored only on M through P, and a null or empty value is ignored. The
            // listener runs either way.
            if (position == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    
                    String  id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (id != null && !id.equals("")) {
                        settings.edit().putString("pref_imei", id).commit();
                    }
                }
                if(listener != null)
                    listener.onClick();
            }
        });

        builder.show();
    }

    /**
     * Callback run after the chooser has stored its choice. The listener in this class copies
     * pref_imei into the field and locks it.
     */
    public interface OnSelectImeiDialogListener{
        public void onClick();
    }
}
