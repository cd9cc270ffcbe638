/*
 * A WorkManager worker that loads travels queued as JSON under the "download_tracks" preference.
 * It turns the JSON into a list, shows an ongoing progress notification and starts
 * TravelManager.LoadTrackTask. The worker thread then blocks on a latch until the listener's
 * completion callback releases it. That callback updates the notification, broadcasts a reload of
 * the travels, and either clears the queue or, when offline with travels left, saves them back and
 * asks WorkManager to retry. The result lives in a one-element array so the callback can change
 * it.
 */
package com.app.LiveGPSTracker.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.app.LiveGPSTracker.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class DownloadTrackService extends Worker {
	private TravelManager travelManager;
	private TravelManager.LoadTrackTask loadTrackTask;
	private SharedPreferences preferences;
	/**
	 * Counted down once, in onLoadCompete, so that doWork does not return until loading has
	 * finished.
	 */
	private final CountDownLatch syncLatch = new CountDownLatch(1);
	private ArrayList<TravelManager.Travel> travelsList;
	/**
	 * The same id names the channel created on Android O and above and the channel used by the
	 * builder.
	 */
	private String CHANNEL_ID = "Service_LGT";
	private String CHANNEL_NAME = "Main channel";
	private final int NOTIFY_ID = 1000;

	public DownloadTrackService(@NonNull Context context, @NonNull WorkerParameters workerParams){
		super(context, workerParams);
		travelManager = App_Application.getInstance().getTravelManager();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public Result doWork(){
		String string = preferences.getString("download_tracks", "");
		// One-element arrays let the anonymous listener change values captured from this method.
		// The result starts as success, and only the offline branch turns it into retry.
		final Result[] result = {Result.success()};
		// An empty queue skips all loading, and the method returns success at once.
		if (string.length() != 0){
			Gson gson = new Gson();
			travelsList = gson.fromJson(string, new TypeToken<ArrayList<TravelManager.Travel>>(){}.getType());
			if (travelsList != null && travelsList.size() != 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
					NotificationManager notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
					notificationManager.createNotificationChannel(channel);
				}

				final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
				final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
				builder.setContentTitle(getApplicationContext().getString(R.string.notify_load_track_message))
						.setContentText(getApplicationContext().getString(R.string.notify_load_track_progress))
						.setSmallIcon(R.drawable.icon)
						.setAutoCancel(false)
						.setOngoing(true)
						.setPriority(NotificationCompat.PRIORITY_LOW);
				// max starts at the list size; each onProgressUpdate replaces it with the total
				// the task reports.
				final int[] max = {travelsList.size()};
				final int[] progress = {0};
				builder.setProgress(max[0], 0, false); //Без анимации
				notificationManager.notify(NOTIFY_ID, builder.build());
				loadTrackTask = new TravelManager.LoadTrackTask(getApplicationContext(), travelsList, travelManager,
						new TravelManager.OnLoadTrackListener() {
							@Override
							public void onProgressUpdate(int current, int total) {
								max[0] = total;
								progress[0] = current;
								builder.setProgress(max[0], current, false);
								// Every update reposts under NOTIFY_ID and replaces the previous
								// progress notification.
								notificationManager.notify(NOTIFY_ID, builder.build());
							}

							@Override
							public void onLoadCompete(ArrayList<TravelManager.Travel> travelsList) {
								// A non-empty list here is treated as the travels that failed.
								// Their names are joined with newlines, for example "A\nB", into
								// the error text. An empty list gets the completion message
								// instead.
								if (travelsList == null || travelsList.size() != 0){
									String travels = "";
									for (int i = 0; i < travelsList.size(); i++){
										if (i > 0)
											travels = travels +  "\n";
										travels = travels + travelsList.get(i).getTravelName();
									}
									builder.setContentText(getApplicationContext().getString(R.string.notify_load_track_error, travels))
											.setProgress(0, 0, false)
											.setOngoing(false)
											.setStyle(new NotificationCompat.BigTextStyle()
													.bigText(getApplicationContext().getString(R.string.notify_load_track_error, travels)));
									notificationManager.notify(NOTIFY_ID, builder.build());
								}else{
									builder.setContentText(getApplicationContext().getString(R.string.notify_load_track_complete))
											.setProgress(0, 0, false)
											.setOngoing(false);
									notificationManager.notify(NOTIFY_ID, builder.build());
								}
								// Sent in both outcomes so that listeners reload the travels.
								getApplicationContext().sendBroadcast(new Intent("com.app.LiveGPSTracker.app.reload_travels"));
								// With a network connection the queue is cleared even if some
								// travels failed. Without one, the remaining travels become the
								// new queue, the notification is removed and the worker asks to be
								// retried.
								if (CustomTools.haveNetworkConnection(getApplicationContext(), "DownloadTrackService")) {
									preferences.edit().putString("download_tracks", "").commit();
								}else if (travelsList != null && travelsList.size() != 0){
									preferences.edit().putString("download_tracks", new Gson().toJson(travelsList)).commit();
									notificationManager.cancel(NOTIFY_ID);
									result[0] = Result.retry();
								}
								// Released only after result[0] is final, so doWork returns the
								// value the callback chose.
								syncLatch.countDown();

							}
				}, false);
				loadTrackTask.execute();
			}
		}
		// wait only when a load task was started, otherwise nothing releases the latch
		if (loadTrackTask != null) {
			try {
				syncLatch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Success unless the offline retry branch ran.
		return result[0];
	}

	@Override
	public void onStopped(){
		super.onStopped();
	}
}
