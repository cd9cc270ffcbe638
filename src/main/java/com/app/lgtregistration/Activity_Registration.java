/*
 * Runs a two-step account sign-up screen: a form collects login, password and e-mail, then a
 * code-entry dialog confirms the account. StartRegQuery validates the form and starts
 * TaskRegistration, first running a device check when the package name matches. A success answer
 * stores the credentials and a reg_state value in the default shared preferences and opens
 * ConfirmRegistration, whose code TaskRegistrationConfirm sends to the server before finishing
 * with result 10003. A resend path (resendCode and TaskRegistrationConfirmNewCode) is capped by a
 * persisted counter. Intent extras pick the colors, the hosting mode, the logo caption and whether
 * the code dialog opens at once.
 */
package com.app.lgtregistration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.constants.Connection;
import com.lib.constants.ContextUtils;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Activity holding the sign-up form plus the code and resend dialogs; the AsyncTask inner classes
 * write results back into its fields and preferences, so they must run on this instance.
 */
public class Activity_Registration extends AppCompatActivity {
    /**
     * Log tag passed to every Logger call in this activity.
     */
    private static final String Tag = "RTT_Registration";

    /**
     * Form inputs; their text is read again in StartRegQuery and in the device-check callback, so
     * they must stay bound to the registration_form layout.
     */
    private TextInputEditText passwordEdit, emailEdit, loginEdit;
    /**
     * Code field of the confirmation dialog; each ConfirmRegistration call rebinds it, and the
     * confirm button reads whatever dialog set it last.
     */
    private TextInputEditText edit_code;
    /**
     * App version from the "app_ver" extra, sent to the server as the "dev" parameter; set to ""
     * when the activity has no extras.
     */
    private String version_code = "";
    private TextInputLayout loginLayout, passwordLayout, emailLayout;
    private Button saveButton;
    private TextView emailText, loginText, passwordText, logoText, logoCaption;
    private TextView cancelRegistration;
    /**
     * new_code is shared between the code dialog and the resend dialog: the resend button sets it
     * bold and TaskRegistrationConfirmNewCode resets it, so ConfirmRegistration must have run
     * before resendCode.
     */
    private TextView new_code, registration_again, write_to_support;
    /**
     * code_dlg is the confirmation dialog and resendDialog the resend dialog; a new dialog
     * replaces each field on every call, and onBackPressed and the tasks check them for null
     * before use.
     */
    private Dialog code_dlg, resendDialog;
    private TextView titleText, footerText;
    private ImageButton btn_cancel_registration;
    private SharedPreferences settings;
    /**
     * One editor shared by every preference write in this class; puts pile up on it until commit,
     * so each write path ends with commit.
     */
    private SharedPreferences.Editor settings_editor;
    private CheckBox policyCheck, newsCheck;
    private TextView emailInfo;
    /**
     * Server address typed in the other-server dialog; sent as "hostname" and saved as
     * "m_platform" after a successful sign-up. Stays "" unless the user sets it.
     */
    private String monitoring_system = "";
    /**
     * From the "reg_hosting" extra; when true, the logo, consent boxes and support links are
     * hidden and consent is pre-checked.
     */
    private boolean reg_hosting = false;
    /**
     * From the "app_theme" extra; the value 1 switches text to black or gray and dialog
     * backgrounds to white throughout this class, and any other value keeps the default colors.
     */
    private int app_theme = 0;
    private RelativeLayout logoFrame;
    private String logo_caption;
    /**
     * True only between onResume and onPause; the tasks show their result dialogs only while it is
     * true, so no alert opens when the activity is not in front.
     */
    private boolean isStart = false;

