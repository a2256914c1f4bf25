package com.lorretor.android.network;

/**
 * Receives the outcome of a request on the main thread: error is null on a 2xx reply whose body
 * the preprocessor accepted; otherwise it holds the failure, and response still holds the
 * status and body of any reply that arrived.
 */
public interface RequestCallback {
    void done(RequestResponse response, Throwable error, String url);
}
