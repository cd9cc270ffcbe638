package com.app.lgt.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.app.Constants;
import com.app.lgt.permissions.FirstRunActivity;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lorvito.updater.ChangesDlg;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

public class AboutActivity extends AppCompatActivity  {

	private Toolbar toolbar;
	private final String Tag = getClass().getName();
	private SharedPreferences settings;
	/**
	 * timer holds the time in ms of the first tap of the current series, and clickCount counts the
	 * taps in that series. Both start at 0 in onCreate.
	 */
	private long timer;
	private int clickCount;
	private static final int POLICY_REQUEST = 5000;

	@Override
	protected void onResume() {
		super.onResume();
		// toolbar is assigned in onCreate, which runs before onResume, so it is set here. The
		// title is applied again on every resume.
		toolbar.setTitle(getString(R.string.menu_about));
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Commons.initLocale(this);

		setContentView(R.layout.about);

		settings = PreferenceManager.getDefaultSharedPreferences(this);

		toolbar = (Toolbar) findViewById(com.lorvito.updater.R.id.toolbar);
		setSupportActionBar(toolbar);

		toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView copyright = (TextView) findViewById(R.id.about_copyright);

		ImageView vk = (ImageView) findViewById(R.id.vk);
		ImageView facebook = (ImageView) findViewById(R.id.facebook);
		ImageView twitter = (ImageView) findViewById(R.id.twitter);
		ImageView instagram = (ImageView) findViewById(R.id.instagram);
		ImageView telegram = (ImageView) findViewById(R.id.telegram);
		ImageView youtube = (ImageView) findViewById(R.id.youtube);
		ImageView ok = (ImageView) findViewById(R.id.ok);

		RelativeLayout changeLayout = (RelativeLayout) findViewById(R.id.change_layout);
		RelativeLayout ofertaLayout = (RelativeLayout) findViewById(R.id.oferta_layout);
		RelativeLayout policyLayout = (RelativeLayout) findViewById(R.id.policy_layout);

		ImageView icon = (ImageView) findViewById(androidx.media.R.id.icon);
		clickCount = 0;
		timer = 0;
		// ten taps on the icon within three seconds open the domain pincode dialog
		icon.setOnClickListener( v -> {
			// The 3000 ms window is measured from the first tap of the series, not from the
			// previous tap. Example: ten taps within 2.5 s reach 10. A tap 3.2 s after the first
			// starts a new series at count 1 with a fresh timer.
			if (clickCount == 0) {
				Logger.d(Tag, "Click task: first click", false);
				timer = System.currentTimeMillis();
			}
			if ((System.currentTimeMillis() - timer) > 3000) {
				Logger.d(Tag, "Click task: time elapsed. first click", false);
				timer = System.currentTimeMillis();
				clickCount = 1;
			} else {
				clickCount++;
				Logger.d(Tag, "Click task: count = "+ clickCount, false);
			}
			if (clickCount == 10) {
				Logger.d(Tag, "Click task: Ready!", false);
				// The count resets before the dialog opens, so later taps start a new series.
				clickCount = 0;
				enterPincodeDialog(this, new OnPincodeInputListener() {
					@Override
					public void onClick(String str) {
						// Each domain accepts only its own code, and a wrong code changes nothing,
						// though the activity is still recreated below. commit() writes
						// synchronously, so the new domain is stored before restartService runs.
						if (WebApi.getDomainPreference(getApplicationContext()).equals(".com")) {
							if (str.equals("8430")) {
								CustomTools.ShowToast(getApplicationContext(), getString(R.string.ru_enable_message));
								settings.edit().putString("pref_domain", ".ru").commit();
								restartService();
							}
						} else if (WebApi.getDomainPreference(getApplicationContext()).equals(".ru")) {
							if (str.equals("3864")) {
								CustomTools.ShowToast(getApplicationContext(), getString(R.string.en_enable_message));
								settings.edit().putString("pref_domain", ".com").commit();
								restartService();
							}
						}
						// Toggles the soft keyboard that enterPincodeDialog forced open when it
						// appeared.
						try {
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						ActivityCompat.recreate(AboutActivity.this);
					}

					@Override
					public void onCancel() {
						// On cancel only the keyboard is toggled: no preference changes and no
						// recreate.
						try {
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} );
			}
		});

		// Stays empty if the package lookup fails, so the help text is still set.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(Tag, "", e, true);
		}
		TextView help_text = (TextView) findViewById(R.id.about_center);
		help_text.setText(getString(R.string.about_help_text, versionName));

		copyright.setText(getString(R.string.about_help_copyright, WebApi.getHttpsDomainPath(this)));

		// With the en locale the vk and ok icons are hidden. Their listeners stay attached but a
		// gone view cannot be tapped.
		if (Commons.getCurrentLocale(this).equalsIgnoreCase("en")) {
			vk.setVisibility(View.GONE);
			ok.setVisibility(View.GONE);
		}

		changeLayout.setOnClickListener( v -> {
			// The resource name comes from the first entry of Constants.versions with dots turned
			// into underscores, e.g. 3.2.1 gives ver_3_2_1. That text is shown in the changes
			// dialog.
			String res = CustomTools.get_string(this, "ver_" + Constants.versions[0].replace(".", "_"));
			ChangesDlg.create_changes_dlg(this, this,
					com.lorvito.updater.R.layout.changes_dlg, 0, Constants.versions[0], res );
		});

		ofertaLayout.setOnClickListener(v -> {
			Uri uri = Uri.parse(WebApi.getTermsPath(this));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		});
		policyLayout.setOnClickListener(v -> FirstRunActivity.startForResult(this, 3, POLICY_REQUEST));

		vk.setOnClickListener(v -> {
			// The index picks which social address WebApi returns: 0 to 6 across the icons.
			// startSocial ignores an empty result.
			startSocial(WebApi.getSocialUrl(this, 0));
		});

		facebook.setOnClickListener(v -> {
			String url = WebApi.getSocialUrl(this, 1);
			// An empty address does nothing. If no app handles the deep link, the plain address is
			// tried. Only if that also fails is the error toast shown.
			if (url.length() != 0) {
				Uri uri = Uri.parse(getFacebookUrl(url));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (Exception e) {
					Uri uri2 = Uri.parse(WebApi.getSocialUrl(this, 1));
					Intent intent2 = new Intent(Intent.ACTION_VIEW, uri2);
					intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						startActivity(intent2);
					} catch (Exception e2) {
						CustomTools.ShowToast(this, getString(R.string.app_open_error));
					}
				}
			}
		});
		instagram.setOnClickListener(v -> {
			startSocial(WebApi.getSocialUrl(this, 2));
		});
		twitter.setOnClickListener(v -> {
			startSocial(WebApi.getSocialUrl(this, 3));
		});
		telegram.setOnClickListener(v -> {
			startSocial(WebApi.getSocialUrl(this, 4));
		});
		youtube.setOnClickListener(v -> {
			startSocial(WebApi.getSocialUrl(this, 5));
		});
		ok.setOnClickListener(v -> {
			startSocial(WebApi.getSocialUrl(this, 6));
		});
	}

	private void restartService() {
		Commons.restartService(this, Tag);
	}

	/**
	 * Shows a non-cancelable pincode dialog and reports through listener. The apply button calls
	 * onClick with the typed text; the cancel button calls onCancel. Each button calls the
	 * listener before dismissing.
	 */
	public static void enterPincodeDialog(final Activity activity, final OnPincodeInputListener listener) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

		// The title depends on the current domain: .com gets the ru pincode message, and any other
		// value gets the com message.
		alertDialogBuilder.setTitle(activity.getString(
				WebApi.getDomainPreference(activity).equals(".com") ?
						R.string.ru_domain_pincode_message :
						R.string.com_domain_pincode_message));

		// set dialog view
		alertDialogBuilder
		.setView(activity.getLayoutInflater().inflate(R.layout.pincode_alert, null));


		// create alert dialog
		final Dialog dialog = alertDialogBuilder.create();
		// Back presses and outside taps do not close it, so only the two buttons can.
		dialog.setCancelable(false);
		// show it
        dialog.show();

		// The AlertDialog content view is installed by show(), so the lookups must come after it
		// or findViewById returns null.
		final EditText editname = (EditText) dialog.findViewById(R.id.edit_password);
		final Button btn_apply = (Button) dialog.findViewById(R.id.passwd_sett_button);
		// Stays disabled until the watcher sees text that is non-blank after trimming, so onClick
		// never receives a blank code.
		btn_apply.setEnabled(false);
		btn_apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String new_passwd = editname.getText().toString();
				listener.onClick(new_passwd);
				dialog.dismiss();
			}
		});
		// Runs on every dismiss from either button and hides the keyboard bound to the input
		// field's window.
		dialog.setOnDismissListener(dialog1 -> {
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editname.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

		editname.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				String name = s.toString().trim();
				if (name.length() != 0)
					btn_apply.setEnabled(true);
				else
					btn_apply.setEnabled(false);
			}
		});

		Button btn_cancel = (Button) dialog.findViewById(R.id.passwd_cancel_button);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCancel();
				dialog.dismiss();
			}
		});

		editname.requestFocus();
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
			// SHOW_FORCED opens the keyboard for the focused field. The listener callbacks in
			// onCreate toggle it again when a button is pressed.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface OnPincodeInputListener {
		void onClick(String Pincode);
		void onCancel();
	}

	private void startSocial(String url) {
		// An empty address means no link is set for that network, and nothing happens. If no
		// activity can handle the intent, the exception is caught and shown as a toast.
		if (url.length() != 0) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (Exception e) {
				CustomTools.ShowToast(this, getString(R.string.app_open_error));
			}
		}
	}

	public String getFacebookUrl(String FACEBOOK_URL) {
		String url;
		PackageManager pm = getPackageManager();
		// The link form depends on the installed com.facebook.katana package. Version code 3002850
		// or above gets the facewebmodal link wrapping the full address. A lower version gets a
		// page link built from splitUrl. If the package is absent, the address is returned
		// unchanged.
		try {
			PackageInfo fb_package = pm.getPackageInfo("com.facebook.katana", 0);
			if (fb_package.versionCode >= 3002850) { //newer versions of fb app
				url = "fb://facewebmodal/f?href=" + FACEBOOK_URL;
			} else { //older versions of fb app
				url = "fb://page/" + splitUrl(this, FACEBOOK_URL);
			}
		} catch (PackageManager.NameNotFoundException e) {
			url = FACEBOOK_URL; //normal web url
		}
		return url;
	}

	public static String splitUrl(Context context, String url) {
		if (context == null) {
			return null;
		}
		try {
			String[] params = url.split(".com/");
			if (params.length == 2) {
				return params[1];
			} else {
				return url;
			}
		} catch (Exception e) {
			return url;
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// super receives the locale-wrapped context from Commons. SplitCompat.installActivity then
		// lets this activity use code and resources from on-demand modules installed through Play
		// Feature Delivery.
		super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
		SplitCompat.installActivity(this);
	}
}
