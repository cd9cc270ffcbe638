/*
 * Hosts a FileManager fragment and hands the user's choice back to the caller as an activity
 * result. Callers go through either start overload, which checks the storage write permission and,
 * if it is missing, only requests it without launching. The folder and select_mode extras set
 * there drive onCreate. Applying returns the chosen folder under the "folder" extra; in select
 * mode, tapping an item returns it under "file" instead.
 */
package com.app.LiveGPSTracker.app.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.lib.customtools.CustomTools;

/**
 * Let the user select the path to save data/files
 * Or Let the user select file
 */
public class FileActivity extends AppCompatActivity
{
    private SharedPreferences preferences;
    private FileManager fileManager;
    private FrameLayout frameLayout;
    /**
     * Read from the "select_mode" extra. When false, no item listener is set, so the apply action
     * is the only path that finishes with RESULT_OK.
     */
    private boolean selectMode = false;

    private String folder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_activity_layout);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Expects the extras that start puts on the intent; both keys are read from the same
        // Bundle.
        folder = getIntent().getExtras().getString("folder");
        selectMode = getIntent().getExtras().getBoolean("select_mode");

        frameLayout = findViewById(R.id.frame);
        fileManager = FileManager.newInstance(folder);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, fileManager, "filemanager").commit();

        // canceled unless a folder or file gets chosen
        setResult(RESULT_CANCELED);

        fileManager.setOnApplyClickListener(new FileManager.OnApplyClickListener() {
            @Override
            public void OnClick(String selectedFolder) {
                setResult(RESULT_OK, new Intent().putExtra("folder", selectedFolder));
                finish();
            }
        });

        // Item clicks are wired only in select mode, so a folder-only launch cannot return a
        // "file" extra.
        if(selectMode)
        {
            fileManager.setOnItemClickListener(new FileManager.OnItemClickListener() {
                @Override
                public void OnClick(String selectedFile) {
                    setResult(RESULT_OK, new Intent().putExtra("file", selectedFile));
                    finish();
                }
            });
        }
    }

    /**
     * When the permission is missing, it is requested with code 0 and nothing is launched, so the
     * caller must call start again after the grant. The result later reaches the caller's
     * onActivityResult under RequestCode.
     */
    public static void start(Activity activity, String folder, int RequestCode, boolean selectMode)
    {
        //checking permission
        if(!CustomTools.check_permission(activity, "android.permission.WRITE_EXTERNAL_STORAGE"))
        {
            activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    0);
        }
        else
        {
            Intent intent = new Intent(activity, FileActivity.class);
            intent.putExtra("folder", folder);
            intent.putExtra("select_mode", selectMode);
            activity.startActivityForResult(intent, RequestCode);
        }
    }

    /**
     * Same flow as the Activity overload, but the permission result and the activity result are
     * delivered to the fragment.
     */
    public static void start(Fragment fragment, String folder, int RequestCode, boolean selectMode)
    {
        //checking permission
        if(!CustomTools.check_permission(fragment.getContext(), "android.permission.WRITE_EXTERNAL_STORAGE"))
        {
            fragment.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    0);
        }
        else
        {
            Intent intent = new Intent(fragment.getContext(), FileActivity.class);
            intent.putExtra("folder", folder);
            intent.putExtra("select_mode", selectMode);
            fragment.startActivityForResult(intent, RequestCode);
        }
    }

    @Override
    public void onBackPressed()
    {
        // if any file is selected, clear the selection instead of leaving
        if(fileManager != null && fileManager.clearSelected())
            return;

        super.onBackPressed();
    }
}
