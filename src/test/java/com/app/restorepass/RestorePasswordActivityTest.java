/*
 * Drives the password-restore screen end to end against the StandIn rule's server. An account is
 * registered, and a reset mail is requested by address. A wrong code is then rejected with an
 * error dialog, and the code taken from the last mail sets a new password. The helper confirm
 * fills both confirm fields and clicks, and latestDialog reads whatever dialog Robolectric last
 * showed, so each waitFor must pass before the next step reads a dialog. The final asserts check
 * the activity's result and that the server stores the MD5 of the new password.
 */
package com.app.restorepass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.lgtregistration.R;
import com.lib.customtools.CustomTools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import trackingserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class RestorePasswordActivityTest {

    @Rule
    public final StandIn server = new StandIn();

    private static void confirm(RestorePasswordActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.answer_edit)).setText(code);
        ((EditText) screen.findViewById(R.id.newpass_edit)).setText("new123");
        // Clicking starts the server request; its outcome appears only after StandIn.waitFor has
        // run the main looper.
        screen.findViewById(R.id.confirm_button).performClick();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void restoreThePasswordInTwoSteps() throws Exception {
        server.accounts.add("fred", "old1", "fred@mail.example");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestorePasswordActivity.class).putExtra("caption", false);
        RestorePasswordActivity screen = Robolectric.buildActivity(RestorePasswordActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.name_edit)).setText("fred@mail.example");
        screen.findViewById(R.id.send_button).performClick();
        // The confirm section turning visible is the sign that the server accepted the address and
        // sent the mail.
        StandIn.waitFor(() -> screen.findViewById(R.id.confirm_layout).getVisibility() == View.VISIBLE);

        // This code is expected not to match the mailed one, so the dialog must show the
        // tracker_error_1010 text.
        confirm(screen, "000000");
        StandIn.waitFor(() -> latestDialog() != null);
        assertEquals(screen.getString(R.string.tracker_error_1010), ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // Dismissing matters because the later wait checks isShowing on the latest dialog, and
        // this error dialog would otherwise still be it.
        latestDialog().dismiss();

        String mail = server.lastMail("fred@mail.example");
        // The mail's last space-separated word is taken as the code, so a mail ending "code is
        // 123456" gives 123456.
        confirm(screen, mail.substring(mail.lastIndexOf(' ') + 1));
        StandIn.waitFor(() -> latestDialog().isShowing());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button is what finishes the activity, and its result must carry
        // the login fred, not the address that was typed in.
        StandIn.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("fred", shadowOf(screen).getResultIntent().getStringExtra("user"));
        assertEquals(CustomTools.getMD5String("new123"), server.accounts.get("fred").passmd);
    }
}
