/*
 * Runs an activity whose layout holds a DrawerLayout. While the content is set up, intent extras
 * name the drawer view, the toggle icon and an optional menu fragment class, which is created by
 * reflection into the MenuView container. The ActionBarDrawerToggle's open and close callbacks
 * record the open state and invalidate the options menu. The menu rebuild then clears the menu and
 * tells each registered, visible fragment whether the drawer is open, so it can add its own items.
 * mToggle exists only when the intent carried a drawer id, and every later use checks it for null.
 */
package com.lorretor.android.drawerlayout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lorretor.android.activities.ActivityModule;
import com.lorretor.android.activities.WrappingUtils;
import com.lorretor.android.util.ClassUtil;
import com.lorretor.android.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * This module is intended to assist and give insight into the sliding drawer
 * layout.  This module allows Activity -> Fragment communication for toggling
 * of events from the fragment to toggle the drawer.
 */
public class DrawerLayoutModule extends ActivityModule {
    /**
     * Intent extra keys read by setUpDrawer: the DrawerLayout's view id and the drawable id given
     * to the toggle, which defaults to 0 when absent.
     */
    public static final String INTENT_DRAWER_ICON_ID = "intent_drawer_icon_id";
    public static final String INTENT_DRAWER_ID = "intent_drawer_id";
    /**
     * Found in setupContent; when mMenu is null, no menu fragment is loaded and no drawer toggle
     * is created.
     */
    View mMenu;
    View mContent;
    /**
     * Stays 0 unless the intent supplies a drawer id; setLocked looks the drawer up again by this
     * id on every call.
     */
    int mDrawerId;
    private ActionBarDrawerToggle mToggle;
    private String mMenuFragTag;
    /**
     * Weak references let a fragment be collected even if it never unregisters; cleared entries
     * are skipped during dispatch but stay in the list.
     */
    private LinkedList<WeakReference<ActionBarListener>> mCurrentFragments = new LinkedList<WeakReference<ActionBarListener>>();
    /**
     * Changed only by the toggle's open and close callbacks, and passed to the visible fragments
     * on each menu rebuild.
     */
    private boolean isOpen = false;

    public DrawerLayoutModule() {
        super();
        // The drawer layout resource is expected to hold the MenuView, ContentPane or ContentView
        // ids that setupContent looks up.
        this.setMainLayout(R.layout.drawer_layout);
    }

