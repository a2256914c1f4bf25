/*
 * Drawer menu fragment: a ListView with a user header and labelled items, plus action-bar items
 * that are built only while the drawer is open. An item click clears the whole back stack,
 * replaces the main content fragment and closes the drawer. The notification badge opens a popup
 * list fed by mNotificationAdapter. Dismissing that popup refreshes the adapter and then
 * invalidates the options menu, so onCreateOptionsMenu rebuilds the badge with the new unread
 * count.
 */
package com.jallafen.android.common.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.activeandroid.manager.SingleDBManager;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.MenuAdapter;
import com.jallafen.android.common.adapters.NotificationAdapter;
import com.jallafen.android.common.fragments.conversations.ConversationsFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseHomeFragment;
import com.jallafen.android.common.fragments.groups.MyGroupsFragment;
import com.jallafen.android.common.fragments.plans.PlansHomeFragment;
import com.jallafen.android.common.fragments.settings.SettingsFragment;
import com.jallafen.android.common.fragments.userprof.ProfileFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutTypesFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.requests.WebViewRequestHelper;
import com.jallafen.android.common.responses.NotificationResponseHelper;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.notifications.NotificationBadgeView;
import com.jallafen.android.common.views.notifications.NotificationPopupListView;
import com.jallafen.android.common.views.notifications.NotificationView;
import com.jallafen.android.common.views.user.UserMenuView;
import com.lorretor.android.drawerlayout.DrawerLayoutModule;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

public class MenuFragment extends AppFragment implements AdapterView.OnItemClickListener, DrawerLayoutModule.ActionBarListener, DialogInterface.OnDismissListener {
    private static final String TAG = "MenuFragment";

    private MenuAdapter mAdapter;

    private NotificationBadgeView mBadgeView;

    private UserMenuView userMenu;

    private NotificationPopupListView mNotificationListView;

    private NotificationAdapter mNotificationAdapter;

    /**
     * Called by PowerInflater with the inflated ListView. The header is added before the adapter,
     * so list position 0 is the header and adapter item i sits at position i + 1, which
     * onItemClick relies on.
     */
    @PIMethod
    private void setupListView(ListView listView) {
        userMenu = new UserMenuView(getActivity());
        userMenu.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        listView.addHeaderView(userMenu);
        mAdapter = new MenuAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        userMenu.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = "This is Menu";
        mLayout = R.layout.fragment_menu;
    }

