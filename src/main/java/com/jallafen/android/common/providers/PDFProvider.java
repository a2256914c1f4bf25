/*
 * Serves cached PDFs by file name. getURI reduces a local path to a content URI naming only the
 * file, and openFile resolves that name inside this provider's cache dir. The URI therefore
 * reaches a file only if it lies directly in the cache dir. Query, insert, delete and update do
 * nothing, and every URI reports the PDF MIME type.
 */
package com.jallafen.android.common.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jallafen.android.common.app.Application;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Gives the app a downloaded PDF is shared with read access to it:
 * content://<package>.pdfprovider/<file name> opens that file of the app's cache dir, read-only.
 */
public class PDFProvider extends ContentProvider {

    /**
     * The directory part of pdfPath is dropped; openFile supplies the cache dir again.
     */
    public static Uri getURI(String pdfPath) {
        return new Uri.Builder().scheme("content")
                .authority(Application.getInstance().getPackageName() + ".pdfprovider")
                .appendPath(new File(pdfPath).getName())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // mode is not read, so even a write request gets a read-only descriptor; a missing file
        // makes open throw FileNotFoundException.
        File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/pdf";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
