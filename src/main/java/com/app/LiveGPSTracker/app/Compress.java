package com.app.LiveGPSTracker.app;

import com.lib.logger.Logger;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the named files (empty places of the array are skipped) into one zip file.
 */
public class Compress {
    private static final String Tag = "Compress";
    private static final int BUFFER = 2048;

    private String[] files;
    private String zipFile;

    public void SetFileNames(String[] files, String zipFile) {
        this.files = files;
        this.zipFile = zipFile;
    }

    public boolean zip() {
        ZipOutputStream out = null;
        BufferedInputStream origin = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            byte[] data = new byte[BUFFER];
            for (String file : files) {
                if (file == null) continue;
                origin = new BufferedInputStream(new FileInputStream(file), BUFFER);
                out.putNextEntry(new ZipEntry(new File(file).getName()));
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
                out.closeEntry();
            }
            out.close();
            return true;
        } catch (IOException e) {
            Logger.e(Tag, "", e, true);
            closeQuietly(origin);
            if (out != null) {
                closeQuietly(out);
                new File(zipFile).delete();
            }
            return false;
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
