/*
 * Takes images shared into the app through ACTION_SEND or ACTION_SEND_MULTIPLE, reads each one's
 * EXIF date and GPS tags, and keeps the images whose coordinates parse to non-zero values, sorted
 * by date. It then lists travels for the user to pick from: a synthetic "new travel" row first,
 * then the stored travels, with the current one moved to the front. Picking a travel checks image
 * timestamps against existing points, asks what to do about duplicates, and runs CreatePointTask
 * off the UI thread to copy images and create photo points. After that it may send the travel to
 * the server. StatModel LiveData drives the progress dialog, and for travels without local data it
 * drives a load chain (travelData, then trackData, then addPhoto) that refreshes the travel before
 * importing.
 */
package com.app.LiveGPSTracker.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.core.os.BuildCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.TravelManager.Travel;
import com.app.LiveGPSTracker.app.models.StatModel;
import com.app.lgt.permissions.PermissionActivity;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.app.LiveGPSTracker.app.TravelManager.TRIP_CURRENT;

public class AddPhotoShareActivity extends FragmentActivity {
	
	/**
	 * Logging tag built from the runtime class name; it is also passed into getExif and
	 * refactorFileToJpg so their log lines carry the same tag.
	 */
	private final String Tag = getClass().getName();

	/**
	 * URIs taken from EXTRA_STREAM; stays null unless the intent action is SEND or SEND_MULTIPLE
	 * with a non-null MIME type.
	 */
	private ArrayList<Uri> imagesList;
	private TravelManager travelManager;

	/**
	 * Progress dialog that is created and dismissed only by the taskStart observer in onCreate;
	 * other code toggles it by setting statModel's taskStart value.
	 */
	private ProgressDialog pd;
	private View titleText;

	/**
	 * Most recently started import task; the row click handler and onBackPressed check its status
	 * so that no second import starts and back is ignored while one is running.
	 */
	private CreatePointTask pointTask;

	/**
	 * Paths of rejected images, with an empty string standing for a null URI; only the list's size
	 * is read, to choose between noFilesDialog and badfilesDialog.
	 */
	private ArrayList<String> badImages = new ArrayList<>();
	/**
	 * Images with a date and non-zero latitude and longitude, sorted by date string; addPhoto
	 * removes duplicates from it in place and CreatePointTask turns each remaining entry into a
	 * point.
	 */
	private ArrayList<Exif> goodImageList = new ArrayList<>();
	/**
	 * Rows of the adapter; index 0 is always the synthetic new-travel entry with id -1, so every
	 * int "id" parameter in this class is an index into this list and 0 means "create a new
	 * travel".
	 */
	private ArrayList<TravelManager.Travel> travelsList= new ArrayList<>();

	//add RecycleView
	private RecyclerView rv;
	private PointsAdapter adapter;
	private Intent intent;

    /**
     * ViewModel shared with the observers below; it holds the pending load position, the send-now
     * flag and the LiveData for progress, travel load and track load.
     */
    private StatModel statModel;

	@Override
	protected void attachBaseContext(Context newBase) {
		// The locale-wrapped context must be handed to super before SplitCompat is installed, so
		// that the activity's resources come from the localized base context.
		Logger.v(Tag, "OnAttach",false);
		super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
		SplitCompat.installActivity(this);
	}

