/*
 * Lists the entries of Constants.versions under a toolbar and, on a tap, shows that version's
 * change notes in a ChangesDlg. The notes are looked up by a key built from the version text, with
 * each dot replaced by an underscore and "ver_" put in front. The toolbar hosting, locale wrapping
 * and list padding follow the same steps as the update settings screen. The remaining lifecycle
 * methods only call their super versions.
 */
package com.app.lgt.settings;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.app.Constants;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lorvito.updater.ChangesDlg;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;

public class Activity_VersionsList extends ListActivity {

    private final static String Tag = "LGTA_Vesions_List";
    private AppCompatDelegate mDelegate;

    /**
     * ListActivity has no support toolbar of its own, so the toolbar is handed to a lazily created
     * AppCompatDelegate.
     */
    private void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);

    }
    /**
     * Created on first use with a null callback and reused afterwards.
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
        // The locale is applied to the base context before super receives it; SplitCompat then
        // makes split-delivered code and resources available to this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);

        // As the content of a ListActivity, custom_list must contain a ListView with the id
        // android.R.id.list, or getListView fails.
        setContentView(R.layout.custom_list);
        //enable toolbar
        this.getLayoutInflater().inflate(R.layout.toolbar, (ViewGroup) findViewById(android.R.id.content));
        // The toolbar was inflated into the content root on top of the list, which is why the list
        // gets top padding below.
        Toolbar toolbar = (Toolbar) findViewById(com.lorvito.updater.R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setTitle(this.getString(R.string.pref_item_changes_list));
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 2 dp in device pixels; at density 3.0 this is 6 px for the sides and the bottom.
        int left_pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        int bottom_pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        int top_pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  (int) getResources().getDimension(R.dimen.app_toolbar_dimen),
                getResources().getDisplayMetrics());

        final TypedValue tv = new TypedValue();
        // When the theme defines actionBarSize, that height replaces the app_toolbar_dimen value
        // as the top padding.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            top_pad = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        final ArrayList<String> vers_list = new ArrayList<>();
        for(String ver : Constants.versions) {
            vers_list.add(ver);
        }
        // Each version string becomes one row of simple_list_text_row, in the order
        // Constants.versions holds them.
        ArrayAdapter<String> versions_list = new ArrayAdapter<String>(this,R.layout.simple_list_text_row,Constants.versions);

        ListView lv = this.getListView();
        lv.setPadding(left_pad, top_pad, left_pad, bottom_pad);
        // Single-choice mode lets the list mark one row as selected at a time.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setAdapter(versions_list);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final android.view.View v, int position, long id) {
                String selected = (String) parent.getItemAtPosition(position);
                // Resource names cannot contain dots, so "3.1.2" becomes "3_1_2" and the key
                // looked up is "ver_3_1_2".
                String tmp = selected.replace(".","_");
                String message = CustomTools.get_string(Activity_VersionsList.this,"ver_"+tmp);
                Activity_VersionsList a = Activity_VersionsList.this;
                // The activity is passed for both context arguments; the tapped version text
                // becomes the dialog title and the looked-up string its message.
                ChangesDlg.create_changes_dlg(a,a,com.lorvito.updater.R.layout.changes_dlg,0,selected,message);
            }
        });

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
    }

    @Override
    public void onPause(){
        super.onPause();
    }

}
