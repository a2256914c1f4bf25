/*
 * Fills a local URL disk cache with API responses in three chained stages: seeding from a bundled
 * asset file, augmenting with exercise details fetched from the API, and syncing the resources the
 * server reports as changed. One lazily created instance registers for connectivity changes and
 * starts the pipeline when it is built and again on every connection change, while isRunning stops
 * runs from overlapping. Each stage stores a completion timestamp in StaticPrefs. Seeding and
 * augmenting are skipped once their timestamp is set, and a newer seed file clears all three. Each
 * stage handles its work list one item per Handler-posted task and recurses until the list is
 * empty, then triggers a Messenger event and resolves its Deferred.
 */
package com.jallafen.android.common.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dachev.util.QueryString;
import com.google.common.io.Closeables;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.receivers.NetworkReceiver;
import com.jallafen.android.common.utils.StaticPrefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Implements the connectivity listener only so that a change in connection restarts the pipeline
 * through run().
 */
public class Resource implements NetworkReceiver.InternetConnectionChangedListener {
    private static final String TAG = "Resource";
    public static final String RESOURCE_SEEDED_TIMESTAMP = "RESOURCE_SEEDED_TIMESTAMP";
    public static final String RESOURCE_AUGMENTED_TIMESTAMP = "RESOURCE_AUGMENTED_TIMESTAMP";
    public static final String RESOURCE_SYNCED_TIMESTAMP = "RESOURCE_SYNCED_TIMESTAMP";

    public static final String SERVICES_RESOURCE_SEED_FINISHED = "services::resource::seed::finished";
    public static final String SERVICES_RESOURCE_AUGMENT_FINISHED = "services::resource::augment::finished";
    public static final String SERVICES_RESOURCE_SYNC_FINISHED = "services::resource::sync::finished";

    /**
     * Lazily created singleton; getInstance is synchronized, so construction, and with it the
     * first run(), happens at most once.
     */
    private static Resource instance;

    /**
     * Set at the start of run() and cleared only in the always callback, so it stays true until
     * the whole seed, augment and sync chain has either resolved or rejected.
     */
    private boolean isRunning;

    public static synchronized Resource getInstance() {
        if (null == instance) {
            instance = new Resource();
            Log.i(TAG, "Resource");
        }

        return instance;
    }

    /**
     * The constructor registers as a listener before calling run(), so a connection change during
     * the first run calls run() again and returns early because isRunning is set.
     */
    private Resource() {
        NetworkReceiver.getSharedReceiver().addInternetConnectionChangedListener(this);

        run();
    }

