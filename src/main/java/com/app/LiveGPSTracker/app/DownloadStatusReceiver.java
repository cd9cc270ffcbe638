package com.app.LiveGPSTracker.app;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;

import java.io.File;
import java.util.List;

public class DownloadStatusReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		DownloadManager dm;
		long referenceId;
		// Click handling runs only on API levels before N.
		if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction()) && (Build.VERSION.SDK_INT < Build
				.VERSION_CODES.N)) {
			long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
			dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			if (!isForeground(context, context.getPackageName())) {
				final PackageManager pm = context.getPackageManager();
				Intent launchIntent = new Intent(context, LiveGPSTracker.class);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Both branches pass the clicked ids under "dm_ids", once in the launch intent and
				// once in the broadcast.
				launchIntent.putExtra("dm_ids", ids);
				context.startActivity(launchIntent);
			} else {
				context.sendBroadcast(new Intent("com.app.lgt.canceldownload").putExtra("dm_ids", ids));
			}
		}

		// moves finished map downloads into the maps folder
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals (intent.getAction ())) {
			dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();

			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);

			// Holds the pending download ids as comma-separated text, for example "12,15"; an
			// empty value means there is nothing to process.
			String ids_string = sharedPreferences.getString("download_ids", "");
			if (!ids_string.equals("")) {
				String[] ids = ids_string.split(",");
				boolean isReady = false;
				String new_ids_string = "";
				// Example: with "12,15" stored and 15 completed, new_ids_string ends as "12". Both
				// 12 and 15 are still queried, and either file is moved if its download succeeded.
				for (int i = 0; i < ids.length; i++) {
					// Reads the same value on every pass, defaulting to -1 when the extra is
					// missing; -1 matches no stored id, so the whole list is kept.
					referenceId = intent
							.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
					if (Long.valueOf(ids[i]) != referenceId){
						if (new_ids_string.equals(""))
							new_ids_string = ids[i];
						else
							new_ids_string = new_ids_string + "," + ids[i];
					}

					try {
						// The one Query object is reused, and its filter is reset to the current
						// id on each pass.
						query.setFilterById(Long.valueOf(ids[i]));
						Cursor c = dm.query(query);
						if (c != null) {
							if (c.moveToFirst()) {
								int columnIndex = c
										.getColumnIndex(DownloadManager.COLUMN_STATUS);
								int status = c.getInt(columnIndex);
								if (status == DownloadManager.STATUS_SUCCESSFUL) {
									String fileUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
									if (fileUri != null) {
										File mFile = new File(fileUri.subSequence(7, fileUri.length()).toString());
										SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
										// Target folder: "pref_mapsforge_folder" if set, else
										// "prefs_app_folder", else "/rtt" under external storage.
										String mapDirectory = prefs.getString("prefs_app_folder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/rtt");
										mapDirectory = prefs.getString("pref_mapsforge_folder", mapDirectory);
										File new_file = new File(mapDirectory + "/" + mFile.getName());
										if (mFile.exists()) {
											try {
												// renameTo reports failure by returning false, not
												// by throwing. isReady becomes true once at least
												// one file has moved.
												if (mFile.renameTo(new_file))
													isReady = true;
											} catch (NumberFormatException ignored) {

											}
										}
									}
								}
							}
							c.close();
						}
					}catch (NumberFormatException ignored){
						continue;
					}
				}
				// commit writes synchronously, so the trimmed list is stored before the completion
				// broadcast goes out.
				PreferenceManager.getDefaultSharedPreferences(context)
						.edit().putString("download_ids", new_ids_string).commit();
				if (isReady) {
					context.sendBroadcast(new Intent("com.app.lgt.CompletedDownload"));
					CharSequence name = context.getString(R.string.map_loaded_title);
					NotificationCompat.Builder mBuilder;
					int importance = NotificationManager.IMPORTANCE_LOW;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						NotificationChannel mChannel = new NotificationChannel("Download", name, importance);
						NotificationManager mNotificationManager =
								(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.createNotificationChannel(mChannel);

					}
					mBuilder =
							new NotificationCompat.Builder(context, "Download")
									.setCategory(NotificationCompat.CATEGORY_SERVICE)
									.setSmallIcon(R.drawable.ic_downloaded) // notification icon
									.setContentText(context.getString(R.string.map_loaded_notif_title)) // main text of the notification
									.setAutoCancel(true)
									.setWhen(System.currentTimeMillis())
									.setContentTitle(context.getText(R.string.app_name));

					NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					// The id comes from the current time, so each completion posts a separate
					// notification instead of replacing an earlier one.
					notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
				}
			}
		}
	}

	/**
	 * Returns true when the top activity of the most recent running task belongs to myPackage.
	 */
	public static boolean isForeground(Context context, String myPackage) {
		ActivityManager manager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);
		ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
		if( componentInfo.getPackageName().equals(myPackage) ) return true;
		return false;
	}
}
