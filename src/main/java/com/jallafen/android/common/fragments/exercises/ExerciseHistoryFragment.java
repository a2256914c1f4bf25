/*
 * Shows one user's recent history for a single exercise as a list with sticky section headers. The
 * fragment creates an inner data-source adapter, which fetches the exercise and up to 20 of the
 * user's block exercises for it, newest workout first. Once the block exercises arrive, it fetches
 * each workout they reference. Every response stores its data and calls generateViewModel.
 * Sections are built only when the exercise, a non-empty block-exercise list and a non-empty
 * workout map are all present: one summary section, then one dated section per block exercise.
 */
package com.jallafen.android.common.fragments.exercises;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.exercises.ExerciseHistoryExerciseCellView;
import com.jallafen.android.common.views.exercises.ExerciseHistoryNotesCellView;
import com.jallafen.android.common.views.exercises.ExerciseHistorySetCellView;
import com.jallafen.android.common.views.exercises.ExerciseHistoryTotalCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.ListUtils;
import com.lorretor.android.util.MapUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.jdeferred.multiple.OneResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseHistoryFragment extends ContentFragment {
    private static final String TAG = "ExerciseHistoryFragment";

    /**
     * Exercise whose history is listed; passed to the data source as the filter for the
     * block-exercise query.
     */
    @PIArg(required = true, nonNull = true)
    private Long exerciseId;

    @PIView
    private StickyListHeadersListView listView;

    /**
     * Owner of the history; used as the scope for the block-exercise index request.
     */
    @PIArg(required = true, nonNull = true)
    private Long userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already in place when the base class runs its
        // own create logic.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mLayout = com.jallafen.android.common.R.layout.fragment_exercises;
        mTitle = "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The empty-state text is shown when there is no data, including when the user has no
        // block exercises for this exercise.
        emptyTextView.setText(Settings.getInstance().getI18n().format("No Recent %{exercise.one} History Found"));

        // An adapter that survives view recreation and already holds full data is reattached
        // without refetching; otherwise a fresh data source starts all requests again.
        if (adapter == null || !adapter.canShowData()) {
            initDataSource();
        }
        else {
            listView.setAdapter(adapter);
            updateMainUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();

        // Logs a screen view to the tag-manager data layer and a breadcrumb to Crashlytics each
        // time the fragment resumes.
        DataLayer dl = TagManager.getInstance(getContext()).getDataLayer();
        dl.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // While the navigation drawer is open, the menu keeps only what the base class added and
        // gets no native item-click wiring.
        if (getMainActivity().isDrawerOpen()) return;

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    protected void updateMainUi() {
        super.updateMainUi();

        // The title and menu are updated only after the data source can show data, so the title
        // stays empty during loading.
        if (adapter == null || !adapter.canShowData()) {
            return;
        }

        updateNavbarUi();
    }

    private void updateNavbarUi() {
        mTitle = "History";

        // The options menu is rebuilt only when no search view is open.
        if (!isSearchViewOpen) {
            supportInvalidateOptionsMenu();
        }
    }

    protected void initDataSource() {
        adapter = new ExerciseHistoryDataSource(
            listView.getContext(),
            this, this,
            userId,
            exerciseId
        );
        listView.setAdapter(adapter);
    }

    /**
     * Datasource
     */
    private class ExerciseHistoryDataSource
        extends ScreenDataSourceAdapter
        implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate
    {
        /**
         * Distinct bit flags, so each request's loading, loaded and failed state can be set and
         * cleared independently.
         */
        private static final int REQUEST_EXERCISE = 1;
        private static final int REQUEST_USER_WORKOUT_BLOCK_EXERCISES = 1 << 1;
        private static final int REQUEST_USER_WORKOUTS = 1 << 2;

        private Exercise exercise;
        private Long exerciseId;
        private Long userId;
        private List<UserWorkoutBlockExercise> userWorkoutBlockExercises;
        /**
         * Keyed by user workout id and rebuilt on every workouts response; section headers look
         * their dates up here.
         */
        private Map<Long, UserWorkout> userWorkouts;

        public ExerciseHistoryDataSource(
            Context context,
            ScreenDataSourceDelegate screenDataSourceDelegate,
            SelectionDelegate selectionDelegate,
            Long userId,
            Long exerciseId
        ) {
            super(context, screenDataSourceDelegate, selectionDelegate);

            this.userId = userId;
            this.exerciseId = exerciseId;

            // requestData runs about 10 ms later through a Handler on the constructing thread. By
            // then the constructor has returned and initDataSource has stored and attached the
            // adapter before any callback can fire.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            (new Handler()).postDelayed(runnable, 10);
        }

        @Override
        public void requestData() {
            // Both requests start in parallel. The workouts request is chained after the
            // block-exercise response because it needs that response's workout ids.
            requestExercise();
            requestUserWorkoutBlockExercises();
        }

        public void requestExercise() {
            // A call made while this request is in flight is ignored rather than duplicated.
            if (isLoading(REQUEST_EXERCISE)) return;

            setLoading(REQUEST_EXERCISE);
            clearLoaded(REQUEST_EXERCISE);
            clearFailed(REQUEST_EXERCISE);

            notifyDelegateRequestStarted("exercise");

            // On success the loading flag is cleared and the loaded flag set before processing.
            // The always callback reports resolution on both success and failure.
            Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR).done(new DoneCallback<Api.ApiResponse>() {
                @Override
                public void onDone(Api.ApiResponse apiResponse) {
                    clearLoading(REQUEST_EXERCISE);
                    setLoaded(REQUEST_EXERCISE);

                    processExerciseResponse((Exercise) apiResponse.getResult());
                    notifyDelegateDataUpdated("exercise");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    clearLoading(REQUEST_EXERCISE);
                    setFailed(REQUEST_EXERCISE);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(
                    Promise.State state,
                    Object resolved,
                    Object rejected
                ) {
                    notifyDelegateRequestResolved("exercise");
                }
            });
        }

        private void requestUserWorkoutBlockExercises() {
            if (isLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES)) return;

            setLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
            clearLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
            clearFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);

            notifyDelegateRequestStarted("userWorkoutBlockExercises");

            // Asks for at most 20 block exercises of this exercise, sorted by workout date
            // descending; that order becomes the order of the sections.
            UserWorkoutBlockExercise.index(
                userId,
                new HashMap<String, Object>() {{
                    put("exercise_id", exerciseId);
                    put("per", 20);
                    put("q[s]", "workout_workout_date desc");
                }},
                Api.HTTPCachePolicy.PriorityFresh
            ).done(new DoneCallback<Api.ApiResponse>() {
                @Override
                public void onDone(Api.ApiResponse apiResponse) {
                    clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
                    setLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);

                    processUserWorkoutBlockExercisesResponse((List<UserWorkoutBlockExercise>) apiResponse.getResult());
                    notifyDelegateDataUpdated("userWorkoutBlockExercises");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
                    setFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(
                    Promise.State state,
                    Object resolved,
                    Object rejected
                ) {
                    notifyDelegateRequestResolved("userWorkoutBlockExercises");
                }
            });
        }

        private void requestUserWorkouts(List<Long> userWorkoutIds) {
            // While a workouts batch is in flight, a new id list is dropped rather than queued.
            if (isLoading(REQUEST_USER_WORKOUTS)) return;

            // With no ids, no request is made and no flags change. The workout map is set to
            // empty, so canShowData stays false and no sections are built.
            if (userWorkoutIds == null || userWorkoutIds.size() < 1) {
                processWorkoutsResponse(null);
                return;
            }

            List<Promise> workoutPromises = new ArrayList<>();

            // One request per id, in list order. Two block exercises from the same workout yield
            // the same id twice, and the later result overwrites the earlier one in the map.
            for (Long workoutId : userWorkoutIds) {
                workoutPromises.add(UserWorkout.show(workoutId, null, Api.HTTPCachePolicy.XOR));
            }

            setLoading(REQUEST_USER_WORKOUTS);
            clearLoaded(REQUEST_USER_WORKOUTS);
            clearFailed(REQUEST_USER_WORKOUTS);

            notifyDelegateRequestStarted("workouts");

            (new DefaultDeferredManager()).when(
                workoutPromises.toArray(new Promise[workoutPromises.size()])
            ).done(new DoneCallback<MultipleResults>() {
                // Runs only if every workout request succeeds. A single rejection goes to the fail
                // callback instead, and the workout map keeps its previous contents.
                @Override
                public void onDone(MultipleResults multipleResults) {
                    List<UserWorkout> workouts = new ArrayList<>();
                    for (OneResult result : multipleResults) {
                        Api.ApiResponse apiResponse = (Api.ApiResponse) result.getResult();
                        // Each result wraps an ApiResponse whose payload is cast to UserWorkout.
                        workouts.add((UserWorkout) apiResponse.getResult());
                    }

                    clearLoading(REQUEST_USER_WORKOUTS);
                    setLoaded(REQUEST_USER_WORKOUTS);

                    processWorkoutsResponse(workouts);
                    notifyDelegateDataUpdated("workouts");
                }
            }).fail(new FailCallback<OneReject>() {
                @Override
                public void onFail(OneReject reject) {
                    clearLoading(REQUEST_USER_WORKOUTS);
                    setFailed(REQUEST_USER_WORKOUTS);
                }
            }).always(new AlwaysCallback<MultipleResults, OneReject>() {
                @Override
                public void onAlways(
                    Promise.State state,
                    MultipleResults multipleResults,
                    OneReject reject
                ) {
                    notifyDelegateRequestResolved("workouts");
                }
            });
        }

        /**
         * Stores the exercise and asks for a rebuild; the rebuild does nothing until the other two
         * datasets have arrived.
         */
        private void processExerciseResponse(Exercise response) {
            exercise = response;
            generateViewModel();
        }

        private void processUserWorkoutBlockExercisesResponse(List<UserWorkoutBlockExercise> response) {
            userWorkoutBlockExercises = response;

            // Collections2.transform returns a lazy view, so it is copied into an ArrayList before
            // being handed to requestUserWorkouts.
            Collection<Long> userWorkoutIds = Collections2.transform(response, new Function<UserWorkoutBlockExercise, Long>() {
                public Long apply(UserWorkoutBlockExercise e) { return e.getWorkoutId(); }
            });

            requestUserWorkouts(new ArrayList<>(userWorkoutIds));
        }

        private void processWorkoutsResponse(List<UserWorkout> workouts) {
            // A new map replaces any earlier one, so stale workouts from a previous load are
            // discarded.
            userWorkouts = new HashMap<>();

            if (workouts != null) {
                for (UserWorkout userWorkout : workouts) {
                    userWorkouts.put(
                        userWorkout.getUserWorkoutId(),
                        userWorkout
                    );
                }
            }

            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            // Returns without building anything until the exercise, block exercises and workouts
            // are all present.
            if (!canShowData()) return;

            // Each section is a map with a "rows" list and, for dated sections, a "header" map.
            // Each row's "type" names the cell view class and its other keys carry that cell's
            // data.
            sections = new ArrayList<Map<String, Object>>();

            // The first section has no header and a single summary row that receives the exercise
            // and the whole block-exercise list.
            sections.add(new HashMap<String, Object>() {{
                put("rows", new ArrayList<Map<String, Object>>() {{
                    add(new HashMap<String, Object>() {{
                        put("type", ExerciseHistoryExerciseCellView.class);
                        put("exercise", exercise);
                        put("userWorkoutBlockExercises", userWorkoutBlockExercises);
                    }});
                }});
            }});

            // One section per block exercise, in server order (newest workout first).
            for (UserWorkoutBlockExercise userWorkoutBlockExercise : userWorkoutBlockExercises) {
                final List<Map<String, Object>> rows = new ArrayList<>();
                // Looks the workout up by the block exercise's workout id. Every block exercise
                // must have an entry, because a missing one makes get return null before
                // formatWorkoutDate is called. The pattern yields full weekday, full month name,
                // day and four-digit year.
                final String headerText = userWorkouts.get(userWorkoutBlockExercise.getWorkoutId()).formatWorkoutDate("EEEE, MMMM d, yyyy");

                sections.add(new HashMap<String, Object>() {{
                    put("header", new HashMap<String, Object>() {{
                        put("type", SectionHeaderView.class);
                        put("text", headerText);
                    }});
                    put("rows", rows);
                }});

                // One row per set, in the order getSets returns them.
                for (UserWorkoutBlockExerciseSet set : userWorkoutBlockExercise.getSets()) {
                    rows.add(new HashMap<String, Object>() {{
                        put("type", ExerciseHistorySetCellView.class);
                        put("userWorkoutBlockExerciseSet", set);
                    }});
                }

                // StringUtils.isNotEmpty treats null and "" alike, so the notes row appears only
                // when there is actual note text.
                if (StringUtils.isNotEmpty(userWorkoutBlockExercise.getNotes())) {
                    rows.add(new HashMap<String, Object>() {{
                        put("type", ExerciseHistoryNotesCellView.class);
                        put("userWorkoutBlockExercise", userWorkoutBlockExercise);
                    }});
                }

                // The total row is always added, so every dated section ends with it, even one
                // with no sets.
                rows.add(new HashMap<String, Object>() {{
                    put("type", ExerciseHistoryTotalCellView.class);
                    put("userWorkoutBlockExercise", userWorkoutBlockExercise);
                }});
            }

            // Tells the list to redraw from the new sections.
            notifyDataSetChanged();
        }

        /**
         * All three conditions must hold. For example, a user who never logged this exercise gets
         * an empty list, so this stays false and the fragment keeps its empty state.
         */
        public Boolean canShowData() {
            return (exercise != null &&
                ListUtils.listNotNullOrEmpty(userWorkoutBlockExercises) &&
                MapUtils.mapNotNullOrEmpty(userWorkouts));
        }
    }
}
