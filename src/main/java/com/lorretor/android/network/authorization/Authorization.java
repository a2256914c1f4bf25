package com.lorretor.android.network.authorization;

import com.lorretor.android.network.Request;

/**
 * Adds credentials (usually headers) to a request.
 */
public interface Authorization {
    void authorize(Request request);
}
