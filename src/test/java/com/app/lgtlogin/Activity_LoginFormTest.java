/*
 * Tests the login form against accounts held by the StandIn rule: a successful sign-in, leaving a
 * stored account with no network, and a wrong password. signIn marks the privacy policy as
 * accepted, opens the form with its extras, fills in login and password and presses the sign-in
 * button. The results are read from preferences, the activity's result code or a toast, with a
 * wait wherever the answer arrives later.
 */
package com.app.lgtlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.app.lgtregistration.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import trackingserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class Activity_LoginFormTest {

    @Rule
    public final StandIn server = new StandIn();
    /**
     * The test application's default preferences, the same store the form reads and writes.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** The login form as MainFragment's login button opens it, the policy once accepted. */
    private Activity_LoginForm signIn(String login, String password) {
        prefs.edit().putBoolean("privacy_policy", true).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_LoginForm.class)
                .putExtra("start_from_settings", true).putExtra("app_prefix", "lgt").putExtra("reg_hosting", false);
        Activity_LoginForm form = Robolectric.buildActivity(Activity_LoginForm.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.name_edit)).setText(login);
        ((EditText) form.findViewById(R.id.password_edit)).setText(password);
        // The answer comes later, so callers wait before they assert.
        form.findViewById(R.id.signin_button).performClick();
        return form;
    }

    @Test
    public void logInStoresLoginAndPlatform() throws Exception {
        // The account must exist on the server for the sign-in to succeed.
        server.accounts.add("anna", "secret1", "anna@mail.example");
        Activity_LoginForm form = signIn("anna", "secret1");
        StandIn.waitFor(form::isFinishing);
        // 10004 is the result code the form finishes with after a successful sign-in.
        assertEquals(10004, shadowOf(form).getResultCode());
        assertEquals("anna", prefs.getString("pref_lgt_login", ""));
        assertEquals("secret1", prefs.getString("pref_lgt_passwd", ""));
        // Besides the credentials, the host mainsite.example is stored under m_platform.
        assertEquals("mainsite.example", prefs.getString("m_platform", ""));
    }

    @Test
    public void quitAccountWithoutNetworkForgetsTheAccount() {
        // With credentials already stored, the same button is expected to leave the account
        // instead of signing in.
        prefs.edit().putString("pref_lgt_login", "anna").putString("pref_lgt_passwd", "secret1").putString("m_platform", "mainsite.example").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_LoginForm.class)
                .putExtra("start_from_settings", true).putExtra("app_prefix", "lgt").putExtra("reg_hosting", false);
        Activity_LoginForm form = Robolectric.buildActivity(Activity_LoginForm.class, intent).setup().get();
        // There is no active network, so this path cannot depend on a server answer.
        shadowOf((ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        form.findViewById(R.id.signin_button).performClick();
        // The form finishes at once, without a wait, and clears the stored login and password.
        assertTrue(form.isFinishing());
        assertEquals("", prefs.getString("pref_lgt_login", ""));
        assertEquals("", prefs.getString("pref_lgt_passwd", ""));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStoresNothing() throws Exception {
        server.accounts.add("boris", "secret1", "boris@mail.example");
        Activity_LoginForm form = signIn("boris", "secret2");
        // Waits for any toast, then checks that its text is login_confirm_answ_1001.
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(form.getString(R.string.login_confirm_answ_1001), ShadowToast.getTextOfLatestToast());
        // A failed sign-in keeps the form open and stores neither login nor platform.
        assertFalse(form.isFinishing());
        assertEquals("", prefs.getString("pref_lgt_login", ""));
        assertEquals("", prefs.getString("m_platform", ""));
    }
}
