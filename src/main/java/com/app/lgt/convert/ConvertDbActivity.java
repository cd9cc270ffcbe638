/*
 * Screen that offers to move data from the folder saved in prefs_app_folder to the app's external
 * files folder, or to start a new database there instead. On newer storage APIs the agree button
 * checks write permission, requesting it through the permission screen when needed, then may show
 * a folder-pick dialog whose picked folder is handed to FileUtils before conversion work starts.
 * Every route that completes goes through start(), which returns RESULT_OK with a "data" extra of
 * DATA_CONVERT or DATA_NEW_DB and finishes; leaving any other way yields RESULT_CANCELED. A
 * progress dialog follows the view model's progress flag.
 */
package com.app.lgt.convert;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.app.lgt.permissions.PermissionActivity;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

public class ConvertDbActivity extends AppCompatActivity {

	private SharedPreferences			preferences;
	private ConvertViewModel			viewModel;
	private final String				Tag						= getClass().getName();
	private Button						startButton, cancelButton;
	private ProgressDialog				progressDialog;
	/**
	 * Values placed in the "data" result extra so the caller knows which route the user chose.
	 */
	public static final int				DATA_CONVERT			= 0;
	public static final int				DATA_NEW_DB				= 1;

	// Stores the folder picked by the user and starts the conversion
	private ActivityResultLauncher<Intent>	appFolderActivity		= registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
		// Only an OK result with a non-null URI counts; a cancelled pick leaves the screen open
		// with nothing started.
		if (result != null && result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
			Uri uri = result.getData().getData();
			if (uri != null) {
				if (FileUtils.writeStorageFolder(this, uri, "app_folder_tree")) {
					start(DATA_CONVERT);
				} else {
					// If the folder cannot be written, the user is told and the screen stays open.
					CustomTools.ShowToast(this, getString(R.string.param_save_error));
				}
			}
		}
	});

	private ActivityResultLauncher<Intent>	permissionActivity		= registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
		// The permission screen's result code is ignored and permission is checked again; if it is
		// still missing nothing happens, and if the dialog helper returns false conversion starts
		// at once.
		if (CustomTools.check_permission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				&& !showAppFolderDialog("app_folder_tree", getString(R.string.api31_app_folder_convert_message), appFolderActivity,
						new CustomTools.OnFolderSelectListener() {
							@Override
							public void onCancelDialog() {
							}

							@Override
							public void onNegativeButtonClick() {
							}

							@Override
							public void onPositivButtonClick() {
							}
						})) {
			start(DATA_CONVERT);
		}
	});

	@Override
	protected void attachBaseContext(Context newBase) {
		Logger.v(Tag, "OnAttach", false);
		// The locale-adjusted context is passed to super, then SplitCompat is installed so this
		// activity can reach resources from on-demand feature modules.
		super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
		SplitCompat.installActivity(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Commons.initLocale(this);
		setContentView(R.layout.convert_db_activity);
		startButton = (Button) findViewById(R.id.agree_button);
		cancelButton = (Button) findViewById(com.lorvito.updater.R.id.cancel_button);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		viewModel = new ViewModelProvider(this).get(ConvertViewModel.class);

		cancelButton.setOnClickListener(v -> {
			// Only acts when the saved folder is not one of the external files folders; it then
			// saves the external folder as the app folder and returns DATA_NEW_DB. When they
			// match, the button does nothing.
			if (!viewModel.isEqual()) {
				// commit writes synchronously, so the new folder is stored before the activity
				// finishes.
				preferences.edit().putString("prefs_app_folder", viewModel.getInternalFolder()).commit();
				start(DATA_NEW_DB);
			}
		});

		startButton.setOnClickListener((v) -> {
			// When the newer storage API is not required, the agree button does nothing.
			if (FileUtils.isNewApiRequired()) {
				if (!CustomTools.check_permission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
					PermissionActivity.startLauncher(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionActivity);
				} else {
					String folder = preferences.getString("prefs_app_folder", "");
					String externalPath = getExternalFilesDir(null).getAbsolutePath();
					// The message shows the saved folder with the storage root stripped, e.g.
					// external path /storage/emulated/0/Android/data/x/files yields prefix
					// /storage/emulated/0/, so /storage/emulated/0/Tracks is shown as Tracks.
					if (!showAppFolderDialog("app_folder_tree",
							getString(R.string.api31_app_folder_convert_message,
									folder.replace(externalPath.substring(0, externalPath.indexOf("Android")), "")),
							appFolderActivity, new CustomTools.OnFolderSelectListener() {
								@Override
								public void onCancelDialog() {
								}

								@Override
								public void onNegativeButtonClick() {
								}

								@Override
								public void onPositivButtonClick() {
								}
							})) {
						start(DATA_CONVERT);
					}
				}
			}
		});

		// The dialog is created only once while progress is true and is dismissed and dropped when
		// it turns false; null values are ignored.
		viewModel.getProgress().observe(this, progress -> {
			if (progress != null) {
				if (progress) {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(ConvertDbActivity.this);
						progressDialog.setMessage(getString(R.string.free_space_message));
						progressDialog.show();
					}
				} else {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}
		});

		viewModel.getFreeSpaceAvailable().observe(this, b -> {
			if (b != null && b) {
				CustomTools.ShowToast(this, "OK");
			}
		});

		TextView descrView = (TextView) findViewById(R.id.description);

		descrView.setText(getString(R.string.move_db_message, viewModel.getAppFolder(), viewModel.getInternalFolder()));

		// Default result, so pressing back reports cancellation to the caller.
		setResult(Activity.RESULT_CANCELED);
	}

	/**
	 * Only DATA_CONVERT enqueues work; DATA_NEW_DB just returns its code. Work goes through
	 * WorkManager, so it can run on after finish().
	 */
	private void start(int data) {
		if (data == DATA_CONVERT) {
			viewModel.startConvert();
			CustomTools.ShowToast(getApplicationContext(), getString(R.string.load_track_start));
		}

		Intent i = new Intent();
		i.putExtra("data", data);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	private boolean showAppFolderDialog(String key, String message, ActivityResultLauncher launcher, CustomTools.OnFolderSelectListener listener) {
		// Every folder dialog uses the same Material dialog theme and error icon; the caller
		// supplies the preference key, the message, the launcher and the listener.
		return CustomTools.setAppFoldersDialog(this, key, message, android.R.style.Theme_Material_Dialog, null, Integer.valueOf(R.drawable.ic_error), launcher,
				listener);
	}

}
