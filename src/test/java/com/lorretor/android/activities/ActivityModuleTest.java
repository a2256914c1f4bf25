/*
 * Tests activity modules run through FuzzModuleHandler. The activity helper builds a
 * FragmentActivity with a ContentView container, registers one module and calls the handler's
 * onCreate. The first test uses it to show the drawer module loading the fragment named in the
 * intent, except when a saved state is given. The other tests check that the handler passes calls
 * to its modules in registration order, and that one listener on a DialogModule question learns
 * which button was pressed.
 */
package com.lorretor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.lorretor.android.dialogs.DialogModule;
import com.lorretor.android.drawerlayout.DrawerLayoutModule;
import com.lorretor.android.drawerlayout.R;
import com.lorretor.android.module.FuzzModuleHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityModuleTest {
    /**
     * Public and static with a default constructor, because the intent names it only by class
     * name.
     */
    public static class Probe extends Fragment {
    }

    /**
     * Records callback arguments in the order they arrive. JUnit makes a new test instance for
     * each test, so each test starts with an empty list.
     */
    private final List<Object> calls = new ArrayList<Object>();

    /** An activity holding a ContentView, and a drawer module that does not inflate drawer_layout over it. */
    private FragmentActivity activity(Intent intent, ActivityModule module, Bundle savedState) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        FrameLayout content = new FrameLayout(activity);
        // The loaded fragment is expected to sit in this container, as the id check in the first
        // test shows.
        content.setId(R.id.ContentView);
        activity.setContentView(content);
        module.setMainLayout(0);
        FuzzModuleHandler.createInstance().registerModule(module).onCreate(activity, savedState);
        // Runs the fragment transaction that onCreate committed, so findFragmentByTag can see the
        // fragment straight away.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity;
    }

    @Test
    public void intentFragmentIsLoadedTaggedWithItsExtrasUnlessRestored() {
        Bundle extras = new Bundle();
        extras.putString("Url", "http://127.0.0.1:8765/x");
        Intent intent = new Intent().putExtra("fragment_load", Probe.class.getName())
                .putExtra("$tag", "probe").putExtra("fragment_extras", extras);
        Fragment loaded = activity(intent, new DrawerLayoutModule(), null).getSupportFragmentManager().findFragmentByTag("probe");
        assertEquals(Probe.class, loaded.getClass());
        assertEquals(R.id.ContentView, loaded.getId());
        assertEquals("http://127.0.0.1:8765/x", loaded.getArguments().getString("Url"));

        // A restored activity keeps the fragments the system gives back.
        assertNull(activity(intent, new DrawerLayoutModule(), new Bundle()).getSupportFragmentManager().findFragmentByTag("probe"));
    }

    @Test
    public void handlerForwardsToEveryModuleInOrder() {
        FuzzModuleHandler handler = FuzzModuleHandler.createInstance();
        for (final String name : new String[] {"a", "b"}) {
            handler.registerModule(new ActivityModule() {
                @Override
                public void onTrimMemory(int level) {
                    calls.add(name + level);
                }
            });
        }
        handler.onTrimMemory(5);
        handler.onTrimMemory(10);
        assertEquals(Arrays.asList("a5", "b5", "a10", "b10"), calls);
    }

    @Test
    public void singleListenerQuestionTellsTheButtonsApart() {
        DialogModule dialogs = new DialogModule();
        activity(new Intent(), dialogs, null);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                calls.add(which);
            }
        };
        dialogs.makeQuestion("m", "t", "yes", "no", listener).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialogs.makeQuestion("m", "t", "yes", "no", listener).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Dialog button clicks reach the listener through a message on the main looper, so that
        // message must be run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.<Object>asList(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), calls);
    }
}
