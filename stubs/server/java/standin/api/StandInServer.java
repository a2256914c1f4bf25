// Stand-in for the app's backend (the real server cannot be had): starts and stops the stand-in
// API server on 127.0.0.1 (port 8765, or -Dstandin.port / the first argument). Tests call
// StandInServer.start() and reset(); main runs it alone. Not part of the app.
package standin.api;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
    public static final int DEFAULT_PORT = 8765;
    /**
     * The monitor each request holds while it is served. A string literal is one object in the
     * whole JVM, so a test in any Robolectric sandbox (class loader) can hold the requests up.
     */
    public static final String LOCK = "standin.api.lock";
    private static StandInServer running;

    private final int port;
    /** Null when another class loader or process already serves the port; reset then goes over HTTP. */
    private final HttpServer http;
    private final ExecutorService pool;
    volatile Store store;

    private StandInServer(int port, boolean listen) throws IOException {
        this.port = port;
        if (!listen) {
            http = null;
            pool = null;
            return;
        }
        store = new Store("127.0.0.1:" + port);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", new Router(this));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-api");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on the default port, or returns the one already running. */
    public static StandInServer start() {
        return start(Integer.getInteger("standin.port", DEFAULT_PORT));
    }

    public static synchronized StandInServer start(int port) {
        if (running == null) {
            try {
                running = new StandInServer(port, true);
            } catch (BindException e) {
                // A stand-in started elsewhere (another class loader, or run alone) keeps serving.
                if (post(port, "/api/settings", "GET") != 200) throw new IllegalStateException("port " + port + " is taken", e);
                try {
                    running = new StandInServer(port, false);
                } catch (IOException never) {
                    throw new IllegalStateException(never);
                }
            } catch (IOException e) {
                throw new IllegalStateException("stand-in API server cannot listen on 127.0.0.1:" + port, e);
            }
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null && running.http != null) {
            running.http.stop(0);
            running.pool.shutdownNow();
        }
        running = null;
    }

    /** Reloads the data file, dropping everything the requests changed. Starts the server if needed. */
    public static synchronized StandInServer reset() {
        StandInServer server = start();
        if (server.http != null) server.reload();
        else post(server.port, "/standin/reset", "POST");
        return server;
    }

    void reload() {
        store = new Store("127.0.0.1:" + port);
    }

    private static int post(int port, String path, String method) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            c.setRequestMethod(method);
            int code = c.getResponseCode();
            c.disconnect();
            return code;
        } catch (IOException e) {
            return 0;
        }
    }

    /** The store the requests work on; null when attached to a stand-in started elsewhere. */
    public Store store() {
        return store;
    }

    public int port() {
        return port;
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + port + "/api";
    }

    public static void main(String[] args) {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", DEFAULT_PORT));
        System.out.println("Stand-in API server: " + server.apiUrl() + " (web pages at http://127.0.0.1:" + server.port
                + ", RunKeeper stand-in at /runkeeper). Ctrl-C stops it.");
    }
}
