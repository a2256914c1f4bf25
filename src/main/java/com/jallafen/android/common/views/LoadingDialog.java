/*
 * Builds its Dialog lazily on the first show, with no title and not cancelable, and reuses it
 * afterwards. All timing goes through one main-looper Handler and one close runnable. show and
 * dismiss each first remove any pending close. show schedules a close after the time-out when it
 * is positive. dismiss with a final message hides the spinner, shows that message and schedules
 * the close a second later. Setters return this for chaining and take effect on the next show or
 * dismiss.
 */
package com.jallafen.android.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * A spinner with a message, shown while a request runs. dismiss shows the final message (if set)
 * for a moment before closing; the dialog also closes by itself once the time-out passes.
 */
public class LoadingDialog {
    /**
     * How long the final message stays on screen before the close runnable runs.
     */
    private static final int FINAL_MESSAGE_MILLIS = 1000;

    private final Context mContext;
    /**
     * Main looper, so the close runnable runs on the UI thread whichever thread created this
     * object.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Dialog mDialog;

    @PIView
    private ProgressBar loadingProgressBar;
    @PIView
    private TextView loadingMessageView;

    private String mMessage;
    private String mFinalMessage;
    private int mTimeOut;

    /**
     * Shared by the time-out and the final-message delay, so one removeCallbacks cancels either.
     * It checks isShowing because the dialog may already have been closed.
     */
    private final Runnable mCloseRunnable = new Runnable() {
        @Override
        public void run() {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    };

    public LoadingDialog(Context context) {
        mContext = context;
    }

    public LoadingDialog setMessage(String message) {
        mMessage = message;
        return this;
    }

    public LoadingDialog setFinalMessage(String finalMessage) {
        mFinalMessage = finalMessage;
        return this;
    }

    /**
     * Milliseconds; 0 keeps the dialog until dismiss.
     */
    public LoadingDialog setTimeOut(int timeOut) {
        mTimeOut = timeOut;
        return this;
    }

    public void show() {
        // Cancels a close left over from an earlier show or dismiss, so it cannot cut this new
        // showing short.
        mHandler.removeCallbacks(mCloseRunnable);
        if (mDialog == null) {
            mDialog = new Dialog(mContext);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setCancelable(false);
            // PowerInflater binds the progress bar and message fields on this object. They stay
            // null until this first show, which is why dismiss returns early when mDialog is null.
            mDialog.setContentView(PowerInflater.inflate(this, mContext, R.layout.view_loading_dialog));
        }
        // Reset because an earlier dismiss with a final message hid the spinner.
        loadingProgressBar.setVisibility(View.VISIBLE);
        loadingMessageView.setText(mMessage);
        mDialog.show();

        if (mTimeOut > 0) {
            mHandler.postDelayed(mCloseRunnable, mTimeOut);
        }
    }

    public void dismiss() {
        mHandler.removeCallbacks(mCloseRunnable);
        // Nothing to do before the first show or after the dialog has closed. A second dismiss
        // while the final message is showing passes this check and restarts the one-second delay.
        if (mDialog == null || !mDialog.isShowing()) {
            return;
        }
        if (mFinalMessage == null) {
            mDialog.dismiss();
            return;
        }
        // For example, with a final message set, the spinner goes away, the text changes, and the
        // dialog closes 1000 ms later, unless show is called first and removes the pending close.
        loadingProgressBar.setVisibility(View.GONE);
        loadingMessageView.setText(mFinalMessage);
        mHandler.postDelayed(mCloseRunnable, FINAL_MESSAGE_MILLIS);
    }
}
