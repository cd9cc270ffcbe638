/*
 * Tests registration with codes mailed to the user, using the StandIn rule. register marks the
 * policy as accepted, opens the form and sends a login, a password and a fixed email. mailedCode
 * takes the last word of the latest mail to that address, and enterCode types it into the code
 * dialog once that dialog is shown. reg_state in preferences tracks the flow: the tests wait for 2
 * after sending and expect 0 after confirming.
 */
package com.app.lgtregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import trackingserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class Activity_RegistrationTest {

    /**
     * Every registration uses this address, so lastMail always reads the same inbox.
     */
    private static final String EMAIL = "carl@mail.example";
    @Rule
    public final StandIn server = new StandIn();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** The registration form as MainFragment's register button opens it, filled in and sent. */
    private Activity_Registration register(String login) {
        prefs.edit().putBoolean("privacy_policy", true).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Registration.class)
                .putExtra("app_ver", "3.9.1").putExtra("reg_hosting", false).putExtra("app_theme", 0);
        Activity_Registration form = Robolectric.buildActivity(Activity_Registration.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.name_edit)).setText(login);
        ((EditText) form.findViewById(R.id.password_edit)).setText("secret1");
        ((EditText) form.findViewById(R.id.email_edit)).setText(EMAIL);
        form.findViewById(R.id.btn_registr).performClick();
        return form;
    }

    private String mailedCode() {
        String mail = server.lastMail(EMAIL);
        // The code is everything after the last space, so a mail ending in " 482913" gives 482913.
        // With no space, lastIndexOf gives -1 and the whole mail is returned.
        return mail.substring(mail.lastIndexOf(' ') + 1);
    }

    private static Dialog enterCode(String code) throws InterruptedException {
        // The code dialog may not be up yet right after sending, so the wait checks that the
        // latest dialog has the code field.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.edit_reg_code) != null);
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        ((EditText) codeDialog.findViewById(R.id.edit_reg_code)).setText(code);
        codeDialog.findViewById(R.id.btn_confirm).performClick();
        // The dialog is returned so that a test can use its resend link later.
        return codeDialog;
    }

    private static String alertText() {
        // The text is read from the custom text_alert view, not from the dialog's standard
        // message.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text_alert)).getText().toString();
    }

    @Test
    public void registerAndConfirmWithTheMailedCode() throws Exception {
        Activity_Registration form = register("carl");
        // reg_state 2 marks a sent registration that is waiting for its code. The login is already
        // stored at this point, but the account is not yet confirmed.
        StandIn.waitFor(() -> prefs.getInt("reg_state", -1) == 2);
        assertEquals("carl", prefs.getString("pref_lgt_login", ""));
        assertFalse(server.accounts.get("carl").confirmed);

        enterCode(mailedCode());
        StandIn.waitFor(form::isFinishing);
        // A finished registration gives result code 10003 with finish_state 0, and reg_state
        // returns to 0.
        assertEquals(10003, shadowOf(form).getResultCode());
        assertEquals(0, shadowOf(form).getResultIntent().getIntExtra("finish_state", -1));
        assertEquals(0, prefs.getInt("reg_state", -1));
        assertTrue(server.accounts.get("carl").confirmed);
    }

    @Test
    public void wrongCodeIsRefusedAndAResentCodeConfirms() throws Exception {
        Activity_Registration form = register("dora");
        StandIn.waitFor(() -> prefs.getInt("reg_state", -1) == 2);
        String first = mailedCode();
        // 000000 is used as the wrong code.
        Dialog codeDialog = enterCode("000000");
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(form.getString(R.string.registration_confirm_answ_1001), alertText());
        assertFalse(server.accounts.get("dora").confirmed);

        // Resending takes two steps: the link in the code dialog, then btn_new_code in the dialog
        // it opens.
        codeDialog.findViewById(R.id.reg_code_again).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_new_code).performClick();
        // The test waits for a different code in the inbox, then for the alert saying that a new
        // code was sent.
        StandIn.waitFor(() -> !first.equals(mailedCode()));
        StandIn.waitFor(() -> alertText().equals(form.getString(R.string.registration_confirm_new_code_answ_1000)));
        // That alert is closed with its negative button before the new code is entered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        enterCode(mailedCode());
        StandIn.waitFor(form::isFinishing);
        // Only the resent code is entered correctly, and it confirms the account.
        assertTrue(server.accounts.get("dora").confirmed);
    }

    @Test
    public void takenLoginIsRefused() throws Exception {
        // The login already exists with other credentials, so the registration is refused with
        // registration_answ_1001.
        server.accounts.add("emil", "other1", "emil@mail.example");
        Activity_Registration form = register("emil");
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(form.getString(R.string.registration_answ_1001), alertText());
        // A refused registration stores no login.
        assertEquals("", prefs.getString("pref_lgt_login", ""));
    }
}
