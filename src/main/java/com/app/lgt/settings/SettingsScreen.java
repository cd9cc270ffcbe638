/*
 * Hosts the settings preference fragments in an activity with a toolbar, and can require a
 * password before the first screen appears. On a fresh start, onCreate either shows the password
 * dialog, when a stored settings password is non-empty, or loads the main settings fragment at
 * once; a fragment already restored in the container skips both. Each new screen, whether from
 * loadSettingsScreen or from a preference that names a fragment, replaces the container and is
 * pushed on the back stack. Toolbar navigation and back therefore pop one level before the
 * activity finishes. On leaving, back sets a result saying whether the stored login or password is
 * empty.
 */
package com.app.lgt.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.lib.customtools.CustomTools;

public class SettingsScreen extends AppCompatActivity implements
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Key under which the current title is stored in onSaveInstanceState.
     */
    static private final String Tag = "LGTA_Settings";
    private SharedPreferences preferences;
    private Toolbar toolbar;

    /**
     * Display modes passed to loadSettingsScreen as the "mode" argument and matched in setTitile.
     */
    public static final int MODE_MAIN = 0;
    public static final int MODE_BACKGROUND = 1;
    public static final int MODE_A5 = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.settings_activity);

        // Default shared preferences, read here for the settings password and in onBackPressed for
        // the login fields.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        toolbar = (Toolbar) findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popBackStackImmediate returns false when there was nothing to pop. Even the
                // first screen is added to the back stack, so popping it empties the container; a
                // count of zero then finishes the activity instead of leaving a blank screen.
                if (!getSupportFragmentManager().popBackStackImmediate()
                        || getSupportFragmentManager().getBackStackEntryCount() == 0)
                    SettingsScreen.this.finish();
            }
        });

        // A fragment already in the container means the fragment manager restored it on
        // recreation. Loading again would stack a second copy and prompt for the password again.
        if (getSupportFragmentManager().findFragmentById(R.id.settings) != null) {
            // 復元されたフラグメントをそのまま使用する
        } else if (preferences.getString(this.getString(R.string.pref_in_passwd), "").length() != 0) {
            // The main screen loads only after a matching password. A wrong one shows a toast and
            // closes the activity, and the cancel button also closes it.
            enterPropertiesPasswordDlg(SettingsScreen.this, new OnSettingsPasswordInputListener() {
                @Override
                public void onPasswordInput(boolean result) {
                    if (result) {
                        loadSettingsScreen(MODE_MAIN);
                    } else {
                        CustomTools.ShowToast(SettingsScreen.this,
                                getString(R.string.enter_passwd_error));
                        finish();
                    }
                }

                @Override
                public void onPasswordCancel() {
                    finish();
                }

            });
        } else {
            loadSettingsScreen(MODE_MAIN);
        }

        setTitle(R.string.menu_properties);
        // add up navigation
        ActionBar act = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow is enabled only when an action bar
        // exists.
        if (act != null)
            act.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * 各設定画面をロードします
     *
     * @param disp_mode
     */
    public void loadSettingsScreen(int disp_mode) {

        // The mode reaches the fragment through its arguments bundle under "mode", which the
        // fragment manager keeps across recreation.
        SettingsScreenFragment frag = new SettingsScreenFragment();

        // 引数の設定
        Bundle args = new Bundle();
        args.putInt("mode", disp_mode);
        frag.setArguments(args);

        // Even the first screen goes on the back stack, which is why back and the toolbar check
        // for an empty stack after popping.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, frag)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current title under Tag.
        outState.putCharSequence(Tag, getTitle());
    }

    @Override
    public void onBackPressed() {
        // Back first pops one fragment level; the result is set and the activity left only when
        // nothing was popped or the stack is now empty.
        if (!getSupportFragmentManager().popBackStackImmediate()
                || getSupportFragmentManager().getBackStackEntryCount() == 0) {
            /*
             * ログイン情報が未設定かどうかを結果に設定する
             */
            String lgt_login = preferences.getString("pref_lgt_login", "");
            String lgt_passwd = preferences.getString("pref_lgt_passwd", "");

            // Both login and password must be non-empty for isEmptyParams to be false; for
            // example, login "abc" with an empty password gives true. The result code is
            // RESULT_CANCELED in both branches, so the caller must read the extra.
            if (lgt_login.equals("") || lgt_passwd.equals("")) {

                Intent intent = new Intent();
                intent.putExtra("isEmptyParams", true);
                setResult(RESULT_CANCELED, intent);

                finish();
            } else {
                Intent intent = new Intent();
                intent.putExtra("isEmptyParams", false);
                setResult(RESULT_CANCELED, intent);
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPreferenceStartFragment(
            PreferenceFragmentCompat caller, Preference pref) {

        // Instantiate the new Fragment
        final Bundle args = pref.getExtras();
        // The class to open comes from the preference's fragment attribute and is built through
        // the fragment factory. The preference's extras become the arguments, and the caller
        // becomes the target fragment.
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(
                        getClassLoader(),
                        pref.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);

        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, fragment)
                .addToBackStack(null)
                .commit();

        // The toolbar title follows the preference that opened the screen.
        setTitle(pref.getTitle());

        // Returning true tells the preference framework that navigation was handled here.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * タイトルバーの文字設定関数
     * @param disp_mode
     */
    public void setTitile(int disp_mode) {
        // Any value other than the three modes leaves the toolbar title unchanged.
        if (disp_mode == MODE_MAIN) {
            toolbar.setTitle(R.string.menu_properties);
        } else if (disp_mode == MODE_BACKGROUND) {
            toolbar.setTitle(R.string.prefs_api23_title);
        } else if (disp_mode == MODE_A5) {
            toolbar.setTitle(R.string.pref_android_5);
        }
    }


    /**
     * Receives the password dialog outcome: onPasswordInput with the match result after apply, or
     * onPasswordCancel from the cancel button.
     */
    public interface OnSettingsPasswordInputListener {
        void onPasswordInput(boolean result);

        void onPasswordCancel();

    }

    public static void enterPropertiesPasswordDlg(final Activity activity,
                                                  final OnSettingsPasswordInputListener listener) {
        // Static so any activity can prompt; the password is read from the androidx default shared
        // preferences.
        final SharedPreferences preferences = androidx.preference.PreferenceManager
                .getDefaultSharedPreferences(activity);
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(activity);

        alertDlg.setTitle(activity.getString(R.string.dlg_enter_passwd));
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.passwddlg, null);

        alertDlg.setView(layout);

        final Dialog dialog = alertDlg.create();
        dialog.setCancelable(true);
        // The dialog is shown before the lookups below, because an AlertDialog installs its custom
        // view into the window only when it is created and shown; earlier, findViewById returns
        // null.
        dialog.show();

        final EditText editname = (EditText) dialog
                .findViewById(R.id.edit_password);
        final Button btn_apply = (Button) dialog
                .findViewById(R.id.passwd_sett_button);
        // Apply stays disabled until the field holds non-blank text; the text watcher below
        // toggles it.
        btn_apply.setEnabled(false);

        btn_apply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // An exact string comparison with the stored password. The outcome is also stored
                // as "pwd_enabled", and commit writes it synchronously before the listener runs.
                if (editname.getText().toString()
                        .equals(preferences.getString(activity
                                .getString(R.string.pref_in_passwd), ""))) {
                    preferences.edit().putBoolean("pwd_enabled", true).commit();
                    listener.onPasswordInput(true);
                } else {
                    preferences.edit().putBoolean("pwd_enabled", false)
                            .commit();
                    listener.onPasswordInput(false);
                }
                dialog.dismiss();
            }
        });
        // Every dismissal hides the soft keyboard, whether it comes from apply, cancel or back.
        // Failures are only printed.
        dialog.setOnDismissListener(di -> {
            // ソフトキーボードを閉じる
            try {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        editname.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Blank input is trimmed first, so "   " keeps apply disabled while " a" enables
                // it.
                if (s.toString().trim().length() != 0) {
                    btn_apply.setEnabled(true);
                } else {
                    btn_apply.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        Button btn_cancel = (Button) dialog
                .findViewById(R.id.passwd_cancel_button);

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onPasswordCancel();
                dialog.dismiss();
            }
        });
        // Focuses the field and forces the keyboard open so the user can type at once; the dismiss
        // listener closes it again.
        editname.requestFocus();

        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