    /**
     * Starts the stages in order: seed, then augment, then sync. A rejection in any stage skips
     * the later stages and goes straight to the fail callback.
     */
    public void run() {
        if (isRunning) {
            return; // only run once at a time
        }

        isRunning = true;

        // The first line of the asset is compared with the stored seed time. For example, an asset
        // value of 1500 against a stored 1000 calls reset(), so seeding and augmenting run again
        // and sync goes back to its initial mode. An unreadable asset gives 0, which is never
        // greater than the stored value, so nothing is reset.
        Long seedTimestamp = readSeedTimestamp();

        Long seededTimestamp = StaticPrefs.getLong(RESOURCE_SEEDED_TIMESTAMP, 0L);

        if (seedTimestamp > seededTimestamp) {
            reset();
        }

        // Each DonePipe returns the next stage's promise, so a stage starts only after the
        // previous one has resolved.
        seedResources().then(new DonePipe() {
            @Override
            public Promise pipeDone(Object object) {
                return augmentResources();
            }
        }).then(new DonePipe() {
            @Override
            public Promise pipeDone(Object object) {
                return syncResources();
            }
        }).done(new DoneCallback() {
            @Override
            public void onDone(Object object) {
                Log.i(TAG, "done");
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object object) {
                // The cast holds because every rejection produced in this class is a Throwable,
                // including the ones converted from the String failures of Exercise requests.
                Throwable throwable = (Throwable) object;

                Log.e(TAG, "" + throwable.getMessage());
                Log.e(TAG, "" + Log.getStackTraceString(throwable));
            }
        }).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                // Runs on success and on failure alike, so a failed run still allows the next
                // connection change to retry.
                isRunning = false;
            }
        });
    }

    /**
     * Only the stage timestamps are removed and cached entries stay. The next run therefore
     * re-seeds over the existing entries, and augment skips exercises already cached.
     */
    public void reset() {
        StaticPrefs.remove(RESOURCE_SEEDED_TIMESTAMP);
        StaticPrefs.remove(RESOURCE_AUGMENTED_TIMESTAMP);
        StaticPrefs.remove(RESOURCE_SYNCED_TIMESTAMP);
    }

    /**
     * Parses the asset's first line as a Long. A missing file, an empty file (where readLine gives
     * null) or non-numeric text is logged and yields 0.
     */
    private Long readSeedTimestamp() {
        Long seedTimestamp = 0L;

        try {
            InputStream inputStream = Application.getInstance().getAssets().open("seed.txt");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String seedTimestampLine = bufferedReader.readLine();
            Closeables.closeQuietly(bufferedReader);

            seedTimestamp = new Long(seedTimestampLine);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }

        return seedTimestamp;
    }

    /**
     * Resolves at once when a seed time is already stored. Otherwise it opens the asset and hands
     * the reader to readSeedLine, which closes it and settles the Deferred later.
     */
    private Promise seedResources() {
        final Deferred deferred = new DeferredObject<>();

        Long seededTimestamp = StaticPrefs.getLong(RESOURCE_SEEDED_TIMESTAMP, 0L);

        if (seededTimestamp > 0) {
            Log.i(TAG, "resources seeded on " + seededTimestamp + ", skipping");
            deferred.resolve(null);

            return deferred.promise();
        }

        try {
            InputStream inputStream = Application.getInstance().getAssets().open("seed.txt");
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            // The timestamp line is consumed here so that readSeedLine sees only data lines.
            bufferedReader.readLine(); // seed timestamp

            readSeedLine(bufferedReader, deferred);
        } catch (Throwable throwable) {
            Log.e(TAG, "" + throwable.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(throwable));

            // Any failure while opening the asset or reading its first line ends up here, not only
            // a missing file.
            Throwable newThrowable = new Throwable("Failed to seed: seed file not found", throwable);

            deferred.reject(newThrowable);

            return deferred.promise();
        }

        return deferred.promise();
    }

    /**
     * Reads one line on the current thread and defers its processing to a posted task, which then
     * calls this method again. At end of file it stores the asset's own timestamp rather than the
     * current time, so the comparison in run() finds them equal and does not reset on the next
     * launch.
     */
    private void readSeedLine(final BufferedReader bufferedReader, final Deferred deferred) {
        try {
            final String line = bufferedReader.readLine();

            if (line == null) {
                Closeables.closeQuietly(bufferedReader);
                StaticPrefs.putLong(RESOURCE_SEEDED_TIMESTAMP, readSeedTimestamp());

                Messenger.getInstance().trigger(SERVICES_RESOURCE_SEED_FINISHED);

                deferred.resolve(null);

                return;
            }

            // let UI thread run (allow screen to update), but keep seeding going
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Expects three space-separated fields, with the third taking the rest of the
                    // line. For example, "A /exercises/7 {"id":7}" gives group 2 "/exercises/7" as
                    // the cache URL and group 3 as the JSON text, while group 1 is ignored.
                    Pattern pattern = Pattern.compile("^([^ ]+)? ([^ ]+)? (.+)$");
                    Matcher matcher = pattern.matcher(line);

                    // A malformed line rejects the whole seed and leaves the seed timestamp unset,
                    // so the next run starts from the top. Entries already written stay in the
                    // cache.
                    if (!matcher.find()) {
                        Closeables.closeQuietly(bufferedReader);
                        Throwable throwable = new Throwable("Failed to read seed line: unexpected format");

                        deferred.reject(throwable);

                        return;
                    }

                    String url = matcher.group(2);
                    String json = matcher.group(3);

                    UrlDiskCache cache = UrlDiskCache.getInstance();

                    Log.i(TAG, "seed url " + url);
                    // The raw URL is passed in and UrlDiskCache hashes it into a key, so the same
                    // URL string finds the same entry on later lookups.
                    cache.putString(url, json);

                    readSeedLine(bufferedReader, deferred);
                }
            }, 10);
        } catch (IOException e) {
            Closeables.closeQuietly(bufferedReader);
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));

            Throwable throwable = new Throwable("Failed to seed: file read error", e);

            deferred.reject(throwable);
        }
    }

    /**
     * Skipped once augmented. Otherwise it needs a login and a connection, fetches the full
     * exercise summary list with the cache ignored, and queues only the exercises whose detail URL
     * is not cached yet.
     */
    private Promise augmentResources() {
        final Deferred deferred = new DeferredObject<>();

        Long augmentedTimestamp = StaticPrefs.getLong(RESOURCE_AUGMENTED_TIMESTAMP, 0L);

        if (augmentedTimestamp > 0) {
            Log.i(TAG, "resources augmented on " + augmentedTimestamp + ", skipping");
            deferred.resolve(null);

            return deferred.promise();
        }

        if (!UserInfoCache.isLoggedIn()) {
            deferred.reject(new Throwable("Refusing to augment: not logged in"));

            return deferred.promise();
        }

        if (!isConnected()) {
            deferred.reject(new Throwable("Refusing to augment: no internet connection"));

            return deferred.promise();
        }

        // An anonymous HashMap subclass whose initializer block fills in the two query flags.
        Map<String, Object> params = new HashMap<String, Object>() {{
            put("summary", "true");
            put("fetch_all", "true");
        }};

        Exercise.index(params, Api.HTTPCachePolicy.Ignore)
                .done(new DoneCallback() {
                    @Override
                    public void onDone(Object object) {
                        List<Exercise> exercises = (List<Exercise>) ((Api.ApiResponse) object).getResult();

                        UrlDiskCache cache = UrlDiskCache.getInstance();

                        List<Long> exerciseIds = new ArrayList<>();

                        for (Exercise exercise : exercises) {
                            // The detail URL is built from the api_base_url resource, so an entry
                            // counts as cached only if it was stored under exactly this string
                            // form.
                            String url = Application.getInstance().getString(R.string.api_base_url) + "/exercises/" + exercise.getExerciseId();

                            if (cache.contains(url)) {
                                continue;
                            }

                            exerciseIds.add(exercise.getExerciseId());
                        }

                        // An empty id list still goes through fetchExercise, which stamps the
                        // augment time at once.
                        fetchExercise(exerciseIds, deferred);
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object object) {
                        // The failure value of Exercise.index is cast to a String and wrapped so
                        // that the chain's fail callback receives a Throwable.
                        String errorMessage = (String) object;

                        Throwable throwable = new Throwable("Failed to augment: " + errorMessage);

                        deferred.reject(throwable);
                    }
                });

        return deferred.promise();
    }

    /**
     * Login and connection are checked again before each item because they can change between
     * posted tasks. A rejection leaves the augment timestamp unset, so a later run fetches the
     * index again and skips the details that have been cached since.
     */
    private void fetchExercise(final List<Long> exerciseIds, final Deferred deferred) {
        if (exerciseIds.size() < 1) {
            StaticPrefs.putLong(RESOURCE_AUGMENTED_TIMESTAMP, System.currentTimeMillis());

            Messenger.getInstance().trigger(SERVICES_RESOURCE_AUGMENT_FINISHED);

            deferred.resolve(null);

            return;
        }

        if (!UserInfoCache.isLoggedIn()) {
            deferred.reject(new Throwable("Refusing to augment: not logged in"));

            return;
        }

        if (!isConnected()) {
            deferred.reject(new Throwable("Refusing to augment: no internet connection"));

            return;
        }

        // let UI thread run (allow screen to update), but keep augmenting going
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Takes ids from the end and mutates the shared list, so details are fetched in
                // reverse index order, and each recursive call sees the list one item shorter.
                final Long exerciseId = exerciseIds.remove(exerciseIds.size() - 1);

                // A null result is treated as a failed request and rejects the stage, while the
                // fail callback receives a String error.
                Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR)
                        .done(new DoneCallback() {
                            @Override
                            public void onDone(Object object) {
                                if (object == null) {
                                    Throwable throwable = new Throwable("Failed to augment: failed exercise request");

                                    deferred.reject(throwable);

                                    return;
                                }

                                Log.i(TAG, "augment exercise " + exerciseId);

                                fetchExercise(exerciseIds, deferred);
                            }
                        })
                        .fail(new FailCallback() {
                            @Override
                            public void onFail(Object object) {
                                String errorMessage = (String) object;

                                Throwable throwable = new Throwable("Failed to augment: " + errorMessage);

                                deferred.reject(throwable);
                            }
                        });
            }
        }, 1);
    }

    /**
     * Not skipped by a timestamp: every run that reaches this stage asks the server what changed
     * since a baseline. The first sync (stored sync time 0) sends initial=1 with the seed time,
     * and later syncs send the last sync time. Milliseconds become seconds by integer division, so
     * 5999 ms is sent as 5.
     */
    private Promise syncResources() {
        final Deferred deferred = new DeferredObject<>();

        if (!UserInfoCache.isLoggedIn()) {
            deferred.reject(new Throwable("Refusing to sync: not logged in"));

            return deferred.promise();
        }

        if (!isConnected()) {
            deferred.reject(new Throwable("Refusing to sync: no internet connection"));

            return deferred.promise();
        }

        Long seededTimestamp = StaticPrefs.getLong(RESOURCE_SEEDED_TIMESTAMP, 0L);
        Long syncedTimestamp = StaticPrefs.getLong(RESOURCE_SYNCED_TIMESTAMP, 0L);

        Map<String, Object> params = new HashMap<>();

        if (syncedTimestamp < 1) {
            params.put("initial", "1");
        } else {
            seededTimestamp = syncedTimestamp;
        }

        Long ifModifiedSince = seededTimestamp / 1000L;

        params.put("if-modified-since", ifModifiedSince);

        String syncUrlPath = "/sync";

        String url = Application.getInstance().getString(R.string.api_base_url) + syncUrlPath;

        Api.getInstance().get(url, params, Api.HTTPCachePolicy.Ignore, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);

                    return;
                }

                List<String> urls = new ArrayList<>();

                // The response is cast to a JSONObject holding "exercises" and "plans" arrays of
                // ids. When either array is non-empty, the matching list endpoint is queued before
                // the detail URLs.
                JSONArray exerciseIds = ((JSONObject) response.getJson()).getJSONArray("exercises");

                if (exerciseIds.size() > 0) {
                    // The query flags stay in the queued URL so that syncResource can parse them
                    // back into request parameters.
                    String url = Application.getInstance().getString(R.string.api_base_url) + "/exercises" + "?summary=true&fetch_all=true";

                    urls.add(url);
                }

                for (int i = 0; i < exerciseIds.size(); i++) {
                    Long exerciseId = exerciseIds.getLong(i);

                    String url = Application.getInstance().getString(R.string.api_base_url) + "/exercises/" + exerciseId;

                    urls.add(url);
                }

                JSONArray planIds = ((JSONObject) response.getJson()).getJSONArray("plans");

                if (planIds.size() > 0) {
                    String url = Application.getInstance().getString(R.string.api_base_url) + "/workout-plans" + "?summary_only=true&fetch_all=true";

                    urls.add(url);
                }

                for (int i = 0; i < planIds.size(); i++) {
                    Long planId = planIds.getLong(i);

                    String url = Application.getInstance().getString(R.string.api_base_url) + "/workout-plans/" + planId;

                    urls.add(url);
                }

                syncResource(urls, deferred);
            }
        });

        return deferred.promise();
    }

    /**
     * Works like fetchExercise, with one posted task per URL and the same login and connection
     * checks. Only when the list is empty does it record the current time, so a sync that fails
     * partway is retried from the previous baseline.
     */
    private void syncResource(final List<String> urls, final Deferred deferred) {
        if (urls.size() < 1) {
            StaticPrefs.putLong(RESOURCE_SYNCED_TIMESTAMP, System.currentTimeMillis());

            Messenger.getInstance().trigger(SERVICES_RESOURCE_SYNC_FINISHED);

            deferred.resolve(null);

            return;
        }

        if (!UserInfoCache.isLoggedIn()) {
            deferred.reject(new Throwable("Refusing to sync: not logged in"));

            return;
        }

        if (!isConnected()) {
            deferred.reject(new Throwable("Refusing to sync: no internet connection"));

            return;
        }

        // let UI thread run (allow screen to update), but keep sync going
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Takes the last queued URL, so detail URLs are fetched before the list URL queued
                // ahead of them.
                String url = urls.remove(urls.size() - 1);

                // location is everything before the first '?'. The parameters are parsed from the
                // full URL and passed separately to the request.
                String[] components = url.split("\\?");
                final String location = components[0];
                Map<String, Object> params = QueryString.params(url);

                Api.getInstance().get(location, params, Api.HTTPCachePolicy.Ignore, new Api.ApiResolvedCallback() {
                    @Override
                    public void onResolved(Throwable error, Api.ApiResponse response) {
                        if (error != null) {
                            deferred.reject(error);

                            return;
                        }

                        UrlDiskCache cache = UrlDiskCache.getInstance();

                        // The entry is keyed by location, the URL without its query string, and
                        // holds the response serialized back to JSON text.
                        cache.putString(location, response.getJson().toJSONString());

                        Log.i(TAG, "sync url " + location);

                        syncResource(urls, deferred);
                    }
                });
            }
        }, 1);
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, which counts as
     * disconnected.
     */
    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Fires on both connect and disconnect. On disconnect run() starts a chain whose network
     * stages reject at once, and run() returns early while a chain is still active.
     */
    @Override
    public void internetConnectionChanged(boolean connected) {
        run();
    }
}
