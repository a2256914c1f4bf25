package com.jallafen.android.common.interfaces;

public interface OnValueChangedListener {
    /**
     * valueType is TimerView.VALUE_TYPE_TIME or VALUE_TYPE_TIME_SET.
     */
    void onValueChanged(long value, String valueType);
}
