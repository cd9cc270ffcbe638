/*
 * Shows a web page in a WebView and turns taps on links ending in ".map" into map downloads
 * through the system DownloadManager. The WebViewClient stores the tapped URL in content_url; if
 * no map folder is known it first opens FileActivity, and onActivityResult takes the chosen folder
 * and then calls downloadMap. downloadMap saves the file in the public Downloads directory, asks
 * before replacing a same-named file already in map_path, and appends each queued download id to
 * the comma-separated "download_ids" preference. While the screen is resumed, a receiver listens
 * for "com.app.lgt.canceldownload" and offers to remove the ids it receives.
 * download_process_finish reports a finished or dropped download in a dialog.
 */
package com.app.lgt.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.app.filemanager.FileActivity;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.downloadfile.DownloadTaskComplete;
import com.lib.logger.Logger;
import com.lib.logger.R;

import java.io.File;

public class Activity_Web extends AppCompatActivity  implements DownloadTaskComplete {

    /**
     * Folder the maps are kept in: the "map_folder" extra, "" when there are no extras, or the
     * folder picked in FileActivity.
     */
    private String map_path;
    private static final String Tag = "LGT_Activity_Web";
    private static final int APP_FOLDER_REQUEST = 2001;
    /**
     * Request code for the folder picker; onActivityResult only acts on this code.
     */
    private static final int CHOOSE_FOLDER_REQUEST = 2002;
    private WebView webView;
    private Toolbar toolbar;
    /**
     * A new receiver is made on every resume and handed back to unregisterDownloadReceiver on
     * pause.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Last ".map" URL tapped; it must be set before downloadMap or get_file_name runs, since both
     * read it.
     */
    private String content_url;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The app locale is applied again so text loaded after the configuration change keeps it.
        super.onConfigurationChanged(newConfig);
        Commons.initLocale(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        Logger.v(Tag,"OnAttach",false);
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setTitle(getString(R.string.app_name));
        setContentView(com.app.LiveGPSTracker.R.layout.web);

        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The page to show comes from the intent's data URI and is loaded at the end of onCreate.
        Uri uri = getIntent().getData();

        Bundle extras = null;
        try {
            extras=getIntent().getExtras();
        } catch (NullPointerException e) {
            Logger.e(Tag,"",e,false);
        }
        // With no extras, getString throws on the null bundle; the catch sets map_path to "", so
        // the first ".map" link opens the folder picker.
        try {
            map_path = extras.getString("map_folder");
        } catch (NullPointerException npe) {
            Logger.e(Tag,"",npe,false);
            map_path = "";
        }

        webView = findViewById(com.app.LiveGPSTracker.R.id.web_view);
        // Every navigation in the page goes through Callback, which decides between downloading
        // and loading.
        WebViewClient callback = new Callback();
        webView.setWebViewClient(callback);
        webView.loadUrl(uri.toString());
    }


    /**
     * Queues content_url with DownloadManager, naming the file after the last URL segment; if that
     * name already exists in map_path the user is asked first.
     */
    private void downloadMap(){
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(content_url));
            request.setDescription(get_file_name());
            request.setTitle(getString(com.app.LiveGPSTracker.R.string.map_download_cation));

