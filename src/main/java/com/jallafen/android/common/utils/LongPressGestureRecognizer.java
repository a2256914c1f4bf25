/*
 * Turns a held touch into repeated callbacks. A touch down starts an 800 ms timer on a Handler.
 * Each firing passes the touched view to the delegate and reschedules itself with shorter delays.
 * Lifting or cancelling clears the view and the count and stops the timer.
 */
package com.jallafen.android.common.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class LongPressGestureRecognizer implements View.OnTouchListener {
    /**
     * Created with no arguments, so it posts to the Looper of the constructing thread.
     */
    private final Handler handler = new Handler();
    /**
     * Held weakly, so the recognizer does not keep the delegate alive; a collected delegate is
     * skipped.
     */
    private WeakReference<LongPressDelegate> delegateRef;
    private View view;
    private final Runnable timerCallback = new Runnable() {
        @Override
        public void run() {
           handleTouch();
        }
    };
    private Integer timerIncrementCount = 0;

    public LongPressGestureRecognizer(LongPressDelegate delegate) {
        delegateRef = new WeakReference<>(delegate);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view = v;
            handler.removeCallbacks(timerCallback); //just in case
            handler.postDelayed(timerCallback, 800);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            view = null;
            timerIncrementCount = 0;
            handler.removeCallbacks(timerCallback);
        }
        // Returning false leaves the touch unconsumed, so the view's own handling still runs.
        return false;
    }

    private void handleTouch() {
        notifyDelegate();

        // acceleration
        Integer nextTime = 0;
        // Counting from touch down, callbacks fire at 800, 1600 and 2400 ms, then every 400 ms up
        // to 4800 ms, then every 100 ms.
        if (timerIncrementCount >= 8) {
            nextTime = 100;

        } else if (timerIncrementCount >= 2) {
            nextTime = 400;
        } else {
            nextTime = 800;
        }

        timerIncrementCount++;
        handler.postDelayed(timerCallback, nextTime);
    }

    private void notifyDelegate() {
        if (delegateRef == null) {
            return;
        }
        LongPressDelegate delegate = delegateRef.get();
        if (delegate == null) {
            return;
        }
        delegate.onButtonLongPress(view);
    }

    public interface LongPressDelegate {
         public void onButtonLongPress(View view);
    }
}