	/**
	 * INVISIBLE rather than GONE keeps the title and list in the layout while the permission
	 * dialog is shown, so toggling back to visible does not reflow the screen.
	 */
	private void showElements(boolean view){
		if(view) {
			titleText.setVisibility(View.VISIBLE);
			rv.setVisibility(View.VISIBLE);
		} else {
			titleText.setVisibility(View.INVISIBLE);
			rv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sets up the list and the three StatModel observers, and starts parsing only when the
	 * media-location permission is present for a share intent; otherwise it shows the permission
	 * dialog, whose launcher result restarts parsing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_photo_share_activity);

        // Taken from ViewModelProvider, so the same StatModel instance and its LiveData values
        // survive a configuration change of this activity.
        statModel = new ViewModelProvider(this).get(StatModel.class);

        titleText = findViewById(R.id.title);

		rv = findViewById(R.id.travel_recycle);
		rv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
		// The adapter is created here but only attached at the end of initMediaShare, so the list
		// stays empty until travelsList has been filled.
		adapter = new PointsAdapter();

		intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only share intents need ACCESS_MEDIA_LOCATION; any other action goes straight to
        // initMediaShare, which then collects no images and ends in noFilesDialog.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            if (!CustomTools.check_permission(this, Manifest.permission.ACCESS_MEDIA_LOCATION)){
                // The flag is a field declared further down and initialized to false at
                // construction, so it is already false when this check runs.
                isPermisionFailure = true;
            }
        }

		if(!isPermisionFailure){
			if(intent != null) {
				showElements(true);
				initMediaShare(intent);
			}
			else finish();
		} else {
			showElements(false);
			// Passing true makes the dialog's close button finish the activity; the permission
			// button returns through permissionLauncher.
			showMediaPermissionDialog(AddPhotoShareActivity.this, permissionLauncher, true);
		}

        // Receives the string produced by statModel.loadTravel: without a "result" key it is a
        // JSON array of LoadTravel, and the travel at the stored load position is matched by
        // server id and handed to loadTrack; with "result" it is an error array whose first
        // object's code picks a message.
        statModel.getTravelData().observe(this, s -> {

            if (s != null && !s.equals("")) {
                if(!s.contains("result")) {
                    Gson gson = new Gson();
                    ArrayList<TravelManager.LoadTravel> travelList = gson.fromJson(s, new TypeToken<ArrayList<TravelManager.LoadTravel>>() {
                    }.getType());
                    if (travelList != null && travelList.size() != 0) {
                        int loadPosition = statModel.getLoadPosition();
                        // A load position of -1 means no travel load was requested from this
                        // screen, so a stray value is parsed but ignored.
                        if (loadPosition != -1) {
                            TravelManager.Travel travel = travelsList.get(loadPosition);
                            for (TravelManager.LoadTravel travelItem : travelList) {
                                // The LoadTravel id is compared with the local travel's site id,
                                // not its local id; every matching entry triggers a loadTrack call
                                // whose outcome arrives on trackData.
                                if (travelItem.id == travel.getSiteId()) {
                                    ArrayList<TravelManager.Travel> travelsIds = new ArrayList<>();
                                    travelsIds.add(travel);
                                    statModel.loadTrack(travelsIds, travelManager);
                                }
                            }
                        }
                    }
                } else {
                    try {
                        JSONArray array = new JSONArray(s);
                        JSONObject res = array.getJSONObject(0);
                        String result = res.getString("result");
                        // Codes 1001 to 1007 map one to one to string resources; 1006 is the only
                        // one shown as a dialog, and any other code falls back to
                        // travel_send_error.
                        if (result.equals("1001"))
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1001));
                        else if (result.equals("1002"))
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1002));
                        else if (result.equals("1003"))
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1003));
                        else if (result.equals("1004"))
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1004));
                        else if (result.equals("1005"))
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1005));
                        else if (result.equals("1006"))
							TravelManager.showErrorDialog(this, getString(R.string.pass_no_access));
                        else if (result.equals("1007"))
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1007));
						else
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_error));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Progress is cleared here only on the error path; on success the spinner
                    // stays up until the trackData observer clears it.
                    if(statModel!=null) statModel.getTaskStart().setValue(false);
                }
                // Resetting to null means that when LiveData delivers its last value again to a
                // new observer, for example after rotation, the null check skips it and the same
                // response is not handled twice.
                statModel.getTravelData().setValue(null);
            }
        });

        // Fires when loadTrack finishes: an empty list counts as success and a non-empty one as
        // failure, but in both cases the travel cache is invalidated and the import resumes at the
        // stored position before that position is reset to -1.
        statModel.getTrackData().observe(this, s -> {
            if(s != null){
                if(s!=null && s.size() == 0) CustomTools.ShowToast(getApplicationContext(), getString(R.string.notify_load_track_complete));
                else CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_send_error));
                travelManager.invalidate();
                addPhoto(statModel.getLoadPosition());
                statModel.setLoadPosition(-1);
                statModel.getTaskStart().setValue(false);
                statModel.getTrackData().setValue(null);
            }
        });

        // True shows a non-cancelable progress dialog unless one is already showing, so repeated
        // true values create no stacked dialogs; false dismisses whatever dialog pd holds,
        // ignoring any exception from dismiss.
        statModel.getTaskStart().observe(this, result -> {
            if(!result){
                if(pd != null) {
                    try {
                        pd.dismiss();
                    } catch (Exception e){

                    }
                }
            } else {
                if(pd==null || !pd.isShowing()){
                    pd = new ProgressDialog(AddPhotoShareActivity.this);
                    pd.setMessage(getString(R.string.load_message));
                    pd.setCancelable(false);

                    try{
                        pd.show();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

	/**
	 * Set only in onCreate, before the first read; it is not updated when permissionLauncher later
	 * finds the permission granted.
	 */
	private boolean isPermisionFailure = false;

	/**
	 * Chooses the narrower no_media_only_permission message when storage write is granted but
	 * media location is not, and no_media_permission otherwise. The close button finishes the
	 * activity only when finish is true. The other button asks PermissionActivity for
	 * WRITE_EXTERNAL_STORAGE and reports back through the given launcher.
	 */
	public static void showMediaPermissionDialog(Activity activity, ActivityResultLauncher<Intent> permissionLauncher2, boolean finish) {
		int resId = R.string.no_media_permission;
		if (CustomTools.check_permission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !CustomTools.check_permission(activity, Manifest.permission.ACCESS_MEDIA_LOCATION)) {
			resId = R.string.no_media_only_permission;
		}

		new AlertDialog.Builder(activity)
				.setTitle(R.string.error)
				.setMessage(resId)
				.setPositiveButton(R.string.close, (dialogInterface, i) -> {
					if (finish) {
						activity.finish();
					}
				})
				.setNegativeButton(R.string.get_permission_button, (dialogInterface, i) -> {
					PermissionActivity.startLauncher(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionLauncher2);
				})
				.show();
	}

	/**
	 * Registered as a field initializer because AndroidX requires registerForActivityResult before
	 * the activity is started. The callback ignores the result code and re-checks
	 * ACCESS_MEDIA_LOCATION itself: if it is granted the list is shown and the intent parsed,
	 * otherwise the activity finishes.
	 */
	private ActivityResultLauncher<Intent> permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> {
                if(CustomTools.check_permission(this, Manifest.permission.ACCESS_MEDIA_LOCATION)){
                    if(intent != null) {
                        showElements(true);
                        initMediaShare(intent);
                    }
                } else {
                    finish();
                }
			});

	/**
	 * Get file path by Uri
	 * @param context
	 * @param contentUri Uri of file
	 * @return path String of file
	 */
	public static String getRealPathFromUri(Context context, Uri contentUri) {
		if(contentUri.toString().contains("file://")) {
			return contentUri.getPath();
		} else {
			String result=null;
			Cursor cursor = null;
			try {

				String[] proj = { MediaStore.Images.Media.DATA };
				cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					result = cursor.getString(column_index);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return result;
		}
	}

	/**
	 * EXIF tag names read through ExifInterface.getAttribute; the *_REF tags carry the hemisphere
	 * or altitude reference passed to convertRationalLatLonToFloat.
	 */
	private static final String EXIF_ATTRIBUTE_DATETIME = "DateTime";
	private static final String EXIF_ATTRIBUTE_GPS_LAT = "GPSLatitude";
	private static final String EXIF_ATTRIBUTE_GPS_LON = "GPSLongitude";
	private static final String EXIF_ATTRIBUTE_GPS_LAT_REF = "GPSLatitudeRef";
	private static final String EXIF_ATTRIBUTE_GPS_LON_REF = "GPSLongitudeRef";
	private static final String EXIF_ATTRIBUTE_GPS_ALT = "GPSAltitude";
	private static final String EXIF_ATTRIBUTE_GPS_ALT_REF = "GPSAltitudeRef";

	/**
	 * Initialisation and handling import media files uris
	 * @param curIntent object of parent intent sharing uris of image files
	 */
	private void initMediaShare(Intent curIntent){
        // Sorts every shared URI into goodImageList or badImages, then fills travelsList and
        // attaches the adapter. If travelManager is null the images are parsed but only an error
        // dialog is shown, and its close button finishes the activity.
        String action = curIntent.getAction();
        String type = curIntent.getType();
        travelManager = App_Application.getInstance().getTravelManager();
        Uri mUri = null;

		// For a single share a null EXTRA_STREAM still produces a one-element list holding null,
		// which the loop records as a bad image with an empty path.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			mUri = curIntent.getParcelableExtra(Intent.EXTRA_STREAM);
			imagesList = new ArrayList<>();
			imagesList.add(mUri);
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			imagesList = curIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		}

		if (imagesList != null) {
			for (Uri uri : imagesList) {
				String filePath = null;
                ExifInterface exifInterface = null;
				if (uri != null) {
					// Before Android S the URI is turned into a file path by PointActivity
					// helpers. On S and above the URI string itself is kept, and getExif (which
					// switches at API 31, the same level) and CreatePointTask parse it back with
					// Uri.parse.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        filePath = PointActivity.getRealPathFromURI_BelowAPI11(this, uri);

                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
						filePath = PointActivity.getRealPathFromURI_API11to18(this, uri);
					} else {
                        filePath = uri.toString();
					}
				}

				if(filePath != null) {
					try {
						// An IOException leaves exifInterface null, so the image falls through to
						// the badImages branch below.
						exifInterface = getExif(getApplicationContext(), filePath, Tag);

					} catch (IOException e) {
						e.printStackTrace();
					}

                    if(exifInterface!=null){

						String lat = null;
						String lon = null;
						String dateTimeStamp = null;
						String alt = null;

						dateTimeStamp = exifInterface.getAttribute(EXIF_ATTRIBUTE_DATETIME);
						lat = exifInterface.getAttribute(EXIF_ATTRIBUTE_GPS_LAT);
						lon = exifInterface.getAttribute(EXIF_ATTRIBUTE_GPS_LON);
						alt = exifInterface.getAttribute(EXIF_ATTRIBUTE_GPS_ALT);

						// Date, latitude and longitude must all be present and non-empty; altitude
						// is optional and keeps its default of 0 when absent.
						if(dateTimeStamp !=null && !dateTimeStamp.equals("") && lat !=null && !lat.equals("") && lon !=null &&  !lon.equals("")) {
							Exif curExif = new Exif();
							curExif.date = dateTimeStamp;
							try {
								// A missing reference tag makes toString throw, and a malformed
								// rational makes the converter throw IllegalArgumentException;
								// both are caught, leaving the coordinate at 0 so the check below
								// rejects the image.
								curExif.lat = convertRationalLatLonToFloat(lat, exifInterface.getAttribute(EXIF_ATTRIBUTE_GPS_LAT_REF).toString());
							}catch (Exception e){
								e.printStackTrace();
								Logger.e("AddPhotoShare", "Failed lat. Point not created", true);
							}
							try {
								curExif.lon = convertRationalLatLonToFloat(lon, exifInterface.getAttribute(EXIF_ATTRIBUTE_GPS_LON_REF).toString());
							}catch (Exception e){
								e.printStackTrace();
								Logger.e("AddPhotoShare", "Failed lon. Point not created", true);
							}
							curExif.file = filePath;

							// Any failure converting the altitude is only logged and leaves alt at
							// its default of 0; it never rejects the image.
							if(alt != null) {
								try {
									curExif.alt = convertRationalLatLonToFloat(alt, exifInterface.getAttribute(EXIF_ATTRIBUTE_GPS_ALT_REF).toString());
								} catch (Exception e) {
									e.printStackTrace();
									Logger.e("AddPhotoShare", "Failed altitude. Set 0", true);
								}
							}

							// A coordinate of exactly 0.0 on either axis rejects the image, which
							// also covers coordinates that failed to parse because Exif starts
							// them at 0.
							if (curExif.lat == 0.0d || curExif.lon == 0.0d)
								badImages.add(filePath);
							else
								goodImageList.add(curExif);

						} else badImages.add(filePath);
                    } else badImages.add(filePath);
				} else badImages.add("");
			}
		}

		//show travel list fill

		if(travelManager != null) {
			// The list is rebuilt from scratch: clear it, add the synthetic new-travel row (id -1,
			// created set to the current time in seconds) at index 0, then append the stored
			// travels.
			ArrayList<TravelManager.Travel> listSort = travelManager.getTravelsList();
			travelsList.clear();
			TravelManager.Travel travel = new TravelManager.Travel();
			travel.setId(-1);
			travel.setTravelName(getString(R.string.import_new_travel));
			long curTime = System.currentTimeMillis()/1000;
			travel.setCreated(curTime);
			travelsList.add(travel);

			if(listSort!=null) {
				// After sorting with Commons.TravelComp, the first current travel is moved to the
				// front of the stored list. Example: [A, B(current), C] becomes [B, A, C]. The
				// break stops the loop so the shifted list is not scanned again.
				Collections.sort(listSort, new Commons.TravelComp());
				for (int i = 0; i < listSort.size(); i++) {
					if (listSort.get(i).getIsCurrent() == TravelManager.TRIP_CURRENT) {
						TravelManager.Travel tempTravel = listSort.get(i);
						listSort.remove(i);
						listSort.add(0, tempTravel);
						break;
					}
				}
				for (TravelManager.Travel travelItem : listSort) {
					// Each stored travel's created value is replaced with the created date from
					// getTravelInfoById before display.
					travelItem.setCreated(travelManager.getTravelInfoById(travelItem.getId()).getCreatedDate());
					travelsList.add(travelItem);
				}
			}
			// With no usable image only noFilesDialog is shown (OK finishes the activity); with
			// some usable and some rejected, badfilesDialog lets the user continue (Yes) or quit
			// (No).
			if (goodImageList.size() == 0)
				noFilesDialog();
			else {
				if (badImages.size() != 0)
					badfilesDialog();
			}
			if(goodImageList.size() != 0)
				Collections.sort(goodImageList, new DateUpComp());
			rv.setAdapter(adapter);
		} else {
			new AlertDialog.Builder(AddPhotoShareActivity.this)
					.setTitle(R.string.error)
					.setMessage(R.string.no_add_photo)
					.setPositiveButton(R.string.close,  (dialog, which) -> {
                        finish();
                    })
					.show();
		}
	}

    /**
     * Compares raw EXIF date strings. The "yyyy:MM:dd HH:mm:ss" layout is zero-padded and
     * fixed-width, so character order matches time order; for example, month "03" sorts before
     * month "11".
     */
    static class DateUpComp implements Comparator<Exif>{
        @Override
        public int compare(final Exif lhs, final Exif rhs) {
            return lhs.date.compareToIgnoreCase(rhs.date);
        }
    }

	/**
	 * Needs ACCESS_MEDIA_LOCATION and returns null without it. The given URI string is resolved to
	 * a file path, ".jpg" is stripped, and the last path segment becomes the name to match. All
	 * MediaStore images are then scanned newest first for a row whose TITLE equals that name. The
	 * first such image whose GPS latitude and longitude convert to non-zero values is returned;
	 * otherwise null.
	 */
	public static ExifInterface getMediaExif(Context context, String tag, String path) {
		ExifInterface exif = null;

		if (CustomTools.check_permission(context, Manifest.permission.ACCESS_MEDIA_LOCATION)) {
			String filePath = null;
            String[] name = null;
			try{
                filePath = PointActivity.getRealPathFromURI_API19(context, Uri.parse(path));
				// Falls back to treating the URI as a document-tree URI when the MediaStore lookup
				// yields no path; any exception leaves name null, so every row is skipped below.
				if(filePath == null) filePath = FileUtils.getAbsoluteFileFromTreeUri(context, Uri.parse(path));
                if(filePath != null) {
                    // A path ending in "/IMG_1.jpg" gives the name "IMG_1"; the replace is
                    // case-sensitive and removes every ".jpg" occurrence in the path, not only a
                    // trailing one.
                    String replace = filePath.replace(".jpg", "");
                    name = replace.split("/");
                }
			} catch (Exception e){
				e.printStackTrace();
			}

			Cursor cursor = null;
			try {
				String[] projection = {
						MediaStore.Images.ImageColumns._ID,
						MediaStore.Images.ImageColumns.DATE_TAKEN,
						MediaStore.Images.ImageColumns.WIDTH,
						MediaStore.Images.ImageColumns.HEIGHT,
						MediaStore.MediaColumns.TITLE,
						MediaStore.MediaColumns.MIME_TYPE,
						MediaStore.Images.ImageColumns.LATITUDE,
						MediaStore.Images.ImageColumns.LONGITUDE
				};

				cursor = context.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
						MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

				// A null cursor fails here with a NullPointerException, which the outer catch
				// logs, so the method returns null.
				int idColumnNumber = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
				int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE);
				int latColumnNumber = !BuildCompat.isAtLeastQ()
						? cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LATITUDE)
						: -1;
				@SuppressLint("InlinedApi") int longColumnNumber = !BuildCompat.isAtLeastQ()
						? cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LONGITUDE)
						: -1;

				while (cursor.moveToNext()) {

					Uri fileToReadUri = Uri.withAppendedPath(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(idColumnNumber)
					);
					String fileName = cursor.getString(nameIndex);

					// Rows whose title differs from the shared file's name are skipped without
					// opening a stream.
					if(name == null || name.length == 0 || !fileName.equals(name[name.length-1])) continue;

					// setRequireOriginal asks MediaStore for the unredacted file; with
					// ACCESS_MEDIA_LOCATION this keeps the GPS tags that would otherwise be
					// stripped from the stream.
					fileToReadUri = MediaStore.setRequireOriginal(fileToReadUri);

					InputStream inputStream = context.getContentResolver().openInputStream(fileToReadUri);
					if (inputStream == null) {
						Logger.v(tag, "Got a null input stream for " + fileToReadUri,true);
						continue;
					}
					try {
						exif = new ExifInterface(inputStream);
						String lat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
						String lon = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);

						// A matching image without usable coordinates is dropped by resetting exif
						// to null, so the scan goes on to the next row with the same title.
						if(lat == null || lat.isEmpty() || lon == null || lon.isEmpty() || convertRationalLatLonToFloat(lat, exif.getAttribute(EXIF_ATTRIBUTE_GPS_LAT_REF).toString()) == 0.0d  || convertRationalLatLonToFloat(lon, exif.getAttribute(EXIF_ATTRIBUTE_GPS_LON_REF).toString()) == 0.0d){
							exif = null;
						}
					} finally {
						// The stream is closed in finally whether or not ExifInterface could read
						// it.
						inputStream.close();
					}
					// The first matching image with coordinates ends the scan; older rows with the
					// same title are not examined.
					if (exif != null) break;
				}
			}  catch (Exception e) {
				Logger.e(tag, "Caught exception",e,true);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return exif;
	}

	/**
	 * On API 31 and above, path holds a URI string: the MediaStore lookup (which can return
	 * original GPS data) is tried first, and only if it returns null is EXIF read straight from
	 * the URI stream. Below 31, path is a file path read directly. IOExceptions from either read
	 * go to the caller.
	 */
	public static ExifInterface getExif(Context context, String path, String Tag) throws IOException {
		ExifInterface exifData = null;
		if(Build.VERSION.SDK_INT >= 31) {
			exifData = getMediaExif(context, Tag, path);
			if(exifData == null) {
				try (InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(path))) {
					exifData = new ExifInterface(inputStream);
				}
			}
		} else exifData = new ExifInterface(path);

		return exifData;
	}

	/**
	 * show dialog that no importable files were found
	 */
	public void noFilesDialog() {
		// Reached when no shared image has usable date and GPS data. The OK button dismisses the
		// dialog and finishes the activity, the cancel button is hidden, and the back key closes
		// the dialog but leaves the activity open.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogView = inflater.inflate(R.layout.dlg_two_buttons, null, false);

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Panel);
		Rect displayRectangle = new Rect();
		Window window = dialog.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(dialogView);

		dialog.setCancelable(true);
		// Back cancels the dialog (handled by the empty listener below), but touches outside it
		// are ignored.
		dialog.setCanceledOnTouchOutside(false);

		final Configuration config = getResources().getConfiguration();
		// Window size comes from the visible frame width: landscape uses 70% by 50% of the width,
		// portrait 90% by 90%. For a 1000 px wide frame in portrait that gives 900 by 900. Other
		// orientation values keep the default layout.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
		}

		Button cancelBtn;
		cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn_dlg);
		// The cancel button is hidden, although its text and listener are still set below, so OK
		// is the only button.
		cancelBtn.setVisibility(View.GONE);
		Button applyBtn;
		applyBtn = (Button) dialog.findViewById(R.id.apply_btn_dlg);

		//set value to controls
		applyBtn.setText(getString(R.string.ok));
		applyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});

		cancelBtn.setText(getString(R.string.cancel));
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// The empty cancel listener means back only closes the dialog and never finishes the
		// activity.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		TextView dlgmess = (TextView) dialog.findViewById(R.id.caption_text);
		dlgmess.setText(getString(R.string.bad_files_import));
		dialog.show();
	}

	/**
	 * Shown by addPhoto when every dated image is already a point in the chosen travel; it has the
	 * same layout and behavior as noFilesDialog, with only the message text differing.
	 */
	public void allDoubleDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogView = inflater.inflate(R.layout.dlg_two_buttons, null, false);

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Panel);
		Rect displayRectangle = new Rect();
		Window window = dialog.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(dialogView);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

		final Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
		}

		Button cancelBtn;
		cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn_dlg);
		cancelBtn.setVisibility(View.GONE);
		Button applyBtn;
		applyBtn = (Button) dialog.findViewById(R.id.apply_btn_dlg);

		//set value to controls
		applyBtn.setText(getString(R.string.ok));
		applyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});

		cancelBtn.setText(getString(R.string.cancel));
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		TextView dlgmess = (TextView) dialog.findViewById(R.id.caption_text);
		dlgmess.setText(getString(R.string.double_point_message));
		dialog.show();
	}

	/**
	 * Same one-button dialog as noFilesDialog with the run_service_import message; OK dismisses it
	 * and finishes the activity.
	 */
	public void serviceDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogView = inflater.inflate(R.layout.dlg_two_buttons, null, false);

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Panel);
		Rect displayRectangle = new Rect();
		Window window = dialog.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(dialogView);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

		final Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
		}

		Button cancelBtn;
		cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn_dlg);
		cancelBtn.setVisibility(View.GONE);
		Button applyBtn;
		applyBtn = (Button) dialog.findViewById(R.id.apply_btn_dlg);

		//set value to controls
		applyBtn.setText(getString(R.string.ok));
		applyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});

		cancelBtn.setText(getString(R.string.cancel));
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		TextView dlgmess = (TextView) dialog.findViewById(R.id.caption_text);
		dlgmess.setText(getString(R.string.run_service_import));
		dialog.show();
	}

	/**
	 * show dialog message
	 */
	public void badfilesDialog() {
		// Shown when some images were rejected but at least one is usable. Both buttons are
		// visible: Yes only dismisses the dialog so the user can pick a travel, while No dismisses
		// it and finishes the activity.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogView = inflater.inflate(R.layout.dlg_two_buttons, null, false);

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Panel);
		Rect displayRectangle = new Rect();
		Window window = dialog.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(dialogView);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

		final Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
		}

		Button cancelBtn;
		cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn_dlg);
		Button applyBtn;
		applyBtn = (Button) dialog.findViewById(R.id.apply_btn_dlg);

		//set value to controls
		applyBtn.setText(getString(R.string.yes));
		applyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		cancelBtn.setText(getString(R.string.no));
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});

		TextView dlgmess = (TextView) dialog.findViewById(R.id.caption_text);
		dlgmess.setText(getString(R.string.bad_part_files_import));
		dialog.show();
	}

	/**
	 * Shown when some images duplicate existing points. Yes starts CreatePointTask for the travel
	 * at index id with the already-pruned goodImageList, raising the progress flag first; No
	 * finishes the activity without importing.
	 */
	public void partDoubleDialog(final int id) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogView = inflater.inflate(R.layout.dlg_two_buttons, null, false);

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Panel);
		Rect displayRectangle = new Rect();
		Window window = dialog.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(dialogView);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

		final Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
		}

		Button cancelBtn;
		cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn_dlg);
		Button applyBtn;
		applyBtn = (Button) dialog.findViewById(R.id.apply_btn_dlg);

		//set value to controls
		applyBtn.setText(getString(R.string.yes));
		applyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // The progress flag is raised before execute, so the spinner is up before the
                // background work begins.
                statModel.getTaskStart().setValue(true);
				pointTask = new CreatePointTask(id);
				pointTask.execute();
				dialog.dismiss();
			}
		});

		cancelBtn.setText(getString(R.string.no));
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});

		TextView dlgmess = (TextView) dialog.findViewById(R.id.caption_text);
		dlgmess.setText(getString(R.string.double_point_message1));

		dialog.show();
	}

	/**
	 * Runs after CreatePointTask finishes: the send-now flag kept in StatModel decides between
	 * sending to the server and going straight to the completion dialog.
	 */
	public void importCompleteDialog( int id) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		if (statModel.getSendChecked()) {
			sendPointsToServer(id, preferences);
		} else
			showCompleteDialog(id);
	}

	/**
	 * Final dialog of an import; both Close and the back key finish the activity. The message
	 * takes the name of travelsList[id], which for a new travel is the entry onPostExecute put at
	 * index 0.
	 */
	private void showCompleteDialog(final int id) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogView = inflater.inflate(R.layout.dlg_two_buttons, null, false);

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Panel);
		Rect displayRectangle = new Rect();
		Window window = dialog.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(dialogView);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

		final Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
		}
		Button cancelBtn;
		cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn_dlg);
		cancelBtn.setVisibility(View.GONE);
		Button applyBtn;
		applyBtn = (Button) dialog.findViewById(R.id.apply_btn_dlg);

		//set value to controls
		applyBtn.setText(getString(R.string.close));
		applyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});

		cancelBtn.setVisibility(View.GONE);

		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});

		TextView dlgmess = (TextView) dialog.findViewById(R.id.caption_text);
		dlgmess.setText(getString(R.string.import_complete, travelsList.get(id).getTravelName()));
		dialog.show();
    }
	/**
	 * Sends the travel, or the imported points of an already sent travel, to the server
	 * 
	 * @param id index travel list
	 *
	 */

	private void sendPointsToServer(final int id, SharedPreferences preferences) {
		// A negative site id marks a travel not yet on the server, so the travel itself is
		// uploaded and a listener handles the answer. Otherwise, unless SendTravelService is
		// already running, a send alarm is scheduled (network and stored login permitting) and the
		// completion dialog is shown at once.
		if (travelsList.get(id).getSiteId() < 0) {
			//Send new travel
			final ArrayList<Travel> travels = new ArrayList<>();
			travels.add(travelsList.get(id));
			// The listener is registered before sendTravelToServer, so a response cannot arrive
			// before anything is listening.
			travelManager.addOnAddTravelListener(new TravelManager.OnAddTravelListener() {
				@Override
				public void OnAddItem(final int status, final HashMap<String, String> resultMap) {
					int res = 0;
					if (status == 0) {
						try {
							// The result code is looked up by the travel's site id as a string
							// key. An empty map gives 3, and a missing key or non-numeric value
							// makes Integer.valueOf throw NumberFormatException, which also gives
							// 3.
							res = (resultMap.size() != 0) ? Integer.valueOf(resultMap.get(String.valueOf(travels.get(0).getSiteId()))) : 3;
						} catch (NumberFormatException e) {
							e.printStackTrace();
							res = 3;
						}
						if (res == -1)
							CustomTools.ShowToast(getApplicationContext(), getString(R.string.login_add_error));

						// 0 or any value above 100 counts as success: a toast is shown and, unless
						// SendTravelService is running, a hand-mode SendTravelReceiver alarm is
						// scheduled when there is a network and both login and password are
						// stored.
						if (res == 0 || res > 100) {
							CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_created));

							if(!ServiceManagerImpl.isServiceRunning(AddPhotoShareActivity.this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.SendTravelService")) {
								if (CustomTools.haveNetworkConnection(getApplicationContext(), "SendTrack")) {
									if (!preferences.getString("pref_lgt_login", "").equals("") && !preferences.getString("pref_lgt_passwd", "").equals("")) {
										Intent intent = new Intent(getApplicationContext(), SendTravelReceiver.class);
										intent.putExtra("handmode", true);
										CustomTools.start_alarm(getApplicationContext(), intent, "Send track", 14, 1);
									} else
										CustomTools.ShowToast(getApplicationContext(), getString(R.string.login_error));
								} else
									CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet_connection));
							}
						}
						if (res == 1)
							CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1));
						if (res == 2)
							CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_2));
						if (res == 3)
							CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_3));
						if (res == 4)
							CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_4));
						if (res == 5)
							CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_5));
						if (res == 6)
							CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_6));
						if (res == 7)
							TravelManager.showErrorDialog(AddPhotoShareActivity.this, getString(R.string.pass_no_access));
					}

					if (status == 3) {
						CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_3));
					}

					// Status errors leave res at 0, so after these toasts the code still clears
					// progress and opens the completion dialog. Example: status 1003 gives res 0,
					// the 1003 toast, and then showCompleteDialog.
					if (status == 1001)
						CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1001));
					if (status == 1002)
						CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1002));
					if (status == 1003)
						CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1003));
					if (status == 1004)
						CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1004));
					if (status == 1005)
						CustomTools.ShowToast(getApplicationContext(), getString(R.string.travel_error_1005));
					// Codes 2, 5 and 6 only clear the spinner and leave the user on the list;
					// every other result clears it (if the activity is not finishing and a dialog
					// exists) and, except for 7, shows the completion dialog.
					if (res == 2 || res == 5 || res == 6) {
						statModel.getTaskStart().setValue(false);
					} else {
						if (!isFinishing()) {
							if (pd != null)
                                statModel.getTaskStart().setValue(false);
						}
						if(res != 7)
							showCompleteDialog(id);
					}
				}
			});
			// Without a network or stored credentials only a toast appears; no progress is shown
			// and no completion dialog follows, so the user stays on the travel list.
			if(CustomTools.haveNetworkConnection(getApplicationContext(), "AddPointShare")) {
				if(preferences.getString("pref_lgt_login", "").equals("")
						|| preferences.getString("pref_lgt_passwd", "").equals(""))
					CustomTools.ShowToast(getApplicationContext(), getString(R.string.auth_warning_dlg));
				else {
                    statModel.getTaskStart().setValue(true);
					travelManager.sendTravelToServer(travels);
				}
			} else {
				CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet_connection));
			}
		} else {
			if(!ServiceManagerImpl.isServiceRunning(AddPhotoShareActivity.this, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.SendTravelService")) {
				if (CustomTools.haveNetworkConnection(getApplicationContext(), "SendTrack")) {
					if (!preferences.getString("pref_lgt_login", "").equals("") && !preferences.getString("pref_lgt_passwd", "").equals("")) {
						Intent intent = new Intent(getApplicationContext(), SendTravelReceiver.class);
						intent.putExtra("handmode", true);
						// Index 0 is the new-travel row, so no travelid extra is added for it; any
						// other row passes that travel's local id to the receiver.
						if(id != 0)
							intent.putExtra("travelid", travelsList.get(id).getId());
						CustomTools.start_alarm(getApplicationContext(), intent, "Send track", 14, 1);
					} else
						CustomTools.ShowToast(getApplicationContext(), getString(R.string.login_error));
				} else
					CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet_connection));
			}
			showCompleteDialog(id);
		}
	}

	/**
	 * This method is implemented to add point to trip with check time
	 *
	 * @param id index travel list
	 */
	private void addPhoto(final int id) {
		// Parses each image's EXIF date to Unix seconds and, for an existing travel (id not 0),
		// asks travelManager.checkPoint which of those timestamps already exist. Matching images
		// are removed from goodImageList before the import starts, and the duplicate dialogs are
		// chosen from what remains. A new travel (id 0) skips the check.
		final ArrayList<Long> timestamps = new ArrayList<>();
		final ArrayList<Exif> timedImages = new ArrayList<>();

		for (Exif item : goodImageList) {
            Date date = null;
			try {
				// Uses the default time zone and the EXIF layout; CreatePointTask parses with the
				// same pattern, so the timestamps checked here match the unixtime the points later
				// get. Unparsable dates are left out of the check but stay in goodImageList.
				date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(item.date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (date != null) {
				timestamps.add(date.getTime() / 1000);
				timedImages.add(item);
			}
		}

		if (timestamps.size() != 0) {

			ArrayList<Long> createdList = new ArrayList<>();

			// Index 0 means a travel that does not exist yet, so no duplicate check is made and
			// createdList stays empty.
			if(id != 0)
                createdList = travelManager.checkPoint(timestamps, travelsList.get(id).getId());

			if (createdList.size() != 0) {
				// timestamps and timedImages are filled in step, so index i in one matches index i
				// in the other. Exif does not override equals, so indexOf finds this exact object.
				// Example: timestamps [t1, t2, t3] with createdList [t2] null out the second
				// image.
				for (int i = 0; i < timestamps.size(); i++) {
					if (createdList.contains(timestamps.get(i)))
						goodImageList.set(goodImageList.indexOf(timedImages.get(i)), null);
				}

				// Walking backwards keeps the remaining indices valid while the nulled entries are
				// removed.
				for (int i = goodImageList.size()-1; i >= 0; i --) {
					if (goodImageList.get(i)== null) {
						goodImageList.remove(i);
					}
				}


				if (goodImageList.size() == 0) allDoubleDialog();
				else if (createdList.size() != 0) partDoubleDialog(id);
				else {
                    statModel.getTaskStart().setValue(true);

					pointTask = new CreatePointTask(id);
					pointTask.execute();
				}
			} else {
                statModel.getTaskStart().setValue(true);
				pointTask = new CreatePointTask(id);
				pointTask.execute();
			}
		}
	}


	/**
	 * Does the import for the travel at index id off the UI thread. It reads preferences in
	 * onPreExecute, creates the travel when id is 0, builds one photo point per usable image in
	 * doInBackground, and in onPostExecute updates row 0 and hands over to importCompleteDialog.
	 */
	private class CreatePointTask extends AsyncTask<Void, Void, Void> {

		private int id;

		private SharedPreferences preferences;

		private Travel createdTravel;

		public CreatePointTask(int id) {
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Preferences are read on the UI thread before doInBackground runs, which then uses
			// them for the travel_params template.
			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// A stored travel_params JSON acts as a template for a new travel; without it a
			// default Travel is used. Either way the name, site id and created time are
			// overwritten below.
			String travelString = preferences.getString("travel_params", "");
			Travel curTravel = null;
			if (id == 0) {
				if (travelString != null && !travelString.equals("")) {
					Gson gson = new Gson();
					curTravel = gson.fromJson(travelString, new TypeToken<Travel>() {
					}.getType());
				}
				if (curTravel == null) curTravel = new Travel();

				curTravel.setTravelName(TravelParamsActivity.getDate(System.currentTimeMillis()));
				// The new travel gets getLastSiteId as its site id, is stored locally, and the
				// cache is invalidated so later lookups include it.
				curTravel.setSiteId(travelManager.getLastSiteId());
				curTravel.setCreated(System.currentTimeMillis());
				travelManager.addLocalTravel(curTravel);
				travelManager.invalidate();
				createdTravel = curTravel;
			}

			long dateFirst = 0;
			long dateLast = 0;

			int processingCount = 0;
			// For index 0 the freshly created travel is used; otherwise the chosen row.
			Travel travel = id == 0 ? curTravel : travelsList.get(id);

			for (Exif data : goodImageList) {
                java.io.File currentImage = null;

				DocumentFile documentFile = null;
				boolean isPropertyGpsFound = false;

				// Before the new storage API each image is a File, converted by refactorFileToJpg,
				// and must exist. With the new API each is a single-document URI that must exist
				// and be readable. Images failing this are skipped without creating a point.
				if(!FileUtils.isNewApiRequired()) {
					currentImage = new java.io.File(data.file);
					currentImage = travelManager.refactorFileToJpg(currentImage, Tag);
					if(currentImage.exists()) isPropertyGpsFound = true;
				} else{
					documentFile = DocumentFile.fromSingleUri(getApplicationContext(), Uri.parse(data.file));

					if(documentFile != null)
						if(documentFile.exists() && documentFile.canRead()) isPropertyGpsFound = true;
				}

				if(isPropertyGpsFound) {
					StringBuilder strBuilder = new StringBuilder();
					// Resized copies go to a "ToSend" folder under the travel's path. mkdir
					// creates only the last directory, so the travel path itself must already
					// exist.
					strBuilder.append(travelManager.getTravelPath(travel.getId()))
							.append("/")
							.append("ToSend");
					String localDirectoryPath = strBuilder.toString();

					java.io.File file = new java.io.File(localDirectoryPath);
					if (!file.exists()) {
						file.mkdir();
					}

					if(!FileUtils.isNewApiRequired()){
						if(currentImage != null) {
                            java.io.File outputFile = new java.io.File(localDirectoryPath + "/" + currentImage.getName());
                            // Writes a resized copy under the same file name, passing 2000 as the
                            // size argument.
                            TravelManager.resizeImageFileMainThread(getApplicationContext(), currentImage, outputFile, 2000);
                        }
					} else {
						if(documentFile != null) {
                            java.io.File outputFile = new java.io.File(localDirectoryPath + "/" + lastPathSegment(documentFile.getName()));
                            TravelManager.resizeImageFileMainThread(getApplicationContext(), documentFile, outputFile, 2000);
                        }
					}

					TravelManager.TravelPoint newPhotoPoint = new TravelManager.TravelPoint();

					newPhotoPoint.setNamePoint(data.date);

					// Coordinates are rounded to 6 decimals with HALF_UP; for example 55.7558261
					// becomes 55.755826.
					BigDecimal pointLat = new BigDecimal(data.lat);
					pointLat = pointLat.setScale(6, RoundingMode.HALF_UP);
					newPhotoPoint.setLatitude(pointLat.doubleValue());

					BigDecimal pointLon = new BigDecimal(data.lon);
					pointLon = pointLon.setScale(6, RoundingMode.HALF_UP);
					newPhotoPoint.setLongitude(pointLon.doubleValue());

					newPhotoPoint.setAltitude(data.alt);

					Date dateObj = null;
					try {
						dateObj = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(data.date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if (dateObj != null) {
						newPhotoPoint.setUnixtime(dateObj.getTime() / 1000);
						// dateFirst comes from the first image processed and dateLast from the
						// image at the final index of goodImageList, both in milliseconds. With a
						// single image dateLast stays 0 and is filled from dateFirst after the
						// loop.
						if (processingCount == 0) dateFirst = dateObj.getTime();
						else if (processingCount == goodImageList.size() - 1)
							dateLast = dateObj.getTime();
					}

					if(!FileUtils.isNewApiRequired()){
                        // On the old API the point keeps the image's absolute path, and its
                        // thumbnail is made from the resized copy in ToSend.
                        newPhotoPoint.setImageFile(currentImage.getAbsolutePath());
						newPhotoPoint.setThumbnail(TravelManager.bitmapToString(TravelManager.getBitmap(getApplicationContext(), localDirectoryPath + "/" + currentImage.getName())));
                    } else {
						// The file path is resolved through three fallbacks in turn: the API 19
						// document helper, the tree-URI helper, then the MediaStore DATA column.
						String filePath = PointActivity.getRealPathFromURI_API19(getApplication().getApplicationContext(), documentFile.getUri());
						if(filePath == null) filePath = FileUtils.getAbsoluteFileFromTreeUri(getApplication().getApplicationContext(), documentFile.getUri());
						if(filePath == null) filePath = getRealPathFromUri(getApplicationContext(), documentFile.getUri());

						Logger.v(Tag, "Get file path from uri. Value is " + (filePath != null ? filePath : "null"), true);

						String[] name = null;

						name = filePath != null ? filePath.split("/") : null;

						String fileName = "";

						if(name != null && name.length != 0) {
							// lastPathSegment drops any directory parts and turns "." or ".." into
							// an empty name, which triggers the fallback below.
							fileName = lastPathSegment(name[name.length - 1]);
							Logger.v(Tag, "Get file name from path uri. Value is " + (fileName != null ? fileName : "null"), true);
						}

						// If the resolved path gives no usable name, the DocumentFile's display
						// name is used instead.
						if(fileName.trim().isEmpty()) {
							fileName = lastPathSegment(documentFile.getName());
							Logger.v(Tag, "Get file name from document file. Value is " + (fileName != null ? fileName : "null"), true);
                        }

                        if (!fileName.isEmpty()) {
							String pathRes = TravelManager.getPhotoAlbumPath(getApplication().getApplicationContext(), travel);
							Logger.v(Tag, "Get photo album path. Value is " + (pathRes != null ? pathRes : "null"), true);

							java.io.File targetDirector = new java.io.File(pathRes);

							if (!targetDirector.exists()) {
								targetDirector.mkdir();
							}

							// Images outside the travel's album folder are copied into it,
							// replacing any file of the same name, and the point stores only the
							// file name. EXIF is copied onto the new file afterwards. An
							// IOException leaves the point without an image file.
							if (filePath == null || !filePath.contains(targetDirector.getAbsolutePath())) {
								java.io.File file1 = new java.io.File(targetDirector, fileName);
                                Logger.v(Tag, "Copy file from " + (filePath != null ? filePath : "null") + " to " + file1.getAbsolutePath(), true);

								if (file1.exists()) file1.delete();
								try {
									TravelManager.copy(getApplication().getApplicationContext(), documentFile, file1);
									newPhotoPoint.setImageFile(file1.getName());
									Logger.v(Tag, "Image file was copied to album. Create photo point. Set image file is " + newPhotoPoint.getImageFile(), true);
									TravelManager.copyExif(getApplication().getApplicationContext(), documentFile.getUri(), file1.getAbsolutePath(), false);
								} catch (IOException e) {
									e.printStackTrace();
								}
							} else if (filePath != null) {
								// An image already in the album folder is not copied, and the
								// point stores its full path.
								newPhotoPoint.setImageFile(filePath);
								Logger.v(Tag, "Image file in album folder. File not copied. Create photo point. Set image file is " + newPhotoPoint.getImageFile(), true);
							}
						} else if(filePath != null) {
							newPhotoPoint.setImageFile(filePath);
							Logger.v(Tag, "File name is empty. Image file not copied. Create photo point. Set image file is " + newPhotoPoint.getImageFile(), true);
						}

						// The thumbnail is built from the resized copy in ToSend, named after the
						// document's display name.
						newPhotoPoint.setThumbnail(TravelManager.bitmapToString(TravelManager.getBitmap(getApplicationContext(), localDirectoryPath + "/" + lastPathSegment(documentFile.getName()))));
					}

					newPhotoPoint.setIconPoint(0);
					newPhotoPoint.setPointType(3);
					Location curLoc = new Location("GPS_PROVIDER");
					curLoc.setLatitude(newPhotoPoint.getLatitude());
					curLoc.setLongitude(newPhotoPoint.getLongitude());
					curLoc.setAltitude(newPhotoPoint.getAltitude());

					// The point's child code and day boundary come from where its unixtime falls
					// in the travel's existing data, so each point is placed by its time.
					TravelManager.PointPosition position = travelManager.findChildCode(newPhotoPoint.getUnixtime(), travel.getId());
					newPhotoPoint.setChildCode(position.childCode);

					travelManager.createPointFromPhoto(newPhotoPoint, travel.getId(), position.endDay);
                    processingCount++;
				}
            }
			// A new travel spans from its first to its last photo. An existing travel is given 0
			// as the start and the last photo time, or the current time when no photo had a
			// parseable date.
			if (id == 0) {
				if (dateLast == 0) dateLast = dateFirst;
				travelManager.setTravelDate(dateFirst, dateLast, travel.getId());
			}
			else {
				if (dateLast == 0) dateLast = dateFirst;
				if (dateLast == 0) dateLast = System.currentTimeMillis();
				travelManager.setTravelDate(0, dateLast, travel.getId());
			}

			// The travel is marked as having local data that has not been sent, and travelManager
			// stores these flags.
			travel.setNoSendData(true);
			travel.setDataPresent(true);
			travelManager.setTravelDataPresent(travel);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Progress is cleared first. For a new travel, the synthetic row at index 0 is
			// replaced by the created travel so showCompleteDialog and the list show its name; the
			// new_travel preference is then cleared.
			statModel.getTaskStart().setValue(false);
			if (id == 0 && createdTravel != null) {
				travelsList.set(0, createdTravel);
				adapter.notifyItemChanged(0);
			}
			importCompleteDialog(id);
			preferences.edit().putBoolean("new_travel", false).apply();
		}
	}

	/**
	 * Returns the last segment of a file name, without directory parts
	 * @param name file name as reported by a provider or path
	 * @return last path segment, empty for "." or "..", null for null
	 */
	private static String lastPathSegment(String name) {
		// Example: "a/b/c.jpg" gives "c.jpg", ".." gives an empty string, and null gives null.
		if (name == null) return null;
		String base = new java.io.File(name).getName();
		if (base.equals(".") || base.equals("..")) return "";
		return base;
	}

	/**
	 * Method for converting lat and lon Exif coordinate to a degree value
	 * @param rationalString String exif coordinate data
	 * @param ref String Exif ref value
	 * @return coordinate value with float precision
	 */
	public static double convertRationalLatLonToFloat(String rationalString, String ref) {
		// Expects three comma-separated rationals for degrees, minutes and seconds. Example:
		// "55/1,45/1,2100/100" gives 55 + 45/60 + 21/3600 ≈ 55.755833, rounded to float precision,
		// and negated when ref is "S" or "W". Too few parts or non-numeric text become
		// IllegalArgumentException; a zero denominator gives Infinity or NaN rather than an
		// exception.
		try {
			String[] parts = rationalString.split(",");
			String[] subparts;

			subparts = parts[0].split("/");
			double deg = Double.parseDouble(subparts[0].trim()) / Double.parseDouble(subparts[1].trim());

			subparts = parts[1].split("/");
			double min = Double.parseDouble(subparts[0].trim()) / Double.parseDouble(subparts[1].trim());

			subparts = parts[2].split("/");
			double sec = Double.parseDouble(subparts[0].trim()) / Double.parseDouble(subparts[1].trim());

			float result = (float) (deg + (min / 60) + (sec / 3600));

            return ref.equals("S") || ref.equals("W") ? -result : result;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException();
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * One card per travelsList entry; adapter positions match list indexes, so a tapped position
	 * is passed straight to addPhoto and the dialogs as a travel index.
	 */
	public class PointsAdapter extends RecyclerView.Adapter<PointsAdapter.PointsViewHolder> {
		public class PointsViewHolder extends RecyclerView.ViewHolder {
			CardView cv;
			TextView nameText;
			TextView statusText;
			TextView dateText;
			ImageView icon;

			PointsViewHolder(View itemView) {
				super(itemView);

				icon = (ImageView) itemView.findViewById(R.id.icon);
				nameText = (TextView) itemView.findViewById(R.id.textview_caption);
                dateText = (TextView) itemView.findViewById(R.id.textview_created);
				statusText = (TextView) itemView.findViewById(R.id.travel_path);

				cv = (CardView) itemView.findViewById(R.id.card_view);

				// Taps are ignored while an import task is still running. Row 0 imports at once
				// into a new travel. Other rows first show a confirmation with a send-now
				// checkbox, which is stored in StatModel and starts checked on every tap.
				cv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final int position = getAdapterPosition();
						if (position != RecyclerView.NO_POSITION) {

							if(pointTask != null) {
								if(pointTask.getStatus()!= AsyncTask.Status.FINISHED) return;
							}
							if (position != 0) {
								final CheckBox sendCheck = new CheckBox(AddPhotoShareActivity.this);
								sendCheck.setText(getString(R.string.send_now_message));
								LinearLayout ll = new LinearLayout(AddPhotoShareActivity.this);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								// Padding values are raw pixels, not density-scaled.
								ll.setPadding(50, 50, 50, 10);
								ll.setLayoutParams(lp);
                                ll.setOrientation(LinearLayout.VERTICAL);
								ll.addView(sendCheck);
								sendCheck.setChecked(true);
                                statModel.setSendChecked(true);
								sendCheck.setOnCheckedChangeListener((compoundButton, b) -> statModel.setSendChecked(b));
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(AddPhotoShareActivity.this)
                                        .setTitle(R.string.warning_title)
                                        .setMessage(getString(R.string.add_photo_to_travel_message, travelsList.get(position).getTravelName()))
										.setPositiveButton(R.string.yes, (dialog, which) -> {
											Travel travel = travelsList.get(position);
											// A site id of 5 gets an extra warning; choosing
											// continue imports anyway, while the other button just
											// closes it.
											if (travel.getSiteId() == 5) {
												new AlertDialog.Builder(AddPhotoShareActivity.this)
														.setTitle(R.string.warning_title)
														.setMessage(R.string.add_photo_failed_message)
														.setPositiveButton(R.string.choose_another_trip_button, null)
														.setNegativeButton(R.string.continue_button, (dialog1, which1) -> {
															addPhoto(position);
														}).show();
											} else {
												// Travels with local data, or the current travel,
												// import directly. Others can be refreshed first:
												// the position is saved and loadTravel is called,
												// and the travelData and trackData observers in
												// onCreate call addPhoto for this position once the
												// track has loaded.
												if (travel.isDataPresent() || travel.getIsCurrent() == TRIP_CURRENT) {
													addPhoto(position);
												} else {
													new AlertDialog.Builder(AddPhotoShareActivity.this)
															.setTitle(R.string.warning_title)
															.setMessage(R.string.add_photo_no_sync_travel_message)
															.setPositiveButton(R.string.choose_another_trip_button, null)
															.setNegativeButton(R.string.travel_update, (dialog1, which1) -> {
                                                                statModel.setLoadPosition(position);
                                                                statModel.getTaskStart().setValue(true);
																statModel.loadTravel(travel);
															}).show();
												}
											}
										}).setNegativeButton(R.string.no, (dialog, which) -> {

								});
								alertDialog.setView(ll);
								alertDialog.show();
							} else addPhoto(position);
						}
					}
				});
			}
			}


		@Override
		public PointsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.add_photo_travel_list_layout, viewGroup, false);
			PointsViewHolder pvh = new PointsViewHolder(v);
			return pvh;
		}

		@Override
		public void onBindViewHolder(PointsViewHolder holder, int position) {
			Travel currentTravel = travelsList.get(position);

			holder.nameText.setText(currentTravel.getTravelName());

			if(currentTravel.getId() == -1){
				holder.statusText.setVisibility(View.GONE);
				holder.dateText.setText(getString(R.string.create_new_travel_hint));
			} else {
				String status = "";
				holder.dateText.setVisibility(View.VISIBLE);
				holder.statusText.setVisibility(View.VISIBLE);

				if(currentTravel.getIsCurrent() == TRIP_CURRENT)
					status = status + "\n" + getString(R.string.travel_current_text);

				if(status.isEmpty()) {
					status = status +"\n"+ (currentTravel.getActive() == 1 ? getString(R.string.travel_closed_text) : getString(R.string.travel_opened_text));
				}
				else
					status = status +", "+ (currentTravel.getActive() == 1 ? getString(R.string.travel_closed_text).toLowerCase() : getString(R.string.travel_opened_text).toLowerCase());

				if(currentTravel.isNoSendData() || currentTravel.getSiteId() < 0)	status = status + "\n" + getString(R.string.travel_nosend_text);

				// created is stored in seconds, so it is multiplied by 1000 for the millisecond
				// time formatter.
				holder.dateText.setText(getString(R.string.created) + " " + TravelManager.getNormalDate(currentTravel.getCreated()) + " " + TravelManager.getTime(currentTravel.getCreated() * 1000L) + status);

				String tmpPath = travelManager.getTravelPath(currentTravel.getId());

				holder.statusText.setText(tmpPath);
			}

			// Colour rules run in order and later ones override earlier ones: no data gives grey,
			// otherwise primary; current turns text and icon tint green; unsent data gives the
			// yellow error icon; site id 5 gives error colours. Example: a current travel with
			// unsent data ends up yellow.
			if(currentTravel.getId() != -1) {
                if (!currentTravel.isDataPresent() && currentTravel.getIsCurrent() != TRIP_CURRENT) {
                    holder.icon.setImageResource(R.drawable.ic_nodata);
                    holder.icon.setColorFilter(getResources().getColor(R.color.colorNavigation));
                    holder.nameText.setTextColor(getResources().getColor(R.color.colorNavigation));
                    holder.dateText.setTextColor(getResources().getColor(R.color.colorNavigation));
                    holder.statusText.setTextColor(getResources().getColor(R.color.colorNavigation));
                } else {
                    holder.icon.setImageResource(R.drawable.ic_menu_travel);
					holder.icon.setColorFilter(getResources().getColor(R.color.colorPrimary));
					holder.nameText.setTextColor(getResources().getColor(R.color.colorPrimary));
					holder.dateText.setTextColor(getResources().getColor(R.color.colorPrimary));
					holder.statusText.setTextColor(getResources().getColor(R.color.colorPrimary));
				}

				if (currentTravel.getIsCurrent() == TRIP_CURRENT) {
					holder.nameText.setTextColor(getResources().getColor(R.color.colorGreen));
					holder.dateText.setTextColor(getResources().getColor(R.color.colorGreen));
					holder.statusText.setTextColor(getResources().getColor(R.color.colorGreen));
					holder.icon.setColorFilter(getResources().getColor(R.color.colorGreen));
				} 
				if (currentTravel.isNoSendData() || currentTravel.getSiteId() < 0) {
					holder.icon.setImageResource(R.drawable.ic_error);
					holder.icon.setColorFilter(getResources().getColor(R.color.colorYellow));
					holder.nameText.setTextColor(getResources().getColor(R.color.colorYellow));
					holder.dateText.setTextColor(getResources().getColor(R.color.colorYellow));
					holder.statusText.setTextColor(getResources().getColor(R.color.colorYellow));
				}

				if (currentTravel.getSiteId() == 5) {
					holder.icon.setImageResource(R.drawable.ic_do_not_on_server);
					holder.icon.setColorFilter(getResources().getColor(R.color.colorError));
					holder.nameText.setTextColor(getResources().getColor(R.color.colorError));
					holder.dateText.setTextColor(getResources().getColor(R.color.colorError));
					holder.statusText.setTextColor(getResources().getColor(R.color.colorError));
				}
			}


			// The new-travel row always ends with the add icon in primary colour, whatever ran
			// before.
			if(currentTravel.getId() == -1) {
				holder.icon.setImageResource(R.drawable.ic_add);
				holder.icon.setColorFilter(getResources().getColor(R.color.colorPrimary));
				holder.nameText.setTextColor(getResources().getColor(R.color.colorPrimary));
				holder.dateText.setTextColor(getResources().getColor(R.color.colorPrimary));
				holder.statusText.setTextColor(getResources().getColor(R.color.colorPrimary));
			}
		}

		@Override
		public int getItemCount() {
			return travelsList.size();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while an import task exists and has not finished, so the activity is not
		// closed while doInBackground is still writing points.
		if (!(pointTask != null && pointTask.getStatus() != AsyncTask.Status.FINISHED)){
			super.onBackPressed();
		}
	}

	/**
	 * Holds the exif metadata of an imported image
	 */
	public static class Exif {
		/**
		 * Holds one parsed image: lat and lon in signed decimal degrees, alt from the altitude
		 * tags, file as a path or URI string, and date as the raw EXIF string. A lat or lon of 0
		 * means the image is rejected in initMediaShare.
		 */
		public double lat;
		public double lon;
		public double alt;
		public String file;
		public String date;

		public Exif() {
			file = "";
			lat = 0d;
			lon = 0d;
			alt = 0d;
			date = "";
		}
	}
}
