/*
 * Shows a full-screen, dimmed window that wakes the device and then lets it turn the screen off
 * again within a set delay. onCreate stores the current window brightness and the system
 * screen-off timeout. It then applies the stored brightness and posts a task that drops the system
 * timeout to 100 ms. When the screen goes off, mReceiver restores both values and finishes the
 * activity. onDestroy cancels the posted task and unregisters the receiver.
 */
package com.app.lgt.idle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

public class Activity_EmptyScreen extends Activity {
	private static final String Tag="RTT_EmptyScreen";
	/**
	 * Window brightness from before this screen dimmed it; written back when the screen goes off
	 * or when the settings write is refused.
	 */
	private float base_screenBrightness;
	/**
	 * System screen-off timeout read at start (120000 ms if unset), written back by mReceiver.
	 */
	private int base_screen_lock_timeout;
	private SharedPreferences settings;
	private Handler handler;


	@Override
	public void onCreate(Bundle savedInstanceState) {
	    //Remove title bar
	    super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);

	    //Remove notification bar
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                              WindowManager.LayoutParams.FLAG_FULLSCREEN);

	    settings=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Logger.i(Tag,"EmptyScreen starts",true);
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver, filter);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		base_screenBrightness = lp.screenBrightness;
		// Uses the stored level, or 0.1 if none was ever saved; it takes effect only when
		// setAttributes runs below.
		lp.screenBrightness = settings.getFloat("pref_brightness",(float) 0.1);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().setAttributes(lp);
		// Captured before the posted task overwrites it, so the original value can be put back
		// later.
		base_screen_lock_timeout=Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,120000);
		int delay=0;
		try{
		// The preference holds seconds as text, so "1.5" becomes 1500 ms; a non-numeric value is
		// logged and falls back to 2000 ms.
		delay = (int) (Double.valueOf(settings.getString("pref_time_screenon", "2"))*1000);}
		catch (NumberFormatException e){
			Logger.e(Tag, "", e, true);
			delay = 2000;
		};
		handler = new Handler();
		handler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
				Logger.i(Tag,"Set screen off",true);
			    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			    // With keep-screen-on cleared, a 100 ms system timeout makes the screen go off
			    // almost at once, and that screen-off broadcast then reaches mReceiver.
			    int new_delay = 100;

					 try {
						Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT, new_delay);
					} catch (SecurityException e) {
						 // Without permission to write system settings the screen cannot be turned
						 // off this way, so brightness is restored and the activity closes.
						 WindowManager.LayoutParams lp = getWindow().getAttributes();
							lp.screenBrightness = base_screenBrightness;
							getWindow().setAttributes(lp);
						finish();

					}
		  }
		}, delay);

	}
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	   super.onSaveInstanceState(savedInstanceState);
	} 
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
	   super.onRestoreInstanceState(savedInstanceState);

	} 
	@Override
	public void onResume()
	{
	    super.onResume();
	} 

	@Override
	public void onPause()
	{
	    super.onPause();
	} 
	@Override
	protected void onDestroy() {
		   super.onDestroy();
			Logger.i(Tag,"stop self",true);
			// Removes the screen-off task if it is still pending, so it cannot touch the window
			// after destruction; an unregister failure is ignored.
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			try{
				unregisterReceiver(mReceiver);
			}catch(RuntimeException e){
			}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return (super.onKeyDown(keyCode, event));
	}
	BroadcastReceiver mReceiver = new BroadcastReceiver(){ 
	@Override
	public void onReceive(Context context, Intent intent) {
	 // Puts back the brightness and system timeout saved in onCreate before closing, so the device
	 // returns to its usual screen-off behaviour.
	 if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
		 Logger.i(Tag,"Screen is off",true);
		 WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = base_screenBrightness;
			getWindow().setAttributes(lp);
		try {
			Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT,base_screen_lock_timeout);
		} catch (SecurityException e) {
			Logger.e(Tag, "", e, true);
		}
		finish();
	 }
	 else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
	 }
	 
	}
	};

}
