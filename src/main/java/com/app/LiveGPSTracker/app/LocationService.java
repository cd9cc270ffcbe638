/*
 * Tracks the device position from two sources at once: the fused provider, whose callback keeps
 * the newest fix in loc, and the platform GPS provider, whose listener forwards fixes to
 * OnLocationListener only while at least three satellites are used in the fix. A GNSS status
 * callback, or the older GpsStatus listener below API 24, keeps that satellite count current.
 * Fixes from either source are written to default preferences under "lostlat", "lostlon" and
 * "lostsignaltime". Callers construct it with an activity, register listeners, call start, and
 * later stop.
 */
package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lib.logger.Logger;

import java.util.Iterator;

public class LocationService {

	private final String Tag = this.getClass().getName();

	/**
	 * Receives GPS-provider fixes, delivered only while satCount is at least 3.
	 */
	public interface OnLocationListener{
		void OnChangeLocation(Location loc);
	}

	/**
	 * Receives the fused provider's last known location, once per start call, when one exists.
	 */
	public interface OnFusedLocationListener{
		void OnChangeLocation(Location loc);
	}

	/**
	 * Newest fused location; null until a fused result or the last known location arrives.
	 */
	private Location loc;
	private static final long UPDATE_INTERVAL = 2000;
	private static final long FASTEST_INTERVAL = 1000;
	private boolean isStarted = false;
	private LocationRequest locationRequest;
	private FusedLocationProviderClient fusedLocationProviderClient;
	private LocationManager manager;
	private LocationCallback locationCallback;
	/**
	 * One editor shared by all callbacks; each batch of writes ends with commit, which saves
	 * synchronously.
	 */
	private SharedPreferences.Editor settings_editor;

	private OnLocationListener listener;

	private OnFusedLocationListener fusedListener;
	private Activity context;

	/**
	 * Set in the constructor, then updated by the GPS listener's provider enable and disable
	 * callbacks.
	 */
	private boolean isGPSEnabled;

	/**
	 * Read once, in the constructor, and not updated afterwards.
	 */
	private boolean isLBSEnabled;

	public boolean isGPSEnabled() {
		return isGPSEnabled;
	}

	public boolean isLBSEnabled() {
		return isLBSEnabled;
	}

	private GnssStatus.Callback gnssStatusCallback;

