package com.jallafen.android.common.utils;

import android.net.Uri;
import android.webkit.CookieManager;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;

/**
 * Keeps the cookies of the shared HttpClient (used by AppRequest's Volley stack) and of the
 * WebView in step, for the api and web hosts.
 */
public class FuzzyCookieMonster {

    private static DefaultHttpClient client;

    /**
     * One client for all requests; Volley runs several at once, so its connections are managed
     * thread-safely.
     */
    public static synchronized HttpClient getClient() {
        if (client == null) {
            BasicHttpParams params = new BasicHttpParams();
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
            client.setCookieStore(new BasicCookieStore());
        }

        return client;
    }

    private static String[] getUrls() {
        return new String[]{Application.getResourceString(R.string.api_base_url), Application.getResourceString(R.string.web_base_url)};
    }

    /**
     * Copies the WebView's cookies for the api and web hosts into the client's store.
     */
    public static void webviewToAsync() {
        getClient();

        for (String url : getUrls()) {
            String cookies = CookieManager.getInstance().getCookie(url);

            if (cookies == null) {
                continue;
            }

            for (String pair : cookies.split(";")) {
                int eq = pair.indexOf('=');

                if (eq < 1) {
                    continue;
                }

                BasicClientCookie cookie = new BasicClientCookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                cookie.setDomain(Uri.parse(url).getHost());
                cookie.setPath("/");
                client.getCookieStore().addCookie(cookie);
            }
        }
    }

    /**
     * Copies the client's cookies for the api and web hosts into the WebView.
     */
    public static void asyncToWebview() {
        getClient();

        CookieManager cookieManager = CookieManager.getInstance();

        for (String url : getUrls()) {
            String host = Uri.parse(url).getHost();

            for (Cookie cookie : client.getCookieStore().getCookies()) {
                if (host != null && cookie.getDomain() != null && host.endsWith(cookie.getDomain().replaceFirst("^\\.", ""))) {
                    cookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue() + "; path=" + (cookie.getPath() == null ? "/" : cookie.getPath()));
                }
            }
        }

        cookieManager.flush();
    }
}
