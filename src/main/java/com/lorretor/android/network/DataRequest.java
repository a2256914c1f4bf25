/*
 * Builds an HTTP request and sends it through a pluggable RequestExecutor. Callers set a URL,
 * optionally prefixed with a method such as "POST:", plus params, headers and a body. Calling get,
 * post, put, delete or execute then hands everything to the wrapped Request and starts it. Static
 * state supplies the base URL, header authorization, timeout and the executor class. The method
 * codes 0 GET, 1 POST, 2 PUT and 3 DELETE are shared by the verb methods and getMethod, and each
 * request is logged with "+" when sent and "-" when its callback runs.
 */
package com.lorretor.android.network;

import android.util.Log;

import com.lorretor.android.common.GlobalContext;
import com.lorretor.android.network.authorization.Authorization;
import com.lorretor.android.network.executor.RequestExecutor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class DataRequest implements DataRequestInterface {
    /**
     * Created on first use by getConfig; setConfig replaces it directly.
     */
    static DataRequestConfiguration sConfig;
    /**
     * Executor classes registered by addExecutorClass; getExecutor uses only the last one added.
     */
    private static final LinkedList<Class> sAvailableExecutors = new LinkedList<Class>();

    private String mBody;
    private boolean mIncognito;
    private String mMethod;
    private final Map<String, String> params = new HashMap<String, String>();
    private final Map<String, String> headers = new HashMap<String, String>();
    /**
     * Fallback used when the configuration has no base URL; an empty value means no prefix is
     * added.
     */
    static String API_BASE_URL = "";
    public static final DataRequest NULL_REQUEST = new NullRequest();

    private String mURL = "";

    Request mRequest;

    public DataRequest() {
        mRequest = new Request();
        // The executor comes from getExecutor and is null if no executor class could be found or
        // created.
        mRequest.setExecutor(getExecutor());
    }

    public DataRequest(RequestExecutor executor) {
        mRequest = new Request();
        mRequest.setExecutor(executor);
    }

    public DataRequest(String url, RequestExecutor executor) {
        setUrl(url);
        mRequest = new Request();
        mRequest.setExecutor(executor);
    }

    public static void setConfig(DataRequestConfiguration config) {
        sConfig = config;
    }

    public static synchronized DataRequestConfiguration getConfig() {
        if (sConfig == null) {
            sConfig = new DataRequestConfiguration();
        }
        return sConfig;
    }

    public static String formatURL(String url) {
        // Strips a method prefix, so "POST:/users" becomes "/users".
        if (url.startsWith("GET") || url.startsWith("POST") || url.startsWith("PUT") || url.startsWith("DELETE")) {
            url = url.substring(url.indexOf(":") + 1, url.length());
        }

        String baseURL = getConfig().getBaseURL() == null ? API_BASE_URL : getConfig().getBaseURL();
        // The base is prepended only when the URL contains neither "http" nor "www": base "B" with
        // "/users" gives "B/users", while an absolute URL is kept as it is.
        if (baseURL.length() > 0 && !url.contains("http") && !url.contains("www")) {
            url = baseURL + url;
        }
        return url;
    }

    public static void setGlobalBaseUrl(String url) {
        // Null is stored as "" so that the length checks in formatURL and setUrl cannot throw.
        if (url == null) {
            url = "";
        }
        API_BASE_URL = url;
    }

    @Override
    public void addParam(String key, String value) {
        params.put(key, value);
    }

    @Override
    public void addParams(Map<String, String> params) {
        this.params.putAll(params);
    }

    @Override
    public DataRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    @Override
    public void addHeaders(Map<String, String> headers) {
        this.headers.putAll(headers);
    }

    @Override
    public void withBody(String body) {
        mBody = body;
    }

    @Override
    public String getBody() {
        return this.mBody;
    }

    @Override
    public String getBaseURL() {
        String baseURL = getConfig().getBaseURL();
        return baseURL == null ? API_BASE_URL : baseURL;
    }

    @Override
    public String getURL() {
        return mURL;
    }

    @Override
    public DataRequest setUrl(String url) {
        // "PUT:/items/1" sets mMethod to "PUT" and leaves "/items/1" as the path.
        if (url.startsWith("GET") || url.startsWith("POST") || url.startsWith("PUT") || url.startsWith("DELETE")) {
            int indexOfColon = url.indexOf(":");
            mMethod = url.substring(0, indexOfColon);
            url = url.substring(indexOfColon + 1, url.length());
        }
        // Starts from the current base URL; an absolute URL, or an empty base, replaces it
        // entirely.
        mURL = getBaseURL();
        if (mURL.length() > 0 && !url.contains("http") && !url.contains("www")) {
            mURL += url;
        } else {
            mURL = url;
        }
        return this;
    }

    @Override
    public void setSlowConnectionCallback(RequestTimerCallback slowConnectionCallback) {
        this.mRequest.setTimerCallback(slowConnectionCallback);
    }

    @Override
    public DataRequestInterface addPreprocessor(RequestResponse response) {
        mRequest.setPreprocessor(response);
        return this;
    }

    @Override
    public DataRequestInterface setExecutor(RequestExecutor executor) {
        mRequest.setExecutor(executor);
        return this;
    }

    @Override
    public DataRequestInterface setAuthorization(Authorization auth) {
        // The authorization is applied to the Request immediately, not when the request is sent.
        auth.authorize(mRequest);
        return this;
    }

    @Override
    public DataRequest setContentType(String contentType) {
        mRequest.setContentType(contentType);
        return this;
    }

    @Override
    public Request getRequest() {
        return mRequest;
    }

    @Override
    public void get(RequestCallback callback) {
        execute(callback, null, 0);
    }

    @Override
    public void post(RequestCallback callback) {
        post(callback, mBody);
    }

    @Override
    public void post(RequestCallback callback, String body) {
        execute(callback, body, 1);
    }

    @Override
    public void put(RequestCallback callback, String body) {
        execute(callback, body, 2);
    }

    @Override
    public void delete(RequestCallback callback) {
        execute(callback, null, 3);
    }

    @Override
    public void execute(final RequestCallback callback, String body, int method) {
        execute(callback, null, body, method);
    }

    @Override
    public void execute(final RequestCallback callback,
            RequestTimerCallback timerCallback, String body, int method) {
        // A callback that also implements RequestResponse is installed as the Request's
        // preprocessor.
        if (callback instanceof RequestResponse) {
            addPreprocessor((RequestResponse) callback);
        }

        // Incognito requests skip the configured header authorization and timeout; a timeout of 0
        // leaves the Request's own default.
        if (!isIncognito()) {
            if (getConfig().getHeaderAuthorization() != null) {
                getConfig().getHeaderAuthorization().authorize(mRequest);
            }

            if (getConfig().getTimeout() != 0) {
                mRequest.setTimeOut(getConfig().getTimeout());
            }
        }

        // Both header spellings are added on every execute; a repeated call overwrites the same
        // keys.
        addHeader("PLATFORM_NAME", "android");
        addHeader("PLATFORM-NAME", "android");

        // The URL comes from setUrl and is already combined with the base; the body is the one
        // passed in, not mBody.
        mRequest.addParams(params).addHeader(headers).setUrl(getURL()).withBody(body)
                .setTimerCallback(timerCallback).setCallback(new RequestCallback() {
                    @Override
                    public void done(RequestResponse response, Throwable error, String url) {
                        // The "-" log line is written only when a callback was supplied.
                        if (callback != null) {
                            logRequest(mRequest, "-", "");
                            callback.done(response, error, url);
                        }
                    }
                })
                .setMethodType(method)
                .execute();
        logRequest(mRequest, "+", "");
    }

    @Override
    public void execute(RequestCallback callback) {
        // Uses the stored body and the method parsed from the URL prefix, which is GET when there
        // was none.
        execute(callback, mBody, getMethod());
    }

    @Override
    public int getMethod() {
        // Maps the prefix to a method code; no prefix or an unknown one gives 0, which is GET.
        if (mMethod != null) {
            if (mMethod.startsWith("POST")) {
                return 1;
            } else if (mMethod.startsWith("PUT")) {
                return 2;
            } else if (mMethod.startsWith("DELETE")) {
                return 3;
            }
        }
        return 0;
    }

    @Override
    public boolean isIncognito() {
        return mIncognito;
    }

    @Override
    public void setIsIncognito(boolean incognito) {
        mIncognito = incognito;
    }

    public static void addExecutorClass(Class clazz) {
        sAvailableExecutors.add(clazz);
    }

    public static DataRequestInterface makeRequest(String url) {
        return DataRequestFactory.newDataRequest(url, getExecutor());
    }

    public static DataRequestInterface makeRequest(int stringResource, Object... params) {
        // setUrl, reached through the factory, takes the method prefix and adds the base URL.
        return DataRequestFactory.newDataRequest(GlobalContext.getContext()
                .getString(stringResource, params), getExecutor());
    }

    /**
     * The last registered executor class wins; otherwise the Volley executor is loaded by name.
     * Any failure is printed and null is returned.
     */
    private static RequestExecutor getExecutor() {
        Class executorClass = null;
        if (!sAvailableExecutors.isEmpty()) {
            executorClass = sAvailableExecutors.getLast();
        } else {
            try {
                executorClass = Class.forName("com.lorretor.android.volley.VolleyExecutor");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (executorClass != null) {
            try {
                // newInstance requires an accessible no-argument constructor.
                return (RequestExecutor) executorClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void logRequest(Request request, String symbol, String extra) {
        String requestURL = Util.formatURL(request.getUrl().toString(), request.getRequestParams());
        // mMethod is logged as "null" when the URL had no method prefix.
        Log.i("DataRequest", "=== " + symbol + " " + mMethod + " " + requestURL + " " + extra);
    }
}
