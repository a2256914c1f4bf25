package com.jallafen.android.common.responses;

import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.network.RequestResponse;

/**
 * Hands a request's outcome on as the parsed reply (a JSONObject or JSONArray from the
 * preprocessor), or as a failure with the reply's text (the error's message when no reply came);
 * a 401 goes to onAuthFailure.
 */
public abstract class AppRequestCallback<T> implements RequestCallback {

    public abstract void onResponse(T response);

    public void onFailure(Throwable error, String message) {
    }

    public void onAuthFailure(Throwable error, String message) {
    }

    @Override
    public void done(RequestResponse response, Throwable error, String url) {
        if (error == null) {
            onResponse(response == null ? null : (T) response.getResponse());
            return;
        }

        String message = response == null || response.getResponseString() == null ? error.getMessage() : response.getResponseString();

        if (response != null && response.getStatusCode() == 401) {
            onAuthFailure(error, message);
        } else {
            onFailure(error, message);
        }
    }
}