    @Override
    public void onCreate(Context context, Bundle savedState) {
        super.onCreate(context, savedState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mToggle != null) {
            mToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void setupContent(Context context) {
        // The module's context is cast to Activity, so a non-Activity context fails here with
        // ClassCastException.
        Activity activity = (Activity) getContext();
        mMenu = activity.findViewById(R.id.MenuView);
        if (mMenu != null) {
            String menuFragment = null;
            Bundle menuExtras = null;
            // Reading the fragment class name, argument bundle and tag is guarded; a failure is
            // printed and leaves the values unset.
            if (activity.getIntent().hasExtra("menu_fragment_load")) {
                try {
                    menuFragment = activity.getIntent().getStringExtra("menu_fragment_load");
                    menuExtras = activity.getIntent().getBundleExtra("menu_fragment_extras");
                    mMenuFragTag = activity.getIntent().getStringExtra("menu_fragment_tag");
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            setUpDrawer(activity);
            // An intent with no tag falls back to "MenuFrag", so createMenuFrag and
            // hasMenuFragment share a non-empty tag.
            if (StringUtils.stringNullOrEmpty(mMenuFragTag)) {
                mMenuFragTag = "MenuFrag";
            }

            if (StringUtils.stringNotNullOrEmpty(menuFragment)) {
                createMenuFrag(menuFragment, menuExtras);
            }
        }
        try {
            // ContentPane is preferred over ContentView; any failure here is ignored and leaves
            // mContent as it was.
            if (activity.findViewById(R.id.ContentPane) != null) {
                mContent = activity.findViewById(R.id.ContentPane);
            } else {
                mContent = activity.findViewById(R.id.ContentView);
            }
        } catch (Throwable t) {

        }
        // The base setup runs only after the menu, drawer and content views have been located.
        super.setupContent(context);
    }

    public void setUpDrawer(Activity activity) {
        // Without this extra no toggle is built and mToggle stays null.
        if (activity.getIntent().hasExtra(INTENT_DRAWER_ID)) {
            setDrawerID(activity.getIntent().getIntExtra(INTENT_DRAWER_ID, 0));
            int iconid = activity.getIntent().getIntExtra(INTENT_DRAWER_ICON_ID, 0);
            DrawerLayout drawer = (DrawerLayout) activity.findViewById(mDrawerId);
            if (drawer == null) {
                throw new IllegalStateException("Drawer Id was passed, however we could not find the drawer layout");
            }
            // The activity itself is cast to DrawerListener, so it must implement that interface
            // or this throws ClassCastException.
            createToggle(activity, drawer, iconid, (DrawerLayout.DrawerListener) activity);
        }
    }

    public void addOnSlideListener(Object listener) {
    }

    public void setDrawerID(int id) {
        this.mDrawerId = id;
    }

    /**
     * The subclass forwards each open or close event to the listener first, then sets isOpen and
     * invalidates the options menu, which makes onCreateOptionsMenu dispatch the new state to the
     * fragments.
     */
    public void createToggle(final Activity activity, DrawerLayout layout, int image, final DrawerLayout.DrawerListener listener) {
        mToggle = new ActionBarDrawerToggle(activity, layout, image,
                R.string.drawer_toggle_open, R.string.drawer_toggle_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                if (listener != null) {
                    listener.onDrawerOpened(drawerView);
                }
                isOpen = true;
                WrappingUtils.invalidateOptionsMenu(activity);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (listener != null) {
                    listener.onDrawerClosed(drawerView);
                }
                isOpen = false;
                WrappingUtils.invalidateOptionsMenu(activity);
            }
        };
        // The toggle must be the layout's drawer listener to receive the slide and open/close
        // events; this replaces any listener set before.
        layout.setDrawerListener(mToggle);
    }

    public void registerFragment(ActionBarListener fragment) {
        if (mCurrentFragments == null) {
            mCurrentFragments = new LinkedList<WeakReference<ActionBarListener>>();
        }
        mCurrentFragments.add(new WeakReference<ActionBarListener>(fragment));
    }

    public void unregisterFragment(ActionBarListener fragment) {
        if (mCurrentFragments != null) {
            // Matches live referents with equals and removes only the first match; entries whose
            // fragment was already collected are passed over.
            for (int i = 0; i < mCurrentFragments.size(); i++) {
                ActionBarListener listener = mCurrentFragments.get(i).get();
                if (listener != null && fragment.equals(listener)) {
                    mCurrentFragments.remove(mCurrentFragments.get(i));
                    break;
                }
            }
        }
    }

    @Override
    public <MENU> void onCreateOptionsMenu(MENU menu) {
        super.onCreateOptionsMenu(menu);
        // Every item, including any the base class just added, is cleared so that only the visible
        // fragments' items remain.
        if (menu instanceof Menu) {
            ((Menu) menu).clear();
        }
        dispatchActionBarForFragment();

    }

    private void dispatchActionBarForFragment() {
        for (WeakReference<ActionBarListener> weakReference : mCurrentFragments) {
            ActionBarListener listener = weakReference.get();
            if (listener != null) {
                boolean visible = false;
                // Only support or framework fragments can count as visible; any other listener
                // keeps visible false and is never called.
                if (listener instanceof android.support.v4.app.Fragment) {
                    android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) listener;
                    visible = fragment.isVisible();
                } else if (listener instanceof android.app.Fragment) {
                    android.app.Fragment fragment = (android.app.Fragment) listener;
                    visible = fragment.isVisible();
                }
                if (visible) {
                    listener.actionBarForFragment(isOpen);
                }
            }
        }
    }

    @Override
    public <MENUITEM> boolean onOptionsItemSelected(MENUITEM item) {
        // When the toggle handles the item (the home/drawer button), the event is consumed; the
        // cast assumes MENUITEM is a MenuItem.
        if (mToggle != null && mToggle.onOptionsItemSelected((MenuItem) item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(Bundle savedState) {
        super.onPostCreate(savedState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mToggle != null) {
            mToggle.syncState();
        }
    }

    public void createMenuFrag(String menuFragment, Bundle menuExtras) {
        // Relies on mMenuFragTag; setupContent gives it its default, so a call made before that
        // may pass a null tag.
        createFrag(menuFragment, R.id.MenuView, mMenuFragTag, menuExtras);
    }

    public boolean hasMenuFragment() {
        if (getContext() == null) {
            return false;
        }
        // Returns false when there is no context, otherwise true only if a fragment with the menu
        // tag is attached.
        Object frag = WrappingUtils.findFragmentByTag((Activity) getContext(), mMenuFragTag);
        return frag != null;
    }

    @Override
    protected void createFrag(String className, int containerId, String tag, Bundle extras) {
        Object createdFrag = null;
        try {
            // The class is loaded without running its static initializers, and it is instantiated
            // only if it extends either fragment type; a lookup or construction failure is printed
            // and nothing is added.
            Class<?> fragClass = Class.forName(className, false, DrawerLayoutModule.class.getClassLoader());
            if (android.support.v4.app.Fragment.class.isAssignableFrom(fragClass)
                    || android.app.Fragment.class.isAssignableFrom(fragClass)) {
                createdFrag = ClassUtil.getPackageClassInstance(fragClass);
            }
        }catch (Throwable t) {
            t.printStackTrace();
        }

        if (createdFrag != null) {
            if (extras != null) {
                WrappingUtils.setFragmentArguments(createdFrag, extras);
            }
            // The new fragment replaces whatever the container holds, under the given tag.
            replaceFragment(createdFrag, false, containerId, tag);
        }
    }

    public ActionBarDrawerToggle getToggle() {
        return mToggle;
    }

    public LinkedList<WeakReference<ActionBarListener>> getCurrentFragments() {
        return mCurrentFragments;
    }

    public void closeMenu() {
    }

    /**
     * A failure, such as no drawer found for mDrawerId, is swallowed, and the call then has no
     * effect.
     */
    public void setLocked(boolean lock) {
        try {
            DrawerLayout drawer = (DrawerLayout) ((Activity) getContext()).findViewById(mDrawerId);
            if (lock) {
                // LOCKED_CLOSED keeps the drawer shut and ignores swipe gestures until it is
                // unlocked.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        } catch (Throwable t) {

        }
    }

    public boolean isOpening() {
        return false;
    }

    public interface ActionBarListener
    {
        /**
         * Called on each options menu rebuild, only for visible fragments, with whether the drawer
         * is open.
         */
        void actionBarForFragment(boolean menuOpen);
    }

    public interface OnSlideListener
    {
    }
}
