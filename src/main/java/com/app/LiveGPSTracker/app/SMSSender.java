/*
 * Builds one SMS from the labelled values shown by SMSListAdapter and sends it to the number typed
 * on screen. The send button checks the number, then sends at once if SEND_SMS is granted;
 * otherwise it asks for the permission and sends from the permission callback. While the activity
 * is visible, a shared preference listener refreshes the list, and the resume and pause broadcasts
 * bracket that time. sendSMS reads the values back out of rows built by the adapter, splits the
 * text if it is too long for one message, sends it and closes the activity.
 */
package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;

/**
 * Отправка координат по SMS: список значений (SMSListAdapter) и кнопка отправки.
 * Её открывает оповещение WaitForGPSService и WaitForCoordsService; пока она на экране,
 * службы оповещения не показывают (smssender_resume_intent / smssender_paused_intent).
 */
public class SMSSender extends Activity {

    private final String Tag = this.getClass().getName();
    /**
     * Request code that onRequestPermissionsResult matches before it sends.
     */
    private static final int SMS_PERMISSION_REQUEST = 1011;

    /**
     * Labels in row order; sendSMS pairs label i with adapter row i, so both must stay in step.
     */
    private String[] names;
    private SMSListAdapter adapter;
    private ListView list;
    private EditText phone;
    /**
     * Any preference change redraws the list. The adapter field is read when the listener fires,
     * so it being unset at field initialisation does not matter.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener fixListener = (prefs, key) -> adapter.notifyDataSetChanged();

    @Override
    protected void attachBaseContext(Context newBase) {
        Logger.v(Tag, "OnAttach", false);
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Commons.initLocale(this);

        setContentView(R.layout.sms_sender_layout);

        names = new String[]{getString(R.string.sms_label_country), getString(R.string.sms_label_group),
                getString(R.string.sms_label_point), getString(R.string.sms_label_access),
                getString(R.string.sms_label_coord), getString(R.string.sms_label_sendtoemails)};
        adapter = new SMSListAdapter(this, names);
        list = (ListView) findViewById(R.id.sms_list);
        list.setAdapter(adapter);

        phone = (EditText) findViewById(R.id.sms_phone);

        Button send = (Button) findViewById(R.id.sms_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or space-only number marks the field with an error and sends nothing.
                if (phone.getText().toString().trim().length() == 0) {
                    phone.setError(getString(R.string.sms_phone_hint));
                } else if (CustomTools.check_permission(SMSSender.this, Manifest.permission.SEND_SMS)) {
                    sendSMS();
                } else {
                    ActivityCompat.requestPermissions(SMSSender.this,
                            new String[]{Manifest.permission.SEND_SMS}, SMS_PERMISSION_REQUEST);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the services store new coordinates while the screen is hidden
        adapter.notifyDataSetChanged();
        // Registered here and unregistered in onPause, so changes arrive only while the list is on
        // screen.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(fixListener);
        sendBroadcast(new Intent(WaitForGPSService.SMSSENDER_RESUME));
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(fixListener);
        sendBroadcast(new Intent(WaitForGPSService.SMSSENDER_PAUSED));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied request, or one cancelled with empty results, sends nothing and leaves the
        // screen open.
        if (requestCode == SMS_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendSMS();
        }
    }

    /* Отправить значения списка одним SMS: "название: значение" на строку */
    private void sendSMS() {
        // Each row view is built fresh from the adapter (null convertView), so the text reflects
        // the values at the moment of sending. Example: two rows give "Country: X\nGroup: Y".
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            View row = adapter.getView(i, null, list);
            if (text.length() > 0) text.append("\n");
            text.append(names[i]).append(": ").append(((TextView) row.findViewById(R.id.value)).getText());
        }
        String number = phone.getText().toString().trim();
        Logger.i(Tag, "SMS to " + number, false);
        SmsManager sms = SmsManager.getDefault();
        // divided as for the default SMS subscription (the default manager asks the SMS service for it first)
        ArrayList<String> parts = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                ? SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()) : sms).divideMessage(text.toString());
        // A text that fits one message goes as a single SMS. No sent or delivery intents are
        // passed, so the outcome is not reported back, and the screen closes right after.
        if (parts.size() > 1)
            sms.sendMultipartTextMessage(number, null, parts, null, null);
        else
            sms.sendTextMessage(number, null, text.toString(), null, null);
        finish();
    }
}
