/*
 * Builds each DataRequestInterface as a new DataRequest for the given URL and executor.
 */
package com.lorretor.android.network;

import com.lorretor.android.network.executor.RequestExecutor;

public class DataRequestFactory {
    public static DataRequestInterface newDataRequest(String url, RequestExecutor executor) {
        return new DataRequest(url, executor);
    }
}
