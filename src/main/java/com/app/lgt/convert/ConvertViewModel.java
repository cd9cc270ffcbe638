/*
 * Holds the folder state and background job for the conversion screen. The constructor reads the
 * saved app folder and compares it with every external files folder: on a match both folders are
 * the same and isEqual is true, otherwise the first external folder becomes the target. The
 * progress and free-space LiveData are exposed to the screen, with progress starting as false.
 * startConvert replaces any queued WorkManager work with a single ConvertWorker run.
 */
package com.app.lgt.convert;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.app.LiveGPSTracker.app.ConvertWorker;
import com.lib.logger.Logger;

import java.io.File;

public class ConvertViewModel extends AndroidViewModel {

	private final String		Tag	= getClass().getName();
	private SharedPreferences	preferences;
	private Context				context;
	private boolean				isEqual = false;
	private MutableLiveData<Boolean> freeSpaceAvailable, progress;

	private String				appFolder;
	private String				internalFolder;

	public ConvertViewModel(Application application) {
		super(application);
		Logger.v(Tag, "onCreate", false);
		this.progress = new MutableLiveData<Boolean>();
		this.freeSpaceAvailable = new MutableLiveData<Boolean>();
		context = application.getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		appFolder = preferences.getString("prefs_app_folder", "");
		File[] dirs = context.getExternalFilesDirs(null);
		// With no external folders, internalFolder stays null and isEqual stays false.
		if (dirs != null && dirs.length > 0) {
			for (File f : dirs) {
				// Entries may be null when a storage volume is unavailable, so each one is checked
				// before comparing paths.
				if (f != null && f.getAbsolutePath().equals(appFolder)) {
					internalFolder = appFolder;
					isEqual=true;
				}
			}
			if (!isEqual) {
				internalFolder = dirs[0].getAbsolutePath();
			}
		}
		
		// Starts false so an observer sees no conversion in progress until told otherwise.
		progress.setValue(false);
	}

	public String getAppFolder() {
		return appFolder;
	}

	public void setAppFolder(String appFolder) {
		this.appFolder = appFolder;
	}

	public String getInternalFolder() {
		return internalFolder;
	}

	public void setInternalFolder(String internalFolder) {
		this.internalFolder = internalFolder;
	}

	public boolean isEqual() {
		return isEqual;
	}

	public void setEqual(boolean isEqual) {
		this.isEqual = isEqual;
	}

	public MutableLiveData<Boolean> getProgress() {
		return progress;
	}

	public MutableLiveData<Boolean> getFreeSpaceAvailable() {
		return freeSpaceAvailable;
	}

	/**
	 * Compares each top-level file in the given folder against the free space of the internal
	 * folder, one file at a time: sizes are not summed and subfolders are skipped. Example: with
	 * 100 MB free, files of 40 MB and 70 MB give true; a single 120 MB file gives false and stops
	 * the loop. A null, missing or unreadable folder gives true.
	 */
	private boolean isFreeSpace(DocumentFile appFolder) {
		String app_path = getAppFolder();
		String internal_path = getInternalFolder();

		File internal  = new File(internal_path);
		long available_space = internal.getFreeSpace();

		boolean isFreeSpace = true;
		if (appFolder != null && appFolder.exists() && appFolder.canRead()) {
			if (appFolder != null && appFolder.exists() && appFolder.canRead()) {
				Logger.v(Tag, appFolder.getName() + ": " + appFolder.length(), false);
				DocumentFile[] list = appFolder.listFiles();
				if (list != null && list.length > 0) {
					for (DocumentFile f : list) {
						if (f.isFile()) {
							Logger.v(Tag, "--- " + f.getName() + ": " + f.length(), false);
							if (f.length() > available_space) {
								isFreeSpace = false;
							}
						}
						if (!isFreeSpace) {
							break;
						}
					}
				}
			}
		}
		return isFreeSpace;
	}

	public void startConvert() {

		// NOT_REQUIRED lets the conversion run with or without a network connection.
		Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build();
		OneTimeWorkRequest readDataRequest = new OneTimeWorkRequest.Builder(ConvertWorker.class).setConstraints(constraints).build();
		// All unfinished work of the app is cancelled first, so an earlier pending request does
		// not run alongside the new one.
		WorkManager.getInstance(getApplication().getApplicationContext()).cancelAllWork();
		WorkManager.getInstance(getApplication().getApplicationContext()).enqueue(readDataRequest);
	}
}
