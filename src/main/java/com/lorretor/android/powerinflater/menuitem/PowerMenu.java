package com.lorretor.android.powerinflater.menuitem;

import android.content.Context;
import android.view.Menu;

import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Menu binding for targets that do not inflate through PowerInflater, such as an activity's
 * options menu.
 */
public class PowerMenu {

    /** Same as {@link PowerInflater#setNativeOnMenuItemClicks}. */
    public static void setOnMenuItemClicks(Object target, Context context, Menu menu) {
        PowerInflater.setNativeOnMenuItemClicks(target, context, menu);
    }
}
