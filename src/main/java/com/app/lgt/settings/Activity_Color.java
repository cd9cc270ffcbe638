/*
 * Lets the user pick a line colour and width and, in view mode, a point colour, then saves them to
 * the default shared preferences. The intent extra code selects the keys. view edits track_color,
 * track_width and point_color. path edits path_color and path_width and hides the point bar. A
 * preview view shows the picked colour at a height equal to the chosen width. Nothing is written
 * until Save, which commits and finishes; Reset only restores the defaults on screen.
 */
package com.app.lgt.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.app.Commons;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.R;

import java.util.Locale;

import top.defaults.colorpicker.ColorObserver;
import top.defaults.colorpicker.ColorPickerView;

public class Activity_Color extends AppCompatActivity {

	private AppCompatDelegate mDelegate;
	private ColorPickerView mColorPickView;
	private final int MIN_TRACK_WIDTH = 1;
	/**
	 * Default stored track width, shown on the width bar as progress 9.
	 */
	public static final int DEFAULT_TRACK_WIDTH = 10;
	private final int PATH_WIDTH = 8;
	private static final int INITIAL_COLOR = 0xFFFF0303;
	private static final int PATH_COLOR = 0xFFff9800;

	private Button mResetButton;
	private Button mSaveButton;
	private View mPickSelected;
	private SharedPreferences settings;
	private SeekBar mSeekBar;
	private SeekBar seekBarFont;
	private SharedPreferences.Editor settings_editor;
	private TextView pointText;
	private String code = "view";
	/**
	 * Position on seekBarFont's 0..1791 scale. The default 0x404 is 1028, which getPointColor maps
	 * to r 255, g 0, b 4.
	 */
	private int position = 0x404;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
		SplitCompat.installActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Commons.initLocale(this);

		setTitle(getString(R.string.app_name));
		setContentView(com.app.LiveGPSTracker.R.layout.color_params_layout);

		Toolbar toolbar = (Toolbar) findViewById(com.lorvito.updater.R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle(getString(R.string.app_name));

		toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent intent = getIntent();
		if (intent != null) {
			// Replaces the default view. Every later branch compares code against view or path.
			code = intent.getStringExtra("code");
		}

		seekBarFont = (SeekBar) findViewById(com.app.LiveGPSTracker.R.id.color_seekbar);
		pointText = (TextView) findViewById(com.app.LiveGPSTracker.R.id.point_text);
		mColorPickView = (ColorPickerView) findViewById(com.app.LiveGPSTracker.R.id.colorPicker);
		mPickSelected = findViewById(com.app.LiveGPSTracker.R.id.pickedColor);
		mResetButton = (Button) findViewById(com.app.LiveGPSTracker.R.id.resetButton);
		mSaveButton = (Button) findViewById(com.app.LiveGPSTracker.R.id.saveButton);
		mSeekBar = (SeekBar) findViewById(com.app.LiveGPSTracker.R.id.widthSeekBar);

		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		seekBarFont.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				float progress = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						10,
						getResources().getDisplayMetrics());
				// The gradient needs the bar's measured width, which is known only after layout,
				// so it is built in a pre-draw listener. Returning true lets the frame draw. Eight
				// evenly spaced colours give seven bands.
				int widthSeekBar = seekBarFont.getMeasuredWidth();
				Shader shader = new LinearGradient(0, 0, widthSeekBar, 0, new int[]{
						Color.BLACK, Color.BLUE, Color.GREEN, Color.CYAN, Color.RED, Color.MAGENTA, Color.YELLOW, Color.WHITE
				}, null, Shader.TileMode.CLAMP);
				ShapeDrawable shape = new ShapeDrawable(new RectShape());
				shape.getPaint().setShader(shader);
				shape.setIntrinsicHeight(1);

