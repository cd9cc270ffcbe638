package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Moves the files of the app folder to a new place.
 * Input "type" 1 (SettingsScreenFragment): from "old_app_folder" to "prefs_app_folder", which the
 * settings have already set. Otherwise (ConvertViewModel): from the app folder, read through the
 * granted tree "app_folder_tree" when there is one, to the app-specific storage, which becomes
 * "prefs_app_folder". All files are copied first; the old ones are deleted only when every copy
 * succeeded, else the old files stay and the app folder preference points at them.
 * Progress "progress" is the percent of the files copied.
 */
public class ConvertWorker extends Worker {
	private static final String Tag = "ConvertWorker";
	private static final int TYPE_NEW_FOLDER = 1;

	public ConvertWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {
		Context context = getApplicationContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int type = getInputData().getInt("type", 0);
		String oldFolder;
		String newFolder;
		DocumentFile source;
		if (type == TYPE_NEW_FOLDER) {
			oldFolder = preferences.getString("old_app_folder", "");
			newFolder = preferences.getString("prefs_app_folder", "");
			source = DocumentFile.fromFile(new File(oldFolder));
		} else {
			oldFolder = preferences.getString("prefs_app_folder", "");
			newFolder = context.getExternalFilesDirs(null)[0].getAbsolutePath();
			String tree = FileUtils.getAppStorage(context);
			if (tree.length() != 0)
				source = DocumentFile.fromTreeUri(context, Uri.parse(tree));
			else
				source = DocumentFile.fromFile(new File(oldFolder));
		}
		Logger.v(Tag, "Move app folder from " + oldFolder + " to " + newFolder, true);

		ArrayList<DocumentFile> files = new ArrayList<>();
		ArrayList<String> paths = new ArrayList<>();
		if (source != null && source.isDirectory() && !oldFolder.equals(newFolder))
			list(source, "", files, paths);

		boolean ok = true;
		for (int i = 0; i < files.size() && ok; i++) {
			ok = copy(context, files.get(i), new File(newFolder, paths.get(i)));
			setProgressAsync(new Data.Builder().putInt("progress", (i + 1) * 100 / files.size()).build());
		}

		if (!ok) {
			Logger.v(Tag, "App folder not moved, it stays " + oldFolder, true);
			preferences.edit().putString("prefs_app_folder", oldFolder).commit();
			return Result.failure();
		}
		if (files.size() != 0) {
			for (DocumentFile child : source.listFiles())
				if (!(newFolder + "/").startsWith(child.getUri().getPath() + "/")) // keep the new folder when it lies inside the old one
					child.delete();
		}
		preferences.edit().putString("prefs_app_folder", newFolder).commit();
		Logger.v(Tag, "Moved " + files.size() + " files to " + newFolder, true);
		return Result.success();
	}

	// collects the files under folder with their paths relative to the moved folder
	private void list(DocumentFile folder, String path, ArrayList<DocumentFile> files, ArrayList<String> paths) {
		for (DocumentFile f : folder.listFiles()) {
			if (f.isDirectory()) {
				list(f, path + f.getName() + "/", files, paths);
			} else {
				files.add(f);
				paths.add(path + f.getName());
			}
		}
	}

	private boolean copy(Context context, DocumentFile from, File to) {
		to.getParentFile().mkdirs();
		try {
			TravelManager.copy(context, from, to);
			return true;
		} catch (IOException e) {
			Logger.e(Tag, "Copy " + from.getUri() + " failed", e, true);
			return false;
		}
	}
}
