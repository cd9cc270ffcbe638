/*
 * Extends File with a list icon and an ordering that puts directories ahead of files.
 */
package com.app.LiveGPSTracker.app.filemanager;

import android.graphics.drawable.Drawable;

import java.io.File;

class Item extends File implements Comparable<File> {

    private Drawable icon;

    Item(String path, Drawable icon) {
        super(path);
        this.icon=icon;
    }

    Drawable getIcon() {
        return icon;
    }

    /**
     * Returns -1 or 1 only for folder-versus-file pairs; every other pair compares equal.
     */
    @Override
    public int compareTo(File file) {
        if (isDirectory() && file.isFile()) {
            return -1;
        }
        else if (isFile() && file.isDirectory()) {
            return 1;
        }else {
            return 0;
        }
    }
}