	/**
	 * Satellites used in the latest fix, written by whichever status callback start registered.
	 */
	private int satCount = 0;
	private boolean isGPSFix = false;
	/**
	 * Satellite status path for API levels below 24; start registers it only there.
	 */
	GpsStatus.Listener status_listener = new GpsStatus.Listener() {
		@Override
		public void onGpsStatusChanged(int event) {
			int r = 0;
			// Requires fine location; with only coarse permission the count is not updated by this
			// listener.
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
					PackageManager.PERMISSION_GRANTED) {
				return;
			}
			GpsStatus st = manager.getGpsStatus(null);
			Iterable<GpsSatellite> satellites = st.getSatellites();
			Iterator<GpsSatellite> sat = satellites.iterator();
			while (sat.hasNext()) {
				GpsSatellite satellite = sat.next();
				if (satellite.usedInFix()) {
					r++;
				}
			}
			satCount = r;
			// Three used satellites count as a fix, e.g. 7 visible with 2 used gives satCount 2
			// and isGPSFix false.
			if (satCount >= 3){
				isGPSFix = true;
			} else {
				isGPSFix = false;
			}
		}
	};

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				Logger.i("LocationService","Get location on time - " + TravelManager.getTime(location.getTime()) + " lat:" +
					location.getLatitude() + "; lon: " + location.getLongitude() + "; Sat: " + satCount +
					"; provider: " + location.getProvider(), true );
				// The position is stored before the satellite check, so preferences record every
				// GPS fix even when the listener is skipped.
				settings_editor.putString("lostlat", String.valueOf(location.getLatitude()));
				settings_editor.putString("lostlon", String.valueOf(location.getLongitude()));
				settings_editor.putLong("lostsignaltime", System.currentTimeMillis());
				settings_editor.commit();
				// Fixes arriving while fewer than three satellites are used are logged and stored
				// but not forwarded.
				if (listener != null && satCount >= 3){
					listener.OnChangeLocation(location);
				}
			}
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {

		}

		@Override
		public void onProviderEnabled(String s) {
			// This listener is registered only for the GPS provider, so these callbacks track GPS
			// availability.
			isGPSEnabled = true;
		}

		@Override
		public void onProviderDisabled(String s) {
			isGPSEnabled = false;
		}
};

	public LocationService(Activity context){
		this.context = context;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		this.settings_editor = editor;
		locationCallback = new LocationCallback(){
			@Override
			public void onLocationResult(LocationResult locationResult) {
				if (locationResult == null){
					return;
				}
				// A batch may hold several locations; the loop leaves loc at the last one.
				for (Location location : locationResult.getLocations()) {
					loc = location;
				}
				settings_editor.putString("lostlat", String.valueOf(loc.getLatitude()));
				settings_editor.putString("lostlon", String.valueOf(loc.getLongitude()));
				settings_editor.putLong("lostsignaltime", System.currentTimeMillis());
				settings_editor.commit();
				Logger.i("LocationService","Get current location on time - " + TravelManager.getTime(loc.getTime()) + " lat:" +
					loc.getLatitude() + "; lon: " + loc.getLongitude()		+ "; provider: " + loc.getProvider(), true );

			}
		};
		// Fused request: high accuracy, updates about every 2000 ms and no more often than every
		// 1000 ms.
		locationRequest = new LocationRequest();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(UPDATE_INTERVAL);
		locationRequest.setFastestInterval(FASTEST_INTERVAL);

		manager =(LocationManager)context.getSystemService(context.LOCATION_SERVICE);
		isGPSEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isLBSEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			gnssStatusCallback = new GnssStatus.Callback() {
				@Override
				public void onStarted() {
					super.onStarted();
					Logger.v(Tag,"GnsCallback onStrated",false);
				}

				@Override
				public void onStopped() {
					super.onStopped();
				}

				@Override
				public void onFirstFix(int ttffMillis) {
					super.onFirstFix(ttffMillis);
					Logger.v(Tag,"GnsCallback onFirstFix",false);
				}

				@Override
				public void onSatelliteStatusChanged(GnssStatus status) {
					super.onSatelliteStatusChanged(status);
					Logger.v(Tag,"GnsCallback onSatelliteStatusChanged. Sat count: "
					+ (status != null ? status.getSatelliteCount() : "0"),false);
					int r = 0;
					// Counts only satellites whose used-in-fix flag is set, not every visible one.
					for (int i = 0; i < status.getSatelliteCount(); i++) {
						if (status.usedInFix(i)) {
							r++;
						}
					}
					satCount = r;
					if (satCount >= 3){
						isGPSFix = true;
					} else {
						isGPSFix = false;
					}
				}
			};
		}
	}

	/**
	 * Order: last known location, fused updates, GPS updates with minimum time 1 ms and distance 0
	 * m so every fix is delivered, then satellite status registration. isStarted is set first, and
	 * the method returns before registering anything when neither fine nor coarse location
	 * permission is granted.
	 */
	@SuppressLint("MissingPermission")
	public void start(){
		isStarted = true;
		Logger.i("LocationService", "Start location", true );
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
						PackageManager.PERMISSION_GRANTED) {
			return;
		}
		fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
		// Bound to the activity, so the success callback is removed once that activity stops.
		fusedLocationProviderClient.getLastLocation().addOnSuccessListener(context, new OnSuccessListener<Location>() {
			@Override
			public void onSuccess(Location location) {
				if (location != null) {
					loc = location;
					Logger.i("LocationService","Get last fused location on time - " + TravelManager.getTime(loc.getTime()) + " lat:" +
							loc.getLatitude() + "; lon: " + loc.getLongitude()		+ "; provider: " + loc.getProvider(), true );
					settings_editor.putString("lostlat", String.valueOf(loc.getLatitude()));
					settings_editor.putString("lostlon", String.valueOf(loc.getLongitude()));
					settings_editor.putLong("lostsignaltime", System.currentTimeMillis());
					settings_editor.commit();
					if (fusedListener != null){
						fusedListener.OnChangeLocation(loc);
					}
				}
			}
		});
		startLocationUpdates();
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1,0, locationListener);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			manager.registerGnssStatusCallback(gnssStatusCallback);
		} else {
			manager.addGpsStatusListener(status_listener);
		}
	}

	/**
	 * Returns the newest fused fix or null; GPS-provider fixes do not change it.
	 */
	public Location getLocation(){
		return this.loc;
	}

	/**
	 * Does nothing unless started; removes the fused, GPS and satellite status registrations.
	 */
	public void stop(){
		if (isStarted) {
			this.isStarted = false;
			if (fusedLocationProviderClient != null) {
				fusedLocationProviderClient.removeLocationUpdates(locationCallback);
			}
			if (manager != null){
				manager.removeUpdates(locationListener);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// An exception from unregistering is printed and stop still finishes and logs.
					try {
						manager.unregisterGnssStatusCallback(gnssStatusCallback);
					} catch (Exception e){
						e.printStackTrace();
					}
				} else {
					manager.removeGpsStatusListener(status_listener);
				}
			}
			Logger.i("LocationService", "Stop location", true );
		}
	}

	public boolean isStarted() {
		return this.isStarted;
	}

	/**
	 * True only when Play Services report SUCCESS; any other status, such as missing or out of
	 * date, gives false.
	 */
	public static boolean checkPlayServices(Context context) {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
		return resultCode == ConnectionResult.SUCCESS;
	}

	/**
	 * Called from start after the client is created; it builds a new request with the same
	 * settings as the constructor.
	 */
	@SuppressLint("MissingPermission")
	private void startLocationUpdates() {
		locationRequest = new LocationRequest();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(UPDATE_INTERVAL);
		locationRequest.setFastestInterval(FASTEST_INTERVAL);
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
						PackageManager.PERMISSION_GRANTED) {
			return;
		}
		fusedLocationProviderClient.requestLocationUpdates(locationRequest,locationCallback,
				null);
	}

	/**
	 * Holds a single listener; a new call replaces the previous one and null stops forwarding.
	 */
	public void addLocationListener(OnLocationListener listener){
		this.listener = listener;
	}

	public void addFusedLocationListener(OnFusedLocationListener listener){
		this.fusedListener = listener;
	}
}
