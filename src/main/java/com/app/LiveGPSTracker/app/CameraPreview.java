package com.app.LiveGPSTracker.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.app.images.DrawingView;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Surface of the camera preview of PhotoActivity. Starts the preview of the given camera on its surface
 * with the flash mode, white balance, picture size and scene mode chosen in PhotoActivity, and focuses
 * the camera on the touched area, showing the focus frame in a DrawingView.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.AutoFocusCallback {

    private final String Tag = getClass().getName();

    /**
     * Flash mode of PhotoActivity that turns the auto flash on.
     */
    private static final int FLASH_ON = 1;

    /**
     * Side of the focus frame in dp.
     */
    private static final int FOCUS_FRAME_SIZE = 80;

    private final SurfaceHolder mHolder;
    private final Camera mCamera;
    private final int cameraId;
    private int flashMode;
    private String whiteBalance;
    private final SharedPreferences preferences;

    /**
     * Listener of the auto focus result.
     */
    private Camera.AutoFocusCallback listener;

    /**
     * View that shows the focus frame.
     */
    private DrawingView drawingView;

    public CameraPreview(Context context, Camera camera, int cameraId, int flashMode, String whiteBalance) {
        super(context);
        mCamera = camera;
        this.cameraId = cameraId;
        this.flashMode = flashMode;
        this.whiteBalance = whiteBalance;
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Get notified when the surface is created and destroyed
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    /**
     * Return the rotation of the preview that matches the screen orientation.
     * @param context activity context
     * @param cameraId camera ID
     * @return rotation in degrees
     */
    private static int getDisplayOrientation(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // compensate the mirror of the front camera
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Set the orientation of the camera preview the same as the activity screen.
     * @param activity activity of the preview
     * @param cameraId camera ID
     * @param camera camera instance
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        camera.setDisplayOrientation(getDisplayOrientation(activity, cameraId));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface has been created, now tell the camera where to draw the preview
        try {
            setCameraParameters();
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            Logger.e(Tag, "Error of start camera preview: " + e.getMessage(), true);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mHolder.getSurface() == null) {
            return;
        }
        // Restart the preview on the changed surface
        try {
            mCamera.stopPreview();
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            Logger.e(Tag, "Error of restart camera preview: " + e.getMessage(), true);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // PhotoActivity releases the camera
    }

    /**
     * Apply flash mode, white balance and the picture size and scene mode stored by PhotoActivity.
     */
    private void setCameraParameters() {
        Camera.Parameters parameters = mCamera.getParameters();
        applyFlashMode(parameters);
        applyWhiteBalance(parameters);

        boolean back = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK;
        String size = preferences.getString(back ? "camera_size" : "camera_size_front", "");
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        if (sizes != null) {
            for (Camera.Size item : sizes) {
                if (size.equals(item.width + "x" + item.height)) {
                    parameters.setPictureSize(item.width, item.height);
                }
            }
        }

        List<String> scenes = parameters.getSupportedSceneModes();
        int scene = preferences.getInt(back ? "camera_scene" : "camera_scene_front", -1);
        if (scenes != null && scene >= 0 && scene < scenes.size()) {
            parameters.setSceneMode(scenes.get(scene));
        }

        mCamera.setParameters(parameters);
    }

    /**
     * Focus the camera on the touched area of the preview.
     * @param event touch event of the preview layout
     * @return true if the touch started a focus
     */
    public boolean focusOnTouch(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        int half = (int) (FOCUS_FRAME_SIZE * getResources().getDisplayMetrics().density / 2);
        Rect frame = new Rect((int) event.getX() - half, (int) event.getY() - half,
                (int) event.getX() + half, (int) event.getY() + half);

        try {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> areas = new ArrayList<>();
                areas.add(new Camera.Area(toCameraArea(frame), 1000));
                parameters.setFocusAreas(areas);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            mCamera.setParameters(parameters);
            mCamera.cancelAutoFocus();
            mCamera.autoFocus(listener);
        } catch (Exception e) {
            Logger.e(Tag, "Error of camera focus: " + e.getMessage(), true);
            return false;
        }

        if (drawingView != null) {
            drawingView.setFrameColor(Color.WHITE);
            drawingView.setHaveTouch(true, frame);
        }
        return true;
    }

    /**
     * Convert a rectangle of the preview in pixels to the camera area coordinates (-1000..1000).
     * @param frame rectangle in view pixels
     * @return rectangle in camera coordinates
     */
    private Rect toCameraArea(Rect frame) {
        Matrix matrix = new Matrix();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        matrix.setScale(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1, 1);
        matrix.postRotate(getDisplayOrientation(getContext(), cameraId));
        matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);

        RectF area = new RectF(frame);
        inverse.mapRect(area);
        return new Rect(clamp(Math.round(area.left)), clamp(Math.round(area.top)),
                clamp(Math.round(area.right)), clamp(Math.round(area.bottom)));
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (drawingView != null) {
            drawingView.setFrameColor(success ? Color.GREEN : Color.RED);
            drawingView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawingView.setHaveTouch(false, null);
                }
            }, 1000);
        }
    }

    /**
     * Set the listener of the auto focus result.
     * @param listener listener of the focus
     */
    public void setListener(Camera.AutoFocusCallback listener) {
        this.listener = listener;
    }

    /**
     * Set the view that shows the focus frame.
     * @param drawingView focus view
     */
    public void setDrawingView(DrawingView drawingView) {
        this.drawingView = drawingView;
    }

    /**
     * Set the white balance of the camera.
     * @param whiteBalance white balance value of Camera.Parameters
     */
    public void setWhiteBalance(String whiteBalance) {
        this.whiteBalance = whiteBalance;
        Camera.Parameters parameters = mCamera.getParameters();
        applyWhiteBalance(parameters);
        mCamera.setParameters(parameters);
    }

    /**
     * Set the flash mode of the camera.
     * @param flashMode 1 - auto flash, 0 - flash off
     */
    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
        Camera.Parameters parameters = mCamera.getParameters();
        applyFlashMode(parameters);
        mCamera.setParameters(parameters);
    }

    private void applyWhiteBalance(Camera.Parameters parameters) {
        List<String> whiteBalances = parameters.getSupportedWhiteBalance();
        if (whiteBalances != null && whiteBalances.contains(whiteBalance)) {
            parameters.setWhiteBalance(whiteBalance);
        }
    }

    private void applyFlashMode(Camera.Parameters parameters) {
        // a camera without flash (front) has no flash modes
        String flash = flashMode == FLASH_ON ? Camera.Parameters.FLASH_MODE_AUTO : Camera.Parameters.FLASH_MODE_OFF;
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(flash)) {
            parameters.setFlashMode(flash);
        }
    }
}
