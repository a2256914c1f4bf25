/*
 * Lets the user pick a gym for a workout, switching one sticky list between a recent-gyms adapter
 * and a search adapter as the search view opens and closes. An observer on the recent adapter
 * copies its selection into the search adapter. While search is open, Done copies the search
 * selection back the other way. Otherwise Done hands the selected gym id to the workout-details
 * fragment found by tag and goes back. An optional gym argument preselects both adapters, and with
 * no selection a yes/cancel dialog decides whether to leave without a gym.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.workouts.TagGymAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.Gym;
import com.jallafen.android.common.objects.userworkouts.GymSearchObject;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectGymFragment extends AppFragment
{
    // Debug
    private static final String TAG = "SelectGymFragment";

    // Nested views
    @PIView
    private StickyListHeadersListView stickyList;

    // Separate adapters for search results and recent gyms, each keeping its own selection
    private TagGymAdapter mSearchAdapter;
    /**
     * Shown when search is closed; its changes are mirrored into mSearchAdapter through the
     * observer registered in setupStickyList.
     */
    private TagGymAdapter mRecentAdapter;

    /**
     * Optional argument; null means no gym is preselected.
     */
    @PIArg private Gym gym;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the base class sees the flag during its own creation step.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_sticky_listview;
        mTitle = getString(R.string.tag_gym);

        // Enables the search view whose query and open/close events arrive in onQuery and
        // onSearchAction.
        setShowSearch(true);

    }

    @Override
    public void actionBarForFragment(boolean menuOpen)
    {
        super.actionBarForFragment(menuOpen);

        // The back caret and hidden bottom bar are restored only while the drawer menu is closed.
        if (!menuOpen) {
            showBackCaret();

            getMainActivity().hideBottomBar();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        showBackCaret();

        getMainActivity().hideBottomBar();

        // Record this screen view in the Google Tag Manager
        TagManager tm = TagManager.getInstance(getContext());
        @SuppressWarnings("unchecked")
        final DataLayer dataLayer = tm.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "SelectGymFragment"));
        Crashlytics.log("SelectGymFragment");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // With the drawer open, the Done item is not added and no clicks are wired.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        // Save button
        menu.add(0, R.id.done, 0, getString(R.string.done))
                .setIcon(R.drawable.ic_white_check)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                        MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Wire native onclick
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);

    }

    @PIMenuMethod
    @SuppressWarnings("unchecked")
    private void setupStickyList(StickyListHeadersListView stickyList)
    {
        // The two adapters are built with true and false; the recent one is shown first.
        mRecentAdapter = new TagGymAdapter(true);
        mRecentAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                // Keeps the search adapter's selection in step with every change the recent
                // adapter reports, so Done can always read from mSearchAdapter.
                mSearchAdapter.setSelected(mRecentAdapter.getSelected());
            }
        });
        // Created before either setSelected call below, so the observer has a non-null
        // mSearchAdapter if setSelected notifies observers.
        mSearchAdapter = new TagGymAdapter(false);
        if (gym != null) {
            mRecentAdapter.setSelected(new GymSearchObject(gym));
            mSearchAdapter.setSelected(new GymSearchObject(gym));
        }
        // The list and its click listener are set to the same adapter so taps update the selection
        // that is on screen.
        stickyList.setAdapter(mRecentAdapter);
        stickyList.setOnItemClickListener(mRecentAdapter);
    }

    //------------------------//
    // Callbacks and Handlers //
    //------------------------//
    @PIMenuMethod
    private void onMenuItemClickDone()
    {
        // Either collapse the search view or finish and return
        if (mSearchView != null && isSearchViewOpen) {
            // Carry the search selection over to the recent list
            mRecentAdapter.setSelected(mSearchAdapter.getSelected());

            // Collapse the action view
            search.collapseActionView();

            // Refresh the options menu
            supportInvalidateOptionsMenu();

        } else {
            // Reading the search adapter covers both lists, because the observer mirrors recent
            // selections into it. getId() must be numeric text or parseLong throws
            // NumberFormatException.
            if (mSearchAdapter.getSelected() != null) {
                // Parse result
                long gymId = Long.parseLong(mSearchAdapter.getSelected().getId());
                // Send the results back to the object calling us
                getWorkoutSummaryParent().setGym(gymId);
                // setGym runs before goBack, so the parent has the id before this screen leaves.
                goBack();
            } else {
                // Ask whether to leave without a gym
                getMainActivity().getDialogModule().makeQuestion("", getString(R.string.alert_no_gym_selected), getString(R.string.yes), getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes leaves without calling setGym; Cancel has a null listener
                                // and keeps the screen open.
                                goBack();
                            }
                        }, null);
            }
        }
    }

    private void goBack()
    {
        // The search view is collapsed first so it is closed when the back press is handled.
        if (mSearchView != null) {
            mSearchView.onActionViewCollapsed();
        }

        getMainActivity().onBackPressed();
    }

    //-------------------//
    // Search Overrides  //
    //-------------------//

    @Override
    protected void onQuery(String term)
    {
        // A null or empty term is ignored and the search adapter keeps its previous term.
        if (StringUtils.stringNotNullOrEmpty(term)) {
            mSearchAdapter.setTerm(term);
        }
    }

    @Override
    protected void onSearchAction(boolean open)
    {
        // Adapter and click listener are swapped together so taps always go to the adapter being
        // displayed.
        if (open) {
            stickyList.setAdapter(mSearchAdapter);
            stickyList.setOnItemClickListener(mSearchAdapter);
        } else {
            stickyList.setAdapter(mRecentAdapter);
            stickyList.setOnItemClickListener(mRecentAdapter);
        }
    }

    protected UserWorkoutFragment getWorkoutSummaryParent()
    {
        // findFragmentByTag returns null when no fragment is registered under that tag, and a
        // fragment of another class makes the cast throw ClassCastException.
        return (UserWorkoutFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_workout_details));
    }
}
