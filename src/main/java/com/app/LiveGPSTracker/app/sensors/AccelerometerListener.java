/*
 * Callback for acceleration readings on three axes and for shake events with their force.
 */
package com.app.LiveGPSTracker.app.sensors;

/**
 * Listener of LinearAcceleration.
 */
public interface AccelerometerListener {

    void onAccelerationChanged(float x, float y, float z);

    void onShake(float force);
}
