/*
 * Shows the update settings screen and keeps the shared boolean "update_activity" true only while
 * the screen is in the foreground. onCreate builds the screen, writes the flag and attaches click
 * handlers; later onResume calls set it true again and onPause sets it false, with is_oncreate
 * keeping the first resume from writing twice. Tapping "pref_check_update" builds a
 * CheckVersionTask from the current version code and two saved settings and runs it. Tapping
 * "pref_changes_list" opens Activity_VersionsList. A PreferenceActivity has no support toolbar of
 * its own, so a lazily created AppCompatDelegate hosts the toolbar.
 */
package com.app.lgt.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lorvito.updater.CheckVersionTask;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

public class Activity_Settings_UpdatePO extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private final static String Tag = "LGTA_Activity_Settings_Update";
    /**
     * Created once in onCreate and reused by onResume and onPause, so neither may run before
     * onCreate.
     */
    private SharedPreferences.Editor settings_editor;
    /**
     * True from the end of onCreate until the first onResume clears it, so that resume skips a
     * write onCreate has just made.
     */
    private boolean is_oncreate = false;
    private SharedPreferences settings;
    private AppCompatDelegate mDelegate;


    /**
     * PreferenceActivity has no setSupportActionBar, so the toolbar is handed to the delegate.
     */
    private void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);

    }
    /**
     * Created on first use with a null callback; later calls return the same instance.
     */
    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    @Override
    protected void attachBaseContext(Context base) {
        Logger.v(Tag,"OnAttach",false);
        // The base context is wrapped with the app locale before super receives it, so resources
        // load in that locale; SplitCompat then makes split-delivered code and resources available
        // to this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);

        //enable toolbar
        this.getLayoutInflater().inflate(R.layout.toolbar, (ViewGroup) findViewById(android.R.id.content));
        // The toolbar layout was inflated straight into the content root, so it overlays the
        // preference list instead of pushing it down.
        Toolbar toolbar = (Toolbar) findViewById(com.lorvito.updater.R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setTitle(this.getString(R.string.prefs_update_po_title));
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 2 dp becomes device pixels; at a density of 2.0 this gives 4 px for the left, right and
        // bottom padding.
        int left_pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        int bottom_pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        int top_pad = 0;
        // The top padding starts from app_toolbar_dimen and is replaced below whenever the theme
        // resolves actionBarSize.
        int px = (int) getResources().getDimension(R.dimen.app_toolbar_dimen);
        top_pad = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px,
                getResources().getDisplayMetrics());

        final TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            top_pad = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        // The top padding keeps the first preference from sitting under the overlaid toolbar.
        this.getListView().setPadding(left_pad, top_pad, left_pad, bottom_pad);

        //enable update preferences xml
        addPreferencesFromResource(R.xml.update_po);

        is_oncreate=true;
        settings = PreferenceManager.getDefaultSharedPreferences(Activity_Settings_UpdatePO.this);
        settings_editor = PreferenceManager.getDefaultSharedPreferences(Activity_Settings_UpdatePO.this)
                .edit();
        // commit writes synchronously, so the flag is stored before the screen is shown.
        settings_editor.putBoolean("update_activity",true);
        settings_editor.commit();

        // findPreference returns null if the key is not in update_po; the NullPointerException
        // that follows is caught and logged, and the screen works without that handler.
        Preference CheckPref = findPreference("pref_check_update");
        try {
            CheckPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    int ver = CustomTools.get_version_code(Activity_Settings_UpdatePO.this);

                    // Passed to the task as it is, together with the false and 0 arguments below.
                    int check_type = 0;

                    // Both values are read at click time, so changes made elsewhere are picked up;
                    // they default to "" and false when unset.
                    String folder = settings.getString("prefs_app_folder","");
                    boolean notification = settings.getBoolean("pref_update_notification",false);

                    CheckVersionTask task = new CheckVersionTask(getApplicationContext(), ver,check_type,false,folder,notification,0);

                    // Returning true marks the click as handled.
                    task.execute("lgta");
                   return true;
                }
            });
        } catch (NullPointerException e) {
            Logger.e(Tag,"",e,false);
        }

        // Same null handling as the check preference: a missing key only leaves the item without a
        // handler.
        Preference List = findPreference("pref_changes_list");
        try {
            List.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(Activity_Settings_UpdatePO.this,Activity_VersionsList.class);
                    startActivity(i);

                    return true;
                }
            });
        } catch (NullPointerException npe) {
            Logger.e(Tag, "", npe,false);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanseState)
    {
        super.onRestoreInstanceState(savedInstanseState);
    }

    @Override
    public void onResume() {

        super.onResume();
        Logger.i(Tag, "resume",false);
        // The first resume after onCreate only clears is_oncreate; each later resume follows an
        // onPause that wrote false, so the flag is set back to true.
        if (!is_oncreate)
        {
            settings_editor.putBoolean("update_activity",true);
            settings_editor.commit();
        }
        else
        {
            is_oncreate = false;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        Logger.i(Tag,"pause",false);
        // Written on every pause, so the flag reads true only between onResume and onPause.
        settings_editor.putBoolean("update_activity",false);
        settings_editor.commit();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        return true;
    }
}
