/*
 * Backs a point editor screen: it sends, resends and fetches travel points through a
 * TravelManager, rotates a point's photo on disk, and downloads a point's photo from a URL in a
 * server JSON reply. Results reach the screen only through the LiveData fields, which observers
 * read through the getters. taskStart is the shared busy flag: each operation raises it when it
 * starts and its completion path lowers it. Network work is driven by TravelManager callbacks,
 * while rotate and loadImage do file work on AsyncTask background threads. A photo can exist in
 * three places: the travel's "ToSend" folder, the travel's photo album folder, and the full path
 * stored on the point. The methods take the bare file name from the point's stored path and probe
 * those places in turn.
 */
package com.app.LiveGPSTracker.app.models;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.AddPhotoShareActivity;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.TravelManager;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PointActivityViewModel extends AndroidViewModel {
    /**
     * Receives the raw response code array from resendPoint(...), unchanged, for the observer to
     * interpret.
     */
    private MutableLiveData<int[]> resendPoint = new MutableLiveData<>();
    /**
     * Receives {data, tag} from the shared updatePoint callback after a "setpoint" request.
     */
    private MutableLiveData<String[]> sendPoint = new MutableLiveData<>();
    /**
     * Receives {data, tag} from a "getpoint" request made by loadPoint.
     */
    private MutableLiveData<String[]> loadPoint = new MutableLiveData<>();
    /**
     * Busy flag observed by the screen; true while any request or download started here is still
     * pending.
     */
    private MutableLiveData<Boolean> taskStart = new MutableLiveData<>();
    private MutableLiveData<ImageLoadResult> loadImage = new MutableLiveData<>();
    private String Tag = getClass().getName();

    /**
     * Shared completion callback for every "setpoint" upload started by sendPoint. It publishes
     * the reply as a two-element array and lowers the busy flag. setValue requires the main
     * thread, so TravelManager must call it there.
     */
    private TravelManager.OnUpdatePoint updatePoint = new TravelManager.OnUpdatePoint() {
        @Override
        public void OnUpdate(String data, String tag) {
            sendPoint.setValue(new String[]{data, tag});
            taskStart.setValue(false);
        }
    };

    public PointActivityViewModel(Application application) {
        super(application);
        // Start from a defined false so an observer attached before any task does not see null.
        taskStart.setValue(false);
    }

    public MutableLiveData<String[]> getSendPoint() {
        return sendPoint;
    }

    public MutableLiveData<Boolean> getTaskStart() {
        return taskStart;
    }

    public MutableLiveData<int[]> getResendPoint() {
        return resendPoint;
    }

    public MutableLiveData<String[]> getLoadPoint() {
        return loadPoint;
    }

    public MutableLiveData<ImageLoadResult> getLoadImage() {
        return loadImage;
    }

    /**
     * Resends a point and reports the outcome as a toast instead of through LiveData. If any
     * argument is null, nothing happens and the busy flag stays as it was.
     */
    public void resendOnPositiveButtonDialog(TravelManager travelManager, TravelManager.Travel currentTravel, TravelManager.TravelPoint point) {
        if (travelManager != null) {
            if (currentTravel != null) {
                if (point != null) {
                    taskStart.setValue(true);
                    travelManager.resendPoint(currentTravel, point, new TravelManager.OnSendPointComplete() {
                        @Override
                        public void onComplete(int[] responseCode) {
                            // Only first codes 1000, 1011 and 1012 count as success. Any other
                            // code is shown after the error text, e.g. 500 gives "<error text>:
                            // 500".
                            if (responseCode[0] == 1000 || responseCode[0] == 1011 || responseCode[0] == 1012) {
                                CustomTools.ShowToast(getApplication().getApplicationContext(), getApplication().getApplicationContext().getString(R.string.map_loaded_notif_desc));
                            } else
                                CustomTools.ShowToast(getApplication().getApplicationContext(), getApplication().getApplicationContext().getString(R.string.error) + ": " + responseCode[0]);
                            taskStart.setValue(false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Same resend as the dialog variant, but the whole response array goes to resendPoint
     * observers. The flag is lowered first, so observers see "not busy" by the time the code
     * arrives.
     */
    public void resendPoint(TravelManager.Travel travel, TravelManager.TravelPoint point, TravelManager travelManager) {
        if (travelManager != null && point != null && travel != null) {
            taskStart.setValue(true);
            travelManager.resendPoint(travel, point, new TravelManager.OnSendPointComplete() {
                @Override
                public void onComplete(int[] responseCode) {
                    taskStart.setValue(false);
                    resendPoint.setValue(responseCode);
                }
            });
        }
    }

    /**
     * Uploads a point as "setpoint", attaching a photo file only for type 3 points with a
     * non-empty image name. Nothing is null-checked, so travelManager, point and currentTravel
     * must be non-null. Every branch ends in updatePoint, which lowers the busy flag, or in the
     * missing-file branch, which lowers it directly.
     */
    public void sendPoint(TravelManager travelManager, TravelManager.TravelPoint point,
                          TravelManager.Travel currentTravel, int trackId) {
        // Integer division turns milliseconds into whole seconds, e.g. 12345 ms becomes 12.
        point.setUnixtime(System.currentTimeMillis() / 1000);
        taskStart.setValue(true);
        if (point.getPointType() == 3 && !point.getImageFile().equals("")) {
            String fileName = point.getImageFile();
            // Keeps only the last path segment, e.g. "a/b/c.jpg" becomes "c.jpg". A name without
            // "/" is used as is.
            if (fileName.contains("/")) {
                String[] arr = fileName.split("/");
                fileName = arr[arr.length - 1];
            }
            // A copy already prepared in ToSend is uploaded directly, without resizing again.
            File sendFile = new File(travelManager.getTravelPath(trackId) + "/ToSend/" + fileName);
            if (sendFile.exists()) {
                travelManager.updatePoint(currentTravel, point, "setpoint", sendFile, updatePoint);
            } else {  // файл в папке ToSend не найден - пытаемся отправить файл из альбома
                // Fallback order is the album folder first, then the full path stored on the
                // point.
                File photoToSend = new File(TravelManager.getPhotoAlbumPath(getApplication().getApplicationContext(), currentTravel) + "/" + fileName);
                if (!photoToSend.exists()) {
                    photoToSend = new File(point.getImageFile());
                }
                if (photoToSend.exists()) {
                    final File finalFileName = photoToSend;
                    final String pathToSend = travelManager.getTravelPath(trackId) + "/ToSend";
                    // Writes a resized copy into ToSend under the same name, passing 2000 through
                    // to resizeImageFile. The upload waits until OnResize runs.
                    TravelManager.resizeImageFile(getApplication().getApplicationContext(), photoToSend,
                            new File(pathToSend + "/" + finalFileName.getName()),
                            2000,
                            new TravelManager.OnResizeFile() {
                                @Override
                                public void OnResize() {
                                    // The point keeps the path of the source photo, while its
                                    // thumbnail is built from the resized copy in ToSend.
                                    point.setImageFile(finalFileName.getAbsolutePath());
                                    point.setThumbnail(TravelManager.bitmapToString(
                                            TravelManager.getBitmap(getApplication().getApplicationContext(),
                                                    pathToSend + "/" + finalFileName.getName())));
                                    point.setPointType(3);
                                    // The edited point is saved locally before the upload starts.
                                    travelManager.updateLocalPoint(point, trackId);
                                    File resized = new File(pathToSend + "/" + finalFileName.getName());
                                    // If the resized copy was not written, the source photo is
                                    // uploaded instead.
                                    travelManager.updatePoint(currentTravel, point, "setpoint",
                                            resized.exists() ? resized : finalFileName, updatePoint);
                                }
                            });
                } else {
                    // No copy exists anywhere, so no updatePoint callback will run; the flag must
                    // be lowered here or the screen stays busy.
                    CustomTools.ShowToast(getApplication().getApplicationContext(), getApplication().getApplicationContext().getString(R.string.image_file_corrupted));
                    taskStart.setValue(false);
                }
            }
        } else {
            // Non-photo points, and photo points with an empty image name, are sent with no file.
            travelManager.updatePoint(currentTravel, point, "setpoint", null, updatePoint);
        }
    }

    /**
     * Fetches a point with "getpoint". For point types below 3 the busy flag is lowered here. For
     * types 3 and above it stays raised, and within this class it is lowered only when loadImage
     * finishes.
     */
    public void loadPoint(TravelManager travelManager, TravelManager.Travel currentTravel,
                          TravelManager.TravelPoint point) {
        taskStart.setValue(true);
        travelManager.updatePoint(currentTravel, point, "getpoint", null, new TravelManager.OnUpdatePoint() {
            @Override
            public void OnUpdate(String data, String tag) {
                if (point.getPointType() < 3)
                    taskStart.setValue(false);
                // The reply is published after the flag update, so observers see the final busy
                // state along with the data.
                loadPoint.setValue(new String[]{data, tag});
            }
        });
    }

    /**
     * Result of rotate. isCorrect is false when the last rotation attempt failed. imageFile is the
     * last path rotated, or "" when no copy was found.
     */
    public static class BitmapRotate {
        public boolean isCorrect;
        public String imageFile;

        public BitmapRotate(boolean isCorrect, String imageFile) {
            this.isCorrect = isCorrect;
            this.imageFile = imageFile;
        }

        public String getImageFile() {
            return imageFile;
        }

        public boolean isCorrect() {
            return isCorrect;
        }
    }

    /**
     * Written with postValue because rotate fills it from a background thread.
     */
    MutableLiveData<BitmapRotate> bitmapLiveData = new MutableLiveData<>();

    /**
     * Decodes the whole image, rotates it with TravelManager.rotateBitmap and overwrites the same
     * file as a JPEG at quality 100. It returns true when nothing was attempted (file missing,
     * unreadable or undecodable). It returns false on a write failure or an OutOfMemoryError.
     */
    private boolean rotateImage(File sourceFile, int rotation) {
        boolean ret = true;
        try {
            if (sourceFile.exists() && sourceFile.canRead()) {
                Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
                // EXIF is read before the file is overwritten, so the attributes can be written
                // back onto the new image afterwards.
                ExifInterface ei = null;
                try {
                    ei = new ExifInterface(sourceFile.getAbsolutePath());
                    String exifOrientationStr = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
                    if (exifOrientationStr != null) {
                        int orientation = 0;
                        try {
                            orientation = Integer.parseInt(exifOrientationStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // A parseable orientation is written back unchanged, e.g. "6" stays "6".
                        // An unparseable one is written as "0".
                        ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    try {
                        Bitmap oBitRotated = TravelManager.rotateBitmap(bitmap, rotation);
                        FileOutputStream out = new FileOutputStream(sourceFile);
                        try {
                            oBitRotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                        } finally {
                            // Closed in finally, so the file handle is released even when compress
                            // throws.
                            out.close();
                        }
                        // Runs only after the new JPEG is on disk; Bitmap.compress writes no EXIF,
                        // so the attributes held in ei are restored onto the new image data.
                        if (ei != null)
                            ei.saveAttributes();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ret = false;
                    }
                }
            }
        } catch (OutOfMemoryError error) {
            ret = false;
            outMemory.postValue(true);
        }
        return ret;
    }

    /**
     * Set to true when rotateImage runs out of memory. Posted from a background thread.
     */
    private MutableLiveData<Boolean> outMemory = new MutableLiveData<>();

    public MutableLiveData<Boolean> getOutMemoryState() {
        return outMemory;
    }

    /**
     * Rotates, on a background thread, each existing writable copy of the point's photo: ToSend,
     * then the album, then the stored path. The TravelManager comes from the application
     * singleton. The media scanner is notified of the last rotated file, and a BitmapRotate is
     * posted whether or not anything was rotated.
     */
    public void rotate(int rotation, TravelManager.TravelPoint point, int trackId) {
        new AsyncTask<Void, Void, Void>() {
            private TravelManager travelManager;
            private String path = "";
            private boolean isCorrect = true;

            @Override
            protected Void doInBackground(Void... voids) {
                travelManager = App_Application.getInstance().getTravelManager();
                if (travelManager != null) {
                    String fileName = point.getImageFile();
                    if (fileName.contains("/")) {
                        String[] arr = fileName.split("/");
                        fileName = arr[arr.length - 1];
                    }
                    File photoToSend = new File(travelManager.getTravelPath(trackId) + "/ToSend/" + fileName);
                    if (photoToSend.exists() && photoToSend.canWrite()) {
                        // isCorrect and path are overwritten by each later copy, so the posted
                        // result reflects only the last copy rotated.
                        isCorrect = rotateImage(photoToSend, rotation);
                        path = photoToSend.getAbsolutePath();
                    }
                    String photoPath = TravelManager.getPhotoAlbumPath(getApplication().getApplicationContext(), travelManager.getTravelById(trackId));
                    String photoFile = photoPath + "/" + fileName;
                    File photoFileFull = new File(photoFile);
                    if (photoFileFull.exists() && photoFileFull.canWrite()) {
                        isCorrect = rotateImage(photoFileFull, rotation);
                        path = photoFileFull.getAbsolutePath();
                    }
                    // Skips the stored path when it equals the album path, which would otherwise
                    // rotate the same file twice.
                    if (!point.getImageFile().equals(photoFile)) {
                        photoFileFull = new File(point.getImageFile());
                        if (photoFileFull.exists() && photoFileFull.canWrite()) {
                            isCorrect = rotateImage(photoFileFull, rotation);
                            path = photoFileFull.getAbsolutePath();
                        }
                    }
                }
                // path stays "" when no copy was rotated, and then no scan broadcast is sent.
                if (path.length() != 0) {
                    Uri contentUri = Uri.fromFile(new File(path));
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                    getApplication().getApplicationContext().sendBroadcast(scanIntent);
                }
                // Also posted when travelManager is null, as isCorrect true with an empty path.
                bitmapLiveData.postValue(new BitmapRotate(isCorrect, path));
                return null;
            }
        }.execute();
    }

    /**
     * Result of loadImage. error is true when the download failed. path is the bare file name to
     * use for the point. outFile is the absolute local path of the kept file.
     */
    public static class ImageLoadResult {
        public boolean error;
        public String path;
        public String outFile;

        public ImageLoadResult(boolean error, String path, String outFile) {
            this.error = error;
            this.path = path;
            this.outFile = outFile;
        }
    }

    public MutableLiveData<BitmapRotate> getBitmapData() {
        return bitmapLiveData;
    }

    /**
     * Downloads the photo named by the "photo" key into the travel's album under the point's file
     * name. If an identical local photo already exists, the download is dropped in favour of that
     * photo. getString throws JSONException when the key is missing, and the exception reaches the
     * caller. Any null argument makes the method do nothing.
     */
    public void loadImage(JSONObject jsonObject, TravelManager.TravelPoint point, TravelManager.Travel currentTravel) throws JSONException {
        if (jsonObject != null) {
            if (point != null) {
                if (currentTravel != null) {
                    taskStart.setValue(true);
                    final String imageUrl = jsonObject.getString("photo");
                    Logger.v(getClass().getName(), "Image url = " + imageUrl, false);
                    String fileName = point.getImageFile();
                    if (fileName.contains("/")) {
                        String[] arr = fileName.split("/");
                        fileName = arr[arr.length - 1];
                    }
                    // mkdir creates only the last directory level, so the parent folders must
                    // already exist.
                    File destPath = new File(TravelManager.getPhotoAlbumPath(getApplication().getApplicationContext(), currentTravel));
                    if (!destPath.exists()) {
                        destPath.mkdir();
                    }

                    // One-element arrays let the anonymous AsyncTask replace these values, since
                    // captured locals must be effectively final.
                    final String[] outFile = {TravelManager.getPhotoAlbumPath(getApplication().getApplicationContext(), currentTravel) + "/" + fileName};
                    File file = new File(outFile[0]);
                    if (file.exists()) {
                        // A previous file with the same name is removed before the new download is
                        // written.
                        file.delete();
                    }
                    final String[] fileToPost = {fileName};
                    new AsyncTask<Void, Void, Void>() {
                        private boolean error = false;

                        @Override
                        protected Void doInBackground(Void... params) {
                            Logger.i("Point editor", "Downloading file: " + imageUrl, true);
                            try {
                                URL url = new URL(imageUrl);
                                URLConnection urlConnection = url.openConnection();
                                urlConnection.connect();
                                urlConnection.getContentLength();
                                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                                try {
                                    OutputStream output = new FileOutputStream(outFile[0]);
                                    try {
                                        // Copies in 1024-byte chunks until read returns -1 at the
                                        // end of the stream.
                                        byte data[] = new byte[1024];
                                        int count;
                                        while ((count = input.read(data)) != -1) {
                                            output.write(data, 0, count);
                                        }
                                        output.flush();
                                    } finally {
                                        output.close();
                                    }
                                } finally {
                                    input.close();
                                }
                                /*
                                Проверка exif файла на дубликат при свойствах: =/-1м, широта, долгота, дата/время
                                 */
                                File[] checkList = new File(TravelManager.getPhotoAlbumPath(getApplication().getApplicationContext(), currentTravel)).listFiles();
                                // An album folder that is empty or cannot be listed leaves the
                                // downloaded file in place, with no duplicate check.
                                if (checkList == null || checkList.length == 0)
                                    return null;
                                AddPhotoShareActivity.Exif exifSource = null;
                                try {
                                    ExifInterface exif = new ExifInterface(outFile[0]);
                                    // Duplicate detection needs latitude, longitude and date/time
                                    // all present and non-empty in the downloaded file. Otherwise
                                    // exifSource stays null and the download is kept.
                                    if (exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null && exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE).length() != 0
                                            && exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null && exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE).length() != 0
                                            && exif.getAttribute(ExifInterface.TAG_DATETIME) != null && exif.getAttribute(ExifInterface.TAG_DATETIME).length() != 0) {
                                        String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
                                        Double exifLat = AddPhotoShareActivity.convertRationalLatLonToFloat(
                                                exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE),
                                                exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF).toString()
                                        );
                                        Double exifLon = AddPhotoShareActivity.convertRationalLatLonToFloat(
                                                exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE),
                                                exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF).toString()
                                        );
                                        exifSource = new AddPhotoShareActivity.Exif();
                                        exifSource.file = point.getImageFile();
                                        exifSource.lat = exifLat;
                                        exifSource.lon = exifLon;
                                        // Colons are removed here and from each candidate's date,
                                        // so both sides are compared in the same form.
                                        exifSource.date = dateTime.replace(":", "");
                                        Logger.v(Tag, "Original exif from server image was added.", true);
                                    }
                                } catch (IOException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                                if (exifSource == null)
                                    return null;
                                for (File localFile : checkList) {
                                    // Skips the file that was just downloaded, which also sits in
                                    // the album folder.
                                    if (!localFile.getAbsolutePath().equals(outFile[0])) {
                                        try {
                                            ExifInterface exif;

                                            // Each album file is checked on its own; a failure on
                                            // one file is logged and does not set error.
                                            exif = AddPhotoShareActivity.getExif(getApplication().getApplicationContext(), localFile.getAbsoluteFile().toString(), Tag);
                                            if (exif != null) {
                                                if (exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null && exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE).length() != 0
                                                        && exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null && exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE).length() != 0
                                                        && exif.getAttribute(ExifInterface.TAG_DATETIME) != null && exif.getAttribute(ExifInterface.TAG_DATETIME).length() != 0) {
                                                    String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
                                                    Double exifLat = AddPhotoShareActivity.convertRationalLatLonToFloat(
                                                            exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE),
                                                            exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF).toString()
                                                    );
                                                    Double exifLon = AddPhotoShareActivity.convertRationalLatLonToFloat(
                                                            exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE),
                                                            exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF).toString()
                                                    );
                                                    dateTime = dateTime.replace(":", "");
                                                    Logger.v(Tag, "Exif lat = " + new BigDecimal(exifLat).setScale(5, RoundingMode.HALF_UP).doubleValue()
                                                            + "\nExif lon = " + new BigDecimal(exifLon).setScale(5, RoundingMode.HALF_UP).doubleValue()
                                                            + "\nExif date = " + dateTime, true);
                                                    try {
                                                        // Coordinates match after rounding to 5 decimals
                                                        // with HALF_UP. For example, 55.123456 and 55.123464
                                                        // both become 55.12346 and count as equal. The date
                                                        // strings must also match exactly.
                                                        if (new BigDecimal(exifSource.lat).setScale(5, RoundingMode.HALF_UP).doubleValue() == new BigDecimal(exifLat).setScale(5, RoundingMode.HALF_UP).doubleValue()) {
                                                            if (new BigDecimal(exifSource.lon).setScale(5, RoundingMode.HALF_UP).doubleValue() == new BigDecimal(exifLon).setScale(5, RoundingMode.HALF_UP).doubleValue()) {
                                                                if (exifSource.date.equals(dateTime)) {
                                                                    // At the first match the point is repointed to the
                                                                    // gallery file, the download is deleted, and both
                                                                    // result values switch to the gallery file before
                                                                    // returning.
                                                                    point.setImageFile(localFile.getName());
                                                                    File lastLoadedFile = new File(outFile[0]);
                                                                    lastLoadedFile.delete();
                                                                    outFile[0] = localFile.getAbsolutePath();
                                                                    fileToPost[0] = localFile.getName();
                                                                    Logger.v(Tag, "Exif of loaded file equals to gallery file. Path replaced in database and delete loaded file.", true);
                                                                    return null;
                                                                }
                                                            }
                                                        }
                                                    } catch (NullPointerException e) {
                                                    }
                                                }
                                            } else Logger.v(Tag, "Exif data is null.", true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Logger.e(Tag, "Failed convert photo's exif data. Photo " + localFile.getAbsoluteFile().toString() + " not synchronized", false);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // Only failures of the download itself, or errors outside the
                                // per-file checks, set error to true.
                                Logger.e("Point editor", "Error loading file: " + ex.getMessage(), true);
                                error = true;
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void s) {
                            super.onPostExecute(s);
                            // onPostExecute runs on the main thread, so setValue is allowed here.
                            // The busy flag raised in loadImage, or left raised by loadPoint, is
                            // lowered here.
                            loadImage.setValue(new ImageLoadResult(error, fileToPost[0], outFile[0]));
                            taskStart.setValue(false);
                        }
                    }.execute();
                }
            }
        }
    }
}
