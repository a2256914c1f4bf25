/*
 * Hosts the drawer-based main screen and picks the first content fragment from the launch intent.
 * A notification intent is tried first and a deep link second. The deep-link handler writes the
 * fragment class, tag and extras onto the intent, and if neither handler applies, the dashboard is
 * written instead. The intent extras are set before super.onCreate and the module handler's
 * onCreate run. Lifecycle callbacks are forwarded to a module handler holding the dialog and
 * drawer modules. onNewIntent reuses the same two handlers to swap the content while the activity
 * is already running.
 */
package com.jallafen.android.common.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.activeandroid.manager.DBManagerRuntime;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.fragments.MenuFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.plans.PlanFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.push.PushUtils;
import com.jallafen.android.common.receivers.NetworkReceiver;
import com.jallafen.android.common.responses.NotificationResponseHelper;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.lorretor.android.activities.BackstackHandler;
import com.lorretor.android.dialogs.DialogModule;
import com.lorretor.android.drawerlayout.DrawerLayoutModule;
import com.lorretor.android.module.FuzzModuleHandler;
import com.lorretor.android.util.ClassUtil;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widget.PressStateButton;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.simonvt.messagebar.MessageBar;

public class MainActivity extends FragmentActivity implements DrawerLayout.DrawerListener {
    private DrawerLayoutModule mDrawerLayoutModule;
    private DrawerLayout mDrawerLayout;
    private DialogModule mDialogModule;
    private FuzzModuleHandler mModuleHandler;
    private PressStateButton appButton;
    /**
     * Set and cleared by the drawer open and close callbacks; read through isDrawerOpen.
     */
    private boolean isOpen = false;
    private MessageBar mMessageBar;
    /**
     * Used only to post the delayed display of the notifications list in onCreate.
     */
    private Handler mHander = new Handler();

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);

        Boolean didHandleIntent = handleNotificationIntent(intent);
        if (!didHandleIntent)
            didHandleIntent = handleDeepLinkIntent(intent);

        // Content is swapped only when an intent was handled and the menu fragment already exists.
        if (didHandleIntent && getMenuFragment() != null)
        {
            String fragClass = intent.getStringExtra("fragment_load");
            String tag = intent.getStringExtra("$tag");
            Bundle extras = intent.getBundleExtra("fragment_extras");
            try {
                // The whole back stack is popped first, so the new fragment replaces every screen
                // instead of stacking on an older one.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getDrawerLayoutModule().onResume(this);
                // Any exception here, such as an unknown class name, is swallowed; the back stack
                // has already been cleared by then.
                getDrawerLayoutModule().replaceFragment(Class.forName(fragClass), extras, true, com.jallafen.android.common.R.id.ContentView, tag);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called first, before super.onCreate restores any fragments.
        DBManagerRuntime.restartManagers();

        Intent intent = getIntent();

        // The menu fragment's class and tag go on the intent at every launch, whichever content
        // fragment is chosen.
        intent.putExtra("menu_fragment_load", ClassUtil.getPackageClassName(MenuFragment.class));
        intent.putExtra("menu_fragment_tag", getString(R.string.tag_menu));

        Boolean didHandleIntent = handleNotificationIntent(intent);
        if (!didHandleIntent)
            didHandleIntent = handleDeepLinkIntent(intent);

        // Fallback when neither a notification nor a deep link was handled: the dashboard becomes
        // the first content.
        if (!didHandleIntent)
        {
            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(DashboardParentFragment.class));
            intent.putExtra("$tag", getString(R.string.tag_dashboard));
        }
        intent.putExtra("intent_drawer_id", com.jallafen.android.common.R.id.drawer_layout);
        intent.putExtra("intent_drawer_icon_id", com.jallafen.android.common.R.drawable.ic_menu);

        // Create the ModuleHandler
        mModuleHandler = FuzzModuleHandler.createInstance()
                .registerModule(mDialogModule = new DialogModule())
                .registerModule(mDrawerLayoutModule = new DrawerLayoutModule());
        // super.onCreate runs only after the intent extras and both modules are in place, and the
        // module handler's onCreate follows it.
        super.onCreate(savedInstanceState);
        mModuleHandler.onCreate(this, savedInstanceState);

        mDrawerLayout = ((DrawerLayout) findViewById(com.jallafen.android.common.R.id.drawer_layout));
        appButton = (PressStateButton) findViewById(R.id.appButton);
        appButton.setFontName(getResources().getString(R.string.font_roboto_regular), android.graphics.Typeface.BOLD);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getDrawerLayoutModule().getToggle().setDrawerIndicatorEnabled(true);

        // Paired with unregisterReceiver in onDestroy, so the shared receiver gets connectivity
        // broadcasts only while this activity exists.
        registerReceiver(NetworkReceiver.getSharedReceiver(),
                new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        mMessageBar = new MessageBar(this);

        PushUtils.checkPushRegistration();

        // With this extra, the drawer opens at once and the notifications list is shown 500 ms
        // later. The menu fragment is looked up only when that delay ends, and the step is skipped
        // if it is still absent.
        if (intent.hasExtra("ShowNotification")) {
            getDrawerLayout().openDrawer(Gravity.LEFT);
            getDrawerLayoutModule().getToggle().onDrawerOpened(null);
            mHander.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MenuFragment menuFragment = getMenuFragment();
                    if (menuFragment != null)
                        menuFragment.showNotificationsList();
                }
            }, 500);
        }

        TagManager tm = TagManager.getInstance(this);
        tm.setVerboseLoggingEnabled(true);
        // Loads the Tag Manager container, with the bundled raw resource as the default; the
        // result callback waits up to 2 seconds.
        PendingResult<ContainerHolder> pendingResult = tm.loadContainerPreferNonDefault("GTM-XXXXXXX",
                R.raw.gtm_default);
        pendingResult.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                containerHolder.getContainer();
            }
        }, 2, TimeUnit.SECONDS);

        // A workout form left in progress is offered for resuming. Yes opens LogWorkoutFragment
        // with that form, and after either answer the cache is erased so the question is not asked
        // again.
        final UserWorkoutFormObject workoutForm = InProgressWorkoutFormCache.getSharedInstance().getData();
        if(workoutForm != null){
            getDialogModule().makeQuestion(getString(R.string.saved_workout_message),
                    getString(R.string.saved_workout_title), getString(R.string.yes),
                    getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                final Bundle bundle = new Bundle();
                                bundle.putSerializable("workoutForm", workoutForm);
                                mDrawerLayoutModule.replaceFragment(LogWorkoutFragment.class, bundle, true,
                                        R.id.ContentView, getString(R.string.tag_log_workout));
                            }
                            InProgressWorkoutFormCache.getSharedInstance().erase();
                        }
                    });
        }

    }

    /**
     * Returns false and leaves the intent untouched when there is no notificationUrl extra;
     * otherwise the helper's result decides.
     */
    private Boolean handleNotificationIntent(Intent intent)
    {
        if (intent.hasExtra("notificationUrl"))
            return NotificationResponseHelper.applyNotificationIntent(intent);
        else
            return false;
    }

    /**
     * Maps a VIEW intent's URL path to a content fragment and stores the choice on the intent as
     * fragment_load, $tag and fragment_extras. A non-VIEW intent, a null data string, a string
     * java.net.URL can't parse (for example one with an unknown scheme) and an unmatched path all
     * return false and leave the intent unchanged.
     */
    private Boolean handleDeepLinkIntent(Intent intent) {
        String action = intent.getAction();
        String dataString = intent.getDataString();
        if (android.content.Intent.ACTION_VIEW.equals(action) && dataString != null) {
            URL url;
            try {
                url = new URL(dataString);
            } catch (Exception err) {
                return false;
            }

            Bundle deepLinkBundle = new Bundle();
            String fragClass = "";
            String tag = "";

            boolean handled = true;

            // Group links open in WebFragment with the full URL; the URL is appended to the tag,
            // so each group page gets its own tag.
            if (url.getPath().startsWith("/groups/")) {
                fragClass = ClassUtil.getPackageClassName(WebFragment.class);
                deepLinkBundle.putString("Url", url.toString());
                deepLinkBundle.putBoolean("ShowBack", true);
                tag = Application.getResourceString(R.string.tag_web) + url;
            }
            else if (url.getPath().startsWith("/exercises/")) {
                fragClass = ClassUtil.getPackageClassName(ExerciseFragment.class);
                deepLinkBundle.putString("exerciseSlug", getLastPathComponentFromUrl(url.toString()));
                tag = Application.getResourceString(R.string.tag_exercise);
            }
            else if (url.getPath().startsWith("/workout-plans/")) {
                fragClass = ClassUtil.getPackageClassName(PlanFragment.class);
                // The last path component is passed as it is, whether it is an id or a slug.
                deepLinkBundle.putString("planIdOrSlug", getLastPathComponentFromUrl(url.toString()));
                tag = Application.getResourceString(R.string.tag_plan);
            }
            else
                handled = false;

            if (handled)
            {
                intent.putExtra("fragment_load", fragClass);
                intent.putExtra("$tag", tag);
                intent.putExtra("fragment_extras", deepLinkBundle);
            }
            return handled;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Each visible fragment that implements BackstackHandler gets the first chance at the
        // press, and the first one that returns true consumes it.
        for (WeakReference<DrawerLayoutModule.ActionBarListener> listenerRef : mDrawerLayoutModule.getCurrentFragments()) {
            DrawerLayoutModule.ActionBarListener listener = listenerRef.get();
            if (listener != null && listener instanceof BackstackHandler) {
                BackstackHandler backstackHandler = (BackstackHandler) listener;
                if (backstackHandler.isVisible() && backstackHandler.onBackPressed())
                    return;
            }
        }
        // When the back stack has entries, the normal pop applies.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            super.onBackPressed();
        else {
            // With an empty back stack, Back does the default action if the dashboard is visible,
            // which finishes the activity. On any other root screen it clears the stack and
            // returns to the dashboard instead.
            DashboardParentFragment fragment = (DashboardParentFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.tag_dashboard));
            if(fragment != null && fragment.isVisible()){
                super.onBackPressed();
                return;
            }
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mDrawerLayoutModule.replaceFragment(DashboardParentFragment.class, null, false, R.id.ContentView, getString(R.string.tag_dashboard));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        menu.clear();
        mModuleHandler.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Home first goes to the drawer module; if the module does not consume it, Home acts like
        // Back.
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayoutModule.onOptionsItemSelected(item)) {
                return true;
            }
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mModuleHandler.onPostCreate(savedInstanceState);
        // Syncing here, after the state has been restored, keeps the drawer indicator in line with
        // whether the drawer is open.
        mDrawerLayoutModule.getToggle().syncState();
    }

    // [FUZZ MODULE]
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // Each of these lifecycle callbacks calls super first and then forwards to the module
        // handler.
        super.onRestoreInstanceState(inState);
        mModuleHandler.onRestoreInstanceState(inState);
    }

    // [FUZZ MODULE]
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mModuleHandler.onSaveInstanceState(outState);
    }

    // [FUZZ MODULE]
    @Override
    protected void onStart() {
        super.onStart();
        mModuleHandler.onStart(this);
        // The Flurry session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, getString(R.string.auth_flurry_key));
    }

    // [FUZZ MODULE]
    @Override
    protected void onResume() {
        super.onResume();
        mModuleHandler.onResume(this);
        // Reports app activation to Facebook on every resume.
        AppEventsLogger.activateApp(this);
    }

    // [FUZZ MODULE]
    @Override
    protected void onPause() {
        super.onPause();
        mModuleHandler.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Focus is read before dispatch, so the check below runs only when an EditText was already
        // focused as the touch arrived.
        View v = getCurrentFocus();
        boolean ret = true;

        // A null event is never dispatched and is reported as handled.
        if (event != null) {

            ret = super.dispatchTouchEvent(event);

            if (v instanceof EditText) {
                View w = getCurrentFocus();
                int scrcoords[] = new int[2];
                w.getLocationOnScreen(scrcoords);
                // Converts the raw screen point into the focused view's parent coordinates. For
                // example, a view on screen at x=100 with left=20 and a touch at rawX=50 gives
                // x=50+20-100=-30, which is left of 20, so the touch counts as outside.
                float x = event.getRawX() + w.getLeft() - scrcoords[0];
                float y = event.getRawY() + w.getTop() - scrcoords[1];

                // Only a release outside the focused field hides the keyboard and clears its
                // focus; a tap inside keeps the field active.
                if ((event.getAction() == MotionEvent.ACTION_UP)
                        && ((x < w.getLeft()) || (x >= w.getRight())
                        || (y < w.getTop()) || (y > w.getBottom()))) {

                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);

                    View current = getWindow().getCurrentFocus();
                    if (current instanceof EditText) {
                        current.clearFocus();
                    }
                }
            }
        }
        return ret;
    }

    // [FUZZ MODULE]
    @Override
    protected void onStop() {
        super.onStop();
        mModuleHandler.onStop(this);
        // Closes the Flurry session opened in onStart.
        FlurryAgent.onEndSession(this);
    }

    // [FUZZ MODULE]
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mModuleHandler.onDestroy(this);
        // Releases the receiver registered in onCreate.
        unregisterReceiver(NetworkReceiver.getSharedReceiver());
    }

    // [FUZZ MODULE]
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mModuleHandler.onLowMemory();
    }

    // [FUZZ MODULE]
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        mModuleHandler.onTrimMemory(level);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Registration happens as each fragment attaches, so fragments added or restored later are
        // covered as well.
        if (fragment instanceof DrawerLayoutModule.ActionBarListener) {
            if (!(fragment instanceof MenuFragment)) { // menu frag is used specifically for side menu interaction
                mDrawerLayoutModule.registerFragment((DrawerLayoutModule.ActionBarListener)fragment);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle in step with configuration changes.
        mDrawerLayoutModule.getToggle().onConfigurationChanged(newConfig);
    }

    /**
     * Shows the bottom bar with the given label; each call replaces the button's previous click
     * listener.
     */
    public void showBottomBar(String text, View.OnClickListener onClickListener) {
        ViewUtils.setViewsVisible(this, R.id.bottomBar);
        appButton.setText(text);
        appButton.setOnClickListener(onClickListener);
    }

    public void hideBottomBar() {
        ViewUtils.setViewsGone(this, R.id.bottomBar);
    }

    public DrawerLayoutModule getDrawerLayoutModule() {
        return mDrawerLayoutModule;
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    public boolean isDrawerOpen() {
        return isOpen;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        isOpen = true;
        // When the drawer opens, the action bar switches to standard navigation with the long app
        // name, and the menu fragment adjusts the action bar if it exists.
        getActionBar().setTitle(getString(R.string.app_name));
        getActionBar().setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(getString(R.string.app_name_long));
        MenuFragment menuFragment = getMenuFragment();
        if (menuFragment != null)
            menuFragment.actionBarForFragment(true);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        isOpen = false;
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    public DialogModule getDialogModule(){
        return mDialogModule;
    }

    protected MenuFragment getMenuFragment()
    {
        // Returns null while no fragment carries the menu tag.
        return (MenuFragment)getSupportFragmentManager().findFragmentByTag(getString(R.string.tag_menu));
    }

    protected static String getLastPathComponentFromUrl(String urlString) {
        return urlString.replaceFirst(".*/([^/?]+).*", "$1");
    }
}
