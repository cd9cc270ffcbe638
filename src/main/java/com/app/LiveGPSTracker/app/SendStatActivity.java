/*
 * Shows how the current travel's track sending is going: the latest attempt, running totals and
 * what is still unsent. Intent extras describe the latest attempt (status, time, text and photo
 * counts), while TravelManager.getSendInfo delivers the totals through a callback. The log button
 * opens LogListActivity. When the current travel's site id equals 5, a dialog offers a resend that
 * restores the last site id, saves the travel and returns RESULT_OK with "needsync" set.
 */
package com.app.LiveGPSTracker.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.LiveGPSTracker.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.Logger;

/**
 * Экран статистики отправки треков на сервер
 */
public class SendStatActivity extends AppCompatActivity {

  private final String Tag = this.getClass().getName();
  private TextView sendTotal, sendPoint, sendText, sendPhoto, curTotal, curPoint, curText, curPhoto, noPoint,
      noText, noPhoto;
  private Button logBtn;
  private TravelManager travelManager;

  private Toolbar toolbar;

  @Override
  protected void attachBaseContext(Context newBase) {
    Logger.v(Tag, "OnAttach", false);
    super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    SplitCompat.installActivity(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Commons.initLocale(this);

    setContentView(R.layout.send_stat_layout);

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    travelManager = App_Application.getInstance().getTravelManager();

    sendTotal = (TextView) findViewById(R.id.send_total);
    sendPoint = (TextView) findViewById(R.id.send_point);
    sendText = (TextView) findViewById(R.id.point_text);
    sendPhoto = (TextView) findViewById(R.id.point_photo);

    curTotal = (TextView) findViewById(R.id.send_current);
    curPoint = (TextView) findViewById(R.id.current_point);
    curText = (TextView) findViewById(R.id.current_text);
    curPhoto = (TextView) findViewById(R.id.current_photo);

    noPoint = (TextView) findViewById(R.id.nosend_point);
    noText = (TextView) findViewById(R.id.nosend_text);
    noPhoto = (TextView) findViewById(R.id.nosend_photo);


    logBtn = (Button) findViewById(R.id.log_button);
    logBtn.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        Intent intent = new Intent(getApplicationContext(), LogListActivity.class);
        startActivity(intent);
      }
    });

    if (getIntent() != null && getIntent().getExtras() != null) {
      // The status line is the "status" extra plus a space, plus the date (passed seconds, millis
      // / 1000) and the time (passed raw millis) when "timemillies" is non-zero; with 0 only
      // "status " remains, and a missing status becomes "null ".
      String status = getIntent().getExtras().getString("status") + " "
          + (getIntent().getExtras().getLong("timemillies") != 0
              ? TravelManager.getNormalDate(getIntent().getExtras().getLong("timemillies") / 1000) + " "
                  + TravelManager.getTime(getIntent().getExtras().getLong("timemillies"))
              : "");
      // The status is matched by substring against the error resource, so any status that contains
      // that text also gets the hint appended.
      if (status.contains(getString(R.string.error_send_travel))) {
        curTotal.setText(status + " " + getString(R.string.error_send_travel_hint));
      } else {
        curTotal.setText(status);
      }
      curText.setText(String.valueOf(getIntent().getExtras().getInt("textcount")));
      curPhoto.setText(String.valueOf(getIntent().getExtras().getInt("photocount")));

      // Сколько точек отправлено
      if (status.contains(getString(R.string.error_send_travel))
          || status.contains(getString(R.string.nodata_send_travel))
          || status.contains(getString(R.string.no_send_travel))) {
        // An error, no-data or not-sent status shows zero points for the latest attempt; otherwise
        // the count comes from TravelManager's last-sent points.
        curPoint.setText("0");
      } else {
        curPoint.setText(String.valueOf(travelManager.getCountlastSendedPoints()));
      }
    }
    if (travelManager != null) {
      // Statistics come from the callback for the current travel's id; a null SendInfo leaves
      // those views with their layout text.
      travelManager.getSendInfo(travelManager.getCurrentTravel().getId(),
          new TravelManager.OnSendInfoListener() {
            @Override
            public void onComplete(TravelManager.SendInfo sendInfo) {
              if (sendInfo != null) {
                sendTotal.setText(String.valueOf(sendInfo.getSendCount()));
                sendPoint.setText(String.valueOf(sendInfo.getSendPoint()));
                sendText.setText(String.valueOf(sendInfo.getSendTextPoint()));
                sendPhoto.setText(String.valueOf(sendInfo.getSendPhotoPoint()));

                noPoint.setText(String.valueOf(sendInfo.getNoSendPoint()));
                noText.setText(String.valueOf(sendInfo.getNoSendTextPoint()));
                noPhoto.setText(String.valueOf(sendInfo.getNoSendPhotoPoint()));
              }
            }
          });
      // The dialog is shown only for this exact site id value.
      if (travelManager.getCurrentTravel().getSiteId() == 5) {
        travelDeletedOnServerError();
      }
    }

  }

  private void travelDeletedOnServerError() {
    // Choosing "agree" just closes the dialog with no other effect; only the resend button changes
    // data.
    new AlertDialog.Builder(this)
        .setTitle(R.string.error)
        .setMessage(R.string.error_1004_message)
        .setIcon(R.drawable.ic_do_not_on_server)
        .setPositiveButton(R.string.i_agree_button, null)
        .setNegativeButton(R.string.resend_button, (dialog, which) -> {
          if (travelManager != null) {
            // Resend puts back the last site id from TravelManager and saves the travel locally
            // before returning RESULT_OK with "needsync" true to the caller.
            travelManager.getCurrentTravel().setSiteId(travelManager.getLastSiteId());
            travelManager.updateLocalTravel(travelManager.getCurrentTravel());
            Intent intent = new Intent();
            intent.putExtra("needsync", true);
            setResult(RESULT_OK, intent);
          }
          // The activity finishes after resend even when travelManager is null, in which case no
          // result is set.
          finish();
        })
        .show();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The title is set again on every resume.
    toolbar.setTitle(R.string.send_title);
  }
}
