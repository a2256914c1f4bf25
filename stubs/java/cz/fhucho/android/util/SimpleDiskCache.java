// Stand-in for SimpleDiskCache (cz.fhucho.android.util): a small replacement over
// com.jakewharton:disklrucache, one string value per key.
package cz.fhucho.android.util;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

/**
 * Keys must suit DiskLruCache: 1 to 120 characters of a-z, 0-9, '_' and '-'.
 */
public class SimpleDiskCache {
    private final File mDir;
    private final int mAppVersion;
    private final long mMaxSize;
    private DiskLruCache mCache;

    private SimpleDiskCache(File dir, int appVersion, long maxSize) throws IOException {
        mDir = dir;
        mAppVersion = appVersion;
        mMaxSize = maxSize;
        mCache = DiskLruCache.open(dir, appVersion, 1, maxSize);
    }

    /**
     * Creates the directory if needed. A different appVersion empties the cache.
     */
    public static SimpleDiskCache open(File dir, int appVersion, long maxSize) throws IOException {
        return new SimpleDiskCache(dir, appVersion, maxSize);
    }

    public boolean contains(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = mCache.get(key);
        if (snapshot == null) {
            return false;
        }
        snapshot.close();
        return true;
    }

    /**
     * Returns null when the key is not stored.
     */
    public StringEntry getString(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = mCache.get(key);
        if (snapshot == null) {
            return null;
        }
        try {
            return new StringEntry(snapshot.getString(0));
        } finally {
            snapshot.close();
        }
    }

    public void put(String key, String value) throws IOException {
        DiskLruCache.Editor editor = mCache.edit(key);
        if (editor == null) {
            throw new IOException("entry is being edited: " + key);
        }
        editor.set(0, value);
        editor.commit();
    }

    /**
     * Deletes every entry; the cache stays usable.
     */
    public void clear() throws IOException {
        mCache.delete();
        mCache = DiskLruCache.open(mDir, mAppVersion, 1, mMaxSize);
    }

    public static class StringEntry {
        private final String mString;

        StringEntry(String string) {
            mString = string;
        }

        public String getString() {
            return mString;
        }
    }
}
