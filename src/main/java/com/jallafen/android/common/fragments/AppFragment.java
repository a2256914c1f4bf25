/*
 * Subclasses fill in mLayout, mTitle and the menu flags, then the lifecycle drives the rest:
 * onCreate reads arguments and calls the onCreateFragment hook, onCreateView inflates mLayout, and
 * each options-menu build turns the flags into action items. The two user runnables are posted on
 * the main handler at each resume, dropped at pause, and posted again for every shown screen after
 * a sign-in. The sign-in gates check UserInfoCache and, on failure, open a dialog that posts to
 * Api, stores the returned user and rebuilds the content screen. State shared across these steps
 * lives in the protected fields, read at the moment each step runs.
 */
package com.jallafen.android.common.fragments;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.services.Api;
import com.lorretor.android.activities.BackstackHandler;
import com.lorretor.android.drawerlayout.DrawerLayoutModule;
import com.lorretor.android.powerinflater.bundle.Bundler;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.NetworkUtils;
import com.lorretor.android.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen: inflates mLayout with PowerInflater, loads @PIArg fields when asked, sets
 * the action bar (title, back caret, search, share, progress) and holds the sign-in gates.
 */
public class AppFragment extends Fragment implements DrawerLayoutModule.ActionBarListener, BackstackHandler {
    /**
     * The layout resource inflated in onCreateView, so it must be set before then, in a
     * constructor or in onCreateFragment.
     */
    protected int mLayout;
    /**
     * Put on the action bar by actionBarForFragment whenever it is not null; showBackCaret(String)
     * also sets it.
     */
    protected String mTitle;
    /**
     * Read from the "ShowBack" argument in onCreate and stays false when there are no arguments;
     * nothing else in this class reads it.
     */
    protected boolean showBack;

    /**
     * Bound to the main looper, so everything posted here runs on the UI thread whichever thread
     * posts it.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Run when the user's data may have changed: on each resume and after a sign-in.
     */
    protected Runnable mUserInfoRunnable;
    /**
     * Posted at resume, removed at pause and rerun after sign-in exactly like mUserInfoRunnable.
     */
    protected Runnable mUserNotificationsRunnable;

    /**
     * A new SearchView is created on each menu build, so a reference kept from before a rebuild
     * points to a view that is no longer in the menu.
     */
    protected SearchView mSearchView;
    /**
     * Follows the search item's expand and collapse listener.
     */
    protected boolean isSearchViewOpen;
    protected MenuItem search;
    /**
     * Read only while the menu is built, so a new hint shows after the next rebuild.
     */
    protected String mSearchHint;

    /**
     * Read when the share item is tapped, so the value at tap time is what gets shared.
     */
    protected String mShareText;

    private boolean loadArgs;
    /**
     * Unlike setShowShare, its setter does not rebuild the menu; a change shows at the next build.
     */
    private boolean showSearch;
    private boolean showShare;
    /**
     * Written only inside runnables on the main handler.
     */
    private boolean showLoad;

    public AppFragment() {
    }

    /*======================================
        Lifecycle
    ======================================*/

    /**
     * Must be called before super.onCreate to take effect.
     */
    protected void setLoadArgs(boolean loadArgs) {
        this.loadArgs = loadArgs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen takes part in the options menu, so onCreateOptionsMenu runs for each of
        // them.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            showBack = getArguments().getBoolean("ShowBack", false);
        }
        if (loadArgs) {
            // Done before onCreateFragment, so the hook already sees the loaded fields.
            Bundler.loadBundle(this, getArguments());
        }

