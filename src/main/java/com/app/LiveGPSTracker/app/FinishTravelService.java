/*
 * WorkManager job that uploads the finished travels kept as JSON under the finish_travels
 * preference. doWork decodes the list, sends it through the app-wide TravelManager and blocks on a
 * one-shot latch until the listener has dropped the travels the server reports with status 0 or 1
 * and saved the rest back. A missing or empty list counts as success; no network, or travels still
 * left after the reply, makes WorkManager retry.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.app.LiveGPSTracker.app.TravelManager.Travel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class FinishTravelService extends Worker {
	private static final String Tag = "FinishTravelService";
	
	private TravelManager travelManager;
	/**
	 * Count of one: the listener's single countDown releases the waiting doWork.
	 */
	private final CountDownLatch syncLatch = new CountDownLatch(1);
	private SharedPreferences preferences;
	
	public FinishTravelService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}
	
	@NonNull
	@Override
	public Result doWork() {
		// A one-element array so the anonymous listener can set the result.
		final boolean[] isUpload = {false};	
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String json = preferences.getString("finish_travels", "");
		
		if( json.length() != 0 ) {
			travelManager = App_Application.getInstance().getTravelManager();
		
			final ArrayList<Travel> list = new Gson().fromJson(json, new TypeToken<ArrayList<Travel>>(){}.getType());			
			if( list != null && list.size() != 0){
				if( CustomTools.haveNetworkConnection(getApplicationContext(),Tag) ) {
					Logger.v(Tag, "Send finished travels. Count: " + list.size(), true);					
					
					travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
						@Override
						public void OnAddItem(int status, HashMap<String, String> IDS) {
							// A non-zero status or null IDS removes nothing, so the whole list is
							// saved again and the job retries.
							if(status == 0 && IDS != null) {
								// Walking backwards lets remove(i) run without shifting entries
								// not yet visited.
								for (int i = list.size()-1 ; i >= 0; i--) {
									Travel travel = list.get(i);
									int level = -1;
									try {
										if( IDS.containsKey( String.valueOf(travel.getSiteId()) ) ) {
											// The server's value is keyed by the travel's site id
											// as a string; a missing or unparsable value leaves
											// level at -1, so the travel is kept.
											level = Integer.valueOf(IDS.get( String.valueOf(travel.getSiteId()) ));
										}
									}catch (NumberFormatException e) {
										e.printStackTrace();
									} 
									// statuses 0 and 1 mean the travel is already on the server
									if( level == 0 || level == 1) {
										list.remove(i);
									}	
								}	
							}
							
							if( list.size() == 0 ) {
								preferences.edit().putString("finish_travels", "").commit();
								isUpload[0] = true;
							}else {
								preferences.edit().putString("finish_travels", new Gson().toJson(list)).commit();
								isUpload[0] = false;
							}
							syncLatch.countDown();
						}
					});
					travelManager.sendFinishTravelToServer(list);
					try {
						// await has no timeout, so doWork waits until the listener runs; an
						// interruption returns with whatever isUpload holds, false unless the
						// listener set it.
						syncLatch.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}else {
					isUpload[0] = false;
				}
			}else {
				isUpload[0] = true;
			}	
		}else {
			isUpload[0] = true;
		}
		
		if(isUpload[0]){
			return Result.success();
		}else {
			return Result.retry();
		}
	}
	
	private class SendTravelsTask  extends AsyncTask<Void, Void, Void>{
		private ArrayList<Travel> list;
		
		public SendTravelsTask(ArrayList<Travel> list) {
			this.list = list;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Logger.v(Tag, "Sending of finished travels complete. Travels left: " + list.size(), true);
		}
	}
	
	
}
