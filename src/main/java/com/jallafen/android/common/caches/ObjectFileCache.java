/*
 * Keeps one serialisable object in memory and mirrors it to a named file in the app's files dir.
 * getData reads the file on its first call only; setData and erase replace the value and write it
 * through save, and erase deletes the file. Every method locks the instance, so reads and writes
 * of one cache happen one at a time.
 */
package com.jallafen.android.common.caches;

import android.util.Log;

import com.jallafen.android.common.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One object kept in memory and, Java-serialised, in a file of the app's files dir, so it
 * survives a restart. The file is read on first use; a file that cannot be read counts as empty.
 */
public abstract class ObjectFileCache<T extends Serializable> {

    private final String fileName;
    private T data;
    /**
     * Set before the read is attempted, so a missing or unreadable file is not tried again and
     * data stays null.
     */
    private boolean loaded;

    protected ObjectFileCache(String fileName) {
        this.fileName = fileName;
    }

    private File getFile() {
        return new File(Application.getInstance().getFilesDir(), fileName);
    }

    public synchronized T getData() {
        if (!loaded) {
            loaded = true;
            File file = getFile();

            if (file.exists()) {
                try {
                    ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                    data = (T) in.readObject();
                    in.close();
                } catch (Exception e) {
                    Log.e(fileName, "" + e.getMessage());
                }
            }
        }

        return data;
    }

    public synchronized void setData(T data) {
        this.data = data;
        // Marks the cache as loaded so that a later getData does not overwrite the new value with
        // the file's contents.
        loaded = true;
        save();
    }

    public synchronized boolean hasData() {
        return getData() != null;
    }

    public synchronized void erase() {
        setData(null);
    }

    public synchronized void save() {
        File file = getFile();

        // A null value deletes the file, so the next start finds nothing stored.
        if (data == null) {
            file.delete();
            return;
        }

        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(data);
            out.close();
        } catch (Exception e) {
            Log.e(fileName, "" + e.getMessage());
        }
    }
}
