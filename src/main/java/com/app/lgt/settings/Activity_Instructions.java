/*
 * Shows a help page in a WebView, loading the address from the intent extra page, or a bundled
 * asset page by default. Back steps through the WebView history first and leaves the activity only
 * when there is none. The toolbar arrow finishes at once.
 */
package com.app.lgt.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.Logger;

public class Activity_Instructions extends AppCompatActivity
{
	private WebView instr;
	private static final String Tag = "LGT_About";
	private Toolbar toolbar;
	private SharedPreferences settings;

	@Override
	protected void attachBaseContext(Context newBase) {
		Logger.v(Tag, "OnAttach", false);
		super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
		SplitCompat.installActivity(this);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Commons.initLocale(this);

		setContentView(R.layout.instruction);
		toolbar = (Toolbar) findViewById(com.lorvito.updater.R.id.toolbar);
		setSupportActionBar(toolbar);

		toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// set a background
		instr = (WebView) findViewById(R.id.webview_instr);
		// Fully transparent, so the layout behind the WebView shows through.
		instr.setBackgroundColor(0x00000000);

		// A VmPolicy built with no detections replaces any policy in force, so the process reports
		// no VM violations from here on.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		String url = "file:///android_asset/instr_a6.html";
		if(getIntent() != null) {

			Bundle b = getIntent().getExtras();
			// Extras may be absent, in which case the default asset page is kept.
			if (b != null)
				url = b.getString("page", url);
		}
		instr.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		if (instr != null && instr.canGoBack())
			instr.goBack();
		else
			super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
		// Set on every resume. toolbar is assigned in onCreate, which runs first.
		toolbar.setTitle(R.string.prefs_instruction_title);
	}

	public void onPause() {
		super.onPause();
	}
}