    /**
     * Builds the form, reads the launch extras, wires the input listeners and sets up one of two
     * layouts depending on reg_hosting. With event 2 it opens the code dialog right away, using
     * the credentials saved by an earlier successful TaskRegistration.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name));
        Logger.v(Tag, "Locale type = " + Connection.getCurrentLocale(this), false);
        // Applies the locale before setContentView so the inflated layout uses the right strings.
        Connection.initLocale(this);
        //set registration layout
        setContentView(R.layout.registration_form);
        Logger.i(Tag, "onCreate", false);
        passwordEdit = findViewById(R.id.password_edit);
        emailEdit = findViewById(R.id.email_edit);
        policyCheck = findViewById(R.id.policy_check);
        newsCheck = findViewById(R.id.news_check);
        loginLayout = findViewById(R.id.name_layout);
        passwordLayout = findViewById(R.id.password_layout);
        emailLayout = findViewById(R.id.email_layout);
        loginEdit = findViewById(R.id.name_edit);
        emailInfo = findViewById(R.id.email_info);
        // Both paths are put into the consent text as format arguments, and LinkMovementMethod on
        // the next lines makes the resulting HTML links clickable.
        String privacy_link = com.lib.customtools.WebApi.getPrivacyPolicyPath(this);
        String terms_link = com.lib.customtools.WebApi.getTermsPath(this);
        policyCheck.setText(Html.fromHtml(getString(R.string.policy_and_ofert_check_text, privacy_link, terms_link)));
        policyCheck.setMovementMethod(new LinkMovementMethod());
        // settings is used for reads and for the one direct write in StartRegQuery;
        // settings_editor carries every other write.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // With no extras, getExtras returns null, so each read below throws NullPointerException
        // and is caught, leaving that field at its default (0, false or "").
        Bundle extras = null;
        try {
            extras = getIntent().getExtras();
        } catch (NullPointerException ignored) {
        }
        try {
            app_theme = extras.getInt("app_theme");
        } catch (NullPointerException ignored) {
        }
        // A missing "app_ver" key returns null rather than throwing, so version_code can be null
        // when extras exist but lack the key.
        try {
            version_code = extras.getString("app_ver");
        } catch (NullPointerException e) {
            version_code = "";
        }
        try {
            reg_hosting = extras.getBoolean("reg_hosting");
        } catch (NullPointerException ignored) {
        }
        // getString on the next lines can still return null when the key is absent, which is why
        // the caption check further down tests for null as well as empty.
        logo_caption = "";
        try {
            logo_caption = extras.getString("logo_caption");
        } catch (NullPointerException ignored) {
        }

        // Event 2 reopens the confirmation step with the login, password and e-mail that
        // TaskRegistration saved, so a user who left mid-confirmation does not have to fill in the
        // form again.
        try {
            int activity_event = extras.getInt("event");
            if (activity_event == 2) {
                String login = settings.getString("pref_lgt_login", "");
                String password = settings.getString("pref_lgt_passwd", "");
                String emailTo = settings.getString("pref_lgt_email", "");
                ConfirmRegistration(login, password, emailTo);
            }
        } catch (NullPointerException ignored) {
        }

        // Both the arrow button and the text next to it close the activity without setting a
        // result; the text also swaps the arrow image to its pressed drawable first.
        btn_cancel_registration = findViewById(R.id.btn_cancel_registration);
        btn_cancel_registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView text_cancel_registration = findViewById(R.id.text_cancel_registration);
        text_cancel_registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_cancel_registration.setImageDrawable(getResources().getDrawable(R.drawable.next_pressed));
                finish();
            }
        });

        // The button may be disabled below by the consent checkbox; StartRegQuery also checks the
        // box, so the IME Done path below obeys the same rule.
        saveButton = findViewById(R.id.btn_registr);
        saveButton.setOnClickListener(view -> StartRegQuery());
        // Typing in a field clears that field's error, set by StartRegQuery, as soon as the user
        // edits.
        passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passwordLayout.setError("");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        emailEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                emailLayout.setError("");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Pressing Done in the e-mail field hides the keyboard and submits, the same as tapping
        // the button.
        emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // true is returned for every action id, so the field consumes all editor actions,
                // not only Done.
                boolean handled = true;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Activity_Registration.hideKeyboard(Activity_Registration.this);
                    StartRegQuery();
                }
                return handled;
            }
        });

        // Keeps the login lower-case as it is typed; the same lower-casing is done again when the
        // request is built.
        loginEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                loginLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText below fires this watcher again, but the new text is already lower-case,
                // so the second pass changes nothing and the recursion stops after one step.
                // Example: typing "Bob" becomes "bob", then "bob" equals itself and ends.
                String name = s.toString();
                if (!name.equals(name.toLowerCase())) {
                    String new_name = name.toLowerCase();
                    loginEdit.setText(new_name);
                    // setText moves the cursor to the start, so this puts it back at the end of
                    // the text.
                    loginEdit.setSelection(loginEdit.getText().toString().length());
                }
            }
        });

        final TextView select_another_system = findViewById(R.id.select_another_system);
        RelativeLayout logo = findViewById(R.id.logo_frame);
        logoText = logo.findViewById(R.id.logo_text);
        // SPANNABLE buffer type is needed so the text can be cast to Spannable on the next line
        // and colored.
        logoText.setText("Live GPS tracks.com", TextView.BufferType.SPANNABLE);
        Spannable span = (Spannable) logoText.getText();
        // Colors characters at indexes 5 to 7 of the logo text; the span end is exclusive, so
        // index 8 keeps the normal color. The same step is repeated in both dialogs.
        span.setSpan(new ForegroundColorSpan(0xffff0000), 5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        logoText.setText(span);
        TextView caption = logo.findViewById(R.id.logo_caption);
        // The caption shows only when the extra was given and non-empty; otherwise it is removed
        // from layout with GONE.
        if (logo_caption != null && !logo_caption.isEmpty())
            caption.setText(logo_caption);
        else
            caption.setVisibility(View.GONE);

        if (app_theme == 1) {
            logoText.setTextColor(Color.BLACK);
            caption.setTextColor(Color.GRAY);
        }

        // Hosting mode: the other-server selector is shown and the consent boxes are hidden.
        if (reg_hosting) {
            logo.setVisibility(View.GONE);
            select_another_system.setTextColor(Color.WHITE);
            emailInfo.setText(getString(R.string.email_info_text, getString(R.string.email_hosting)));
            policyCheck.setVisibility(View.GONE);
            newsCheck.setVisibility(View.GONE);
            // Checking the hidden box lets StartRegQuery pass its consent check, since the user
            // cannot tick it here.
            policyCheck.setChecked(true);

            // Opens a dialog where the user types a server address; OK stores it in
            // monitoring_system and shows it in the selector, Cancel leaves it unchanged.
            select_another_system.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    //Creating view
                    final Dialog service_dlg = new Dialog(Activity_Registration.this, android.R.style.Theme_Material_Dialog_Alert);
                    View v = View.inflate(Activity_Registration.this, R.layout.another_system, null);
                    final EditText edit = v.findViewById(R.id.edit_set_site);
                    Button btn_ok = v.findViewById(R.id.btn_ok);
                    btn_ok.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // An empty entry clears monitoring_system and puts the default label
                            // back on the selector.
                            monitoring_system = edit.getText().toString();
                            if (app_theme == 1) {
                                select_another_system.setTextColor(Color.DKGRAY);
                            } else {
                                select_another_system.setTextColor(Color.LTGRAY);
                            }
                            if (!monitoring_system.equals("")) {
                                select_another_system.setText(monitoring_system);
                            } else {
                                select_another_system.setText(getText(R.string.registration_another_server));
                            }
                            service_dlg.dismiss();
                        }
                    });

                    Button cancel = v.findViewById(R.id.btn_cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                service_dlg.dismiss();
                            } catch (NullPointerException ignored) {
                            }
                        }
                    });

                    ((Button) v.findViewById(R.id.btn_check_server)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Asks Connection.TaskConfirmServer to check the typed address; it is
                            // passed as the first argument, with two empty strings after it.
                            Connection.TaskConfirmServer t = new Connection.TaskConfirmServer(Activity_Registration.this);
                            t.execute(edit.getText().toString(), "", "");
                        }
                    }); //Ends OnClickListener for Button btn_check_server

                    // Pre-fills the field with the current value, so reopening the dialog shows
                    // the last accepted address.
                    edit.setText(monitoring_system);
                    if (app_theme == 1) {
                        String title = getResources().getString(R.string.registration_other_sys_title);
                        SpannableString spanStr = new SpannableString(title);
                        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.BLACK);
                        spanStr.setSpan(foregroundColorSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        service_dlg.setTitle(spanStr);
                        service_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                    } else
                        service_dlg.setTitle(getString(R.string.registration_other_sys_title));
                    service_dlg.setContentView(v);
                    // Not cancelable, so the dialog closes only through OK or Cancel.
                    service_dlg.setCancelable(false);
                    service_dlg.setCanceledOnTouchOutside(false);
                    // Window size is set after setContentView, so the dialog spans the full screen
                    // width.
                    service_dlg.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    service_dlg.show();
                }
            });

            if (app_theme == 1) {
                select_another_system.setTextColor(Color.BLACK);
                select_another_system.setBackgroundResource(R.drawable.custom_layout_border_white);
            }

        } else {
            // Standard mode: the selector is hidden, so monitoring_system stays "" and is sent
            // empty.
            select_another_system.setVisibility(View.GONE);
            logo.setVisibility(View.VISIBLE);
            emailInfo.setText(getString(R.string.email_info_text, getString(R.string.email_main)));
            // Restores the consent state saved by an earlier submit; the button stays disabled and
            // grayed until the box is checked.
            policyCheck.setChecked(settings.getBoolean("privacy_policy", false));
            if (!policyCheck.isChecked()) {
                saveButton.setEnabled(false);
                saveButton.setTextColor(Color.parseColor("#AAAAAA"));
            } else {
                saveButton.setEnabled(true);
                saveButton.setTextColor(Color.WHITE);
            }
            // Keeps the button's enabled state and color in step with the checkbox for the life of
            // the screen.
            policyCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!isChecked) {
                    saveButton.setEnabled(false);
                    saveButton.setTextColor(Color.parseColor("#AAAAAA"));
                } else {
                    saveButton.setEnabled(true);
                    saveButton.setTextColor(Color.WHITE);
                }
            });
        }

        // Applied after the caption color set above, so with app_theme 1 the caption ends up
        // black, not gray.
        if (app_theme == 1) {
            text_cancel_registration.setTextColor(Color.BLACK);
            caption.setTextColor(Color.BLACK);
        }

    }

    /**
     * Wraps the base context with the locale from ContextUtils before the activity uses it, then
     * calls SplitCompat.installActivity so this activity can use code and resources from modules
     * installed while the app runs.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    /**
     * Validates the form and starts sign-up. Only the first failing field gets an error and focus,
     * in order login, password, empty e-mail, e-mail format. If the consent box is unchecked it
     * returns without any message.
     */
    @SuppressLint("DefaultLocale")
    private void StartRegQuery() {
        // trim makes a field of only spaces count as empty; the values sent later are not trimmed.
        if (loginEdit.getText().toString().trim().length() == 0) {
            loginLayout.setError(getString(R.string.field_required));
            loginLayout.setErrorEnabled(true);
            loginEdit.requestFocus();
        } else if (passwordEdit.getText().toString().trim().length() == 0) {
            passwordLayout.setError(getString(R.string.field_required));
            passwordLayout.setErrorEnabled(true);
            passwordEdit.requestFocus();
        } else if (emailEdit.getText().toString().trim().length() == 0) {
            emailLayout.setError(getString(R.string.field_required));
            emailLayout.setErrorEnabled(true);
            emailEdit.requestFocus();
        } else if (!isValidEmail(emailEdit.getText().toString())) {
            emailLayout.setError(getString(R.string.email_invalid));
            emailLayout.setErrorEnabled(true);
            emailEdit.requestFocus();
            emailEdit.setSelection(emailEdit.getText().toString().length());
        } else if (!policyCheck.isChecked()) {
            return;
        } else {
            // Saves the consent so the next start restores the checkbox; commit writes it before
            // the network work begins.
            settings.edit().putBoolean("privacy_policy", policyCheck.isChecked()).commit();
            // For packages whose name contains this substring, the device must pass a server check
            // with the stored "pref_imei" value before sign-up; other packages go straight to
            // TaskRegistration.
            if (getPackageName().contains("realtimetracker")) { //check imei
                Connection.TaskAddDevice task = new Connection.TaskAddDevice(this, this);
                // The callback runs with the check result: only "1104" continues to sign-up, any
                // other non-empty value shows an error dialog, and null or "" does nothing,
                // leaving the form as it was.
                task.delegate = result -> {
                    if (result != null && !result.isEmpty()) {
                        if (result.equals("1104")) {
                            TaskRegistration task1 = new TaskRegistration();
                            // The argument order must match the indexes read in
                            // TaskRegistration.doInBackground: login, password, e-mail, version,
                            // server, news flag ("1" when the news box is checked, else "0").
                            task1.execute(loginEdit.getText().toString().toLowerCase(Locale.getDefault()),
                                    passwordEdit.getText().toString(),
                                    emailEdit.getText().toString(),
                                    version_code, monitoring_system,
                                    newsCheck.isChecked() ? "1" : "0");
                        } else {
                            // A clickable TextView shows the support address; tapping it opens a
                            // send chooser with the stored "pref_imei" value in the body.
                            TextView text = new TextView(getApplicationContext());
                            AlertDialog.Builder alert = new AlertDialog.Builder(Activity_Registration.this);
                            alert.setTitle(getString(R.string.error));
                            SpannableString mailSpanString = new SpannableString(com.lib.customtools.WebApi.getSupportMail(getApplicationContext()));
                            text.setText(mailSpanString);
                            alert.setMessage(getString(R.string.reg_error_imei));
                            text.setPadding(70, 20, 20, 20);
                            text.setTextColor(Color.parseColor("#00BCD4"));
                            text.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    // If the package info cannot be found, the subject is filled
                                    // with an empty version name.
                                    String version_name = "";
                                    try {
                                        version_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                    emailIntent.setType("text/plain");
                                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{com.lib.customtools.WebApi.getSupportMail(getApplicationContext())});
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.reg_imei_email_subject, version_name));
                                    emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.imei) + " " + settings.getString("pref_imei", ""));
                                    startActivity(Intent.createChooser(emailIntent, "Send email..."));
                                }
                            });
                            // In hosting mode the support link is left out, so only the error
                            // message and the Close button show.
                            if (!reg_hosting)
                                alert.setView(text);

                            alert.setPositiveButton(getString(R.string.close),
                                    (dialog, whichButton) -> {
                                    });

                            alert.show();
                        }
                    }
                };
                // The third argument carries the stored "pref_imei" value and the last is "check";
                // the meaning of each position is defined by Connection.TaskAddDevice.
                task.execute("", "", settings.getString("pref_imei", ""), "1", "check");
            } else {
                // Same argument order as in the device-check path above.
                TaskRegistration task = new TaskRegistration();
                task.execute(loginEdit.getText().toString().toLowerCase(Locale.getDefault()),
                        passwordEdit.getText().toString(),
                        emailEdit.getText().toString(),
                        version_code,
                        monitoring_system,
                        newsCheck.isChecked() ? "1" : "0");
            }
        }
    }

    /**
     * Replaces the code dialog with a resend dialog offering a new code or a support e-mail.
     * Canceling it, for example with back, reopens the code dialog through ConfirmRegistration
     * with the same login, password and e-mail.
     */
    @SuppressWarnings("deprecation")
    private void resendCode(final String login, final String password, final String email) {
        final View resendCode = View.inflate(this, R.layout.code1, null);
        resendDialog = new Dialog(this, R.style.AppTheme);
        // Only one of the two dialogs is on screen at a time; TaskRegistrationConfirmNewCode
        // dismisses this one and rebuilds the code dialog.
        if ((code_dlg != null) && (code_dlg.isShowing())) {
            code_dlg.dismiss();
        }
        final Button btn_new_code = resendCode.findViewById(R.id.btn_new_code);
        final Button btn_supprt = resendCode.findViewById(R.id.btn_supprt);
        TextView titleText1 = resendCode.findViewById(R.id.title_text);
        titleText1.setText(Html.fromHtml(getString(R.string.registration_code_hint1, email)));
        // Each tap raises the stored "code_limit" by one before checking it, so the server is
        // asked at most five times. Example: a stored 5 becomes 6 and is refused with a toast, and
        // every later tap is refused too until a cancel or restart in ConfirmRegistration resets
        // it to 0.
        btn_new_code.setOnClickListener(view -> {
                    new_code.setTypeface(null, Typeface.BOLD);
                    int code_limit = 0;
                    try {
                        code_limit = settings.getInt("code_limit", 0);
                    } catch (NumberFormatException e) {
                        Logger.e(Tag, "", e, false);
                    } catch (NullPointerException e) {
                        Logger.e(Tag, "", e, false);
                    }
                    code_limit++;
                    settings_editor.putInt("code_limit", code_limit);
                    settings_editor.commit();
                    if (code_limit <= 5) {
                        // The password is read from preferences, not from the parameter, and sent
                        // as its MD5 string in the "passmd" field.
                        String password_md5 = CustomTools.getMD5String(settings.getString("pref_lgt_passwd", ""));
                        TaskRegistrationConfirmNewCode task = new TaskRegistrationConfirmNewCode();
                        task.execute(login, password_md5, email);
                    } else {
                        new_code.setTypeface(null, Typeface.NORMAL);
                        CustomTools.ShowToast(this, getString(R.string.registration_code_limit));
                    }
                }
        );

        // Opens a mail chooser for the support address with the login and e-mail in the body;
        // mailto data with ACTION_SENDTO limits the chooser to e-mail apps.
        btn_supprt.setOnClickListener(view -> {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{com.lib.customtools.WebApi.getSupportMail(getApplicationContext())});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.registration_write_support_subj));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.login_lgt_login) + " - " + login + "\r\n" +
                            "E-mail - " + email + "\r\n" +
                            getText(R.string.registration_confirm_problem) + "\r\n");

                    startActivity(Intent.createChooser(emailIntent, ""));
                }
        );
        // logoFrame, logoText and logoCaption are rebound to this dialog's views, overwriting the
        // ones set by ConfirmRegistration.
        logoFrame = resendCode.findViewById(R.id.logo_frame);
        logoText = resendCode.findViewById(R.id.logo_text);
        if (app_theme == 1) {
            logoText.setTextColor(Color.BLACK);
        }
        logoText.setText("Live GPS tracks.com", TextView.BufferType.SPANNABLE);
        Spannable span = (Spannable) logoText.getText();
        span.setSpan(new ForegroundColorSpan(0xffff0000), 5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        logoText.setText(span);
        logoCaption = resendCode.findViewById(R.id.logo_caption);
        // Unlike the main form, the caption is set even when empty or null, and its view is not
        // hidden.
        logoCaption.setText(logo_caption);
        if (reg_hosting) {
            btn_supprt.setVisibility(View.GONE);
            logoFrame.setVisibility(View.GONE);
        }

        // With app_theme 1 the title is wrapped in a black span so it stays readable on the white
        // background set here.
        if (app_theme == 1) {
            resendDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            String title = getResources().getString(R.string.app_name);
            SpannableString spanStr = new SpannableString(title);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.BLACK);
            spanStr.setSpan(foregroundColorSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            resendDialog.setTitle(spanStr);
        } else
            resendDialog.setTitle(getString(R.string.app_name));

        resendDialog.setContentView(resendCode);
        resendDialog.setCanceledOnTouchOutside(false);
        // cancel fires on back or cancel(), not on dismiss(), so the dismiss calls in
        // onBackPressed and TaskRegistrationConfirmNewCode do not trigger this reopen.
        resendDialog.setOnCancelListener(dialog -> ConfirmRegistration(login, password, email));
        resendDialog.show();
    }

    /**
     * Shows the code-entry dialog with the login, password and e-mail in plain view, and wires
     * confirm, cancel, new code, start again and support. Each call inflates a new view and
     * replaces code_dlg and the shared view fields.
     */
    @SuppressLint({"InflateParams", "SetTextI18n", "SdCardPath"})
    private void ConfirmRegistration(final String login, final String password, final String email) {
        final View v = View.inflate(this, R.layout.code, null);

        edit_code = v.findViewById(R.id.edit_reg_code);
        titleText = v.findViewById(R.id.text_reg_code);
        footerText = v.findViewById(R.id.footer);
        titleText.setText(getString(R.string.registration_code_hint));
        footerText.setText(getString(R.string.registration_code_footer, email));
        loginText = v.findViewById(R.id.login);
        passwordText = v.findViewById(R.id.password);
        emailText = v.findViewById(R.id.email);
        loginText.setText(getString(R.string.login_lgt_login) + ": " + login);
        // The password is shown as given: the plain text from the form or from preferences.
        passwordText.setText(getString(R.string.login_lgt_passwd) + ": " + password);
        emailText.setText("E-mail" + ": " + email);

        ImageView btn_confirm = v.findViewById(R.id.btn_confirm);
        // Sends the login and the typed code; TaskRegistrationConfirm posts only the login and
        // code, not the password.
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                TaskRegistrationConfirm task = new TaskRegistrationConfirm();
                task.execute(login, password, edit_code.getText().toString());
            }
        });
        logoFrame = v.findViewById(R.id.logo_frame);
        logoText = v.findViewById(R.id.logo_text);
        if (app_theme == 1) {
            logoText.setTextColor(Color.BLACK);
        }
        logoText.setText("Live GPS tracks.com", TextView.BufferType.SPANNABLE);
        Spannable span = (Spannable) logoText.getText();
        span.setSpan(new ForegroundColorSpan(0xffff0000), 5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        logoText.setText(span);
        logoCaption = v.findViewById(R.id.logo_caption);
        logoCaption.setText(logo_caption);
        if (reg_hosting) {
            logoFrame.setVisibility(View.GONE);
        }

        // After a yes, clears the stored sign-up data, sets reg_state to -1, resets the resend
        // counter and closes the activity.
        cancelRegistration = v.findViewById(R.id.reg_code_cancel);
        cancelRegistration.setOnClickListener(view -> new AlertDialog.Builder(this).
                setMessage(R.string.registration_cancel_alert).
                setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings_editor.putInt("reg_state", -1);
                        settings_editor.putString("pref_lgt_login", "");
                        settings_editor.putString("pref_lgt_passwd", "");
                        settings_editor.putString("pref_lgt_email", "");
                        settings_editor.putInt("code_limit", 0);
                        settings_editor.commit();
                        finish();
                    }
                }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        }).show());
        // Opens the resend dialog; new_code is reset to normal here because a bold state may
        // remain from a request that is still running.
        new_code = v.findViewById(R.id.reg_code_again);
        new_code.setTypeface(null, Typeface.NORMAL);
        new_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendCode(login, password, email);
            }
        });
        // After a yes, clears the stored data the same way as cancel, but only closes the dialog,
        // leaving the filled form on screen for a new attempt.
        registration_again = v.findViewById(R.id.reg_again);
        registration_again.setTypeface(null, Typeface.NORMAL);
        registration_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bold marks the pending choice; No sets it back to normal, while Yes leaves it
                // bold as the dialog closes.
                registration_again.setTypeface(null, Typeface.BOLD);
                new AlertDialog.Builder(Activity_Registration.this).
                        setMessage(R.string.registration_alert).
                        setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                settings_editor.putInt("reg_state", -1);
                                settings_editor.putString("pref_lgt_login", "");
                                settings_editor.putString("pref_lgt_passwd", "");
                                settings_editor.putString("pref_lgt_email", "");
                                settings_editor.putInt("code_limit", 0);
                                settings_editor.commit();
                                // code_dlg is checked for null because this runs inside the dialog
                                // it belongs to and the field may have been replaced.
                                if (code_dlg != null)
                                    code_dlg.dismiss();
                            }
                        }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        registration_again.setTypeface(null, Typeface.NORMAL);
                        dialog.cancel();
                    }
                }).show();
            }
        });
        write_to_support = v.findViewById(R.id.write_support);
        // In hosting mode the support link is emptied and disabled, so it cannot be seen or
        // tapped.
        if (!reg_hosting) {
            write_to_support.setTypeface(null, Typeface.NORMAL);
            write_to_support.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    write_to_support.setTypeface(null, Typeface.BOLD);
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{com.lib.customtools.WebApi.getSupportMail(getApplicationContext())});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.registration_write_support_subj));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.login_lgt_login) + " - " + login + "\r\n" +
                            "E-mail - " + email + "\r\n" +
                            getText(R.string.registration_confirm_problem) + "\r\n");
                    startActivity(Intent.createChooser(emailIntent, ""));
                    write_to_support.setTypeface(null, Typeface.NORMAL);
                }
            });
        } else {
            write_to_support.setText("");
            write_to_support.setEnabled(false);
        }


        // A full-screen style dialog; the field is read by resendCode, the start-again handler and
        // TaskRegistrationConfirm to dismiss it.
        code_dlg = new Dialog(this, R.style.AppTheme);
        if (app_theme == 1) {
            code_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            String title = getResources().getString(R.string.app_name);
            SpannableString spanStr = new SpannableString(title);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.BLACK);
            spanStr.setSpan(foregroundColorSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            code_dlg.setTitle(spanStr);
        } else
            code_dlg.setTitle(getString(R.string.app_name));
        code_dlg.setContentView(v);
        code_dlg.setCanceledOnTouchOutside(false);
        // Back on the code dialog ends the whole activity with result 10003 and "finish_state" 1;
        // returning true stops the dialog's own cancel handling.
        code_dlg.setOnKeyListener((dialog, keyCode, event) -> {
            // The listener gets both key-down and key-up, and the first back event already
            // finishes the activity.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Intent intent = new Intent();
                intent.putExtra("finish_state", 1);
                setResult(10003, intent);
                finish();
                return true;
            }
            return false;
        });
        code_dlg.show();
    }

    /**
     * Back closes the resend dialog if it is showing; otherwise it runs the default handling,
     * which closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (resendDialog != null && resendDialog.isShowing())
            resendDialog.dismiss();
        else
            super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * isStart marks the activity as in front so the tasks know they may show alerts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isStart = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isStart = false;
    }

    /**
     * Posts the sign-up form to the registration endpoint in the background and, on the main
     * thread, either stores the account and opens the code dialog or shows the translated server
     * message.
     */
    class TaskRegistration extends AsyncTask<String, Void, String> {
        /**
         * Filled from the execute arguments in doInBackground and read again in onPostExecute to
         * save the credentials.
         */
        String login, password, email, app_version, hostname, news;

        @SuppressWarnings("SameReturnValue")
        @Override
        protected String doInBackground(String... data) {
            // Needs six arguments; with fewer, ArrayIndexOutOfBoundsException (a subclass of the
            // caught type) leaves the remaining fields null, and those nulls go into the request.
            try {
                if (data.length > 0) {
                    login = data[0];
                    password = data[1];
                    email = data[2];
                    app_version = data[3];
                    hostname = data[4];
                    news = data[5];
                }
            } catch (IndexOutOfBoundsException e) {
            }
            // "lang" and "appid" are added here from Connection rather than passed in by the
            // caller.
            Map<String, String> params = new HashMap<>();
            params.put("username", login);
            params.put("passwd", password);
            params.put("email", email);
            params.put("dev", app_version);
            params.put("hostname", hostname);
            params.put("sendnews", news);
            params.put("lang", Connection.getCurrentLocale(getApplicationContext()));
            params.put("appid", Connection.getDeviceId(Activity_Registration.this));

            // Returns the raw response text; null means no usable answer and is ignored in
            // onPostExecute.
            return HttpTools.get_https_post_response(Activity_Registration.this, com.lib.customtools.WebApi.getRegAccountPhpPath(getApplicationContext()), params);
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }
            // Only "1000", matched case-insensitively, stores the data; reg_state 2 and the saved
            // login, password and e-mail are what the event-2 start path in onCreate reads back.
            if (result.equalsIgnoreCase("1000")) {
                settings_editor.putInt("reg_state", 2);
                settings_editor.putString("pref_lgt_login", login);
                settings_editor.putString("pref_lgt_passwd", password);
                settings_editor.putString("pref_lgt_email", email);
                settings_editor.putString("m_platform", monitoring_system);
                settings_editor.commit();
                // Opens the code dialog right away with the values just sent.
                ConfirmRegistration(login, password, email);
            } else {
                // Any other answer is turned into a message by
                // Connection.TranslateRegistrationCode and shown only if the activity is in front;
                // otherwise it is dropped.
                if (isStart) {
                    View v = View.inflate(Activity_Registration.this, R.layout.alert_message, null);
                    TextView text = v.findViewById(R.id.text_alert);
                    text.setText(Connection.TranslateRegistrationCode(Activity_Registration.this, result));
                    if (app_theme == 1)
                        text.setTextColor(Color.BLACK);
                    else
                        text.setTextColor(Color.WHITE);
                    AlertDialog.Builder alert = new AlertDialog.Builder(Activity_Registration.this);
                    alert.setView(v);
                    alert.setTitle(getString(R.string.registration_alert_title));

                    alert.setNegativeButton(getString(R.string.close),
                            (dialog, whichButton) -> {
                                dialog.dismiss();
                            });
                    // A failure while showing the alert is logged instead of crashing the
                    // activity.
                    try {
                        alert.show();
                    } catch (Exception ignored) {
                        Logger.i(Tag, "Unable show alert dialog. Error registration", true);
                    }
                }
            }
        }
    }

    /**
     * Sends the login and code to the confirm endpoint; on "1000" it records reg_state 0, returns
     * result 10003 with "finish_state" 0 and closes the activity.
     */
    class TaskRegistrationConfirm extends AsyncTask<String, Void, String> {
        String login, password, code;

        @SuppressWarnings("SameReturnValue")
        @Override
        protected String doInBackground(String... data) {
            try {
                if (data.length > 0) {
                    login = data[0];
                    password = data[1];
                    code = data[2];
                }
            } catch (IndexOutOfBoundsException ignored) {
            }

            // Only the login and code, as "n", are posted; with fewer than three arguments the
            // missing ones stay null.
            Map<String, String> params = new HashMap<>();
            params.put("username", login);
            params.put("n", code);
            return HttpTools.get_https_post_response(Activity_Registration.this, com.lib.customtools.WebApi.getRegAccountEndPhpPath(getApplicationContext()), params);
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result leaves the dialog open with no message, so the user can try again.
            if (result != null) {
                if (result.equalsIgnoreCase("1000")) {
                    settings_editor.putInt("reg_state", 0);
                    settings_editor.commit();
                    Intent intent = new Intent();
                    intent.putExtra("finish_state", 0);
                    // The same request code is used for the back-key exit, and only "finish_state"
                    // (0 here, 1 there) tells the two apart.
                    setResult(10003, intent);
                    // The dialog is dismissed before finish so it is not left attached to a
                    // closing window.
                    if (code_dlg != null && code_dlg.isShowing())
                        code_dlg.dismiss();
                    finish();
                } else {
                    if (isStart) {
                        View v = View.inflate(Activity_Registration.this, R.layout.alert_message, null);
                        TextView text = v.findViewById(R.id.text_alert);
                        text.setText(Connection.TranslateConfirmCode(Activity_Registration.this, result));
                        if (app_theme == 1)
                            text.setTextColor(Color.BLACK);
                        AlertDialog.Builder alert = new AlertDialog.Builder(Activity_Registration.this);
                        alert.setView(v);

                        alert.setTitle(getString(R.string.registration_alert_title));

                        alert.setNegativeButton(getString(R.string.close),
                                (dialog, whichButton) -> {
                                    dialog.dismiss();
                                });
                        alert.show();
                    }
                }
            }
        }
    }

    /**
     * Asks the server to send a new code using the login and the MD5 password, then shows the
     * translated answer and returns to the code dialog.
     */
    class TaskRegistrationConfirmNewCode extends AsyncTask<String, Void, String> {
        String login, password, email;

        @SuppressWarnings("SameReturnValue")
        @Override
        protected String doInBackground(String... data) {
            try {
                if (data.length > 0) {
                    login = data[0];
                    password = data[1];
                    email = data[2];
                }
            } catch (IndexOutOfBoundsException ignored) {
            }

            Map<String, String> params = new HashMap<>();
            params.put("username", login);
            // password here holds the MD5 string built in resendCode, not the plain password.
            params.put("passmd", password);

            return HttpTools.get_https_post_response(Activity_Registration.this, com.lib.customtools.WebApi.getResendCodePhpPath(getApplicationContext()), params);
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Done before the null check, so the bold set at the start of the tap is cleared on
            // every outcome.
            new_code.setTypeface(null, Typeface.NORMAL);
            if (result == null) {
                return;
            } else {
                View v = View.inflate(Activity_Registration.this, R.layout.alert_message, null);
                TextView text = v.findViewById(R.id.text_alert);
                text.setText(Connection.TranslateConfirmNewCode(Activity_Registration.this, result));
                // The message is only shown while the activity is in front; otherwise the resend
                // dialog stays open with no reply shown.
                if (isStart) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Activity_Registration.this);
                    alert.setView(v);
                    alert.setNegativeButton(getString(R.string.close),
                            (dialog, whichButton) -> {
                                dialog.dismiss();
                                // Dismissing does not fire the resend dialog's cancel listener, so
                                // the code dialog is rebuilt here on purpose.
                                if (resendDialog != null && resendDialog.isShowing())
                                    resendDialog.dismiss();
                                // The plain password comes from preferences because the password
                                // field holds the MD5 string sent to the server.
                                ConfirmRegistration(login, settings.getString("pref_lgt_passwd", ""), email);
                            });
                    if (app_theme == 1) {
                        text.setTextColor(Color.BLACK);
                        String title = getResources().getString(R.string.registration_code_alert_title);
                        SpannableString spanStr = new SpannableString(title);
                        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.BLACK);
                        spanStr.setSpan(foregroundColorSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        alert.setTitle(spanStr);
                    } else
                        alert.setTitle(getString(R.string.registration_code_alert_title));
                    alert.show();
                }
            }
        }
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Hides the soft keyboard for the activity's window using the focused view's token; with no
     * focused view, a new unattached View stands in so getWindowToken can still be called.
     */
    public static void hideKeyboard(final Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (null == focus) {
            focus = new View(activity);
        }
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
