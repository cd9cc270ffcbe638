/*
 * Runs a two-step photo capture screen on the legacy android.hardware.Camera API. In step 1 a
 * CameraPreview placed in the photo_surface frame shows the live image. Flash, front/back
 * switching and a size, scene and white-balance dialog change the camera, and each choice is saved
 * in SharedPreferences under keys kept separately for the back and the front camera. Taking a
 * picture, by the shutter button or by volume-down, runs the mPicture callback. That callback
 * releases the camera, writes a rotated JPEG and moves to step 2, where OK returns the file path,
 * name and description as the result. Close or back in step 2 deletes the file and calls
 * initActivity again to reopen the camera. The stepPhoto, mCamera, mPreview, whiteBalances and
 * whiteBalanceId fields are shared by every listener and lifecycle method, and the camera is
 * released on pause, on configuration change, on switching and after capture.
 */
package com.app.LiveGPSTracker.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.images.DrawingView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * whiteBalanceId is a position in whiteBalances, and whiteBalances holds only the supported modes
 * among auto, daylight, cloudy-daylight and fluorescent, always in that order. The index saved in
 * preferences is therefore positional. For example, on a camera supporting only auto and
 * fluorescent, index 1 means fluorescent. The same stored index can mean a different mode on a
 * camera that supports a different subset.
 */
public class PhotoActivity extends AppCompatActivity {

    /**
     * Holds the runtime class name and is used as the log tag for the verbose messages.
     */
    private final String Tag = getClass().getName();

    /**
     * Camera instanse.
     */
    private Camera mCamera;
    /**
     * preview of camera.
     */
    private CameraPreview mPreview;
    /**
     * Mode of auto flash on and off.
     */
    private final int FLASH_ON = 1;
    /**
     * Flash values are saved as these ints under "photo_flash", so 0 and 1 are the only values the
     * flash listener writes back.
     */
    private final int FLASH_OFF = 0;

    /**
     * prefered mode of flash camera (default off).
     */
    private int flashMode = FLASH_OFF;

    /**
     * mode of camera. Back or front (default back).
     */
    private int cameraMode = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * Count of cameras on device.
     */
    private int cameraCount = 0;

    /**
     * Current step of take photo: 1 - make photo, 2 - preview photo and set name and description.
     */
    private int stepPhoto = 1;

    /**
     * Button for make photo.
     */
    private ImageView makeButton;

    /**
     * Button for switch flash.
     */
    private ImageView flashButton;

    /**
     * Button for switch camera front to back or vise versa.
     */
    private ImageView switchButton;

    /**
     * Button for exit from activity.
     */
    private ImageView closeButton;

    /**
     * Button for set white balance.
     */
    private ImageView balanceButton;

    /**
     * Layout for camera preview.
     */
    private FrameLayout preview;

    /**
     * Path of photo file.
     */
    private String fileName = "";

    /**
     * View for preview photo.
     */
    private ImageView sourceImage;

    /**
     * Button for save name and description after edit.
     */
    private ImageView okButton;

    /**
     * Name of photo.
     */
    private TextInputEditText nameEdit;

    /**
     * Description of photo.
     */
    private TextInputEditText descEdit;

    /**
     * Drawing view with icons for focus.
     */
    private DrawingView drawingView;

    /**
     * Layout for make photo first step.
     */
    private RelativeLayout makeLayout;

    /**
     * Layout for approve photo second step.
     */
    private RelativeLayout descLayout;

    /**
     * Help text on make layer top.
     */
    private TextView helpText;

    /**
     * Array of white balances.
     */
    private List<String> whiteBalances;

    /**
     * Value of white balance.
     */
    private int whiteBalanceId = 0;

    /**
     * Dialog for set parameter of camera.
     */
    private Dialog paramDialog;

    /**
     * Application preferences.
     */
    private SharedPreferences preferences;

