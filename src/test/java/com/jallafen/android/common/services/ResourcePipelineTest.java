/*
 * Runs the resource pipeline end to end. The first test restarts the app signed in against
 * StandInServer and waits for the sync-finished message. It then checks that the seeded, augmented
 * and synced entries are all in UrlDiskCache and that Settings can format i18n strings. The second
 * test shows that a request with the Ignore policy waits for a slow server rather than answering
 * from a copy already in the cache.
 */
package com.jallafen.android.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppRun;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.utils.StaticPrefs;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.api.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {
    /**
     * Set by the Messenger observer and read by the polling loop. It is volatile so that a write
     * from another thread is seen by the loop.
     */
    private volatile boolean synced;

    @Test
    public void aSignedInStartSeedsAugmentsAndSyncsTheCacheAndLoadsTheSettings() throws Exception {
        StandInServer.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        UserInfoCache.getSharedInstance().setData(new UserInfoObject(JSON.parseObject("{\"id\":1,\"auth_token\":\"token-anna\"}")));
        try {
            // the app starts again, signed in (statics outlive a test's Application)
            for (Class<?> singleton : new Class<?>[]{UrlDiskCache.class, Resource.class, Settings.class}) {
                Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                // The fields are static, so the target object is null. This stops any instance
                // from an earlier test's Application from being reused by the next onCreate.
                instance.set(null, null);
            }
            // Registered before onCreate so that a finish message sent while the pipeline starts
            // is not missed.
            Messenger.getInstance().register(Resource.SERVICES_RESOURCE_SYNC_FINISHED, new Messenger.Observer() {
                @Override
                public void handleMessage(String messageName, Map<String, ?> data) {
                    synced = true;
                }
            });
            Application.getInstance().onCreate();
            // Each of up to 1000 rounds sleeps 10 ms and advances the main looper by 50 ms. The
            // pipeline therefore gets up to about 10 s of real time and 50 s of looper time.
            for (int i = 0; i < 1000 && !synced; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            assertTrue(synced);
            // A stored augment time above the 0 default shows that the augment step finished.
            assertTrue(StaticPrefs.getLong(Resource.RESOURCE_AUGMENTED_TIMESTAMP, 0) > 0);

            // seed.txt holds exercises 1 and 2 and plan 2; augment fetched 3 and 4; /sync reported
            // exercise 3 and plan 1 (changed after the seed), fetched again with the lists
            String api = Application.getResourceString(R.string.api_base_url);
            UrlDiskCache cache = UrlDiskCache.getInstance();
            for (String path : new String[]{"/exercises/1", "/exercises/3", "/exercises/4", "/workout-plans/1",
                    "/workout-plans/2", "/exercises", "/workout-plans"}) {
                assertTrue(path, cache.contains(api + path));
            }
            assertEquals("Beginner Strength", ((JSONObject) cache.getJson(api + "/workout-plans/1")).getString("name"));
            assertEquals("All Exercises", Settings.getInstance().getI18n().format("All %{exercise.other}"));
        } finally {
            UserInfoCache.getSharedInstance().erase();
        }
    }

    /** The pipeline's requests (policy Ignore) wait for a slow reply, though a copy is cached. */
    @Test
    public void aSlowReplyArrivesThoughACopyIsCached() throws Exception {
        AppRun.freshApp();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] reply = "{\"id\":9}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/exercises/9";
            // A different id is cached under the same URL, so an answer taken from the cache would
            // give 8 rather than 9.
            UrlDiskCache.getInstance().putJson(url, JSON.parseObject("{\"id\":8}"));
            final Object[] result = new Object[1];
            Api.getInstance().get(url, null, Api.HTTPCachePolicy.Ignore,
                    (error, response) -> result[0] = error != null ? error : response.getJson());
            assertTrue(AppRun.waitFor(() -> result[0] != null));
            assertEquals(9, ((JSONObject) result[0]).getIntValue("id"));
        } finally {
            server.stop(0);
        }
    }
}
