package com.lorretor.android.network;

/**
 * Turns the raw reply into the object handed to a RequestCallback and holds it. The executor
 * calls processResponse for every reply that arrives, 2xx or not; after a transport failure the
 * status stays 0. An exception thrown for a 2xx reply makes the request fail.
 */
public interface RequestResponse {
    void processResponse(int statusCode, String body) throws Exception;

    Object getResponse();

    String getResponseString();

    int getStatusCode();
}