        onCreateFragment();
    }

    protected void onCreateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return PowerInflater.inflate(this, getActivity(), mLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted rather than called, so they run after onResume returns; each resume fetches the
        // user data again.
        if (mUserInfoRunnable != null) {
            handler.post(mUserInfoRunnable);
        }
        if (mUserNotificationsRunnable != null) {
            handler.post(mUserNotificationsRunnable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mUserInfoRunnable != null) {
            // Drops runs still queued, so a post made just before pausing does not run while
            // paused; a run already in progress is not stopped.
            handler.removeCallbacks(mUserInfoRunnable);
        }
        if (mUserNotificationsRunnable != null) {
            handler.removeCallbacks(mUserNotificationsRunnable);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /*======================================
        Activity and action bar
    ======================================*/
    public MainActivity getMainActivity() {
        // Null when detached; a host activity of another class would make the cast throw.
        return (MainActivity) getActivity();
    }

    protected ActionBar getActionBar() {
        // Throws when detached, which is why actionBarForFragment checks getActivity first.
        return getActivity().getActionBar();
    }

    /**
     * Called by the drawer module each time the options menu is built. With the drawer closed it
     * puts back the standard action bar with this screen's title.
     */
    @Override
    public void actionBarForFragment(boolean menuOpen) {
        // While the drawer is open the drawer module owns the action bar, so nothing is reset.
        if (menuOpen || getActivity() == null) {
            return;
        }
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActionBar().setDisplayShowTitleEnabled(true);
        if (mTitle != null) {
            getActionBar().setTitle(mTitle);
        }
    }

    public void showBackCaret() {
        // With the drawer indicator disabled the toggle shows the up caret in its place.
        getMainActivity().getDrawerLayoutModule().getToggle().setDrawerIndicatorEnabled(false);
    }

    public void showBackCaret(String title) {
        // Kept in mTitle so later calls of actionBarForFragment keep this title.
        mTitle = title;
        showBackCaret();
        getActionBar().setTitle(title);
    }

    public void hideBackCaret() {
        getMainActivity().getDrawerLayoutModule().getToggle().setDrawerIndicatorEnabled(true);
    }

    protected void supportInvalidateOptionsMenu() {
        // Callers such as the runnable of setShowLoad can run after the fragment has been
        // detached.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /*======================================
        Navigation
    ======================================*/
    public void replaceFragment(Class<?> cls, Bundle args, boolean addToBackStack, String tag) {
        // Always into R.id.ContentView, the container reloadContent looks in.
        getMainActivity().getDrawerLayoutModule().replaceFragment(cls, args, addToBackStack, R.id.ContentView, tag);
    }

    protected void replaceChildFragment(Class<?> cls, Bundle args, boolean addToBackStack, int containerId, String tag) {
        // The class needs a public no-argument constructor to be instantiated this way.
        Fragment fragment = Fragment.instantiate(getActivity(), cls.getName(), args);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(containerId, fragment, tag);
        if (addToBackStack) {
            // The back-stack entry is named by the tag.
            transaction.addToBackStack(tag);
        }
        // Does not throw after the state is saved, but such a commit can be lost if the activity
        // is restored.
        transaction.commitAllowingStateLoss();
    }

    protected void clearStackAndReplaceFragment(Class<?> cls, Bundle args, boolean addToBackStack, String tag) {
        // Pops every entry of the back stack, including the first, before the new screen is put
        // in.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        replaceFragment(cls, args, addToBackStack, tag);
    }

    /*======================================
        Options menu: search, share, progress
    ======================================*/
    protected void setShowSearch(boolean showSearch) {
        this.showSearch = showSearch;
    }

    protected void setShowShare(boolean showShare) {
        // Rebuilds the menu only when the value changes.
        if (this.showShare != showShare) {
            this.showShare = showShare;
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * May be called from any thread.
     */
    protected void setShowLoad(final boolean showLoad) {
        // The comparison runs on the main thread at run time, so calls from several threads apply
        // in posting order and equal repeats do not rebuild the menu.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AppFragment.this.showLoad != showLoad) {
                    AppFragment.this.showLoad = showLoad;
                    supportInvalidateOptionsMenu();
                }
            }
        });
    }

    protected void onQuery(String query) {
    }

    protected void onSearchAction(boolean open) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // No items are added while the drawer is open or the screen is detached; the flags are
        // kept for the next build.
        if (getMainActivity() == null || getMainActivity().isDrawerOpen()) {
            return;
        }

        if (showLoad) {
            // The spinner is the item's action view and is always shown while loading.
            menu.add(Menu.NONE, R.id.progress, Menu.NONE, "")
                    .setActionView(new ProgressBar(getActivity()))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (showSearch) {
            mSearchView = new SearchView(getActivity());
            mSearchView.setQueryHint(mSearchHint);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting calls onQuery again with the same text: typing "ab" and
                    // submitting gives onQuery("a"), onQuery("ab"), onQuery("ab").
                    onQuery(query);
                    mSearchView.clearFocus();
                    // Returning true marks the submit as handled, so the SearchView does not run
                    // its default search action.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    onQuery(query);
                    return true;
                }
            });
            search = menu.add(Menu.NONE, R.id.search, Menu.NONE, getString(R.string.search));
            // The item shows as the search icon and expands into mSearchView when tapped.
            search.setIcon(android.R.drawable.ic_menu_search)
                    .setActionView(mSearchView)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    isSearchViewOpen = true;
                    onSearchAction(true);
                    // Returning true lets the expand, and below the collapse, go ahead.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    isSearchViewOpen = false;
                    onSearchAction(false);
                    return true;
                }
            });
        }

        if (showShare) {
            menu.add(Menu.NONE, R.id.share, Menu.NONE, getString(R.string.share))
                    .setIcon(android.R.drawable.ic_menu_share)
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Builds a plain-text share intent and lets the user pick the target
                            // app.
                            ShareCompat.IntentBuilder.from(getActivity())
                                    .setType("text/plain")
                                    .setText(mShareText)
                                    .startChooser();
                            return true;
                        }
                    });
        }
    }

    /*======================================
        Sign-in gates
    ======================================*/
    protected boolean canPerformActionWithLoggedIn() {
        // Each gate returns false after opening the sign-in dialog, so the caller should stop its
        // action.
        if (UserInfoCache.isLoggedIn()) {
            return true;
        }
        showLoginDialog();
        return false;
    }

    protected boolean canPerformActionWithAuthentication() {
        // A signed-in user with an empty or missing auth token also fails and is asked to sign in.
        if (UserInfoCache.isLoggedIn()
                && StringUtils.stringNotNullOrEmpty(UserInfoCache.getSharedInstance().getData().getAuth_token())) {
            return true;
        }
        showLoginDialog();
        return false;
    }

    protected boolean canPerformActionWithAuthenticationAndNetwork() {
        // The authentication gate has already shown the sign-in dialog when it fails, so no
        // network message follows it.
        if (!canPerformActionWithAuthentication()) {
            return false;
        }
        if (NetworkUtils.haveNetworkConnection(getActivity())) {
            return true;
        }
        getMainActivity().getDialogModule().makeDialog(getString(R.string.no_network_connection),
                getString(R.string.alert_error), null);
        return false;
    }

    /**
     * Asks for email and password and signs in at {api}/users/sign_in. The dialog stays open until
     * the sign-in succeeds or is cancelled; a missing field or a refusal is shown in the dialog.
     */
    protected void showLoginDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_sign_in, null);
        final EditText emailInput = (EditText) view.findViewById(R.id.signInEmail);
        final EditText passwordInput = (EditText) view.findViewById(R.id.signInPassword);
        final TextView messageView = (TextView) view.findViewById(R.id.signInMessage);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sign_in_title)
                .setView(view)
                .setPositiveButton(R.string.sign_in, null)
                .setNegativeButton(R.string.cancel, null)
                .show();

        // Set after show, so a tap does not close the dialog by itself.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email is trimmed; the password is sent exactly as typed.
                String email = emailInput.getText().toString().trim();
                String password = passwordInput.getText().toString();
                if (email.isEmpty() || password.isEmpty()) {
                    messageView.setText(R.string.sign_in_missing_fields);
                    return;
                }
                messageView.setText("");
                signIn(email, password, dialog, messageView);
            }
        });
    }

    private void signIn(String email, String password, final AlertDialog dialog, final TextView messageView) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        params.put("password", password);

        Api.getInstance().post(getString(R.string.api_base_url) + "/users/sign_in", params,
                new Api.ApiResolvedCallback() {
                    @Override
                    public void onResolved(Throwable error, Api.ApiResponse apiResponse) {
                        // Success needs both no error and a JSON object body; a JSON array body
                        // with no error falls through to the generic failure message.
                        if (error == null && apiResponse.getJson() instanceof JSONObject) {
                            // The user is stored before the reload, so the new content screen
                            // reads the signed-in data.
                            UserInfoCache.getSharedInstance().setData(new UserInfoObject((JSONObject) apiResponse.getJson()));
                            dialog.dismiss();
                            // If the screen was detached while the request ran, the user is still
                            // stored but nothing is reloaded.
                            if (getActivity() != null) {
                                reloadContent(getActivity().getSupportFragmentManager());
                                runUserRunnables(getActivity().getSupportFragmentManager());
                            }
                        } else if (error instanceof Api.ApiException && StringUtils.stringNotNullOrEmpty(error.getMessage())) {
                            // The server's message, e.g. for a 401.
                            messageView.setText(error.getMessage());
                        } else {
                            messageView.setText(R.string.sign_in_failed);
                        }
                    }
                });
    }

    /**
     * Puts a new copy of the screen shown (same class, arguments and tag) in its place, so it loads
     * its data again for the signed-in user.
     */
    private static void reloadContent(FragmentManager fragmentManager) {
        // A missing content screen or a class without a public no-argument constructor ends in the
        // catch and is only logged.
        Fragment content = fragmentManager.findFragmentById(R.id.ContentView);
        try {
            Fragment fresh = content.getClass().newInstance();
            fresh.setArguments(content.getArguments());
            // The same tag keeps lookups by tag finding the new copy.
            fragmentManager.beginTransaction().replace(R.id.ContentView, fresh, content.getTag()).commitAllowingStateLoss();
        } catch (Exception e) {
            FZLog.eThrow("AppFragment", e);
        }
    }

    /**
     * Runs the user runnables of every screen shown, child screens included, so what depends on
     * the signed-in user is fetched again (after a sign-in or a sign-out).
     */
    protected static void runUserRunnables(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            // Null entries and screens not based on this class fail the check and are skipped,
            // along with screens no longer added.
            if (fragment instanceof AppFragment && fragment.isAdded()) {
                AppFragment appFragment = (AppFragment) fragment;
                if (appFragment.mUserInfoRunnable != null) {
                    appFragment.handler.post(appFragment.mUserInfoRunnable);
                }
                if (appFragment.mUserNotificationsRunnable != null) {
                    appFragment.handler.post(appFragment.mUserNotificationsRunnable);
                }
                // Child screens are reached only through added AppFragments, so children of any
                // other fragment are not visited.
                runUserRunnables(fragment.getChildFragmentManager());
            }
        }
    }
}
