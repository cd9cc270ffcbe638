package com.app.LiveGPSTracker.app;

import java.io.File;
import java.io.FileFilter;

public class FileFilterImpl implements FileFilter {
    private final String[] extensions; // allowed extensions

    // constructor for just 1 extension
    public FileFilterImpl(String extension) {
        // call the other constructor
        this(new String[] { extension }, null);
    }

    public FileFilterImpl(String[] type, Object o) {
        extensions = new String[type.length];
        for (int i = type.length-1; i >= 0; i--) {
            this.extensions[i] = type[i];
        }
    }

    // for each file check to see if it's allowed
    @Override
    public boolean accept(File file) {

        for (String extension : extensions) { // loop through extensions
            if (file.getName().toLowerCase().endsWith(extension)) { // check to see if extension matches
                return true; // allow if extension matches
            }
        }
        return false; // not allowed
    }
}
