/*
 * Static, process-wide accelerometer watcher that turns each reading into one magnitude and passes
 * it to a single shake callback. isSupported must run first: it stores the application context
 * that startListening later uses to reach the sensor service, and it caches whether any
 * accelerometer exists. startListening registers the shared event listener on the first
 * accelerometer and stores the callback, configure_calibration sets the offset taken off each
 * reading, and stopListening clears the running flag and unregisters.
 */
package com.app.LiveGPSTracker.app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class LinearAcceleration {

	private static Context							context;
	private static SensorManager					sensorManager;
	private static Sensor							sensor;
	/**
	 * Offset subtracted from every axis sum; it stays 0 until configure_calibration is called.
	 */
	private static float							calibration;
	private static AccelerometerListener			listener;
	private static boolean							running							= false;
	private static boolean							DEBUG_LOG						= false;

	/**
	 * Boxed so that null means not yet checked; once set, the answer is cached for the process and
	 * later calls only refresh the stored context.
	 */
	private static Boolean							supported;

	private static SensorEventListener				sensorEventListener				= new SensorEventListener() {

																						@Override
																						public void onSensorChanged(SensorEvent event) {
																							// Sum of absolute axis values, offset by the calibration value
																							float x = Math.abs(event.values[0]);
																							float y = Math.abs(event.values[1]);
																							float z = Math.abs(event.values[2]);
																							// Example: values (1, -9.8, 0.5) give 1 + 9.8 + 0.5
																							// = 11.3, and with calibration 9.8 the result is
																							// 1.5, never negative because of the outer abs.
																							float a = x + y + z;
																							float res = Math.abs(a - calibration);
																							listener.onShake(res);
																						}

																						@Override
																						public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
																						}
																					};

	/**
	 * Returns true if the manager is listening to the accelerometer
	 */
	public static boolean isListening() {
		return running;
	}

	/**
	 * Unregisters listeners
	 */
	public static void stopListening() {
		// Cleared before unregistering, and any exception from unregistering is swallowed, so
		// isListening reports false even if unregistering fails.
		running = false;
		try {
			if (sensorManager != null && sensorEventListener != null) {
				sensorManager.unregisterListener(sensorEventListener);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true if at least one Accelerometer sensor is available
	 */
	public static boolean isSupported(final Context context) {
		LinearAcceleration.context = context != null ? context.getApplicationContext() : null;
		if (supported == null) {
			if (context != null) {
				sensorManager = (SensorManager) LinearAcceleration.context.getSystemService(Context.SENSOR_SERVICE);
				List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
				// An empty accelerometer list caches false, so later calls return false without
				// querying again.
				supported = new Boolean(sensors.size() > 0);
			} else {
				supported = Boolean.FALSE;
			}
		}
		return supported;
	}

	public static void configure_calibration(float calibration) {
		LinearAcceleration.calibration = calibration;
	}

	/**
	 * Registers a listener and start listening
	 * 
	 * @param aListener
	 *            shake listener
	 */
	public static void startListening(final AccelerometerListener aListener) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensors.size() > 0) {
			sensor = sensors.get(0);
			// running holds the boolean result of registration; with no accelerometer neither
			// running nor the callback is changed.
			running = sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
			listener = aListener;
		}
	}

}
