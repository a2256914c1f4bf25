package com.jallafen.android.common.calendar;

import org.joda.time.DateTime;

/**
 * A view of calendar days that can highlight one selected day.
 */
public interface ISelectView {
    /**
     * Highlights {@code day} if this view shows it and clears any other highlight.
     *
     * @return whether a highlight changed
     */
    public boolean setSelectDay(DateTime day);
}
