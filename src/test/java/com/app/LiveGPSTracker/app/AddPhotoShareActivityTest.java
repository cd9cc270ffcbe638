/*
 * Robolectric tests of importing photos that another app shares. A test content provider serves
 * JPEGs that carry EXIF times and GPS positions. The activity shows a travel list, where position
 * 0 starts a new trip and later rows are existing travels. The tests check that each shared photo
 * becomes a point of the chosen or new travel, sorted by EXIF time and placed at the EXIF
 * position. They also check that point type 3 is set, that the image is copied into the travel's
 * album, and that the completion dialog names the new trip.
 */
package com.app.LiveGPSTracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.TravelManager.Travel;
import com.app.LiveGPSTracker.app.TravelManager.TravelPoint;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import trackingserver.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AddPhotoShareActivityTest {
    /**
     * Gives each test a fresh temporary folder, used as both the app folder and the gallery
     * folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private TravelManager tm;

    /** The gallery app that shares its images as content uris. */
    public static class Gallery extends TestProvider {
        static File dir;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only the columns the caller asks for are filled, and any other column stays null.
            File file = new File(dir, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (projection[i].equals("document_id")) row[i] = file.getName();
                if (projection[i].equals("mime_type")) row[i] = "image/jpeg";
                if (projection[i].equals("_display_name")) row[i] = file.getName();
            }
            // A missing file gives an empty cursor rather than an error.
            if (file.exists()) cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    /**
     * Writes a blank 40x30 JPEG, then stores its EXIF time and position. GPS values are degree,
     * minute and second rationals with N and E refs, so "61/1,30/1,0/1" reads as 61 + 30/60 =
     * 61.5.
     */
    private Uri photo(String name, String date, String lat, String lon) throws Exception {
        File file = new File(Gallery.dir, name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, date);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lon);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        return Uri.parse("content://test.gallery/images/" + name);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granting these permissions lets the import run without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefs_app_folder", folder.newFolder().getPath()).commit();
        tm = App_Application.getInstance().getTravelManager();
    }

    /** Another app shares two photos; the travel list to choose from shows. */
    private AddPhotoShareActivity shareTwoPhotos() throws Exception {
        Gallery.dir = folder.newFolder();
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        ArrayList<Uri> uris = new ArrayList<>();
        // The first photo shared carries the later EXIF time, so a time-sorted result differs from
        // sharing order.
        uris.add(photo("lake.jpg", "2026:07:02 12:30:00", "62/1,0/1,0/1", "34/1,30/1,0/1"));
        uris.add(photo("falls.jpg", "2026:07:01 10:00:00", "61/1,30/1,0/1", "34/1,0/1,0/1"));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        AddPhotoShareActivity activity = Robolectric.buildActivity(AddPhotoShareActivity.class, share).setup().get();
        // Lets the list load before the test touches its rows.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void twoSharedPhotosBecomePointsOfChosenTravelByTheirExifTimes() throws Exception {
        Travel travel = LiveGPSTrackerTest.addTravel(tm, "Karelia");

        AddPhotoShareActivity activity = shareTwoPhotos();
        RecyclerView list = activity.findViewById(R.id.travel_recycle);
        // Position 1 is the first existing travel, since position 0 starts a new trip.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_view).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((CheckBox) ((LinearLayout) shadowOf(ask).getView()).getChildAt(0)).setChecked(false); // no server here
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The import finishes off the main thread. This polls up to 200 times, 50 ms apart, so
        // about 10 seconds, for both points.
        for (int i = 0; i < 200 && tm.getPointsById(travel.getId()).size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        ArrayList<TravelPoint> points = tm.getPointsById(travel.getId());
        assertEquals(2, points.size());
        SimpleDateFormat exifDate = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        // The points come back in time order: the earlier photo, shared second, is first. Its
        // latitude is 61 + 30/60 = 61.5.
        assertEquals(exifDate.parse("2026:07:01 10:00:00").getTime() / 1000, points.get(0).getUnixtime());
        assertEquals(61.5, points.get(0).getLatitude(), 1e-6);
        assertEquals(exifDate.parse("2026:07:02 12:30:00").getTime() / 1000, points.get(1).getUnixtime());
        // The later photo's longitude is 34 + 30/60 = 34.5.
        assertEquals(34.5, points.get(1).getLongitude(), 1e-6);
        for (TravelPoint point : points) {
            assertEquals(3, point.getPointType());
            // Each point's image file must exist in the travel's photo album folder.
            assertTrue(new File(TravelManager.getPhotoAlbumPath(app, travel), point.getImageFile()).exists());
        }
    }

    @Test
    public void photosSharedIntoANewTripOnAFreshInstallMakeATravelHoldingBoth() throws Exception {
        // No travel exists here, so position 0 is the only way to get a travel.
        AddPhotoShareActivity activity = shareTwoPhotos();
        RecyclerView list = activity.findViewById(R.id.travel_recycle);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view).performClick();
        // The condition requires exactly one travel holding both photos.
        StandIn.waitFor(() -> tm.getTravelsCount() == 1 && tm.getPointsById(tm.getTravelsList().get(0).getId()).size() == 2);

        for (TravelPoint point : tm.getPointsById(tm.getTravelsList().get(0).getId()))
            assertEquals(3, point.getPointType());
    }

    @Test
    public void photosSharedIntoANewTripBesideAnotherTravelAreReportedForTheNewTrip() throws Exception {
        Travel karelia = LiveGPSTrackerTest.addTravel(tm, "Karelia");

        AddPhotoShareActivity activity = shareTwoPhotos();
        RecyclerView list = activity.findViewById(R.id.travel_recycle);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view).performClick();
        // The wait also requires the completion dialog with its caption view, so the check below
        // reads a dialog that is shown.
        StandIn.waitFor(() -> tm.getTravelsCount() == 2 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.caption_text) != null);

        // Travel list order is not relied on. The new trip is whichever travel is not Karelia.
        Travel created = tm.getTravelsList().get(0).getId() == karelia.getId() ? tm.getTravelsList().get(1) : tm.getTravelsList().get(0);
        assertEquals(2, tm.getPointsById(created.getId()).size());
        Dialog done = ShadowDialog.getLatestDialog();
        // The message must carry the new trip's name, not the name of the travel that was already
        // there.
        assertEquals(activity.getString(R.string.import_complete, created.getTravelName()),
                ((TextView) done.findViewById(R.id.caption_text)).getText().toString());
    }
}
