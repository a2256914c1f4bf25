/*
 * Shows the user's recent workouts as one list section and opens a log screen for a tapped
 * workout. onCreate applies the fragment arguments and fills in a default date. onViewCreated
 * either reattaches an adapter that already holds rows or builds a new RecentWorkoutsDataSource,
 * which posts its first request 10 ms later. The data source fetches user workouts with a "per"
 * parameter of 30, stores them and rebuilds its section/row model. Each row carries a tap map
 * (action "log", type "workout", value = id) that comes back through selected(), which forwards
 * userId, date and the workout id to LogWorkoutFragment.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.workouts.FavoriteWorkoutsWorkoutCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.DateTime;

public class RecentWorkoutsFragment extends ContentFragment
{
    // Debug
    private static final String TAG = "RecentWorkoutsFragment";

    // Index to use as parameters
    @PIArg(nonNull = true, required = true)
    private Long userId;
    /**
     * Filled from the arguments or, when still null after onCreate's super call, from
     * DateUtils.getLenientDay(); selected() passes it on as a serializable.
     */
    @PIArg(nonNull = true, required = true)
    private DateTime date;

    // Nested views
    @PIView
    private ListView listView;

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the base class sees the flag during its own creation step;
        // the null check on date below runs after that step.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // Setup date if necessary
        if (date == null) {
            date = DateUtils.getLenientDay();
        }

        // Metadata
        mTitle = getString(R.string.recent_workouts);
        // Title and layout go into base-class fields during onCreate, before any view is created
        // from them.
        mLayout = R.layout.fragment_recent_workouts;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Setup the listview and empty state
        emptyTextView.setText(R.string.no_recent_workouts_found);

        // An existing adapter is reused only when canShowData() is true here: non-null, non-empty
        // list and not loading. A null, empty or still-loading adapter is replaced by a new data
        // source, which starts a fresh request.
        if (adapter != null && adapter.canShowData()) {
            // Restore adapter if necessary
            listView.setAdapter(adapter);

            // Update the main UI
            updateMainUi();
        } else {
            // Init the data source
            initDataSource();
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Back caret and hidden bottom bar are reapplied on every resume, not just the first.
        showBackCaret();

        getMainActivity().hideBottomBar();

        // Record this screen view in the Google Tag Manager
        TagManager tm = TagManager.getInstance(getContext());
        @SuppressWarnings("unchecked")
        final DataLayer dataLayer = tm.getDataLayer();
        // A screen-view event is pushed to the Tag Manager data layer on each resume, and the
        // screen name is logged to Crashlytics.
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "RecentWorkoutsFragment"));
        Crashlytics.log("RecentWorkoutsFragment");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // With the drawer open, only the base menu is kept and no native click wiring is done.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        // Wire native onclick
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    protected void updateMainUi()
    {
        super.updateMainUi();

        if (adapter != null && adapter.canShowData()) {

        }
    }

    @Override
    public void selected(String action, String type, String value)
    {
        // Handles only the "log"/"workout" pair that the rows built in generateViewModelDebounced
        // put in their tap maps; any other pair goes to the base class.
        if (action.equals("log") && type.equals("workout")) {
            // value is the workout id as text, e.g. "42" becomes 42L; non-numeric text makes
            // Long.parseLong throw NumberFormatException.
            final Long userWorkoutId = Long.parseLong(value);

            final Bundle bundle = new Bundle();
            bundle.putLong("userId", userId);
            bundle.putSerializable("date", date);
            bundle.putLong("userWorkoutId", userWorkoutId);
            replaceFragment(LogWorkoutFragment.class, bundle, true,
                    getString(R.string.tag_log_workout));

        } else {
            super.selected(action, type, value);
        }
    }

    /**
     * Setup the data source for screen
     */
    protected void initDataSource()
    {
        // The fragment is passed as both the data-source delegate and the selection delegate, so
        // request notifications and row taps both reach it.
        adapter = new RecentWorkoutsDataSource(
                listView.getContext(), this, this, date);
        listView.setAdapter(adapter);
    }

    private class RecentWorkoutsDataSource extends ScreenDataSourceAdapter
            implements ScreenDataSourceAdapter.SelectionDelegate
    {
        /**
         * Key for the base class's loading, loaded and failed flags, so this request's state is
         * tracked separately.
         */
        private static final int DATA_SOURCE_REQUEST_RECENT_WORKOUTS = 2;

        private DateTime date;

        private List<UserWorkout> userWorkouts;

        public RecentWorkoutsDataSource(Context context,
                                        ScreenDataSourceDelegate delegate,
                                        ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
                                        DateTime date)
        {
            super(context, delegate, selectionDelegate);

            this.date = date;

            // Efficently start requesting data (so the UI has a chance to display first)
            final Runnable requestDataRun = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            // new Handler() binds to the calling thread's Looper; the 10 ms delay lets the
            // constructor return and listView.setAdapter run before requestData starts.
            new Handler().postDelayed(requestDataRun, 10);
        }

        @Override
        public void requestData()
        {
            requestWorkouts();
        }

        private void requestWorkouts()
        {
            // Already loading
            if (isLoading(DATA_SOURCE_REQUEST_RECENT_WORKOUTS)) {
                return;
            }
            setLoading(DATA_SOURCE_REQUEST_RECENT_WORKOUTS);

            // Clear the data
            clearLoaded(DATA_SOURCE_REQUEST_RECENT_WORKOUTS);
            clearFailed(DATA_SOURCE_REQUEST_RECENT_WORKOUTS);

            // Notify the delegate that the request has started if necessary
            notifyDelegateRequestStarted("userWorkouts");

            final Map<String, Object> params = new HashMap<String, Object>(){{
                put("per", 30);
            }};
            // The promise's done or fail callback runs first, then always, so the delegate hears
            // "resolved" after the data or failure state is set.
            UserWorkout.index(params, Api.HTTPCachePolicy.PriorityFresh)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object data) {
                            // Loading is cleared before processing because canShowData() also
                            // checks isLoading(); otherwise generateViewModel would find nothing
                            // to show and skip the rows.
                            clearLoading(DATA_SOURCE_REQUEST_RECENT_WORKOUTS);
                            setLoaded(DATA_SOURCE_REQUEST_RECENT_WORKOUTS);

                            // Unchecked cast: the resolved value is taken to be an ApiResponse
                            // whose result is a list of UserWorkout.
                            Api.ApiResponse<List<UserWorkout>> apiResponse =
                                    (Api.ApiResponse<List<UserWorkout>>) data;

                            // Process the list of workouts
                            processUserWorkoutsResponse(apiResponse.getResult());

                            // Notify the delegate that the request has succeeded if necessary
                            notifyDelegateDataUpdated("userWorkouts");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object data) {
                            clearLoading(DATA_SOURCE_REQUEST_RECENT_WORKOUTS);
                            // On failure the failed flag is set, and userWorkouts keeps whatever
                            // list it held before.
                            setFailed(DATA_SOURCE_REQUEST_RECENT_WORKOUTS);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object resolved, Object rejected) {
                            // Notify the delegate that the request has finished if necessary
                            notifyDelegateRequestResolved("userWorkouts");
                        }
                    });
        }

        /**
         * Replaces the stored list wholesale; no merging with earlier results.
         */
        private void processUserWorkoutsResponse(List<UserWorkout> results)
        {
            // Store the new results
            userWorkouts = results;

            // Regenerate model
            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced()
        {
            // A null or empty list returns here before sections is reassigned, so the previously
            // built sections stay in place.
            if (!canShowData()) {
                return;
            }

            sections = new ArrayList<Map<String, Object>>();

            // Create a row for each workout
            final List<Object> rows = new ArrayList<>();

            // Each workout becomes one row. For id 42 the tap map is {action "log", type
            // "workout", value "42"}, which selected() parses back to 42L.
            for (final UserWorkout userWorkout : userWorkouts) {
                rows.add(new HashMap<String, Object>(){{
                    put("type", FavoriteWorkoutsWorkoutCellView.class);
                    put("userWorkout", userWorkout);
                    put("tap", new HashMap(){{
                        put("action", "log");
                        put("type", "workout");
                        put("value", "" + userWorkout.getUserWorkoutId());
                    }});
                }});
            }

            // Create the 'sections' in the model
            sections.add(new HashMap<String, Object>(){{
                put("rows", rows);
            }});

            // Update the adapter
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData()
        {
            // False for a null or empty list and while the base reports any loading through the
            // no-argument isLoading().
            return userWorkouts != null && userWorkouts.size() > 0 && !isLoading();
        }
    }
}
