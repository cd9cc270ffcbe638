/*
 * Checks the photo screen end to end, with the camera, battery and location shadowed. A photo
 * taken while a travel is recorded is saved in that travel's album and becomes a named point at
 * the current fix. A camera that offers only another white balance mode still yields a photo. The
 * first test goes through the main screen's menu, builds the photo screen from the intent it
 * started, and hands the photo screen's result back before reading the stored points.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.TravelManager.Travel;
import com.app.LiveGPSTracker.app.TravelManager.TravelPoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {
    /**
     * Each test gets a fresh folder: the first uses it as the app folder preference, the second as
     * the photo file's home.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void photoTakenWhileRecordingBecomesPhotoPointOfCurrentTravel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefs_app_folder", folder.newFolder().getPath()).commit();
        // The travel goes into the application's manager and is marked current; the point read
        // back at the end must belong to it.
        TravelManager tm = App_Application.getInstance().getTravelManager();
        Travel travel = new Travel();
        travel.setTravelName("Lakes");
        travel.setIsCurrent(TravelManager.TRIP_CURRENT);
        travel.setCreated(System.currentTimeMillis());
        tm.addTravel(travel);

        // the device: battery, a back camera and a GPS fix
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        // The camera feature and one camera at index 0 are registered, and the white balance list
        // is set on that camera's parameters before it is released for the photo screen to open.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera camera = Camera.open(0);
        camera.getParameters().set("whitebalance-values", "auto,daylight");
        camera.release();

        // GPSService is created and started, and the simulated GPS fix at 61.5, 34.2 goes to its
        // location manager so that the photo point has a position.
        GPSService service = Robolectric.buildService(GPSService.class).create().startCommand(0, 1).get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(61.5);
        fix.setLongitude(34.2);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        LiveGPSTracker main = Robolectric.buildActivity(LiveGPSTracker.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_photo_point);
        // The photo menu starts the photo screen for a result; its intent carries the target file
        // path in the file extra, which is read back below.
        Intent start = shadowOf(main).getNextStartedActivityForResult().intent;

        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, start).setup().get();
        // Taking the photo, naming it Onega and accepting it must end the screen with RESULT_OK.
        photo.findViewById(R.id.makephoto_button).performClick();
        ((TextView) photo.findViewById(R.id.name_text)).setText("Onega");
        photo.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        // The photo screen's result is handed to the main screen and the looper is idled, so the
        // point is stored before it is read.
        shadowOf(main).receiveResult(start, Activity.RESULT_OK, shadowOf(photo).getResultIntent());
        shadowOf(app.getMainLooper()).idle();

        File file = new File(start.getStringExtra("file"));
        // The file lies in the current travel's album and is not empty.
        assertEquals(TravelManager.getPhotoAlbumPath(app, tm.getCurrentTravel()), file.getParent());
        assertTrue(file.length() > 0);
        TravelPoint point = tm.getPointsById(travel.getId()).get(0);
        // The travel's first point has type 3, the given name, the photo's file name and the fix's
        // latitude.
        assertEquals(3, point.getPointType());
        assertEquals("Onega", point.getNamePoint());
        assertEquals(file.getName(), point.getImageFile());
        assertEquals(61.5, point.getLatitude(), 1e-6);
    }

    @Test
    public void cameraWithNoneOfTheListedWhiteBalancesStillTakesThePhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera camera = Camera.open(0);
        // Only incandescent is offered here, unlike the auto and daylight offered in the first
        // test.
        camera.getParameters().set("whitebalance-values", "incandescent");
        camera.release();
        File file = new File(folder.newFolder(), "photo.jpg");

        // The screen is started directly with just a file extra and no travel or GPS fix; the
        // photo must still be written there, and the screen must end with RESULT_OK.
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, new Intent().putExtra("file", file.getPath())).setup().get();
        photo.findViewById(R.id.makephoto_button).performClick();
        photo.findViewById(R.id.ok_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        assertTrue(file.length() > 0);
    }
}
