package com.jallafen.android.common.caches;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The last taken or cropped photo, in memory only.
 */
public class TakePhotoCache {

    private static TakePhotoCache sharedInstance;

    private Bitmap bitmap;

    public static synchronized TakePhotoCache getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new TakePhotoCache();
        }

        return sharedInstance;
    }

    /**
     * The held photo, or else the one decoded from photoPath.
     */
    public synchronized Bitmap getBitMap(String photoPath) {
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(photoPath);
        }

        return bitmap;
    }

    public synchronized void setBitMap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
