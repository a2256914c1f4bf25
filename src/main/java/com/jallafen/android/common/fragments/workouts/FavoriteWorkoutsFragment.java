/*
 * Fetches every workout favorite, then fetches the workout behind each one in parallel and waits
 * for all of them. The nested data source then builds a single section of rows from the results.
 * Each row carries a tap map whose action, type and value match what selected handles to build the
 * log screen's arguments. The whole chain shares one loading flag, set at the start and cleared
 * only by requestSucceeded or requestFailed. A recreated view reuses an adapter that has workouts
 * and is not loading; otherwise a new one is built and starts loading.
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
import com.jallafen.android.common.models.Favorite;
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

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;
import org.joda.time.DateTime;

/**
 * Lists the user's favorite workouts (the workout favorites, each workout fetched by its id) in
 * one section. Tapping a row opens LogWorkoutFragment with this screen's userId and date plus the
 * tapped userWorkoutId, which logs a copy of that workout.
 */
public class FavoriteWorkoutsFragment extends ContentFragment
{
    // Debug
    private static final String TAG = "FavoriteWorkoutsFragment";

    // Index to use as parameters
    @PIArg(nonNull = true, required = true)
    private Long userId;
    @PIArg(nonNull = true, required = true)
    private DateTime date;

    // Nested views
    @PIView
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // Setup date if necessary
        if (date == null) {
            // Fallback for a missing date, so the bundle built in selected carries a day.
            date = DateUtils.getLenientDay();
        }

        // Metadata
        mTitle = getString(R.string.favorite_workouts);
        mLayout = R.layout.fragment_recent_workouts;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Setup the listview and empty state
        emptyTextView.setText(R.string.no_favorite_workouts_found);

        // Reused only with workouts present and nothing loading; otherwise a new data source
        // replaces it and loads from the start.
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

        showBackCaret();

        getMainActivity().hideBottomBar();

