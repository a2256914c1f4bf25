/*
 * Wraps a HourMinuteSecondView in an AlertDialog whose two buttons both report to this dialog's
 * own onClick; only the positive one reaches the listener, which then reads the chosen values from
 * the view itself.
 */
package com.jallafen.android.common.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jallafen.android.common.R;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;

/**
 * Asks for a duration in hours, minutes and seconds; Set hands the picker to the listener.
 */
public class HourMinuteSecondPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnTimeSetListener {
        void onTimeSet(HourMinuteSecondView view);
    }

    private final HourMinuteSecondView mView;
    private final OnTimeSetListener mListener;

    public HourMinuteSecondPickerDialog(Context context, OnTimeSetListener listener) {
        super(context);
        mListener = listener;
        mView = new HourMinuteSecondView(context);
        setView(mView);
        // Both buttons use this object as their listener, and onClick tells them apart by which.
        setButton(BUTTON_POSITIVE, context.getString(R.string.set), this);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
    }

    public void setTotalTimeMillis(long millis) {
        mView.setTotalTimeMillis(millis);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel, or Set with no listener, does nothing here; the dialog still closes after either
        // button.
        if (which == BUTTON_POSITIVE && mListener != null) {
            mView.clearFocus();
            mListener.onTimeSet(mView);
        }
    }
}
