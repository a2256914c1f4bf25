package com.lorretor.android.activities;

/**
 * A screen that may consume the back press. The activity asks only handlers that are visible.
 */
public interface BackstackHandler {
    boolean isVisible();

    boolean onBackPressed();
}
