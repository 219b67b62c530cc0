/*
 * Unpacks a zip archive into a target folder. unzip() streams the entries in archive order. It
 * makes folders for directory entries and copies file entries through one shared 8 KB buffer.
 */
package com.prilarel.vrstore.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

/**
 * Extracts every entry of a zip file under a folder, creating its folders.
 */
public class Decompress {

    private String mZipFile;
    private String mLocation;

    public Decompress(String zipFile, String location) {
        mZipFile = zipFile;
        mLocation = location;
    }

    public void unzip() {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(mZipFile))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // Entry names are relative paths, so a nested entry such as "a/b.txt" resolves
                // under mLocation.
                File file = new File(mLocation, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A file entry can come before any entry for its folder, so the parent folders are
                // made here.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int read;
                    // zin.read returns -1 at the end of the current entry, not at the end of the
                    // whole archive, so each copy stops at its own entry's end.
                    while ((read = zin.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            // Any IOException ends the whole extraction after it is logged. Files already written
            // stay in place, and unzip() returns normally either way.
            Timber.e("unzip %s failed: %s", mZipFile, e);
        }
    }
}