        TagManager.getInstance(getContext()).getDataLayer().pushEvent(
                "screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // With the drawer open, menu item clicks are not wired.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        // Wire native onclick
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    public void selected(String action, String type, String value)
    {
        // Rows built in generateViewModelDebounced carry exactly this action and type; anything
        // else goes to the base class.
        if (action.equals("log") && type.equals("workout")) {
            // The row's value is the workout id as text, e.g. "77" becomes 77.
            final Long userWorkoutId = Long.parseLong(value);

            final Bundle bundle = new Bundle();
            bundle.putLong("userId", userId);
            bundle.putSerializable("date", date);
            bundle.putLong("userWorkoutId", userWorkoutId);
            // On the back stack, so Back returns here and the kept adapter is reused.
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
        // A new source each time; its first request is posted to run after onViewCreated returns.
        adapter = new FavoriteWorkoutsDataSource(listView.getContext(), this, this);
        listView.setAdapter(adapter);
    }

    /**
     * Loads the workout favorites, then the workouts they point at, and turns each workout into
     * a tappable row.
     */
    private class FavoriteWorkoutsDataSource extends ScreenDataSourceAdapter
            implements ScreenDataSourceAdapter.SelectionDelegate
    {
        /**
         * Key for the single request step's loading, loaded and failed flags.
         */
        private static final int DATA_SOURCE_REQUEST_FAVORITE_WORKOUTS = 1;

        /**
         * Null until the first successful load; an empty list is stored when there are no
         * favorites.
         */
        private List<UserWorkout> userWorkouts;

        public FavoriteWorkoutsDataSource(Context context,
                                          ScreenDataSourceDelegate delegate,
                                          ScreenDataSourceAdapter.SelectionDelegate selectionDelegate)
        {
            super(context, delegate, selectionDelegate);

            // Start requesting once the adapter is attached
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            }, 10);
        }

        @Override
        public void requestData()
        {
            requestFavorites();
        }

        private void requestFavorites()
        {
            // Already loading
            if (isLoading(DATA_SOURCE_REQUEST_FAVORITE_WORKOUTS)) {
                // The guard covers the whole chain, as the flag stays set until requestSucceeded
                // or requestFailed.
                return;
            }
            setLoading(DATA_SOURCE_REQUEST_FAVORITE_WORKOUTS);
            clearLoaded(DATA_SOURCE_REQUEST_FAVORITE_WORKOUTS);
            clearFailed(DATA_SOURCE_REQUEST_FAVORITE_WORKOUTS);

            notifyDelegateRequestStarted("favoriteWorkouts");

            final Map<String, Object> params = new HashMap<>();
            params.put("type", "workout");
            params.put("fetch_all", true);

            // PriorityFresh asks for current favorites, while the workouts behind them are fetched
            // with PriorityCache.
            Favorite.index(params, Api.HTTPCachePolicy.PriorityFresh)
                    .done(new DoneCallback<Api.ApiResponse<List<Favorite>>>() {
                        @Override
                        public void onDone(Api.ApiResponse<List<Favorite>> response) {
                            // The loading flag stays set, since the chain is not done until the
                            // workouts arrive.
                            requestUserWorkouts(response.getResult());
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object data) {
                            requestFailed();
                        }
                    });
        }

        private void requestUserWorkouts(List<Favorite> favorites)
        {
            // No favorites skips the second fetch and stores an empty list, which leaves
            // canShowData false.
            if (favorites.size() < 1) {
                requestSucceeded(new ArrayList<UserWorkout>());
                return;
            }

            List<Promise> promises = new ArrayList<>();
            for (Favorite favorite : favorites) {
                // One show request per favorite, by the id it points at; all are started before
                // any is awaited.
                promises.add(UserWorkout.show(favorite.getFavoriteableId(), null, Api.HTTPCachePolicy.PriorityCache));
            }

            // Results come back in the order of the favorites
            new DefaultDeferredManager().when(promises.toArray(new Promise[promises.size()]))
                    .done(new DoneCallback<MultipleResults>() {
                        // Called only when every request succeeds; the first failure goes to the
                        // fail callback instead.
                        @Override
                        public void onDone(MultipleResults multipleResults) {
                            List<UserWorkout> results = new ArrayList<>();
                            for (OneResult oneResult : multipleResults) {
                                Api.ApiResponse<UserWorkout> response = (Api.ApiResponse<UserWorkout>) oneResult.getResult();
                                results.add(response.getResult());
                            }
                            requestSucceeded(results);
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object data) {
                            requestFailed();
                        }
                    });
        }

        private void requestSucceeded(List<UserWorkout> results)
        {
            // Cleared first: canShowData requires that nothing is loading
            clearLoading(DATA_SOURCE_REQUEST_FAVORITE_WORKOUTS);
            setLoaded(DATA_SOURCE_REQUEST_FAVORITE_WORKOUTS);

            processUserWorkoutsResponse(results);

            notifyDelegateDataUpdated("favoriteWorkouts");
            notifyDelegateRequestResolved("favoriteWorkouts");
        }

        private void requestFailed()
        {
            clearLoading(DATA_SOURCE_REQUEST_FAVORITE_WORKOUTS);
            // Rows shown earlier, if any, stay as they were; only the flag records the failure.
            setFailed(DATA_SOURCE_REQUEST_FAVORITE_WORKOUTS);

            notifyDelegateRequestResolved("favoriteWorkouts");
        }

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
            // Before the first load, with no favorites, or while loading, the sections are left as
            // they were.
            if (!canShowData()) {
                return;
            }

            // Rebuilt from scratch each time, so rows never pile up across reloads.
            sections = new ArrayList<Map<String, Object>>();

            // Create a row for each workout
            final List<Object> rows = new ArrayList<>();

            for (final UserWorkout userWorkout : userWorkouts) {
                rows.add(new HashMap<String, Object>(){{
                    put("type", FavoriteWorkoutsWorkoutCellView.class);
                    put("userWorkout", userWorkout);
                    // Workout id 77 gives action log, type workout and value "77", the triple
                    // selected turns into the log screen's arguments.
                    put("tap", new HashMap(){{
                        put("action", "log");
                        put("type", "workout");
                        put("value", "" + userWorkout.getUserWorkoutId());
                    }});
                }});
            }

            // Create the 'sections' in the model
            sections.add(new HashMap<String, Object>(){{
                // One section holds every row, in the order of the favorites.
                put("rows", rows);
            }});

            // Update the adapter
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData()
        {
            // Requires at least one workout, so an empty result counts as nothing to show.
            return userWorkouts != null && userWorkouts.size() > 0 && !isLoading();
        }
    }
}
