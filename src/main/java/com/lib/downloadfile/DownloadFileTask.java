/*
 * Downloads each URL in a list, in order, into a folder, streaming 1 KB chunks and reporting one
 * status code to a listener at the end. onPreExecute can show a progress dialog with a cancel
 * control; doInBackground writes each entry to a plain java.io file or to a document inside a
 * storage-access tree whose URI comes from default shared preferences, publishing percent and
 * megabyte text as it copies. onProgressUpdate shows that text and onPostExecute closes the dialog
 * and passes the status to delegate. The volatile is_cancel_task flag links the UI-thread cancel
 * click to the worker-thread copy loop.
 */
package com.lib.downloadfile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.lib.customtools.FileUtils;
import com.lib.customtools.R;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class DownloadFileTask extends AsyncTask<String, String, Integer> {
    /**
     * Set by the caller before the task finishes; when it is null the result is simply not
     * reported.
     */
    public DownloadTaskComplete delegate = null;
    private final Context context;
    /**
     * Entries are downloaded one after another in list order, each inside its own try block.
     */
    private final ArrayList<DownloadParam> urls;
    private final String progress_caption;
    private final boolean is_progress;
    private final Activity activity;
    /**
     * Compared only with FILE_REWRITE; any other value, FILE_IGNORE included, skips the delete
     * step for an existing file or document.
     */
    private final int do_if_exist;
    private TextView custom_message;
    private ProgressBar custom_progress;
    private ProgressDialog progressDialog;
    /**
     * Written by the cancel click on the UI thread and read by the copy loop on the worker thread;
     * volatile makes the write visible to that loop.
     */
    private volatile boolean is_cancel_task;

    private final int FILE_IGNORE = 1;
    private final int FILE_REWRITE = 2;

    private final int DOWNLOAD_STATUS_OK = 1;
    private final int DOWNLOAD_STATUS_PART = 2;
    private final int DOWNLOAD_STATUS_INTERRUPT = 3;
    private final int DOWNLOAD_STATUS_FAIL = 4;

    private static final String Tag = "DownloadApkTask";

    /**
     * context inflates the layout, reads preferences and strings and opens document streams;
     * activity is used only to measure its window for the dialog width.
     */
    public DownloadFileTask(Context context, ArrayList<DownloadParam> urls, String progress_caption, Activity activity, boolean is_progress, int do_if_exist) {
        this.context = context;
        this.urls = urls;
        this.activity = activity;
        this.progress_caption = progress_caption;
        this.is_progress = is_progress;
        this.do_if_exist = do_if_exist;
    }

    @SuppressLint("PrivateResource")
    @Override
    protected void onPreExecute() {
        Logger.v(Tag, "PreExecute start. Time = " + System.currentTimeMillis(),false);

        // Without is_progress no dialog or progress views are created, which is why
        // onProgressUpdate and onPostExecute check the same flag before touching them.
        if (is_progress) {
            is_cancel_task = false;

            @SuppressLint("InflateParams")
            View ll = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_progress, null, false);

            Rect displayRectangle = new Rect();
            Window window = activity.getWindow();
            // The visible frame's width sizes the dialog below; on a 1080-pixel-wide frame the
            // dialog is set to 972 pixels.
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

            custom_message = (TextView) ll.findViewById(R.id.custom_message);
            TextView custom_caption = (TextView) ll.findViewById(R.id.custom_caption);
            custom_caption.setText(progress_caption);
            custom_progress = (ProgressBar) ll.findViewById(R.id.custom_progress);
            custom_progress.setIndeterminate(false);
            custom_progress.setMax(100);
            custom_progress.setProgress(0);
            final TextView interrupt = (TextView) ll.findViewById(R.id.progress_cancel);

            // The click only greys the label and raises the flag; the copy loop notices it before
            // writing its next chunk.
            interrupt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    interrupt.setTextColor(Color.GRAY);
                    is_cancel_task = true;
                }
            });

            progressDialog = new ProgressDialog(context, android.R.style.Theme_Panel);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Called after show(), so the custom layout replaces the content the dialog installs
            // when it is first shown.
            progressDialog.setContentView(ll);
            progressDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    protected Integer doInBackground(String... params) {
        Logger.v(Tag, "doInBackground start. Time = " + System.currentTimeMillis(),false);

        // Shared across all entries and never reset between them, so the last failure or
        // interruption decides the result: with three URLs where the second throws IOException and
        // the third succeeds, the task still returns DOWNLOAD_STATUS_FAIL.
        int out_download_status = 0;
        DocumentFile app_folder;

        for (int j = 0; j < urls.size(); j ++) {
            int count;
            DownloadParam download = urls.get(j);

            String file_url = download.get_url();
            String file_folder = download.get_folder();

            String file_name = get_file_name(file_url);
            InputStream input = null;
            OutputStream output = null;

            try {
                // The java.io path is used when isNewApiRequired returns false or getAppStorage
                // returns empty; otherwise the file goes through the document tree.
                if (!FileUtils.isNewApiRequired() || FileUtils.getAppStorage(context).isEmpty()) {
                    File root = new File(file_folder);
                    root.mkdirs();
                    File file = new File(root, file_name);
                    if ((do_if_exist == FILE_REWRITE) && file.exists()) {
                        file.delete();
                    }
                    output = new FileOutputStream(file);
                } else {
                    String pref_app_folder = PreferenceManager.getDefaultSharedPreferences(context).getString("prefs_app_folder", "");
                    String app_folder_tree = PreferenceManager.getDefaultSharedPreferences(context).getString("app_folder_tree", "");
                    // Removes the app folder prefix to get a path relative to the tree; a folder
                    // of /base/docs/img with a prefix of /base gives /docs/img, which splits into
                    // an empty part, docs and img.
                    String cut_folder = file_folder.replace(pref_app_folder, "");

                    if (!app_folder_tree.isEmpty()) {
                        app_folder = DocumentFile.fromTreeUri(context, Uri.parse(app_folder_tree));

                        // Walk down the relative path inside the granted tree, creating missing folders
                        if (!cut_folder.isEmpty()) {
                            String[] folder_parts = cut_folder.split("/");
                            if (folder_parts != null && folder_parts.length != 0) {
                                DocumentFile new_app_folder = null;
                                DocumentFile old_app_folder;
                                boolean is_app_folder = true;
                                // Empty parts from leading or doubled slashes are skipped. The
                                // first real part is found or created under the tree root and each
                                // later one under the folder reached so far, but only while that
                                // folder exists and is writable; otherwise the walk stays at the
                                // last folder reached.
                                for (String folder_part : folder_parts) {
                                    if (!folder_part.isEmpty()) {
                                        if (is_app_folder) {
                                            new_app_folder = app_folder.findFile(folder_part);
                                            if (new_app_folder == null) {
                                                new_app_folder = app_folder.createDirectory(folder_part);
                                            }
                                            is_app_folder = false;
                                        } else {
                                            old_app_folder = new_app_folder;
                                            if ((old_app_folder != null) && old_app_folder.exists() && old_app_folder.canWrite()) {
                                                if (old_app_folder.findFile(folder_part) == null) {
                                                    new_app_folder = old_app_folder.createDirectory(folder_part);
                                                } else {
                                                    new_app_folder = old_app_folder.findFile(folder_part);
                                                }
                                            }
                                        }
                                    }
                                }
                                // If no folder was obtained, the file goes into the tree root
                                // instead.
                                if (new_app_folder != null) {
                                    app_folder = new_app_folder;
                                }
                            }
                        }
                    } else {
                        // With no saved tree, app_folder stays null and the findFile call below
                        // throws NullPointerException, which the catch turns into
                        // DOWNLOAD_STATUS_FAIL.
                        app_folder = null;
                    }

                    DocumentFile doc_file = app_folder.findFile(file_name);
                    // Rewrite deletes any existing document and always creates a new one;
                    // otherwise an existing document is reused and a new one is made only when
                    // none is found.
                    if (do_if_exist == FILE_REWRITE) {
                        if (doc_file != null && doc_file.exists()) {
                            doc_file.delete();
                        }
                        doc_file = app_folder.createFile("*/*", file_name);
                    } else {
                        if (doc_file == null) {
                            doc_file = app_folder.createFile("*/*", file_name);
                        }
                    }

                    // If no writable document was obtained, output stays null and the entry is
                    // marked as failed below.
                    if ((doc_file != null) && doc_file.canWrite()) {
                        output = context.getContentResolver().openOutputStream(doc_file.getUri());
                    }
                }

                if (output != null) {
                    URL url = new URL(file_url);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // getContentLength returns -1 when the server gives no length, which makes the
                    // total size 0 MB and the percentage 0 throughout.
                    long lenghtOfFile = connection.getContentLength();
                    input = connection.getInputStream();
                    byte[] data = new byte[1024];

                    // The long division truncates to whole kilobytes before the MB step: 5,000,000
                    // bytes gives 4882, then 4882 / 1024 rounded up to two places gives 4.77.
                    double all_mb = lenghtOfFile / 1024;
                    all_mb = new BigDecimal(all_mb).divide(new BigDecimal(1024), 2, RoundingMode.CEILING).doubleValue();

                    double mb = 0;
                    int total = 0;
                    int ii = 0;
                    // read may fill fewer than 1024 bytes, so only count bytes are written. The
                    // cancel check runs before each write, and break leaves only this loop; later
                    // entries still run, each stopping at its first chunk while the flag stays
                    // set.
                    while ((count = input.read(data)) != -1) {
                        if (is_cancel_task) {
                            out_download_status = DOWNLOAD_STATUS_INTERRUPT;
                            break;
                        }

                        output.write(data, 0, count);
                        if (is_progress) {
                            total += count;
                            // The megabyte figure is recomputed only every tenth chunk, so for the
                            // first ten chunks it shows 0.00 while the percentage already moves.
                            if (ii >= 10) {
                                mb = (double) total / 1024;
                                mb = new BigDecimal(mb).divide(new BigDecimal(1024), 2, RoundingMode.CEILING).doubleValue();
                                ii = 0;
                            }

                            double kb = (double) total;
                            ii++;
                            double file_length = lenghtOfFile;
                            // Percentage is bytes so far over content length, truncated: 2,500,000
                            // of 5,000,000 bytes gives 50; an unknown length gives 0.
                            int progress = file_length > 0 ? (int) (kb / file_length * 100) : 0;
                            // The first value is the percent as text for the bar, the second the
                            // full message line; onProgressUpdate reads them in that order and
                            // parses the first back to an int.
                            publishProgress(String.valueOf(progress), context.getString(R.string.progress_loaded) + " " + String.format("%.2f", mb) + " " + context.getString(R.string.mb) + " " + context.getString(R.string.progress_from) + " " + all_mb+ " " + context.getString(R.string.mb) +" (" + progress + "%)");
                        }
                    }
                    output.close();
                    input.close();
                } else out_download_status = DOWNLOAD_STATUS_FAIL;
            } catch (IOException e) {
                Logger.e(Tag, "", e,true);
                out_download_status = DOWNLOAD_STATUS_FAIL;
            } catch (NullPointerException e) {
                Logger.e(Tag, "", e,true);
                out_download_status = DOWNLOAD_STATUS_FAIL;
            } finally {
                // These closes also run after an exception; closing a stream already closed at the
                // end of the copy has no effect under the Closeable contract.
                try {
                    if (input != null) input.close();
                } catch (IOException e) {
                    Logger.e(Tag, "", e,false);
                }
                try {
                    if (output != null) output.close();
                } catch (IOException e) {
                    Logger.e(Tag, "", e,false);
                }
            }
        }

        // An empty list or a run with no failure and no cancel ends as DOWNLOAD_STATUS_OK; after a
        // cancel the status last set in the loop is kept.
        if (!is_cancel_task && out_download_status != DOWNLOAD_STATUS_FAIL) {
            out_download_status = DOWNLOAD_STATUS_OK;
        }

        Logger.v(Tag, "doInBackground end. Time = " + System.currentTimeMillis(),false);

        return out_download_status;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        if (is_progress) {
            custom_progress.setProgress(Integer.valueOf(progress[0]));
            custom_message.setText(progress[1]);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        Logger.v(Tag, "PostExecute start. Time = " + System.currentTimeMillis(),false);

        if (is_progress) {
            try {
                progressDialog.dismiss();
            } catch (NullPointerException e) {
                Logger.e(Tag, "", e,false);
            }
        }

        try {
            if (delegate != null) {
                delegate.download_process_finish(result);
            }
        } catch (NullPointerException ex) {
            Logger.e("Post Execute", "", ex,false);
        }
    }

    /**
     * Returns the text after the last slash: a URL ending in /files/b.apk gives b.apk, a query
     * string stays part of the name, a trailing slash gives an empty name, and a string with no
     * slash is returned whole.
     */
    private String get_file_name(String url) {
        String out_file_name = "";
        try {
            out_file_name = url.substring(url.lastIndexOf("/") + 1);
        } catch (IndexOutOfBoundsException e) {
            Logger.e(Tag, "", e,true);
        }
        return out_file_name;
    }
}
