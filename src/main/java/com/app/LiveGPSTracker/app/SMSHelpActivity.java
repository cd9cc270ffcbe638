/*
 * Shows the help screen for SMS commands, with a back button that closes it. The locale is applied
 * when the base context is attached and again in onCreate. The help text is a string resource
 * formatted with the domain and the HTTPS domain path returned by WebApi.
 */
package com.app.LiveGPSTracker.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.app.LiveGPSTracker.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

/**
 * Справка по SMS-командам
 */
public class SMSHelpActivity extends Activity {

  private final String Tag = this.getClass().getName();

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
    
    // This comes after requestWindowFeature, which Android accepts only before the content view is
    // set.
    setContentView(R.layout.smshelp);

    // конпка назад
    Button backbtn = (Button) findViewById(R.id.btn_back);
    backbtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });
    
    TextView sms_help_text = (TextView) findViewById(R.id.sms_help_basic_text);
    // The format resource receives two arguments in order: first the domain, then the HTTPS domain
    // path.
    sms_help_text.setText(getString(R.string.sms_help_basic, WebApi.getDomain(this),
        WebApi.getHttpsDomainPath(this)));
    
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
}
