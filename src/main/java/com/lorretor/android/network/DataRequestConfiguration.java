package com.lorretor.android.network;

import com.lorretor.android.network.authorization.Authorization;

/**
 * Settings every DataRequest reads (DataRequest.setConfig). The defaults change nothing: no base
 * URL (DataRequest then uses API_BASE_URL), no header authorisation and a timeout of 0, which
 * keeps each request's own timeout.
 */
public class DataRequestConfiguration {
    protected String mBaseURL;
    protected Authorization mHeaderAuthorization;
    protected int mTimeout;

    public String getBaseURL() {
        return mBaseURL;
    }

    public Authorization getHeaderAuthorization() {
        return mHeaderAuthorization;
    }

    public int getTimeout() {
        return mTimeout;
    }
}
