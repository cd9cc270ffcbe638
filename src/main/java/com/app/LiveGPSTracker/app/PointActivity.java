/*
 * Shows one stored point of a travel and hosts the fragments that edit it. onCreate parses the
 * point from the intent and swaps in the stored copy with the same id, shows the photo of a photo
 * point, binds the progress bar to the view model's task flag, and adds the two fragments once.
 * The fragments can reach the point, the manager and the travel id through the public getters.
 * finish hands the point's id back to the caller. The static helpers turn an image uri into a file
 * path through the media store's DATA column.
 */
package com.app.LiveGPSTracker.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.models.PointActivityViewModel;
import com.bumptech.glide.Glide;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.logger.Logger;

import java.io.File;

/**
 * One point of a travel: its photo, InfoFragment and DescFragment. Extras: "point" the point as
 * JSON, "id" the travel. The result holds the point's "id".
 */
public class PointActivity extends AppCompatActivity {

    /**
     * The runtime class name, used as the log tag.
     */
    private final String Tag = getClass().getName();
    private TravelManager.TravelPoint point;
    private TravelManager travelManager;
    /**
     * Stays 0 when the intent has no "id" extra; getPointsById and getTravelById are then asked
     * for travel 0.
     */
    private int id = 0;
    private PointActivityViewModel viewModel;

    @Override
    protected void attachBaseContext(Context newBase) {
        Logger.v(Tag, "OnAttach", false);
        // The locale is applied to the base context before super takes it. SplitCompat is
        // installed afterwards so this activity can reach the code and resources of installed
        // feature modules.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.point_activity_layout);

        point = new Gson().fromJson(getIntent().getStringExtra("point"), TravelManager.TravelPoint.class);
        id = getIntent().getIntExtra("id", 0);
        travelManager = App_Application.getInstance().getTravelManager();
        // The callers leave the thumbnail out of the extra: the stored point keeps it when saved
        if (travelManager != null) {
            // Only text and photo points come back from getPointsById, so a track point keeps the
            // fields it was passed with.
            for (TravelManager.TravelPoint stored : travelManager.getPointsById(id)) {
                if (stored.getId() == point.getId())
                    point = stored;
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A point with an empty name gets the generic "no name" string as its title.
        setTitle(point.getNamePoint().equals("") ? getString(R.string.noname_point) : point.getNamePoint());

        // Type 3 is a photo point. If its file is not found, the image view keeps the visibility
        // the layout gives it.
        if (point.getPointType() == 3 && travelManager != null) {
            File file = travelManager.getImageFile(travelManager.getTravelById(id), point);
            if (file != null && file.exists()) {
                ImageView image = findViewById(R.id.point_image);
                image.setVisibility(View.VISIBLE);
                Glide.with(this).load(file).fitCenter().into(image);
            }
        }

        final ProgressBar progressBar = findViewById(R.id.progress);
        // The view model outlives a rotation, so a task that is running keeps the progress bar
        // shown after the activity is recreated.
        viewModel = new ViewModelProvider(this).get(PointActivityViewModel.class);
        viewModel.getTaskStart().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean started) {
                progressBar.setVisibility(started ? View.VISIBLE : View.GONE);
            }
        });

        // After recreation the fragment manager restores the fragments itself; replacing them
        // again would swap in fresh instances.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.info_layout, InfoFragment.newInstance())
                    .replace(R.id.desc_layout, DescFragment.newInstance())
                    .commit();
        }
    }

    public TravelManager.TravelPoint getPoint() {
        return point;
    }

    public TravelManager getTravelManager() {
        return travelManager;
    }

    /** The travel of the point. */
    public int getId() {
        return id;
    }

    /** The point was sent but the server has not confirmed it: asks to send it again. */
    public void resendDialog() {
        // Yes hands the manager, the travel and the point to the view model, whose task flag
        // drives the progress bar while the point is resent.
        new AlertDialog.Builder(this)
                .setTitle(R.string.resend_button)
                .setMessage(R.string.point_resend_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewModel.resendOnPositiveButtonDialog(travelManager, travelManager.getTravelById(id), point);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public void finish() {
        // The result is set inside finish, so leaving through the toolbar arrow or any other path
        // that calls finish reports the point's id with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("id", point.getId());
        setResult(RESULT_OK, intent);
        super.finish();
    }

    public static String getRealPathFromURI_BelowAPI11(Context context, Uri contentUri) {
        // Queries the uri for the DATA column on the calling thread.
        return getDataColumn(context.getContentResolver().query(contentUri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null));
    }

    public static String getRealPathFromURI_API11to18(Context context, Uri contentUri) {
        // loadInBackground runs the query synchronously on the calling thread; getDataColumn
        // closes the cursor.
        return getDataColumn(new CursorLoader(context, contentUri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null).loadInBackground());
    }

    /** The file of a media document (document id "image:<media id>", or "msf:<media id>" of the downloads); null for other uris. */
    public static String getRealPathFromURI_API19(Context context, Uri uri) {
        if (!DocumentsContract.isDocumentUri(context, uri))
            return null;
        // Example: a document id "image:42" splits into "image" and "42", and the media row with
        // _id 42 is looked up.
        String[] parts = DocumentsContract.getDocumentId(uri).split(":");
        if (parts.length != 2 || !"image".equals(parts[0]) && !"msf".equals(parts[0]))
            return null;
        return getDataColumn(context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media._ID + " = ?",
                new String[]{parts[parts.length - 1]}, null));
    }

    /**
     * Returns the DATA value of the first row, or null when the cursor is null or empty. The
     * cursor is closed in every case.
     */
    private static String getDataColumn(Cursor cursor) {
        if (cursor == null)
            return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
        } finally {
            cursor.close();
        }
    }
}
