package com.lib.downloadfile;

/**
 * Callback of DownloadFileTask: called when the download ends.
 */
public interface DownloadTaskComplete {
    void download_process_finish(int result);
}
