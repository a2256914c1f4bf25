package com.jallafen.android.common.utils;

import com.activeandroid.ActiveAndroid;

import java.io.File;

public class FileUtils {

    /**
     * Last-modified time of the app's database file, in seconds.
     */
    public static long readDBModified() {
        return new File(ActiveAndroid.getDatabase().getPath()).lastModified() / 1000;
    }
}
