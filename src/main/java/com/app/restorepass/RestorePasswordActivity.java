/*
 * Two-step password restore screen backed by RestoreViewModel. The send button asks the view model
 * for a restore code for the entered name; a successful answer is saved to shared preferences and
 * the confirm section replaces the send button. The confirm button sends the saved code, the typed
 * confirmation code and the new password; success clears the saved state and returns the user name
 * and new password with RESULT_OK. Both answers arrive through one LiveData observer that branches
 * on the action field, and the saved preference state lets a reopened screen resume at the confirm
 * step.
 */
package com.app.restorepass;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.app.lgtregistration.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.constants.ContextUtils;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class RestorePasswordActivity extends AppCompatActivity {

    /**
     * Shape of the JSON object the server returns for both steps; Gson fills the fields by name,
     * and the same object is stored in preferences between steps.
     */
    public static class CodeResult {
        public String code;
        public String username;
        /**
         * Status code; only 1000 is treated as success, and other values are turned into a message
         * by Connection.getTparamError.
         */
        public int result;
    }

    /**
     * Preference key holding the saved CodeResult JSON; an empty string means no restore is in
     * progress.
     */
    private static final String PASS_REQUEST = "password_code_request";
    private final String Tag = "RestorePasswordActivity";

    private TextInputEditText emailEdit, confirmCodeEdit, newPassEdit, serverEdit;
    private SharedPreferences preferences;
    private Button sendButton, confirmButton;
    private RestoreViewModel viewModel;
    private TextView clearConfirmButton;
    private TextInputLayout emailLayout, confirmEditLayout, newPassLayout, serverLayout;
    private LinearLayout confirmLayout;
    private ProgressBar progressBar;
    private TextView loginCaption;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextUtils.setLocale(newBase));

        // Makes split-install module code and resources available to this activity, as Play Core
        // requires for activities loaded from a split.
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Connection.initLocale(this);

        setContentView(R.layout.restore_password_layout);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        emailEdit = findViewById(R.id.name_edit);
        serverEdit = findViewById(R.id.server_edit);
        sendButton = findViewById(R.id.send_button);
        emailLayout = findViewById(R.id.name_layout);
        serverLayout = findViewById(R.id.server_layout);
        confirmLayout = findViewById(R.id.confirm_layout);
        confirmCodeEdit = findViewById(R.id.answer_edit);
        clearConfirmButton = findViewById(R.id.clear_confirm_button);
        confirmButton = findViewById(R.id.confirm_button);
        newPassEdit = findViewById(R.id.newpass_edit);
        confirmEditLayout = findViewById(R.id.answer_layout);
        newPassLayout = findViewById(R.id.newpass_layout);
        progressBar = findViewById(R.id.progress);
        loginCaption = findViewById(R.id.login_caption_view);

        // The view model survives configuration changes, so a request started before a rotation
        // still delivers to the recreated screen.
        viewModel = new ViewModelProvider(this).get(RestoreViewModel.class);

        // Default result, so leaving the screen before the password change succeeds returns
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        // The launching intent must carry extras; a true "caption" shows the alternate caption and
        // hides the icon, while anything else hides the server field.
        if (getIntent().getExtras().getBoolean("caption")) {
            loginCaption.setText(R.string.input_name_for_restore_password1);
            ImageView imageView = findViewById(R.id.icon);
            imageView.setVisibility(View.GONE);
        } else {
            serverLayout.setVisibility(View.GONE);
        }

        // Runs on the main thread for each value the view model posts; the progress bar is hidden
        // after every value, including null.
        viewModel.getRequest().observe(this, requestResult -> {
            if (requestResult != null) {
                Logger.v(Tag, "Get request result from model", false);

                if (requestResult instanceof RestoreViewModel.CompleteRequest) {
                    String data = null;
                    switch (requestResult.action) {
                        case RestoreViewModel.ACTION_GET_CODE:
                            try {
                                // The answer is a JSON array whose first element is the CodeResult
                                // JSON; if parsing fails, data stays null and only the progress
                                // bar is hidden.
                                JSONArray dataArray = new JSONArray(requestResult.data);
                                data = dataArray.getString(0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (data != null && data.length() != 0) {
                                Gson gson = new Gson();
                                CodeResult codeResult = gson.fromJson(data, CodeResult.class);
                                // A result of 1000 saves the state and switches to the confirm
                                // step, any other result shows an error dialog, and a JSON null
                                // element makes Gson return null, which gives a toast.
                                if (codeResult != null && codeResult.result == 1000) {
                                    // commit() writes synchronously, so the pending step is stored
                                    // before the UI switches; "user_pass" holds the entered name,
                                    // used to refill the field on reopen.
                                    preferences.edit().putString(PASS_REQUEST, gson.toJson(codeResult)).commit();
                                    preferences.edit().putString("user_pass", emailEdit.getText().toString()).commit();
                                    sendButton.setVisibility(View.GONE);
                                    confirmLayout.setVisibility(View.VISIBLE);
                                    confirmCodeEdit.requestFocus();
                                } else if (codeResult == null) {
                                    CustomTools.ShowToast(this, getString(R.string.no_send_data_error));
                                } else {
                                    // The error text comes from the numeric result via
                                    // Connection.getTparamError.
                                    new AlertDialog.Builder(this)
                                            .setTitle(R.string.error)
                                            .setMessage(Connection.getTparamError(getApplicationContext(), codeResult.result))
                                            .setPositiveButton(R.string.close, null)
                                            .show();
                                }
                            }
                            break;
                        case RestoreViewModel.ACTION_SET_PASSWORD:
                            try {
                                JSONArray dataArray = new JSONArray(requestResult.data);
                                data = dataArray.getString(0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (data != null && data.length() != 0) {
                                Gson gson = new Gson();
                                CodeResult codeResult = gson.fromJson(data, CodeResult.class);
                                if (codeResult != null && codeResult.result == 1000) {
                                    // Clearing both keys returns the screen to the send step, also
                                    // for the next launch.
                                    preferences.edit().putString(PASS_REQUEST, "").commit();
                                    preferences.edit().putString("user_pass", "").commit();
                                    sendButton.setVisibility(View.VISIBLE);
                                    confirmLayout.setVisibility(View.GONE);

                                    // The screen finishes only through this dialog's close button;
                                    // until then the user stays here with the saved state already
                                    // cleared.
                                    new AlertDialog.Builder(this)
                                            .setTitle(R.string.warning_title)
                                            .setMessage(getString(R.string.new_pass_changed, codeResult.username))
                                            .setPositiveButton(R.string.close, (dialog, which) -> {
                                                // The result carries the user name reported by the
                                                // server and the new password as typed, untrimmed.
                                                Intent intent = new Intent();
                                                intent.putExtra("user", codeResult.username);
                                                intent.putExtra("pass", newPassEdit.getText().toString());

                                                setResult(RESULT_OK, intent);
                                                finish();
                                            })
                                            .show();
                                } else if (codeResult == null) {
                                    CustomTools.ShowToast(this, getString(R.string.no_send_data_error));
                                } else {
                                    new AlertDialog.Builder(this)
                                            .setTitle(R.string.error)
                                            .setMessage(Connection.getTparamError(getApplicationContext(), codeResult.result))
                                            .setPositiveButton(R.string.close, null)
                                            .show();
                                }
                            }
                            break;
                    }
                }

                // An empty or failed answer from either step ends here with a generic toast.
                if (requestResult instanceof RestoreViewModel.ErrorRequest) {
                    CustomTools.ShowToast(this, getString(R.string.no_send_data_error));
                }
            }
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        });

        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing clears the error text set by a failed validation.
                emailLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        sendButton.setOnClickListener(view -> {
            // An empty or whitespace-only name marks the field and sends nothing.
            if (emailEdit.getText().toString().trim().length() == 0) {
                emailLayout.setErrorEnabled(true);
                emailLayout.setError(getString(R.string.field_required));

            } else {
                // Network is checked before showing progress, so the bar is not shown when no
                // request is sent.
                if (!CustomTools.haveNetworkConnection(this, Tag)) {
                    CustomTools.ShowToast(this, getString(R.string.no_internet));
                    return;
                }

                progressBar.setVisibility(View.VISIBLE);

                // The server text is sent whether or not the server field is visible.
                viewModel.getRequestCode(emailEdit.getText().toString(), serverEdit.getText().toString());
            }
        });

        // Restores the step from preferences: a saved CodeResult reopens at the confirm step with
        // the saved name refilled.
        String request = preferences.getString(PASS_REQUEST, "");
        if (request.equals("")) {
            sendButton.setVisibility(View.VISIBLE);
            confirmLayout.setVisibility(View.GONE);
        } else {
            String userName = preferences.getString("user_pass", "");
            emailEdit.setText(userName);
            sendButton.setVisibility(View.GONE);
            confirmLayout.setVisibility(View.VISIBLE);
        }

        confirmButton.setOnClickListener(view -> {
            // Checks run in order: code empty, then new password empty, then trimmed length below
            // 3; for example "ab " trims to 2 characters and is rejected as short.
            if (confirmCodeEdit.getText().toString().trim().length() == 0) {
                confirmEditLayout.setError(getString(R.string.answer_code_empty));
                confirmEditLayout.setErrorEnabled(true);

            } else if (newPassEdit.getText().toString().trim().length() == 0) {
                newPassLayout.setError(getString(R.string.newpass_empty));
                newPassLayout.setErrorEnabled(true);
            } else if (newPassEdit.getText().toString().trim().length() < 3) {
                newPassLayout.setError(getString(R.string.newpass_short));
                newPassLayout.setErrorEnabled(true);
            } else {
                if (!CustomTools.haveNetworkConnection(this, Tag)) {
                    CustomTools.ShowToast(this, getString(R.string.no_internet));
                    return;
                }

                // The stored server code goes as the first code and the typed confirmation code as
                // the second; with no saved state the click sends nothing.
                String requestCode = preferences.getString(PASS_REQUEST, "");
                if (requestCode != null && requestCode.length() != 0) {
                    Gson gson = new Gson();
                    CodeResult codeResult = gson.fromJson(requestCode, CodeResult.class);

                    // Gson returns null for a stored "null" text; then no request is sent and the
                    // progress bar stays hidden.
                    if (codeResult != null) {
                        progressBar.setVisibility(View.VISIBLE);

                        viewModel.changePassword(codeResult.code, confirmCodeEdit.getText().toString(),
                                newPassEdit.getText().toString(), serverEdit.getText().toString());
                    }
                }
            }
        });

        confirmCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                confirmEditLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        newPassEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                newPassLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // After confirmation, discards the pending request and empties both inputs, returning to
        // the send step.
        clearConfirmButton.setOnClickListener(view -> new AlertDialog.Builder(RestorePasswordActivity.this)
                .setTitle(R.string.warning_title)
                .setMessage(R.string.clear_pass_message)
                .setPositiveButton(R.string.confirm_button, (dialogInterface, i) -> {
                    preferences.edit().putString(PASS_REQUEST, "").commit();
                    preferences.edit().putString("user_pass", "").commit();
                    confirmCodeEdit.setText("");
                    newPassEdit.setText("");
                    sendButton.setVisibility(View.VISIBLE);
                    confirmLayout.setVisibility(View.GONE);
                })
                .setNegativeButton(R.string.cancel, null)
                .show());
    }
}
