package com.lorretor.android.network;

import com.lorretor.android.network.executor.RequestExecutor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP call as handed to an executor: method code (0 GET, 1 POST, 2 PUT, 3 DELETE), URL,
 * params, headers, body or parts, content type and timeout, plus the preprocessor and callback
 * that receive the reply. Params go in the query string, except for a POST or PUT without a
 * body, where they are sent as form fields (multipart once a file part is added).
 */
public class Request {
    private RequestExecutor mExecutor;
    private RequestResponse mPreprocessor;
    private RequestCallback mCallback;
    private RequestTimerCallback mTimerCallback;
    private String mContentType;
    private int mTimeOut;
    private String mUrl;
    private String mBody;
    private int mMethodType;
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private final Map<String, String> mFileParts = new LinkedHashMap<String, String>();

    public void setExecutor(RequestExecutor executor) {
        mExecutor = executor;
    }

    public void setPreprocessor(RequestResponse preprocessor) {
        mPreprocessor = preprocessor;
    }

    public RequestResponse getPreprocessor() {
        return mPreprocessor;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public String getContentType() {
        return mContentType;
    }

    /**
     * In milliseconds; 0 leaves the executor's default.
     */
    public void setTimeOut(int timeOut) {
        mTimeOut = timeOut;
    }

    public int getTimeOut() {
        return mTimeOut;
    }

    public Request addParams(Map<String, String> params) {
        mParams.putAll(params);
        return this;
    }

    public Map<String, String> getRequestParams() {
        return mParams;
    }

    public Request addHeader(Map<String, String> headers) {
        mHeaders.putAll(headers);
        return this;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    /**
     * A form field, sent with the params.
     */
    public void addPart(String key, String value) {
        mParams.put(key, value);
    }

    /**
     * With isFile, value is the path of a file sent as a multipart file field; otherwise a form
     * field.
     */
    public void addPart(String name, String value, boolean isFile) {
        if (isFile) {
            mFileParts.put(name, value);
        } else {
            addPart(name, value);
        }
    }

    public Map<String, String> getFileParts() {
        return mFileParts;
    }

    public Request setUrl(String url) {
        mUrl = url;
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    public Request withBody(String body) {
        mBody = body;
        return this;
    }

    public String getBody() {
        return mBody;
    }

    public Request setTimerCallback(RequestTimerCallback timerCallback) {
        mTimerCallback = timerCallback;
        return this;
    }

    public Request setCallback(RequestCallback callback) {
        mCallback = callback;
        return this;
    }

    public RequestCallback getCallback() {
        return mCallback;
    }

    public Request setMethodType(int methodType) {
        mMethodType = methodType;
        return this;
    }

    public int getMethodType() {
        return mMethodType;
    }

    public void execute() {
        mExecutor.execute(this);
    }
}
