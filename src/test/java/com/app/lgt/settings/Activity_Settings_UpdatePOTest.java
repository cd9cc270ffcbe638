package com.app.lgt.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;

import com.lorvito.updater.Ask_Dlg;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trackingserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class Activity_Settings_UpdatePOTest {

    @Rule
    public final StandIn server = new StandIn();

    @Test
    public void checkNowOpensAskDlgWithTheServersNewVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity_Settings_UpdatePO screen = Robolectric.buildActivity(Activity_Settings_UpdatePO.class).setup().get();
        Preference check = screen.findPreference("pref_check_update");
        check.getOnPreferenceClickListener().onPreferenceClick(check);

        StandIn.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dlg = shadowOf(app).getNextStartedActivity();
        assertEquals(Ask_Dlg.class.getName(), dlg.getComponent().getClassName());
        assertEquals(app.getString(com.lorvito.updater.R.string.new_version) + " 3.9.2", dlg.getStringExtra("dlg_message"));
    }
}
