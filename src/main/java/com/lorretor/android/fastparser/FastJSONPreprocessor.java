package com.lorretor.android.fastparser;

import com.alibaba.fastjson.JSON;
import com.lorretor.android.network.RequestResponse;

/**
 * Parses a reply body with fastjson into a JSONObject or JSONArray; an empty body gives null. The
 * raw text and status are kept even when the body is not JSON. One instance per request.
 */
public class FastJSONPreprocessor implements RequestResponse {
    private int mStatusCode;
    private String mResponseString;
    private Object mResponse;

    @Override
    public void processResponse(int statusCode, String body) throws Exception {
        mStatusCode = statusCode;
        mResponseString = body;
        mResponse = JSON.parse(body);
    }

    @Override
    public Object getResponse() {
        return mResponse;
    }

    @Override
    public String getResponseString() {
        return mResponseString;
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }
}
