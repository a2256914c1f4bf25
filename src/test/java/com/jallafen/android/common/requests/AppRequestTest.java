package com.jallafen.android.common.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppRequestTest {
    private volatile String seen;
    private volatile int status;
    private String result;

    private void execute() throws InterruptedException {
        result = null;
        AppRequest.execute(RequestHelper.WORKOUTS, true, new AppRequestCallback<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                result = "response " + response.getJSONObject(0).getString("name");
            }

            @Override
            public void onFailure(Throwable error, String message) {
                result = "failure " + message;
            }

            @Override
            public void onAuthFailure(Throwable error, String message) {
                result = "auth failure " + message;
            }
        }, "", 100L, 200L);
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aHelperRequestReachesTheServerAndItsReplyTheCallback() throws Exception {
        HttpServer server = null;
        try {
            // RequestHelper.API_BASE_URL is R.string.api_base_url, on this port
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        } catch (BindException e) {
            fail("127.0.0.1:8765 is in use (is the stand-in API server running?): " + e);
        }
        server.createContext("/api/workouts", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                seen = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getRequestHeaders().getFirst("API-TOKEN");
                byte[] reply = (status == 200 ? "[{\"id\":1,\"name\":\"Leg Day\"}]" : "{\"message\":\"no\"}").getBytes("UTF-8");
                exchange.sendResponseHeaders(status, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        UserInfoCache.getSharedInstance().setData(new UserInfoObject(JSON.parseObject("{\"id\":3,\"auth_token\":\"tok3\"}")));
        try {
            status = 200;
            execute();
            assertEquals("GET /api/workouts?end_date=200&start_date=100 tok3", seen);
            assertEquals("response Leg Day", result);

            status = 500;
            execute();
            assertEquals("failure {\"message\":\"no\"}", result);

            status = 401;
            execute();
            assertEquals("auth failure {\"message\":\"no\"}", result);
        } finally {
            UserInfoCache.getSharedInstance().erase();
            server.stop(0);
        }
    }
}
