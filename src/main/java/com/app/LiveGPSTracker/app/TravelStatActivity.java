/*
 * Hosts three tabs (statistics, map and points) and shows one matching fragment at a time in the
 * fragment_layout container. The starting tab comes from the launching intent's "col" extra, and a
 * tab saved on recreation takes precedence over it. An args bundle holding "name" and "id" from
 * the intent is handed to whichever fragment is shown, both at startup and each time the tab
 * changes. A back press is offered first to the point fragment, if one exists, through
 * hideSortLayout.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.app.LiveGPSTracker.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.Logger;

public class TravelStatActivity extends FragmentActivity {
    /**
     * Runtime class name, used only as the log tag.
     */
    private final String Tag = getClass().getName();
    /**
     * Assigned in onCreate and then read by the tab listener and onSaveInstanceState, so both rely
     * on onCreate having run.
     */
    private TabHost tabHost = null;

    @Override
    protected void attachBaseContext(Context context) {
        Logger.v(Tag, "OnAttach", false);
        // The base context is wrapped with the app locale before any resources are loaded;
        // SplitCompat then makes split-installed code and resources available to this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(context));
        SplitCompat.installActivity(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.travel_statictic_layout);
        tabHost = (TabHost) findViewById(R.id.tabHost);
        // A TabHost found by id needs setup() before addTab will work.
        tabHost.setup();
        // The order of the tabs fixes their indices: 0 is statistics, 1 is map and 2 is points.
        // The fragment choice below and in the listener switches on these indices.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("tag1");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator(getString(R.string.stat_layout));
        tabHost.addTab(tabSpec);
        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("tag2");
        tabSpec2.setContent(R.id.tab2);
        tabSpec2.setIndicator(getString(R.string.map_layout));
        tabHost.addTab(tabSpec2);
        TabHost.TabSpec tabSpec3 = tabHost.newTabSpec("tag3");
        tabSpec3.setContent(R.id.tab3);
        tabSpec3.setIndicator(getString(R.string.point_layout));
        tabHost.addTab(tabSpec3);
        tabHost.setBackground(getResources().getDrawable(R.color.colorBlack));
        // Only the starting tab is tinted with the accent colour, using MULTIPLY over its existing
        // background.
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).getBackground().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        // The bound of 3 matches the three tabs added above, and getChildAt would fail past the
        // last one.
        for (int i = 0; i < 3; i++) {
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(12);
            tv.setPadding(0, 0, 0, 6);
        }
        // Declared final so the tab listener can reuse it. When the intent has no extras it stays
        // empty, and fragments then receive an empty bundle.
        final Bundle args = new Bundle();
        if (getIntent().getExtras() != null) {
            // getInt returns 0 when "col" is absent, so the statistics tab opens by default.
            tabHost.setCurrentTab(getIntent().getExtras().getInt("col"));

            args.putString("name", getIntent().getExtras().getString("name"));
            args.putInt("id", getIntent().getExtras().getInt("id"));
        }
        // This runs after the intent is read, so the saved tab wins. For example, if the intent
        // gave col=0 and the user moved to the map tab before a rotation, the activity reopens on
        // tab 1.
        if (savedInstanceState != null) {
            tabHost.setCurrentTab(savedInstanceState.getInt("tab"));
        }

        // The change listener is registered only below, so the setCurrentTab calls above fire no
        // callback, and the first fragment must be attached here. A fragment already present under
        // its tag is reused rather than recreated.
        if (tabHost.getCurrentTab() == 0) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            StatFragment statFragment = (StatFragment) fm.findFragmentByTag("statfragment");
            if (statFragment == null) {
                statFragment = new StatFragment();
            }
            if (null != statFragment) {
                statFragment.setArguments(args);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.replace(R.id.fragment_layout, statFragment, "statfragment");
                // This commits even after state has been saved, at the cost of the transaction
                // possibly being lost on restore.
                ft.commitAllowingStateLoss();
            }
        } else if (tabHost.getCurrentTab() == 1) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            MapFragment mapFragment = (MapFragment) fm.findFragmentByTag("mapfragment");
            if (mapFragment == null) {
                mapFragment = new MapFragment();
            }
            if (null != mapFragment) {
                mapFragment.setArguments(args);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.replace(R.id.fragment_layout, mapFragment, "mapfragment");
                ft.commitAllowingStateLoss();
            }
        } else {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            PointFragment pFragment = (PointFragment) fm.findFragmentByTag("pointfragment");
            if (pFragment == null) {
                pFragment = new PointFragment();
            }
            if (null != pFragment) {
                pFragment.setArguments(args);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.replace(R.id.fragment_layout, pFragment, "pointfragment");
                ft.commitAllowingStateLoss();
            }
        }
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // All tabs are cleared first and then the current one is tinted, so only one tab
                // is highlighted at a time.
                for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
                    tabHost.getTabWidget().getChildAt(i).getBackground().clearColorFilter();
                }
                tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).getBackground().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                if (tabHost.getCurrentTab() == 0) {

                    FragmentManager fManager = getSupportFragmentManager();
                    FragmentTransaction fTransaction = fManager.beginTransaction();
                    // Only the statistics branch pops a back-stack entry, and it does so
                    // synchronously before the replace is built.
                    if (fManager.getBackStackEntryCount() > 0) {
                        fManager.popBackStackImmediate();
                    }
                    StatFragment statFragment = new StatFragment();
                    statFragment.setArguments(args);       //передача параметров в фрагмент
                    fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fTransaction.replace(R.id.fragment_layout, statFragment, "statfragment");
                    fTransaction.commitAllowingStateLoss();
                } else if (tabHost.getCurrentTab() == 1) {
                    FragmentManager fManager = getSupportFragmentManager();
                    FragmentTransaction fTransaction = fManager.beginTransaction();
                    // The map and statistics tabs always get a new fragment instance. The points
                    // tab below reuses an existing "pointfragment" when one is found.
                    MapFragment mrFragment = new MapFragment();
                    mrFragment.setArguments(args);
                    fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fTransaction.replace(R.id.fragment_layout, mrFragment, "mapfragment");
                    fTransaction.commitAllowingStateLoss();
                } else {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    PointFragment pFragment = (PointFragment) fm.findFragmentByTag("pointfragment");
                    if (pFragment == null) {
                        pFragment = new PointFragment();
                    }
                    if (null != pFragment) {
                        pFragment.setArguments(args);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.replace(R.id.fragment_layout, pFragment, "pointfragment");
                        ft.commitAllowingStateLoss();
                    }
                }
            }

        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // сохраняем текущую вкладку в Bundle (ключ "tab")
        super.onSaveInstanceState(outState);
        // onCreate reads this key back when the activity is recreated.
        outState.putInt("tab", tabHost.getCurrentTab());
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        PointFragment pFragment = (PointFragment) fm.findFragmentByTag("pointfragment");
        if (pFragment != null) {
            // hideSortLayout returning true means the fragment consumed the press; a false result
            // falls through to the default back behaviour.
            if (!pFragment.hideSortLayout())
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }

    }
}