				seekBarFont.setProgressDrawable(shape);
				return true;
			}
		});
		// 0x6ff is 1791, so the 1792 positions split into seven bands of 256, one per gradient
		// segment, matching the branches of getPointColor.
		seekBarFont.setMax(0x6ff);
		seekBarFont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					int sdkInt = Build.VERSION.SDK_INT;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Saved state takes precedence over preferences and is restored the same way in both
		// modes.
		if (savedInstanceState != null) {
			mColorPickView.setInitialColor(savedInstanceState.getInt("start_color"));
			mSeekBar.setProgress(savedInstanceState.getInt("start_progress"));
			position = savedInstanceState.getInt("point_color");
			seekBarFont.setProgress(position);
		} else {

			// stored widths are progress + 1
			if (code.equals("view")) {
				mColorPickView.setInitialColor(settings.getInt("track_color", INITIAL_COLOR));
				// Example: a stored track_width of 10 puts the bar at 9, and a missing key falls
				// back to DEFAULT_TRACK_WIDTH.
				mSeekBar.setProgress(settings.getInt("track_width", DEFAULT_TRACK_WIDTH) - 1);
				position = settings.getInt("point_color", 0x404);
				seekBarFont.setProgress(position);
			}
			if (code.equals("path")) {
				mColorPickView.setInitialColor(settings.getInt("path_color", PATH_COLOR));
				mSeekBar.setProgress(settings.getInt("path_width", PATH_WIDTH) - 1);
			}
		}
		// The preview height in pixels equals the stored width, so it is at least 1 even at
		// progress 0.
		ViewGroup.LayoutParams selected = mPickSelected.getLayoutParams();
		selected.height = mSeekBar.getProgress() + 1;
		mPickSelected.setLayoutParams(selected);

		mColorPickView.subscribe(new ColorObserver() {
			@Override
			public void onColor(int color, boolean fromUser, boolean shouldPropagate) {
				// The preview background follows every colour the picker reports.
				mPickSelected.setBackgroundColor(color);
			}
		});

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				ViewGroup.LayoutParams selected = mPickSelected.getLayoutParams();
				selected.height = progress + 1;
				mPickSelected.setLayoutParams(selected);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		mResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(code.equals("view")) {
					mColorPickView.setInitialColor(INITIAL_COLOR);
					// Reset changes only the on-screen values. Preferences stay untouched until
					// Save.
					mSeekBar.setProgress(DEFAULT_TRACK_WIDTH - 1);
					position = 0x404;
					seekBarFont.setProgress(position);
				}
				if (code.equals("path")) {
					mColorPickView.setInitialColor(PATH_COLOR);
					mSeekBar.setProgress(PATH_WIDTH - 1);
				}
				ViewGroup.LayoutParams selected = mPickSelected.getLayoutParams();
				// Keeps the preview height in step with the width bar after the reset.
				selected.height = mSeekBar.getProgress()+1;
				mPickSelected.setLayoutParams(selected);
			}
		});

		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(code.equals("view")) {
					settings_editor.putInt("track_color", mColorPickView.getColor());
					settings_editor.putInt("track_width", (mSeekBar.getProgress() + 1));
					settings_editor.putInt("point_color", seekBarFont.getProgress());

				}
				if(code.equals("path")) {
					settings_editor.putInt("path_color", mColorPickView.getColor());
					// Example: progress 7 saves a path width of 8, the PATH_WIDTH default.
					settings_editor.putInt("path_width", (mSeekBar.getProgress() + 1));
				}
				// commit() writes synchronously, so the values are stored before finish() closes
				// the screen.
				settings_editor.commit();
				finish();
			}
		});
		if (!code.equals("view")) {
			pointText.setVisibility(View.GONE);
			seekBarFont.setVisibility(View.GONE);
		}
	}

	// maps a position on the 0..1791 scale to a colour of the seekbar gradient
	public static int getPointColor(int touch) {
		// Each 256 band blends two neighbouring gradient colours using touch % 256. Example: 300
		// gives g 44, b 211. 1600 reaches the last else branch: r 255, g 255, b 64. Below 256 runs
		// from black to blue, and 1792 or more returns black.
		int r=0, g=0, b=0;
		if (touch >= 256) {
			if (touch < 512) {
				g = touch % 256;
				b = 255 - g;
			} else if (touch < 768) {
				g = 255;
				b = touch % 256;
			} else if (touch < 1024) {
				r = touch % 256;
				b = 255 - r;
				g = b;
			} else if (touch < 1280) {
				b = touch % 256;
				g = 0;
				r = 255;
			} else if (touch < 1536) {
				g = touch % 256;
				b = 255 - g;
				r = 255;
			} else if (touch >= 1792) {
				b = 0;
				g = 0;
				r = 0;
			} else {
				b = touch % 256;
				g = 255;
				r = 255;
			}
		} else {
			b = touch;
		}
		return Color.argb(255, r, g, b);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate when savedInstanceState is non-null. The width is saved as raw
		// progress, not progress + 1.
		outState.putInt("start_color", mColorPickView.getColor());
		outState.putInt("start_progress", mSeekBar.getProgress());
		outState.putInt("point_color", position);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private String colorHex(int color) {
		int a = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		return String.format(Locale.getDefault(), "0x%02X%02X%02X%02X", a, r, g, b);
	}
}
