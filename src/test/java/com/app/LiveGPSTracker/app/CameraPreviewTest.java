/*
 * Drives a camera preview through Robolectric's shadow camera. A back camera mounted at 90 degrees
 * and a saved "camera_size" of 800x600 are set up first. The preview is then attached to a
 * laid-out frame, and its surface callbacks are fired by hand. The test checks the orientation,
 * preview state and parameters that the preview leaves on the camera, and that a touch requests
 * autofocus.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    @Test
    public void previewStartsWithChosenParametersAndFocusesOnTouch() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // The info is registered under id 0 before the camera is opened. The display orientation
        // of 90 asserted below matches this info's mounting with the screen's rotation at 0.
        ShadowCamera.addCameraInfo(0, info);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("camera_size", "800x600").commit();
        Camera camera = Camera.open(0);
        // The supported white-balance list includes "daylight", the value the preview is given and
        // is expected to apply.
        camera.getParameters().set("whitebalance-values", "auto,daylight");

        CameraPreview.setCameraDisplayOrientation(activity, 0, camera);
        CameraPreview preview = new CameraPreview(activity, camera, 0, 1, "daylight");
        preview.setListener(preview);
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        frame.addView(preview);
        frame.layout(0, 0, 480, 800);
        // The preview is given a 480x800 size, so the touch at (240, 400) below lands in its
        // centre.
        preview.layout(0, 0, 480, 800);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder creates no surface by itself, so each registered callback's
        // surfaceCreated is called here before preview state is checked.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        ShadowCamera shadowCamera = shadowOf(camera);
        assertEquals(90, shadowCamera.getDisplayOrientation());
        assertTrue(shadowCamera.isPreviewing());
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, parameters.getFlashMode());
        assertEquals("daylight", parameters.getWhiteBalance());
        assertEquals(800, parameters.getPictureSize().width);

        long now = SystemClock.uptimeMillis();
        assertTrue(preview.focusOnTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 400, 0)));
        assertTrue(shadowCamera.hasRequestedAutoFocus());
        // Focus areas use the camera's -1000..1000 coordinate space, so the view's centre maps to
        // 0.
        assertEquals(0, parameters.getFocusAreas().get(0).rect.centerX());
    }
}
