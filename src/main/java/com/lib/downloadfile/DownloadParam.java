/*
 * Holds one download's source URL and destination folder path; both stay null until their setters
 * run, and DownloadFileTask reads them once per entry.
 */
package com.lib.downloadfile;

public class DownloadParam {
    private String url;
    private String folder;

    public void set_url(String url) {
        this.url = url;
    }

    public void set_folder(String folder) {
        this.folder = folder;
    }

    public String get_url() {
        return url;
    }

    public String get_folder() {
        return folder;
    }
}
