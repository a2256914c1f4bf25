package com.lorretor.android.network;

import com.lorretor.android.network.executor.RequestExecutor;

/**
 * A request that sends nothing (DataRequest.NULL_REQUEST). It is built while DataRequest loads,
 * so it takes no executor rather than loading one by name.
 */
public class NullRequest extends DataRequest {
    public NullRequest() {
        super((RequestExecutor) null);
    }

    @Override
    public void execute(RequestCallback callback, RequestTimerCallback timerCallback, String body, int method) {
    }
}
