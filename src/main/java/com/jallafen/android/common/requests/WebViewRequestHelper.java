package com.jallafen.android.common.requests;

import android.os.Bundle;

/**
 * Arguments of a WebFragment: a page of the web site, or any URL.
 */
public enum WebViewRequestHelper {

    DEFAULT(""),

    // the user's activity feed
    ACTIVITY("activity");

    private final String mPath;

    WebViewRequestHelper(String path) {
        mPath = path;
    }

    /**
     * Opens this constant's page of the web site.
     */
    public Bundle getIntent() {
        return getIntent(RequestHelper.WEB_BASE_URL + "/" + mPath);
    }

    public Bundle getIntent(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("Url", url);
        return bundle;
    }
}
