package com.lorretor.android.network.executor;

import com.lorretor.android.network.Request;

/**
 * Sends a Request asynchronously and reports through the request's callback.
 */
public interface RequestExecutor {
    void execute(Request request);
}