    @Override
    protected void onCreateFragment() {
        // Creates the notification adapter shared by the badge, the popup and onDismiss, and an
        // inherited runnable that refreshes it with no completion callback.
        mNotificationAdapter = new NotificationAdapter();
        mUserNotificationsRunnable = new Runnable() {
            @Override
            public void run() {
                mNotificationAdapter.refresh(null);
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null until the badge has been clicked once; closes the popup when the fragment pauses.
        if (mNotificationListView != null)
            mNotificationListView.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideBackCaret();
        getMainActivity().hideBottomBar();

        // Reports a screen view to the Tag Manager data layer and leaves a Crashlytics log line
        // with the tag.
        TagManager.getInstance(getContext())
                .getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", "MenuFragment"));

        Crashlytics.log(TAG);

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The back stack is cleared before the label is checked, so a click whose login check
        // fails or whose label matches nothing still empties it, and the drawer still closes at
        // the end.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (position == 0) {// Profile
            if (canPerformActionWithLoggedIn()) {
                // Profile goes through the drawer module with R.id.ContentView directly; the other
                // items use AppFragment's replaceFragment helper.
                getMainActivity().getDrawerLayoutModule().replaceFragment(ProfileFragment.class, null, true,
                        R.id.ContentView, getString(R.string.tag_profile));
            }
        } else {
            // Shift by one for the header: position 1 gives adapter item 0. Labels are matched
            // against string resources, so the adapter's item order does not matter, and an
            // unmatched label opens nothing.
            String itemLabel = mAdapter.getItem(position - 1);
            if (itemLabel.equals(getString(R.string.menu_exercises))) {
                replaceFragment(ExerciseHomeFragment.class, null, true, getString(R.string.tag_exercises));
            } else if (itemLabel.equals(getString(R.string.menu_plans))) {
                replaceFragment(PlansHomeFragment.class, null, true, getString(R.string.tag_custom_plans));
            } else if (itemLabel.equals(getString(R.string.menu_groups))) {
                replaceFragment(MyGroupsFragment.class, null, true, getString(R.string.tag_my_groups));
            } else if (itemLabel.equals(getString(R.string.menu_conversations_default)) || itemLabel.equals(getString(R.string.menu_conversations_trainer))) {
                if (canPerformActionWithAuthentication())
                    replaceFragment(ConversationsFragment.class, null, true, getString(R.string.tag_conversations));
            } else if (itemLabel.equals(getString(R.string.menu_activity))) {
                if (canPerformActionWithLoggedIn()) {
                    // Passes the bundle from WebViewRequestHelper.ACTIVITY as the WebFragment's
                    // arguments and uses the menu label as its tag.
                    replaceFragment(WebFragment.class, WebViewRequestHelper.ACTIVITY.getIntent(), true, getString(R.string.menu_activity));
                }
            } else if (itemLabel.equals(getString(R.string.menu_settings))) {
                if (canPerformActionWithLoggedIn()) {
                    replaceFragment(SettingsFragment.class, null, true, getString(R.string.tag_settings));
                }
            }
        }

        getMainActivity().getDrawerLayout().closeDrawers();
    }

    @Override
    public void actionBarForFragment(boolean menuOpen) {
        // Refreshes the user header on every drawer change, open or closed; the back caret is
        // hidden only when the drawer opens.
        userMenu.refresh();

        if (menuOpen) {
            hideBackCaret();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Items exist only while the drawer is open, so the menu has to be invalidated when the
        // drawer state changes for them to appear or disappear.
        if (getMainActivity() != null && getMainActivity().isDrawerOpen()) {
            menu.add(0, R.id.home, 0, getString(R.string.home)).setIcon(R.drawable.ic_home)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // The badge view is kept across menu rebuilds; its count and click listener are set
            // again on each rebuild from the current adapter state.
            if (mBadgeView == null)
                mBadgeView = new NotificationBadgeView(getMainActivity());
            mBadgeView.setNotificationCount(mNotificationAdapter.getUnreadCount());
            mBadgeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (canPerformActionWithLoggedIn()) {
                        // A new popup is made on each click; the field keeps the latest one for
                        // onPause and for the item click below.
                        mNotificationListView = new NotificationPopupListView(
                                getMainActivity());
                        mNotificationListView.setAdapter(mNotificationAdapter);
                        mNotificationListView
                                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(
                                            AdapterView<?> parent, View view,
                                            int position, long id) {
                                        NotificationObject object = mNotificationAdapter
                                                .getItem(position);
                                        NotificationView notification = (NotificationView) view;
                                        // Marks the notification read locally, saves it in the
                                        // background, and passes its time as both bounds to
                                        // readNotifications.
                                        object.setRead(true);
                                        SingleDBManager.getSharedInstance().
                                                addInBackground(object);
                                        UserRequest.readNotifications(object.getTime(), object.getTime());
                                        notification.setObject(object);
                                        mNotificationListView.dismiss();
                                        // The back stack is cleared before the notification is
                                        // applied, so the screen it opens starts from an empty
                                        // stack.
                                        MenuFragment.this.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        NotificationResponseHelper.applyInAppNotification(
                                                MenuFragment.this, object);
                                        getMainActivity().getDrawerLayout().closeDrawers();


                                    }
                                });

                        // Refreshed before showing so the popup lists current notifications; its
                        // dismissal reaches onDismiss through the listener set next.
                        mNotificationAdapter.refresh(null);
                        mNotificationListView.setOnDismissListener(MenuFragment.this);
                        mNotificationListView.show();
                    }
                }
            });

            // With the badge as the action view, taps are handled by the badge's own click
            // listener set above.
            menu.add(0, R.id.notification, 0, getString(R.string.notification)).setActionView(mBadgeView)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.id.log, 0, getString(R.string.log)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // Hooks the menu items up to this fragment's click handlers, such as the @PIMethod
            // methods below.
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
            // Settings are refreshed on each rebuild of the menu while the drawer is open.
            Settings.getInstance().refresh();

        }
    }

    /**
     * Opens the workout-type picker with DateUtils.getLenientDay() under selectedDate and the
     * current user's id under userId; nothing happens unless the login check passes.
     */
    @PIMethod
    private void onMenuItemClickLog() {
        if (canPerformActionWithLoggedIn()) {
            Bundle b = new Bundle();
            b.putSerializable("selectedDate",
                    DateUtils.getLenientDay());
            b.putSerializable("userId",
                    User.currentUser().getUserId());
            getMainActivity().getDrawerLayoutModule().replaceFragment(LogWorkoutTypesFragment.class,
                    b, true, R.id.ContentView, getString(R.string.tag_select_workout));

            getMainActivity().getDrawerLayout().closeDrawers();
        }
    }

    @PIMethod
    private void onMenuItemClickHome() {
        // Clears the back stack and swaps in the dashboard, passing false where the other menu
        // destinations pass true.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getMainActivity()
                .getDrawerLayoutModule()
                .replaceFragment(DashboardParentFragment.class, null, false,
                        R.id.ContentView, getString(R.string.tag_dashboard));
        getMainActivity().getDrawerLayout().closeDrawers();
    }

    public MenuAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mNotificationAdapter.refresh(new Runnable() {
            @Override
            public void run() {
                supportInvalidateOptionsMenu();
            }
        });
    }

    public void showNotificationsList() {
        // Opens the popup by clicking the badge; does nothing until the menu has been built with
        // the drawer open at least once, since the badge is created there.
        if (mBadgeView != null) {
            mBadgeView.invokeClick();
        }
    }

}
