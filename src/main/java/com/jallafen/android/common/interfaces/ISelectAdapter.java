/*
 * Lets a caller ask an adapter to select a given day.
 */
package com.jallafen.android.common.interfaces;

import org.joda.time.DateTime;

public interface ISelectAdapter {
    boolean setSelectDay(DateTime day);
}
