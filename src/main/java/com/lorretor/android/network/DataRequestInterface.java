/*
 * Declares how a request is built and sent: setters gather URL, params, headers, body, content
 * type, authorisation, executor and a RequestResponse preprocessor, then get, post, put, delete or
 * an execute form sends it and reports to a RequestCallback. Only the setters that return
 * DataRequestInterface can be chained.
 */
package com.lorretor.android.network;

import com.lorretor.android.network.authorization.Authorization;
import com.lorretor.android.network.executor.RequestExecutor;

import java.util.Map;

/**
 * A request described by URL, params, headers and body, then sent by one of the execute forms.
 * Method codes are 0 GET, 1 POST, 2 PUT and 3 DELETE.
 */
public interface DataRequestInterface {
    void addParam(String key, String value);

    void addParams(Map<String, String> params);

    DataRequestInterface addHeader(String key, String value);

    void addHeaders(Map<String, String> headers);

    void withBody(String body);

    String getBody();

    String getBaseURL();

    String getURL();

    DataRequestInterface setUrl(String url);

    void setSlowConnectionCallback(RequestTimerCallback slowConnectionCallback);

    /**
     * The RequestResponse given here turns the raw reply into the object the callback receives.
     */
    DataRequestInterface addPreprocessor(RequestResponse response);

    DataRequestInterface setExecutor(RequestExecutor executor);

    DataRequestInterface setAuthorization(Authorization auth);

    DataRequestInterface setContentType(String contentType);

    /**
     * Exposes the underlying Request that is handed to the executor.
     */
    Request getRequest();

    void get(RequestCallback callback);

    void post(RequestCallback callback);

    void post(RequestCallback callback, String body);

    void put(RequestCallback callback, String body);

    void delete(RequestCallback callback);

    void execute(RequestCallback callback, String body, int method);

    /**
     * NullRequest overrides only this form, so a NULL_REQUEST sends nothing through it.
     */
    void execute(RequestCallback callback, RequestTimerCallback timerCallback, String body, int method);

    void execute(RequestCallback callback);

    int getMethod();

    boolean isIncognito();

    void setIsIncognito(boolean incognito);
}
