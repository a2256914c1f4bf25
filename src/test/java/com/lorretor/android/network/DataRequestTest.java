/*
 * Sends DataRequests through Volley to a local HttpServer, started fresh on a free port for each
 * test. The server records the method, URI, token header, content type and body of the last
 * request in seen. It answers /fail with a 500 and any other path with a 200, both with a JSON
 * body. send builds the request, waits for the callback and checks that the callback ran on the
 * main looper. The tests then compare what the server saw with what the callback got.
 */
package com.lorretor.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.HttpClientStack;
import com.lorretor.android.fastparser.FastJSONPreprocessor;
import com.lorretor.android.volley.VolleyExecutor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class DataRequestTest {
    private HttpServer server;
    private String base;
    /**
     * Written on the server's thread and read on the test thread.
     */
    private volatile String seen;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The \A delimiter makes the whole body a single token. An empty body gives no
                // token, and so an empty string.
                Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                seen = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getRequestHeaders().getFirst("API-TOKEN") + " "
                        + exchange.getRequestHeaders().getFirst("Content-Type") + " " + (body.hasNext() ? body.next() : "");
                boolean fail = exchange.getRequestURI().getPath().equals("/fail");
                byte[] reply = (fail ? "{\"message\":\"boom\"}" : "{\"id\":7,\"name\":\"Ann\"}").getBytes("UTF-8");
                exchange.sendResponseHeaders(fail ? 500 : 200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Object[] send(String url) throws InterruptedException {
        DataRequest request = new DataRequest(new VolleyExecutor(new HttpClientStack(new DefaultHttpClient())))
                .setUrl(url).setContentType("application/json; charset=utf-8").addHeader("API-TOKEN", "t0k");
        request.addPreprocessor(new FastJSONPreprocessor());
        // The space in "a b" arrives form-encoded, so the query reads term=a+b.
        request.addParams(Collections.singletonMap("term", "a b"));
        request.withBody("{\"message\":\"hi\"}");
        // Holds three slots: the response, the error, and whether the callback ran on the main
        // thread. The last slot stays null until the callback runs, which ends the wait.
        final Object[] result = new Object[3];
        request.execute(new RequestCallback() {
            @Override
            public void done(RequestResponse response, Throwable error, String url) {
                result[0] = response;
                result[1] = error;
                result[2] = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        for (int i = 0; i < 500 && result[2] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, result[2]);
        return result;
    }

    @Test
    public void sendsMethodUrlHeaderAndBodyAndHandsOnTheParsedReply() throws Exception {
        // The PUT: prefix sets the method. The params still go into the query even though a body
        // is sent.
        Object[] result = send("PUT:" + base + "/users/3");
        assertEquals("PUT /users/3?term=a+b t0k application/json; charset=utf-8 {\"message\":\"hi\"}", seen);
        assertNull(result[1]);
        assertEquals("Ann", ((JSONObject) ((RequestResponse) result[0]).getResponse()).getString("name"));
    }

    @Test
    public void errorReplyAndTransportFailureReachTheFailurePath() throws Exception {
        Object[] result = send("POST:" + base + "/fail");
        assertNotNull(result[1]);
        assertEquals(500, ((RequestResponse) result[0]).getStatusCode());
        // The preprocessor still parses the body of an error reply.
        assertEquals("boom", ((JSONObject) ((RequestResponse) result[0]).getResponse()).getString("message"));

        // With the server stopped, the request fails in transport and returns a response whose
        // status code is 0.
        server.stop(0);
        result = send(base + "/gone");
        assertNotNull(result[1]);
        assertEquals(0, ((RequestResponse) result[0]).getStatusCode());
    }
}
