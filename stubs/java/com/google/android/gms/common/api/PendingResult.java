// Stand-in for Google Play services (com.google.android.gms.common.api), as Tag Manager uses it:
// the result is there at once.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    /**
     * Calls back at once with the result.
     */
    public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
        callback.onResult(mResult);
    }
}
