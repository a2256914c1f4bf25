// Stand-in for the ActiveAndroid ORM fork (com.activeandroid): a small replacement over android.database.sqlite.
package com.activeandroid.runtime;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the queued requests one after another, first in first out, on one background thread. A
 * request that throws is logged and skipped.
 */
public class DBRequestQueue {
    private static final String TAG = "DBRequestQueue";

    private final LinkedBlockingQueue<DBRequest> mRequests = new LinkedBlockingQueue<>();
    private Thread mThread;

    public void add(DBRequest request) {
        mRequests.add(request);
        start();
    }

    /**
     * Starts the thread unless it is running.
     */
    public synchronized void start() {
        if (mThread != null && mThread.isAlive()) {
            return;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    DBRequest request;
                    try {
                        request = mRequests.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    try {
                        request.run();
                    } catch (Throwable t) {
                        Log.e(TAG, "request failed", t);
                    }
                }
            }
        }, TAG);
        mThread.setDaemon(true);
        mThread.start();
    }
}
