/*
 * Stores API response text on disk through SimpleDiskCache, in an "api" folder under the app's
 * files directory with a 512 MiB limit. Each entry is keyed by the SHA-1 hex digest of a
 * normalized URL. getInstance(Context) has to run once before the no-argument getInstance returns
 * anything but null. Every accessor turns its URL, or the one AppRequest builds from a helper,
 * path and arguments, into a key with urlHash. A null URL or key makes reads return null or false
 * and makes writes do nothing, and exceptions from parsing or the disk cache are logged and
 * swallowed. The typed getters parse the stored text with fastjson.
 */
package com.jallafen.android.common.services;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dachev.util.QueryString;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;

import cz.fhucho.android.util.SimpleDiskCache;

import java.io.File;
import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Map;

public class UrlDiskCache {
    private static final String TAG = "UrlDiskCache";
    private static final Integer CACHE_VERSION = 20401; // version (of cache), increment to reset

    private static UrlDiskCache instance;

    /**
     * Stays null if opening fails. Every use sits inside a try block, so the resulting exceptions
     * are logged, reads give null or false, and writes are dropped.
     */
    private SimpleDiskCache cache;

    public static synchronized UrlDiskCache getInstance(Context ctx) {
        if (null == instance) {
            instance = new UrlDiskCache(ctx);
            Log.i(TAG, "UrlDiskCache");
        }

        return instance;
    }

    /**
     * Returns null until the Context overload has created the instance, so callers such as
     * Resource rely on that having happened earlier.
     */
    public static synchronized UrlDiskCache getInstance() {
        return instance;
    }

    private UrlDiskCache(Context ctx) {
        File filesDir = ctx.getFilesDir();
        File cacheDir = new File(filesDir, "api");

        try {
            // 512 * 1024 * 1024 is 536870912 bytes, which still fits in an int.
            cache = SimpleDiskCache.open(cacheDir, CACHE_VERSION, 512 * 1024 * 1024);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }
    }

    public boolean contains(String url) {
        if (url == null) {
            return false;
        }

        String key = urlHash(url);

        if (key == null) {
            return false;
        }

        boolean result = false;

        try {
            result = cache.contains(key);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }

        return result;
    }

    /**
     * Text that is not a JSON array fails to parse, is logged, and yields null, the same as a
     * missing entry.
     */
    public JSONArray getArray(RequestHelper helper, String path, Object... args) {
        String url = AppRequest.getFullHelperUrl(helper, path, args);

        if (url == null) {
            return null;
        }

        String key = urlHash(url);

        if (key == null) {
            return null;
        }

        JSONArray array = null;

        try {
            SimpleDiskCache.StringEntry entry = cache.getString(key);

            if (entry != null) {
                array = JSON.parseArray(entry.getString());
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }

        return array;
    }

    public JSONObject getObject(RequestHelper helper, String path, Object... args) {
        String url = AppRequest.getFullHelperUrl(helper, path, args);

        if (url == null) {
            return null;
        }

        String key = urlHash(url);

        if (key == null) {
            return null;
        }

        JSONObject object = null;

        try {
            SimpleDiskCache.StringEntry entry = cache.getString(key);

            if (entry != null) {
                object = JSON.parseObject(entry.getString());
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }

        return object;
    }

    public JSON getJson(String url) {
        if (url == null) {
            return null;
        }

        String key = urlHash(url);

        if (key == null) {
            return null;
        }

        JSON json = null;

        try {
            SimpleDiskCache.StringEntry entry = cache.getString(key);

            if (entry != null) {
                // The cast throws for stored text that parses to a bare scalar; that is caught, so
                // the method returns null.
                json = (JSON) JSON.parse(entry.getString());
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }

        return json;
    }

    public void putArray(JSONArray array, RequestHelper helper, String path, Object... args) {
        String url = AppRequest.getFullHelperUrl(helper, path, args);

        if (url == null) {
            return;
        }

        String key = urlHash(url);

        if (key == null) {
            return;
        }

        try {
            // A null array throws here and is caught, so nothing is stored.
            cache.put(key, array.toString());
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }
    }

    public void putObject(JSONObject object, RequestHelper helper, String path, Object... args) {
        String url = AppRequest.getFullHelperUrl(helper, path, args);

        if (url == null) {
            return;
        }

        String key = urlHash(url);

        if (key == null) {
            return;
        }

        try {
            cache.put(key, object.toString());
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }
    }

    public void putJson(String url, JSON json) {
        if (url == null) {
            return;
        }

        String key = urlHash(url);

        if (key == null) {
            return;
        }

        try {
            cache.put(key, json.toString());
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }
    }

    /**
     * Stores the text as given, without parsing, so getJson and the typed getters may later fail
     * on it and return null.
     */
    public void putString(String url, String string) {
        if (url == null) {
            return;
        }

        String key = urlHash(url);

        if (key == null) {
            return;
        }

        try {
            cache.put(key, string);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }
    }

    /**
     * Clears every entry, whichever method wrote it.
     */
    public void reset() {
        try {
            cache.clear();
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }
    }

    /**
     * Rebuilds the URL from its scheme, authority and path plus a query regenerated by
     * QueryString, dropping any fragment. URLs that differ only in their fragment therefore share
     * a key. A parse or digest failure gives null, which the callers treat as no key.
     */
    private String urlHash(String url) {
        String hashedUrl = null;

        try {
            Uri baseUri = Uri.parse(url);

            Map<String, Object> params = QueryString.params(url);

            String query = QueryString.createQueryString(params);

            URI uri = new URI(baseUri.getScheme(), baseUri.getAuthority(), baseUri.getPath(), query, null);

            // SHA1 yields 20 bytes, which bin2hex turns into 40 hex characters.
            MessageDigest md = MessageDigest.getInstance("SHA1");

            md.reset();
            md.update(uri.toString().getBytes("UTF-8"));
            byte[] sha1hash = md.digest();

            hashedUrl = bin2hex(sha1hash);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }

        return hashedUrl;
    }

    private String bin2hex(byte[] data) {
        // BigInteger with signum 1 reads the bytes as unsigned, and the width 2 × length keeps
        // leading zeros. For example, bytes {0x00, 0x0f} format with "%04x" to "000f".
        return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
    }
}
