/*
 * Exercises PowerInflater, PowerMenu and Bundler on a single screen object. Inflating the layout
 * binds the @PIView fields, including those of the base class, and wires the clearAll click
 * handler. It also runs setupScrollView once listView is bound. The menu step binds handlers to
 * items by id, and Bundler fills @PIArg fields from a Bundle. nullOutViews then clears the view
 * fields again.
 */
package com.lorretor.android.powerinflater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.jallafen.android.common.R;
import com.jallafen.android.common.views.dialogviews.WorkoutTimePicker;
import com.lorretor.android.powerinflater.bundle.Bundler;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PowerInflaterTest {
    /** Stands for a fragment's base class: its members are bound too. */
    static class BaseScreen {
        /**
         * No id is given here; the test finds the field bound to R.id.listView, which matches the
         * field's name.
         */
        @PIView ListView listView;
        int clears;

        @PIMethod
        private void onClickClearAll() { clears++; }
    }

    static class TagScreen extends BaseScreen {
        /**
         * An id is given here, so the field name does not need to match it.
         */
        @PIView(id = R.id.scrollView) HorizontalScrollView strip;
        ListView listSeenBySetup;
        int dones;
        MenuItem deleted;
        @PIArg(argName = "photo") String path;
        /**
         * Keeps true while the Bundle has no isProgress key, and takes the stored value once one
         * is put.
         */
        @PIArg boolean isProgress = true;
        @PIArg(required = true, nonNull = true) Long userId = 7L;

        @PIMenuMethod
        private void setupScrollView(HorizontalScrollView scrollView) { listSeenBySetup = listView; }

        @PIMenuMethod
        private void onMenuItemClickDone() { dones++; }

        @PIMethod
        private void onMenuItemClickDelete(MenuItem item) { deleted = item; }
    }

    @Test
    public void bindsViewsMethodsMenuHandlersAndArguments() {
        Context context = RuntimeEnvironment.getApplication();
        // The app's picker finds its pickers by field name, or its constructor throws.
        WorkoutTimePicker picker = new WorkoutTimePicker(context, null);
        assertEquals(12, ((NumberPicker) picker.findViewById(R.id.hourPicker)).getMaxValue());

        TagScreen screen = new TagScreen();
        View root = PowerInflater.inflate(screen, context, R.layout.fragment_tag_users);
        assertSame(root.findViewById(R.id.listView), screen.listView);
        assertSame(root.findViewById(R.id.scrollView), screen.strip);
        // The two are equal only if setupScrollView ran after listView was bound.
        assertSame(screen.listView, screen.listSeenBySetup);
        root.findViewById(R.id.clearAll).performClick();
        assertEquals(1, screen.clears);

        RoboMenu menu = new RoboMenu(context);
        menu.add(0, R.id.done, 0, "Done");
        RoboMenuItem delete = (RoboMenuItem) menu.add(0, R.id.delete, 0, "Delete");
        // Two items share R.id.done. Clicking only the second one still reaches
        // onMenuItemClickDone, as the count of 1 shows.
        RoboMenuItem secondDone = (RoboMenuItem) menu.add(0, R.id.done, 0, "Done too");
        PowerMenu.setOnMenuItemClicks(screen, context, menu);
        secondDone.click();
        delete.click();
        assertEquals(1, screen.dones);
        assertSame(delete, screen.deleted);

        Bundle args = new Bundle();
        // Stored under photo, the argName, and not under the field name path.
        args.putString("photo", "/tmp/p.jpg");
        Bundler.loadBundle(screen, args);
        assertEquals("/tmp/p.jpg", screen.path);
        assertTrue(screen.isProgress);
        // userId is absent from the Bundle, so it keeps its initial value of 7.
        assertEquals(Long.valueOf(7), screen.userId);
        args.putBoolean("isProgress", false);
        Bundler.loadBundle(screen, args);
        assertFalse(screen.isProgress);

        PowerInflater.nullOutViews(screen);
        // The base-class view field is cleared too.
        assertNull(screen.listView);
        assertNull(screen.strip);
    }
}
