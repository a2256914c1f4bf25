/*
 * Checks the seed step of Resource in three parts. After a start, the seed's lines answer Api.get
 * from the cache and the seed time is stored. A later run with that time still stored does not
 * seed again. Finally, readSeedLine rejects its Deferred on a malformed line, while entries from
 * the lines before it remain.
 */
package com.jallafen.android.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.utils.StaticPrefs;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.impl.DeferredObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceSeedTest {

    private static void idle() {
        // Advances the main looper by 1 s, running anything posted within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void seedFillsTheCacheOnceAndAMalformedLineRejectsIt() throws Exception {
        // Robolectric keeps statics between tests, so singletons may belong to an earlier test's
        // Application: let this one's start settle, then start the services again as it does.
        idle();
        for (Class<?> singleton : new Class<?>[]{UrlDiskCache.class, Resource.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Application.getInstance().onCreate();
        idle();

        // seed.txt's lines are in the cache under the key Api.get computes, and its time is kept
        final Object[] result = new Object[1];
        // These params are part of the cache key: the entry checked later is the URL followed by
        // ?summary=true&fetch_all=true.
        Map<String, Object> params = new HashMap<>();
        params.put("summary", "true");
        params.put("fetch_all", "true");
        String exercises = Application.getResourceString(R.string.api_base_url) + "/exercises";
        Api.getInstance().get(exercises, params, Api.HTTPCachePolicy.Exclusive, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse apiResponse) {
                result[0] = error != null ? error : apiResponse.getJson();
            }
        });
        idle();
        assertTrue("" + result[0], result[0] instanceof JSONArray);
        // The seeded list has four entries.
        assertEquals(4, ((JSONArray) result[0]).size());
        assertEquals(1700000000000L, StaticPrefs.getLong(Resource.RESOURCE_SEEDED_TIMESTAMP, 0));

        // the next run skips the seed
        UrlDiskCache.getInstance().reset();
        Resource.getInstance().run();
        idle();
        assertFalse(UrlDiskCache.getInstance().contains(exercises + "?summary=true&fetch_all=true"));

        // a malformed line rejects the seed: no seed time, lines before it stay
        Resource.getInstance().reset();
        Method readSeedLine = Resource.class.getDeclaredMethod("readSeedLine", BufferedReader.class, Deferred.class);
        readSeedLine.setAccessible(true);
        Deferred deferred = new DeferredObject();
        // Reads two lines: a well-formed one made of method, URL and JSON body, then one that is
        // not. The first is applied before the second rejects the Deferred.
        readSeedLine.invoke(Resource.getInstance(), new BufferedReader(new StringReader("GET " + exercises + "/9 {\"id\":9}\nmalformed\n")), deferred);
        idle();
        assertTrue(deferred.isRejected());
        // 0 is the default returned when no seed time is stored.
        assertEquals(0, StaticPrefs.getLong(Resource.RESOURCE_SEEDED_TIMESTAMP, 0));
        assertTrue(UrlDiskCache.getInstance().contains(exercises + "/9"));
    }
}
