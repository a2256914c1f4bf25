/*
 * Fetches the URL with a new OkHttpClient on a new thread for each call and streams the body into
 * a file. onStartDownloading runs synchronously on the calling thread before that thread starts.
 * After that, either onPDFReceived or onErrorReceived is posted to the main looper.
 */
package com.jallafen.android.common.pdf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads a PDF into the app's cache dir, off the main thread; the listener hears back on the
 * main thread.
 */
public class PDFHttpDownloader {

    /**
     * Only onStartDownloading can run off the main thread; it runs on whichever thread calls
     * DownloadPdf.
     */
    public interface PDFListener {
        void onStartDownloading();

        void onPDFReceived(String pdfPath);

        void onErrorReceived(Throwable error);
    }

    /**
     * Saves url as name + ".pdf"; a status other than 2xx is an error.
     */
    public void DownloadPdf(final Context ctx, final String url, final String name, final PDFListener listener) {
        listener.onStartDownloading();

        // The handler is created on the calling thread but bound to the main looper, so posts from
        // the worker thread land on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = new File(ctx.getCacheDir(), name + ".pdf");
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("PDF download failed: HTTP " + response.code());
                        }
                        BufferedSink sink = Okio.buffer(Okio.sink(file));
                        sink.writeAll(response.body().source());
                        sink.close();
                    } finally {
                        // The response is closed even when the status check or the copy throws,
                        // and the exception still reaches the catch below.
                        response.close();
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPDFReceived(file.getAbsolutePath());
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onErrorReceived(e);
                        }
                    });
                }
            }
        }).start();
    }
}
