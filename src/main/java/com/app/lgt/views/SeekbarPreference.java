/*
 * A preference row with a seek bar that picks a screen brightness value in steps of 0.1 and
 * persists it as a float. Each progress change rounds the value, shows it in a text view and saves
 * it with persistFloat. A test label briefly applies the chosen value to the host activity's
 * window and restores the earlier brightness one second later. The owner must call setText,
 * setBrightness and set_activity; onBindView uses the first two, and the test click needs the
 * activity.
 */
package com.app.lgt.views;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.LiveGPSTracker.R;
import com.lib.logger.Logger;

import java.math.BigDecimal;

public class SeekbarPreference extends Preference {
    private TextView brightness_val;
    private SeekBar seekBar;
    private String text = "0.1";
    /**
     * onBindView multiplies this by 10 for the seek bar position, so 0.1 gives progress 1; the
     * cast truncates, so 0.35 gives 3.
     */
    private float progress_val = 0.1f;
    private float new_value = 0.1f;
    private Activity base_activity;
    private Handler restore_handler;
    private Runnable restore_task;
    /**
     * Window brightness captured before the first test in a run of taps, restored when the delayed
     * task fires.
     */
    private float restore_brightness;

    public SeekbarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.seekbar, null);
        seekBar = (SeekBar) layout.findViewById(R.id.seekbar);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                Logger.i("", "progress " + String.valueOf(progress), false);
                // Progress 7 gives 0.7f, and rounding half-up to one decimal removes float error.
                // Progress 0 gives 0.0, which is replaced by 0.01.
                new_value = new BigDecimal(
                        ((progress * 0.1f))).setScale(1,
                        java.math.BigDecimal.ROUND_HALF_UP).floatValue();
                // 明るさ0.0は避ける
                if (new_value == 0.0f)
                    new_value = 0.01f;

                brightness_val.setText(String.valueOf(new_value));
                Logger.i("", "seekbar " + String.valueOf(new_value), false);
                // Runs for every progress change, including the setProgress call in onBindView,
                // since fromUser is not checked.
                persistFloat(new_value);
            }
        });
        brightness_val = (TextView) layout.findViewById(R.id.brightness_val);
        TextView test = (TextView) layout.findViewById(R.id.brightness_test);

        test.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                WindowManager.LayoutParams params = base_activity.getWindow()
                        .getAttributes();
                if (restore_handler == null)
                    restore_handler = new Handler();
                // A pending restore is cancelled and the saved brightness kept, so rapid taps
                // never record a test value as the baseline.
                if (restore_task != null)
                    restore_handler.removeCallbacks(restore_task);
                else
                    restore_brightness = params.screenBrightness;
                final float base_screenBrightness = restore_brightness;
                params.screenBrightness = new_value;
                base_activity.getWindow().setAttributes(params);
                restore_task = new Runnable() {

                    @Override
                    public void run() {
                        restore_task = null;
                        params.screenBrightness = base_screenBrightness;
                        base_activity.getWindow().setAttributes(params);
                    }
                };
                // Restores the saved brightness after 1000 ms unless another tap reschedules it.
                restore_handler.postDelayed(restore_task, 1000);
            }
        });
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        brightness_val.setText(text);
        seekBar.setProgress((int) (progress_val * 10));
    }

    public void setText(String t) {
        text = t;
    }

    public void setBrightness(float val) {
        progress_val = val;
    }

    public void set_activity(Activity base_act) {
        base_activity = base_act;
    }
}