    /**
     * Turns the volume-down key into a shutter while the "pref_volume_make_photo" preference is
     * true, which is also its default. preferences is assigned in onCreate before any key can
     * arrive.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (preferences.getBoolean("pref_volume_make_photo", true) && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Logger.v(Tag, "Key pressed. Make photo by volume down.", false);
            if(makeButton != null) {
                // Goes through the same click listener as a tap, so the same check that a camera
                // is open decides whether a picture is taken.
                makeButton.callOnClick();
            }
            // The event is consumed even when makeButton is null, so volume-down never reaches the
            // system volume while the preference is on.
            return true;
        }
        // Every other key, including volume-up, keeps the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void attachBaseContext(final Context context) {
        Logger.v(Tag, "OnAttach", false);
        // The base context is wrapped by Commons.ContextUtils.setLocale before super receives it,
        // so resources and strings in this activity resolve with that locale.
        super.attachBaseContext(Commons.ContextUtils.setLocale(context));
        // Installs SplitCompat for this activity after the base context is attached, so code and
        // resources from dynamically delivered modules can be reached here.
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initActivity, which looks up every view by id and
        // dereferences the results.
        setContentView(R.layout.photo_activity);

        // Get the number of cameras
        cameraCount = Camera.getNumberOfCameras();

        // preferences must be set before initActivity runs. initActivity reads it without a null
        // check when it loads the white balance index.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // cameraCount is already known at this point, which initActivity needs in order to decide
        // whether the switch button is shown.
        initActivity();
    }

    /**
     * Init activity views and camera.
     */
    private void initActivity() {
        // initActivity is called again after setContentView in onConfigurationChanged, so these
        // lookups rebind every field to the views of the freshly inflated layout.
        makeButton = (ImageView) findViewById(R.id.makephoto_button);
        flashButton = (ImageView) findViewById(R.id.flash_button);
        switchButton = (ImageView) findViewById(R.id.switch_button);
        closeButton = (ImageView) findViewById(R.id.close_button);
        balanceButton = (ImageView) findViewById(R.id.balance_button);
        sourceImage = (ImageView) findViewById(R.id.source_image);
        okButton = (ImageView) findViewById(R.id.ok_button);
        makeLayout = findViewById(R.id.make_layout);
        descLayout = findViewById(R.id.desc_layout);
        helpText = findViewById(R.id.make_photo_text);
        nameEdit = findViewById(R.id.name_text);
        descEdit = findViewById(R.id.desc_text);
        drawingView = findViewById(R.id.draw_focus);

        // Restores the camera id and flash state last written by the switch and flash listeners.
        // Before anything is saved, the defaults are the back camera and flash off.
        if(preferences != null) {
            // get camera ID from settings
            cameraMode = preferences.getInt("photo_camid", Camera.CameraInfo.CAMERA_FACING_BACK);
            // get flashMode from settings
            flashMode = preferences.getInt("photo_flash", FLASH_OFF);
       }

        //Set flashMode start image in flash button
        if(flashMode == FLASH_OFF) {
            // The icon reflects the restored flashMode so the button matches what CameraPreview
            // receives below.
            flashButton.setImageResource(R.drawable.ic_flash_off);
        } else {
            flashButton.setImageResource(R.drawable.ic_flash_on);
        }

        // Detect and access Camera
        if(stepPhoto == 1) {
            // Check camera hardware
            if (checkCameraHardware(PhotoActivity.this)) {
                // Create an instance of Camera
                mCamera = getCameraInstance(cameraMode);

                // Get whites balance of camera
                whiteBalanceId = cameraMode == Camera.CameraInfo.CAMERA_FACING_BACK ? preferences.getInt("white_balance", 0) : preferences.getInt("white_balance_front", 0);

                // Set white balance param list
                if(mCamera != null) {
                    // getSupportedWhiteBalance returns null when the camera has no white-balance
                    // control. An empty list is used instead, so the contains checks below simply
                    // add nothing.
                    List<String> tmpWhiteBalance = mCamera.getParameters().getSupportedWhiteBalance();
                    if (tmpWhiteBalance == null) {
                        tmpWhiteBalance = new ArrayList<>();
                    }
                    // A new list is created here rather than cleared. Each pass through
                    // initActivity with an open camera starts whiteBalances from scratch.
                    whiteBalances = new ArrayList<>();
                    if (tmpWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                        whiteBalances.add(Camera.Parameters.WHITE_BALANCE_AUTO);
                    }
                    if (tmpWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)) {
                        whiteBalances.add(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                    }
                    if (tmpWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT)) {
                        whiteBalances.add(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                    }
                    if (tmpWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_FLUORESCENT)) {
                        whiteBalances.add(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                    }
                    // Resets a stored index that points past the end to 0. For example, a saved 3
                    // with only two supported modes becomes 0. With an empty list the bound is -1,
                    // so any index resets to 0, and currentWhiteBalance then returns null because
                    // of its emptiness check.
                    if(whiteBalanceId > whiteBalances.size()-1){
                        whiteBalanceId = 0;
                    }

                    // Set the same orientation as activity screen
                    CameraPreview.setCameraDisplayOrientation(PhotoActivity.this, cameraMode, mCamera);

                    // Create our Preview view with own parameters
                    mPreview = new CameraPreview(PhotoActivity.this, mCamera, cameraMode, flashMode, currentWhiteBalance());

                    // Set preview into the FrameLayout
                    preview = (FrameLayout) findViewById(R.id.photo_surface);

                    // Set touch event for auto focus
                    preview.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Focus handling is left to CameraPreview.focusOnTouch, and its return
                            // value decides whether the touch is consumed. The mPreview field is
                            // read at touch time, so after a camera switch the new preview gets
                            // the touches.
                            return mPreview.focusOnTouch(event);
                        }
                    });
                    // Add interface listener of preview
                    mPreview.setListener(mPreview);

                    // Add DrawingView for show icons of focus
                    mPreview.setDrawingView(drawingView);

                    // Set white balance of preview
                    mPreview.setWhiteBalance(currentWhiteBalance());

                    // Show white balance camera button
                    balanceButton.setVisibility(View.VISIBLE);

                    // The preview view is attached only after its listener, focus drawing view and
                    // white balance have been set on it.
                    preview.addView(mPreview);
                } else {
                    // Reached when getCameraInstance returned null because Camera.open threw. No
                    // preview is added, and the buttons that use mCamera check for null.
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.camera_init_error));
                }
            }
        } else {
            // Reached when initActivity runs during step 2, as after a configuration change. No
            // camera is opened, and the description form is shown instead of the capture controls.
            makeLayout.setVisibility(View.GONE);
            if(helpText != null) {
                helpText.setVisibility(View.GONE);
            }
            descLayout.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            // hide white balance button
            balanceButton.setVisibility(View.GONE);
        }

        /**
         * Add listener for flash button.
         */
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change flash mode
                if (flashMode == FLASH_OFF) {
                    // Flash mode flips between the only two values, 0 and 1.
                    flashMode = FLASH_ON;
                } else {
                    flashMode = FLASH_OFF;
                }

                //Store flashMode in Settings
                if(preferences != null){
                    // commit writes synchronously, so the next initActivity, even one right after
                    // a rotation, reads the new flash mode.
                    preferences.edit().putInt("photo_flash", flashMode).commit();
                }
                // Manage flashMode in the mPreview
                mPreview.setFlashMode(flashMode);

                //Animate rotate flash button
                ObjectAnimator moveButton = ObjectAnimator.ofFloat(flashButton, View.ROTATION_Y, 0f, 360);
                // The button spins a full 360 degrees about its Y axis over 400 ms and ends facing
                // the same way it started.
                moveButton.setDuration(400);
                moveButton.setRepeatCount(0);
                moveButton.setInterpolator(new AccelerateDecelerateInterpolator());
                moveButton.start();

                // The listener is added after start(). It still receives the end event, because
                // the animation advances on later frames of the main thread.
                moveButton.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        //Set image to flash switch button
                        int image;
                        // The icon is chosen from flashMode when the animation ends, not when the
                        // tap happened. Fast repeated taps therefore end on the icon for the
                        // latest mode.
                        if(flashMode == FLASH_ON) {
                            image = R.drawable.ic_flash_on;
                        } else {
                            image = R.drawable.ic_flash_off;
                        }

                        // Context.getDrawable(int) exists from Lollipop (API 21). Older releases
                        // fall back to Resources.getDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            flashButton.setImageDrawable(getDrawable(image));
                        } else {
                            flashButton.setImageDrawable(getResources().getDrawable(image));
                        }

                        super.onAnimationEnd(animation);
                    }
                });
            }
        });

        // Add a listener to the Switch button
        if(cameraCount < 2)
        {
            // INVISIBLE keeps the button's space in the layout, so the other controls do not shift
            // on single-camera devices.
            switchButton.setVisibility(View.INVISIBLE);
        }
        switchButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggle between back and front camera
                        if (cameraMode == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            // The facing constant itself is stored in cameraMode and later passed
                            // to Camera.open as the camera id.
                            cameraMode = Camera.CameraInfo.CAMERA_FACING_FRONT;
                        } else {
                            cameraMode = Camera.CameraInfo.CAMERA_FACING_BACK;
                        }
                        //Release camera
                        if(mCamera != null) {
                            // The old camera is released right away, but the new one is opened
                            // only in onAnimationEnd, about 400 ms later.
                            mCamera.release();
                        }

                        //Store camera id in Settings
                        if(preferences != null){
                            // Saves the new facing so initActivity and onResume reopen the same
                            // camera.
                            preferences.edit().putInt("photo_camid", cameraMode).commit();
                        }

                        //Animate rotate camera switch button
                        ObjectAnimator moveButton = ObjectAnimator.ofFloat(switchButton, View.ROTATION_Y,0f, 180);
                        moveButton.setDuration(400);
                        moveButton.setRepeatCount(0);
                        moveButton.setInterpolator(new AccelerateDecelerateInterpolator());
                        moveButton.start();

                        moveButton.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                //Set image to camera switch button
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    // Resets the icon after the half-turn about Y, which would
                                    // otherwise leave it mirrored.
                                    switchButton.setImageDrawable(getDrawable(R.drawable.ic_switch_camera));
                                } else {
                                    switchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_switch_camera));
                                }

                                // acquire the new camera
                                mCamera = getCameraInstance(cameraMode);
                                // If the camera cannot be opened, only a toast is shown. The old
                                // preview view stays in the frame until something replaces it.
                                if(mCamera != null) {
                                    // Display orientation here is taken from the configuration
                                    // only: 0 degrees in landscape and 90 in any other
                                    // orientation.
                                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        mCamera.setDisplayOrientation(0);
                                    } else {
                                        mCamera.setDisplayOrientation(90);
                                    }
                                    // Get whites balance of camera
                                    whiteBalanceId = cameraMode == Camera.CameraInfo.CAMERA_FACING_BACK ? preferences.getInt("white_balance", 0) : preferences.getInt("white_balance_front", 0);
                                    // Rebuilds the supported white-balance list for the new camera
                                    // in the same fixed order, then clamps the stored index for
                                    // this facing, just as initActivity does.
                                    List<String> tmpWhiteBalance = mCamera.getParameters().getSupportedWhiteBalance();
                                    if (tmpWhiteBalance == null) {
                                        tmpWhiteBalance = new ArrayList<>();
                                    }
                                    // whiteBalances is still null if the first camera never
                                    // opened, so the list is created here in that case.
                                    if (whiteBalances != null) {
                                        whiteBalances.clear();
                                    } else {
                                        whiteBalances = new ArrayList<>();
                                    }
                                    if (tmpWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                                        whiteBalances.add(Camera.Parameters.WHITE_BALANCE_AUTO);
                                    }
                                    if (tmpWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)) {
                                        whiteBalances.add(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                                    }
                                    if (tmpWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT)) {
                                        whiteBalances.add(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                                    }
                                    if (tmpWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_FLUORESCENT)) {
                                        whiteBalances.add(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                                    }
                                    if (whiteBalanceId > whiteBalances.size() - 1) {
                                        whiteBalanceId = 0;
                                    }
                                    // acquire a new mPreview
                                    mPreview = new CameraPreview(PhotoActivity.this, mCamera, cameraMode, flashMode, currentWhiteBalance());
                                    // Set preview into the FrameLayout
                                    FrameLayout preview = (FrameLayout) findViewById(R.id.photo_surface);
                                    // The local preview shadows the field. removeAllViews takes
                                    // out the old CameraPreview so the frame never holds two
                                    // surfaces.
                                    preview.removeAllViews();

                                    // Add interface listener of preview
                                    mPreview.setListener(mPreview);

                                    // Add DrawingView for show icons of focus
                                    mPreview.setDrawingView(drawingView);

                                    // Unlike initActivity, no touch listener is set here. The
                                    // listener already on the frame reads mPreview at touch time.
                                    preview.addView(mPreview);
                                } else {
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.camera_init_error));
                                }
                                super.onAnimationEnd(animation);
                            }
                        });
                    }
                }
        );

        // Add a listener to the Close button
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In step 1, closing cancels the activity with no result extras.
                        if(stepPhoto == 1) {
                            setResult(RESULT_CANCELED);
                            finish();
                        } else {
                            // In step 2, closing discards the shot. The icon goes back to the
                            // clear glyph, the capture controls return, and stepPhoto is reset
                            // before initActivity so that initActivity reopens the camera.
                            closeButton.setImageResource(R.drawable.ic_clear);
                            makeLayout.setVisibility(View.VISIBLE);
                            if(helpText != null) {
                                helpText.setVisibility(View.VISIBLE);
                            }
                            descLayout.setVisibility(View.GONE);
                            okButton.setVisibility(View.GONE);
                            stepPhoto = 1;
                            sourceImage.setImageResource(android.R.color.transparent);
                            // fileName may be the path the caller passed in the "file" extra, so
                            // that caller-chosen file is deleted as well.
                            File file = new File(fileName);
                            if(file.exists()) {
                                file.delete();
                            }
                            nameEdit.setText("");
                            descEdit.setText("");
                            hideKeyboard(PhotoActivity.this);
                            // initActivity looks up the views and sets their listeners again.
                            // Because stepPhoto is now 1, it reopens the camera and adds a new
                            // preview.
                            initActivity();
                        }
                    }
                }
        );

        // Add a listener to the make photo button
        makeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the JPEG callback is supplied; the shutter and raw callbacks are
                        // null. All the follow-up work happens in mPicture.
                        if(mCamera != null) {
                            // get an image from the camera
                            mCamera.takePicture(null, null, mPicture);
                        }
                    }
                }
        );

        /**
         * Set listener for open camera view dialog to select camera parameters and apply it.
         */
        balanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog can only be opened from the capture step, because balanceButton is
                // hidden in step 2.
                setParamsDialog();
            }
        });

        // Add a listener to the OK button
        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // return the photo file, name and description
                        Intent result = new Intent();
                        // The caller reads the result under the keys "file", "name" and "desc".
                        // The file is the JPEG written by mPicture.
                        result.putExtra("file", fileName);
                        result.putExtra("name", nameEdit.getText().toString());
                        result.putExtra("desc", descEdit.getText().toString());
                        setResult(RESULT_OK, result);
                        finish();
                    }
                }
        );

    }

    /**
     * Set parameters of camera as size and white balance.
     */
    private void setParamsDialog() {
        // The dialog reads its choices from the open camera's parameters, so without a camera
        // there is nothing to list.
        if(mCamera == null) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.camera_init_error));
            return;
        }

        // Set camera view dialog
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View cameraView = inflater.inflate(R.layout.camera_settings_dialog_layout, null, false);
        // Theme_Panel together with the transparent window background below lets the inflated
        // layout supply the whole look of the dialog.
        paramDialog = new Dialog(PhotoActivity.this, android.R.style.Theme_Panel);
        Rect displayRectangle = new Rect();

        // The visible frame measured here is the base for the percentage sizing below.
        paramDialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        paramDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        paramDialog.setContentView(cameraView);
        paramDialog.setCancelable(true);
        paramDialog.setCanceledOnTouchOutside(false);

        //set up dialog size
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the dialog takes 70% of the width and 80% of the height. For example, a
            // 1920x1080 frame gives 1344x864. In portrait it takes 90% of the width and 50% of the
            // height, so a 1080x1920 frame gives 972x960. Any other orientation value keeps the
            // default size.
            paramDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.height() * 0.8f));
        } else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            paramDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.height() * 0.5f));
        }

        // Get picture sizes
        AppCompatSpinner sizeSpinner = cameraView.findViewById(R.id.size_spinner);
        // The size preference stores a "WxH" string, saved per facing under "camera_size" or
        // "camera_size_front". An empty default means no entry matches and the first one is
        // selected.
        List<Camera.Size> sizes = mCamera.getParameters().getSupportedPictureSizes();
        List<String> sizeStrings = new ArrayList<>();
        int selectedValue = 0;
        // Saved picture size
        String maxSizeStr = cameraMode == Camera.CameraInfo.CAMERA_FACING_BACK ?
                preferences.getString("camera_size", "") :
                preferences.getString("camera_size_front", "");
        if(sizes != null) {
            int i = 0;
            for (Camera.Size size : sizes) {
                // Only sizes above two million pixels are offered. For example, 1920x1080
                // (2,073,600) is listed, while 1600x1200 (1,920,000) is not. i counts only listed
                // sizes, so selectedValue is a position in sizeStrings and not in sizes.
                if (size.width * size.height > 2000000) { //Image 2M
                    sizeStrings.add(size.width + "x" + size.height);
                    if(maxSizeStr.equals(size.width + "x" + size.height)) {
                        selectedValue = i;
                    }
                    i++;
                }
            }
        }
        if(sizeStrings.size() == 0) {
            // A "-" placeholder keeps the spinner from being empty. In that case Apply saves "-"
            // as the size.
            sizeStrings.add("-");
        }
        final ArrayAdapter<String> sizeAdapter;
        // spinner_white_row is used for the closed spinner and the platform dropdown row for the
        // open list.
        sizeAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_white_row, sizeStrings);
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeSpinner.setAdapter(sizeAdapter);
        if(sizeStrings.size() != 0) {
            sizeSpinner.setSelection(selectedValue);
        }

        // Get scene modes
        AppCompatSpinner sceneSpinner = cameraView.findViewById(R.id.scene_spinner);
        // Each platform scene name is replaced by the localized label at a fixed index in
        // R.array.scene_modes. That array needs at least 17 entries, in the order of the checks
        // below. Names without a check keep their raw platform value.
        List<String> scene = mCamera.getParameters().getSupportedSceneModes();
        String[] sceneStrings = getResources().getStringArray(R.array.scene_modes);
        if(scene != null) {
            for (int i = 0; i < scene.size(); i++) {
                String sceneValue = scene.get(i);
                if (sceneValue.equals(Camera.Parameters.SCENE_MODE_ACTION)) {
                    sceneValue = sceneStrings[0];
                }
                if (sceneValue.equals(Camera.Parameters.SCENE_MODE_AUTO)) {
                    sceneValue = sceneStrings[1];
                }
                if (sceneValue.equals(Camera.Parameters.SCENE_MODE_BARCODE)) {
                    sceneValue = sceneStrings[2];
                }
                if (sceneValue.equals(Camera.Parameters.SCENE_MODE_BEACH)) {
                    sceneValue = sceneStrings[3];
                }
                if (sceneValue.equals(Camera.Parameters.SCENE_MODE_CANDLELIGHT)) {
                    sceneValue = sceneStrings[4];
                }
                if (sceneValue.equals(Camera.Parameters.SCENE_MODE_FIREWORKS)) {
                    sceneValue = sceneStrings[5];
                }
                if (sceneValue.equals(Camera.Parameters.SCENE_MODE_HDR)) {
                    sceneValue = sceneStrings[6];
                }
                if (sceneValue.equals(Camera.Parameters.SCENE_MODE_LANDSCAPE)) {
                    sceneValue = sceneStrings[7];
                }
                if (sceneValue.equals(Camera.Parameters.SCENE_MODE_NIGHT)) {
                    sceneValue = sceneStrings[8];
                }
                if (sceneValue.equals(Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT)) {
                    sceneValue = sceneStrings[9];
                }
                if (sceneValue.equals(Camera.Parameters.SCENE_MODE_PARTY)) {
                    sceneValue = sceneStrings[10];
                }
                if (sceneValue.equals(Camera.Parameters.SCENE_MODE_PORTRAIT)) {
                    sceneValue = sceneStrings[11];
                }
                if (sceneValue.equals(Camera.Parameters.SCENE_MODE_SNOW)) {
                    sceneValue = sceneStrings[12];
                }
                if (sceneValue.equals(Camera.Parameters.SCENE_MODE_SPORTS)) {
                    sceneValue = sceneStrings[13];
                }
                if (sceneValue.equals(Camera.Parameters.SCENE_MODE_STEADYPHOTO)) {
                    sceneValue = sceneStrings[14];
                }
                if (sceneValue.equals(Camera.Parameters.SCENE_MODE_SUNSET)) {
                    sceneValue = sceneStrings[15];
                }
                if (sceneValue.equals(Camera.Parameters.SCENE_MODE_THEATRE)) {
                    sceneValue = sceneStrings[16];
                }
                scene.set(i, sceneValue);
            }
        } else {
            scene = new ArrayList<>();
        }
        // A final reference lets the Apply listener test whether any scene was listed.
        final List<String> finalScene = scene;
        ArrayAdapter<String> sceneAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_white_row, scene);
        sceneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sceneSpinner.setAdapter(sceneAdapter);
        if(scene.size() != 0) {
            // The saved scene is a spinner position for the current facing, not a scene name. It
            // is applied only when at least one scene is listed.
            sceneSpinner.setSelection(cameraMode == Camera.CameraInfo.CAMERA_FACING_BACK ?
                    preferences.getInt("camera_scene", 0) :
                    preferences.getInt("camera_scene_front", 0));
        }

        // Get white balance spinner
        AppCompatSpinner whiteSpinner = cameraView.findViewById(R.id.white_spinner);
        // The index is reloaded from preferences, so a choice selected earlier but never applied
        // is dropped when the dialog opens again.
        whiteBalanceId = cameraMode == Camera.CameraInfo.CAMERA_FACING_BACK ?
                preferences.getInt("white_balance", 0) :
                preferences.getInt("white_balance_front", 0);
        List<String> tmpWhiteBalance = mCamera.getParameters().getSupportedWhiteBalance();
        if (tmpWhiteBalance == null) {
            tmpWhiteBalance = new ArrayList<>();
        }
        // whiteBalances and tmpStrings are filled in the same steps, so spinner position i shows
        // the label for whiteBalances.get(i). R.array.white_balance must list labels for auto,
        // daylight, cloudy and fluorescent, in that order.
        whiteBalances.clear();
        String[] whiteString = getResources().getStringArray(R.array.white_balance);
        List<String> tmpStrings = new ArrayList<>();
        if (tmpWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            whiteBalances.add(Camera.Parameters.WHITE_BALANCE_AUTO);
            tmpStrings.add(whiteString[0]);
        }
        if (tmpWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)) {
            whiteBalances.add(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
            tmpStrings.add(whiteString[1]);
        }
        if (tmpWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT)) {
            whiteBalances.add(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
            tmpStrings.add(whiteString[2]);
        }
        if (tmpWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_FLUORESCENT)) {
            whiteBalances.add(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
            tmpStrings.add(whiteString[3]);
        }
        ArrayAdapter<String> whiteAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_white_row, tmpStrings);
        whiteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        whiteSpinner.setAdapter(whiteAdapter);
        if(whiteBalances.size() != 0) {
            // The saved position selects the matching label only while the camera supports the
            // same set of modes it had when the position was saved.
            whiteSpinner.setSelection(whiteBalanceId);
        }

        //Button to apply selected camera parameters
        Button dialogButton = paramDialog.findViewById(R.id.apply_btn_dlg);
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All three choices are saved per facing with commit, so they are on disk before
                // the camera is reopened a few lines later.
                if(cameraMode == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    if (sizeStrings.size() != 0) {
                        // Saves the "WxH" text of the selected row, or "-" when no size passed the
                        // filter.
                        preferences.edit().putString("camera_size", sizeStrings.get(sizeSpinner.getSelectedItemPosition())).commit();
                    }
                    if (finalScene.size() != 0) {
                        preferences.edit().putInt("camera_scene", sceneSpinner.getSelectedItemPosition()).commit();
                    }
                    if (whiteBalances.size() != 0) {
                        // Saves the spinner position. It is read later as an index into
                        // whiteBalances, whose order matches the spinner.
                        preferences.edit().putInt("white_balance", whiteSpinner.getSelectedItemPosition()).commit();
                    }
                } else {
                    if (sizeStrings.size() != 0) {
                        preferences.edit().putString("camera_size_front", sizeStrings.get(sizeSpinner.getSelectedItemPosition())).commit();
                    }
                    if (finalScene.size() != 0) {
                        preferences.edit().putInt("camera_scene_front", sceneSpinner.getSelectedItemPosition()).commit();
                    }
                    if (whiteBalances.size() != 0) {
                        preferences.edit().putInt("white_balance_front", whiteSpinner.getSelectedItemPosition()).commit();
                    }
                }

                // Updates the in-memory index so that currentWhiteBalance hands the new mode to
                // the CameraPreview built below.
                if(whiteBalances.size() != 0) {
                    whiteBalanceId = whiteSpinner.getSelectedItemPosition();
                } else {
                    whiteBalanceId = 0;
                }

                // Release and acquire another mPreview with new parameters
                mCamera.release();
                mCamera = getCameraInstance(cameraMode);
                mPreview = new CameraPreview(PhotoActivity.this, mCamera, cameraMode, flashMode, currentWhiteBalance());
                FrameLayout preview = (FrameLayout) findViewById(R.id.photo_surface);
                preview.removeAllViews();

                // Add interface listener of preview
                mPreview.setListener(mPreview);

                // Add DrawingView for show icons of focus
                mPreview.setDrawingView(drawingView);

                preview.addView(mPreview);
                // The dialog is dismissed only after the new preview is in place.
                paramDialog.dismiss();
            }
        });

        paramDialog.show();
    }

    /**
     * Return icon for white balance spinner dialog.
     * @param idx index in the white balance list
     * @return icon of the white balance
     */
    private Drawable getWhiteBalanceIcon(int idx) {
        // The compared strings equal the values of Camera.Parameters WHITE_BALANCE_AUTO, DAYLIGHT,
        // CLOUDY_DAYLIGHT and FLUORESCENT. idx must be a valid position in whiteBalances.
        if(whiteBalances.get(idx).equals("auto")) {
            return getResources().getDrawable(R.drawable.ic_auto_white_balance);
        } else if(whiteBalances.get(idx).equals("daylight")) {
            return getResources().getDrawable(R.drawable.ic_day);
        } else if(whiteBalances.get(idx).equals("cloudy-daylight")) {
            return getResources().getDrawable(R.drawable.ic_tweak);
        } else if(whiteBalances.get(idx).equals("fluorescent")) {
            return getResources().getDrawable(R.drawable.ic_night);
        }
        // Any other value falls back to the auto icon.
        return getResources().getDrawable(R.drawable.ic_auto_white_balance);
    }
    /**
     * Return selected white balance or null if camera has no listed white balance.
     */
    private String currentWhiteBalance() {
        // Returns null when no camera has ever filled the list or the camera supports none of the
        // four modes. Otherwise it reads whiteBalanceId, which every caller has already clamped or
        // set from a spinner position.
        return whiteBalances == null || whiteBalances.isEmpty() ? null : whiteBalances.get(whiteBalanceId);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the close button: in step 1 it cancels and leaves, and in step 2 it
        // returns to capture.
        if (stepPhoto == 1) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        } else {
            closeButton.setImageResource(R.drawable.ic_clear);
            makeLayout.setVisibility(View.VISIBLE);
            if(helpText != null) {
                helpText.setVisibility(View.VISIBLE);
            }
            descLayout.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            stepPhoto = 1;
            sourceImage.setImageResource(android.R.color.transparent);
            // The captured file, which may be the caller's "file" path, is deleted before the
            // camera step returns.
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
            nameEdit.setText("");
            descEdit.setText("");
            hideKeyboard(PhotoActivity.this);
            // Reopens the camera and preview now that stepPhoto is 1.
            initActivity();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clear camera
        if(mCamera != null) {
            // Setting the field to null is what onResume checks to know the camera must be
            // reopened.
            mCamera.release();        // release the mCamera for other applications
            mCamera = null;
        }
    }

    /**
     * Hide keyboard
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, a throwaway View gives the call a non-null view to take a window
        // token from.
        if (view == null) {
            view = new View(activity);
        }
        // HIDE_NOT_ALWAYS hides the keyboard unless it was opened explicitly by the user.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Detect and access Camera
        if(stepPhoto == 1) {
            // The camera is reopened only in step 1, only after a release, and only when
            // initActivity has set the preview frame. On the first start onCreate has already
            // opened it, so nothing happens here.
            if (mCamera == null && preview != null) {
                // Check camera hardware
                if (checkCameraHardware(PhotoActivity.this)) {
                    // Create an instance of Camera
                    mCamera = getCameraInstance(cameraMode);

                    if (mCamera != null) {
                        // Set the same orientation as activity screen
                        CameraPreview.setCameraDisplayOrientation(PhotoActivity.this, cameraMode, mCamera);

                        // Create our Preview view and set it as the content of our activity.
                        mPreview = new CameraPreview(PhotoActivity.this, mCamera, cameraMode, flashMode, currentWhiteBalance());
                        // Removes the stale CameraPreview left from before the pause before the
                        // new one is added.
                        preview.removeAllViews();
                        preview.addView(mPreview);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Set content null
        if(preview != null) {
            // The old preview view is taken out before the camera it draws from is released.
            preview.removeAllViews();
        }

        // Release camera and save view elements
        if(mCamera != null) {
            mCamera.release();        // release the mCamera for other applications
        }
        // The captured image, flash icon and typed text are saved before setContentView replaces
        // the views, then put back on the new ones after initActivity.
        Drawable sourceDrawable = sourceImage.getDrawable();
        Drawable flashDrawable = flashButton.getDrawable();
        String tmpName = nameEdit.getText().toString();
        String tmpDesc = descEdit.getText().toString();


        super.onConfigurationChanged(newConfig);
        // Inflating the layout again picks up the resources for the new orientation. initActivity
        // then rebinds the fields and, in step 1, reopens the camera.
        setContentView(R.layout.photo_activity);
        initActivity();

        // Restore view elements
        sourceImage.setImageDrawable(sourceDrawable);
        flashButton.setImageDrawable(flashDrawable);
        nameEdit.setText(tmpName);
        descEdit.setText(tmpDesc);

        // An open parameters dialog is resized with the same percentages as when it was created,
        // so it fits the new orientation.
        if(paramDialog != null && paramDialog.isShowing()) {
            Rect displayRectangle = new Rect();
            paramDialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                paramDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.height() * 0.8f));
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                paramDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.height() * 0.5f));
            }
        }
    }

    /**
     * Check that the device has camera
     *
     * @param context
     * @return true if device has any type camera, otherwise false
     */
    private boolean checkCameraHardware(Context context) {
        // Decides only from the PackageManager camera feature flag. Whether a given camera id can
        // be opened is handled by getCameraInstance.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Create and return instance of camera.
     *
     * @param camId
     * @return camera instance
     */
    public static Camera getCameraInstance(int camId) {
        Camera c = null;
        try {
            // camId is passed directly to Camera.open, which throws when the camera is busy or the
            // id does not exist.
            c = Camera.open(camId); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            Logger.e("PhotoActivity", "Error of init camera: " + e.getMessage(), true);
        }
        // Every exception is logged and becomes a null return, so callers must check for null
        // before using the camera.
        return c; // returns null if camera is unavailable
    }

    /**
     * Create listener for create photo copy.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // The step changes first so that the error paths below, which call onBackPressed, take
            // its step-2 branch. That branch deletes the partial file and reopens the camera.
            stepPhoto = 2;

            // Stop and release the camera
            if(mCamera != null) {
                // The preview is stopped and its view removed before the camera is released,
                // leaving the frame empty while the description form is shown.
                mCamera.stopPreview();
                preview.removeAllViews();
                mCamera.release();
            }

            // Close camera view
            makeLayout.setVisibility(View.GONE);
            balanceButton.setVisibility(View.GONE);
            if(helpText != null) {
                helpText.setVisibility(View.GONE);
            }
            descLayout.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);

            // Get rotation of device
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // Maps the screen rotation to the angle applied to the JPEG: 0 gives 90, 90 gives 0,
            // 180 gives 270 and 270 gives 180. For example, with the device turned to ROTATION_90
            // the image is written unrotated.
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 90;
                    break;
                case Surface.ROTATION_90:
                    degrees = 0;
                    break;
                case Surface.ROTATION_180:
                    degrees = 270;
                    break;
                case Surface.ROTATION_270:
                    degrees = 180;
                    break;
            }

            // Get pictures folder
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM), "");

            // Get file path to save
            if(getIntent() != null && getIntent().getExtras() != null){
                // When the activity was started with any extras, the path comes from the "file"
                // extra. Without extras, the photo goes to DCIM with a name built from the current
                // date by CustomTools.
                fileName = getIntent().getExtras().getString("file", "");
            } else {
                fileName = mediaStorageDir.getAbsolutePath() + "/photo_" + CustomTools.get_current_date("_", 0) + ".jpg";
            }
            File pictureFile = new File(fileName);


            if (!pictureFile.exists()) {
                try {
                    // A failure here is only printed. The FileOutputStream below then reports the
                    // missing file and takes the error path.
                    pictureFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                // The stream truncates an existing file, so a retake to the same path overwrites
                // the earlier shot.
                FileOutputStream fos = new FileOutputStream(pictureFile);

                //Rotate picture of camera
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // The camera data is decoded to a Bitmap, turned by rotate for the current facing,
                // and saved as JPEG at quality 100.
                Bitmap rotatedBitmap = rotate(bitmap, degrees);
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();

                // Glide bypasses both its disk and memory caches. A retake written to the same
                // path is therefore read from the file and not shown from an earlier cached load.
                Glide.with(PhotoActivity.this)
                        .load(pictureFile)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(sourceImage);

                // The back icon shows that close now returns to the camera instead of leaving the
                // activity.
                closeButton.setImageResource(R.drawable.ic_back);
            } catch (FileNotFoundException e) {
                Logger.e("PhotoActivity", "File not found: " + e.getMessage(), true);
                // onBackPressed takes the step-2 branch because stepPhoto is already 2: it deletes
                // the file and restarts the camera.
                onBackPressed();
            } catch (IOException e) {
                Logger.e("PhotoActivity", "Error accessing file: " + e.getMessage(), true);
                onBackPressed();
            }
        }
    };

    /**
     * Rotate bitmap over argument angle.
     *
     * @param bm    bitmap
     * @param angle angle of rotate
     * @return rotated bitmap
     */
    private Bitmap rotate(Bitmap bm, int angle) {
        int w = bm.getWidth();
        int h = bm.getHeight();
        Matrix matrix = new Matrix();
        // The front camera image is first flipped vertically and then rotated by the negative
        // angle. The back camera image is only rotated by the angle.
        if(cameraMode == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.preScale(1.0f, -1.0f);
            matrix.postRotate(-angle);
        } else {
            // For example, a 4000x3000 back-camera frame with angle 90 comes out as 3000x4000.
            matrix.setRotate(angle);
        }
        // The whole source bitmap is transformed, and filtering is on so that rotated pixels are
        // smoothed.
        return Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
    }

}