            // Media scanning and a visible notification are only set on API 11 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            }
            // The download goes to the public Downloads directory, while the existence check below
            // looks in map_path.
            request.setDestinationUri(Uri.fromFile(new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            get_file_name())));

            // get download service and enqueue file
            final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            File file = new File(map_path + "/" + get_file_name());
            // A same-named file in map_path triggers a confirmation dialog; otherwise the download
            // is queued at once.
            if (file.exists()) {
                LayoutInflater lay_inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


                final View view;
                view = lay_inflater.inflate(com.app.LiveGPSTracker.R.layout.dlg_two_buttons, null, false);

                final Dialog dlg = new Dialog(this, android.R.style.Theme_Panel);
                AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this,android.R.style.Theme_Panel));

                Rect displayRectangle = new Rect();
                Window window = dlg.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

                dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dlg.setContentView(view);
                dlg.setCancelable(true);
                dlg.setCanceledOnTouchOutside(false);

                // The dialog is sized from the visible frame width: with a 1000 px width,
                // landscape gives 700 by 500 px and portrait 900 by 900 px; other orientations
                // keep the default size.
                int layout_orientation = getResources().getConfiguration().orientation;
                if (layout_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.7f), (int) (displayRectangle.width() * 0.5f));
                } else if (layout_orientation == Configuration.ORIENTATION_PORTRAIT) {
                    dlg.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), (int) (displayRectangle.width() * 0.9f));
                }

                // The variable names differ from the view ids: the apply_btn_dlg button replaces
                // the file and downloads, and the cancel_btn_dlg button only closes the dialog.
                Button yes = dlg.findViewById(com.app.LiveGPSTracker.R.id.cancel_btn_dlg);
                Button no = dlg.findViewById(com.app.LiveGPSTracker.R.id.apply_btn_dlg);

                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The old file is deleted before the new download is queued.
                        File file = new File(map_path + "/" + get_file_name());
                        file.delete();
                        long id = manager.enqueue(request);
                        String ids = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("download_ids", "");
                        // Ids are stored as one comma-separated string: "" becomes "17", then "17"
                        // becomes "17,23".
                        if (ids.equals("")) {
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", String.valueOf(id)).commit();
                        } else {
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", ids + "," + String.valueOf(id)).commit();
                        }
                        CustomTools.ShowToast(getApplicationContext(),getString(com.app.LiveGPSTracker.R.string.map_begin_load));
                        dlg.dismiss();
                    }
                });
                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                    }
                });
                dlg.setTitle(getString(com.app.LiveGPSTracker.R.string.map_loaded_title));
                TextView caption = dlg.findViewById(com.app.LiveGPSTracker.R.id.caption_text);
                caption.setText(getString(com.app.LiveGPSTracker.R.string.map_loaded_exist));
                dlg.show();
            } else {
                // No existing file, so the download is queued without asking, and its id is
                // appended the same way.
                long id = manager.enqueue(request);
                String ids = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("download_ids", "");
                if (ids.equals("")) {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", String.valueOf(id)).commit();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", ids + "," + String.valueOf(id)).commit();
                }
                CustomTools.ShowToast(getApplicationContext(),getString(com.app.LiveGPSTracker.R.string.map_begin_load));
            }
        }catch (SecurityException se){
            CustomTools.ShowToast(getApplicationContext(),getString(com.app.LiveGPSTracker.R.string.map_folder_error));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply from the folder picker is handled; any failure reading the
        // "folder" extra is ignored and keeps the old map_path, and the download still starts.
        if(requestCode == CHOOSE_FOLDER_REQUEST){
            if(resultCode == Activity.RESULT_OK) {
                try{
               map_path = data.getExtras().getString("folder");
            } catch (Exception e) {};
                downloadMap();
            }
        }
    }

    /**
     * Returning true on every URL means the WebView never navigates by itself: ".map" links become
     * downloads and other URLs are loaded through loadUrl.
     */
    private class Callback extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String s) {

            //DOWNLOAD CALLED

            if(s.endsWith(".map")) {

                // Stored before the folder picker opens, because the picker's result calls
                // downloadMap, which reads content_url.
                content_url = s;
                // An empty map_path opens the picker at the public Downloads directory; its answer
                // returns through onActivityResult with CHOOSE_FOLDER_REQUEST.
                if(map_path.equals("")){
                    // no map folder yet, let the user choose one first
                    String startPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                    Activity_Web a = Activity_Web.this;
                    FileActivity.start(a, startPath, CHOOSE_FOLDER_REQUEST, false);
                } else {
                    downloadMap();
                }

            } else {
                webView.loadUrl(s);
            }
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the screen only when there is
        // nothing to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume and removed in onPause, so cancel broadcasts are handled only
        // while this screen is in front.
        downloadReceiver = registerDownloadReceivr(this);
        toolbar.setTitle(com.app.LiveGPSTracker.R.string.pref_mapsforge_download_title);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(downloadReceiver!=null) {
            unregisterDownloadReceiver(this, downloadReceiver);
        }
    }

    /**
     * Called with a download result: 1 shows a success message naming the file and map_path, 2
     * shows a dropped message and deletes the same-named file in map_path; any other value leaves
     * the layout's own text.
     */
    @Override
    public void download_process_finish(int result) {
        LayoutInflater lay_inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view;
        view = lay_inflater.inflate(com.app.LiveGPSTracker.R.layout.custom_alert, null, false);
        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        final Dialog custom_alert = new Dialog(this,android.R.style.Theme_Panel);
        custom_alert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        custom_alert.setContentView(view);

        // 80% of the visible frame width, so 1000 px gives an 800 px wide dialog; the height wraps
        // the content.
        custom_alert.getWindow().setLayout((int) (displayRectangle.width() * 0.8f), LinearLayout.LayoutParams.WRAP_CONTENT);
        // The dialog is not cancelable, so it closes only through the OK button.
        custom_alert.setCancelable(false);
        custom_alert.setCanceledOnTouchOutside(false);

        TextView tv = view.findViewById(com.app.LiveGPSTracker.R.id.Alert_Message);
        if (result==1) {
            tv.setText(getString(com.app.LiveGPSTracker.R.string.map_download_success,get_file_name(),map_path));
        } else if (result==2){
            tv.setText(getString(com.app.LiveGPSTracker.R.string.map_download_dropped));
            File file = new File(map_path + "/" + get_file_name());
            if (file.exists()) {
                file.delete();
            }
        }
        // The Yes view is relabelled OK and centred, and the No view is hidden, leaving one
        // button.
        tv = view.findViewById(com.app.LiveGPSTracker.R.id.Alert_Yes);
        tv.setText(getString(com.app.LiveGPSTracker.R.string.ok));
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        param.weight = 2.2f;
        param.gravity = Gravity.CENTER;

        tv.setLayoutParams(param);
        tv.setOnClickListener(new View.OnClickListener() {@Override
        public void onClick(View v) {

            custom_alert.dismiss();

        }});

        tv = view.findViewById(com.app.LiveGPSTracker.R.id.Alert_No);
        tv.setVisibility(View.GONE);

        custom_alert.show();

        // Clears keep-screen-on from this activity's window once the result is shown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Returns the text after the last "/", so "a/b/region.map" gives "region.map"; with no slash,
     * lastIndexOf gives -1 and the whole string comes back. It returns "" only if substring
     * throws.
     */
    private String get_file_name(){
        String  path = "";
        try {
            int i = content_url.lastIndexOf("/");
            path = content_url.substring(i + 1);
        } catch (IndexOutOfBoundsException e){
            Logger.e(Tag,"",e,true);
        }
        return path;
    }



    /**
     * Builds a receiver that, for "com.app.lgt.canceldownload" with a "dm_ids" long array, asks
     * for confirmation and on OK removes each id from DownloadManager; Cancel does nothing. It is
     * registered only below API 24 (N); above that it is returned unregistered.
     */
    public static BroadcastReceiver registerDownloadReceivr(final Activity a){
        final BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("com.app.lgt.canceldownload")){
                    final long[] dm_ids = intent.getLongArrayExtra("dm_ids");
                    // A broadcast without "dm_ids" is ignored and no dialog appears.
                    if(dm_ids!=null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(a,android.R.style.Theme_Panel));
                        builder.setTitle(a.getString(com.app.LiveGPSTracker.R.string.map_loaded_title));
                        builder.setMessage(a.getString(com.app.LiveGPSTracker.R.string.map_cancel_load));
                        builder.setPositiveButton(a.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
                                        for(long id : dm_ids) {
                                            dm.remove(id);
                                        }
                                    }
                                });
                        builder.setNegativeButton(a.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        builder.show();
                    }
                }
            }
        };
        try {
            Logger.v("", "register download receiver", false);
            // Registration is limited to versions below N, and unregisterDownloadReceiver uses the
            // same check, so the two stay paired.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                a.registerReceiver(br, new IntentFilter("com.app.lgt.canceldownload"));
            }
        } catch (RuntimeException re) {
            Logger.v("", "register download receiver exception", false);
        }
        return br;
    }

    /**
     * Unregisters only below API 24 (N), matching registration; a RuntimeException, such as the
     * IllegalArgumentException for a receiver that is not registered, is logged and swallowed.
     */
    public static void unregisterDownloadReceiver(Activity a, BroadcastReceiver br){
        try {
            Logger.v("", "register download receiver", false);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                a.unregisterReceiver(br);
            }
        } catch (RuntimeException re) {
            Logger.v("", "register download receiver exception", false);
        }
    }

}
