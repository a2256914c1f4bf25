/*
 * Lists every exercise under one sticky header and lets the user search it. In selection mode the
 * user can also tick exercises and confirm with a Done item. The inner ExerciseGroupDataSource
 * fetches the full exercise list once, filters and orders it by the current query, and turns it
 * into section and row maps that its base adapter renders. Rows report taps and toggles back
 * through selected() as action, type and value strings. selected() opens an exercise, flips a
 * selection in place, or forwards anything else to the fragment named by delegateTagName. That is
 * how the Done item hands the chosen ids back before this fragment pops itself off the back stack.
 */
package com.jallafen.android.common.fragments.exercises;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseAllFragment extends ContentFragment {

    private static final String TAG = "ExerciseAllFragment";

    /*======================================
        Views
    ======================================*/
    @PIView
    private StickyListHeadersListView listView;

    /*======================================
        Properties
    ======================================*/
    @PIArg
    private String delegateTagName;

    /**
     * Null means plain browsing, while a non-null list turns on selection mode with a Done item
     * and checkable rows. The same list object is handed to the data source, whose toggles change
     * it, so the ids joined on Done are the ones toggled on screen.
     */
    @PIArg
    private ArrayList<Long> selectedExerciseIds;

    /*======================================
        Lifecycle
    ======================================*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        setShowSearch(true);

        mLayout = R.layout.fragment_exercises;
        mTitle = "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(Settings.getInstance().getI18n().format("No %{exercise.other} Found"));

        // An adapter that already holds exercises, as when this fragment's view is rebuilt, is
        // reattached to the new list view without another fetch. Otherwise a new data source is
        // made, and it loads the list itself.
        if (adapter == null || !adapter.canShowData()) {
            initDataSource();
        } else {
            listView.setAdapter(adapter);
            updateMainUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showBackCaret();
        getMainActivity().hideBottomBar();
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();

        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ExerciseAllFragment"));

        Crashlytics.log("ExerciseAllFragment");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // While the navigation drawer is open, no Done item is added.
        if (getMainActivity().isDrawerOpen())
            return;

        if (selectedExerciseIds != null) {
            menu.add(Menu.NONE, R.id.done, 0, getString(R.string.done))
                    .setIcon(R.drawable.ic_white_check)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    /*======================================
        Query, Search
    ======================================*/
    @Override
    protected void onQuery(String query) {
        super.onQuery(query);

        // Queries typed before the exercises arrive are ignored. The cast holds because
        // initDataSource sets an ExerciseGroupDataSource as the adapter.
        if (adapter != null && adapter.canShowData())
            ((ExerciseGroupDataSource) adapter).setQuery(query);
    }

    @Override
    protected void onSearchAction(boolean open) {
        // Closing the search rebuilds the menu, a step that updateNavbarUi skips while the search
        // view is open.
        if (!open)
            supportInvalidateOptionsMenu();
    }

    /*======================================
        Actions
    ======================================*/
    @PIMenuMethod
    private void onMenuItemClickDone() {
        // A tap on Done while the search view is open only closes the search, so the first tap
        // never ends selection; a second tap does.
        if (mSearchView != null && isSearchViewOpen) {
            search.collapseActionView();
            supportInvalidateOptionsMenu();
            return;
        }

        // An empty or missing selection sends nothing. Otherwise the ids are joined, so [3, 7, 12]
        // becomes "3,7,12", and the add action falls through selected() to the delegate fragment.
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0)
            selected("add", "exercises", StringUtils.join(selectedExerciseIds, ","));

        // This fragment's own back stack entry is popped as well.
        getFragmentManager().popBackStack(getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /*======================================
        UI
    ======================================*/
    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        if (adapter == null || !adapter.canShowData())
            return;

        updateNavbarUi();
        updateSearchUi();
    }

    private void updateNavbarUi() {
        // Three selected ids give the title "3 Selected"; with none, or while browsing, the title
        // names all exercises.
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0)
            mTitle = selectedExerciseIds.size() + " Selected";
        else
            mTitle = Settings.getInstance().getI18n().format("All %{exercise.other}");

        if (!isSearchViewOpen)
            supportInvalidateOptionsMenu();
    }

    private void updateSearchUi() {
        mSearchHint = Settings.getInstance().getI18n().format("Search All %{exercise.other}");
        supportInvalidateOptionsMenu();
    }

    /*======================================
        ScreenDataSourceAdapter.SelectionDelegate
    ======================================*/
    @Override
    public void selected(String action, String type, String value) {
        // The value is parsed as a long, so a non-numeric id throws NumberFormatException. Viewing
        // replaces this screen with ExerciseFragment for that id.
        if (action.equals("view") && type.equals("exercise")) {
            Bundle exerciseArgs = new Bundle();
            exerciseArgs.putLong("exerciseId", Long.parseLong(value));
            replaceFragment(ExerciseFragment.class, exerciseArgs, true, getString(R.string.tag_exercise));
        } else if (action.equals("toggle") && type.equals("exercise")) {
            ((ExerciseGroupDataSource) adapter).toggleExerciseWithId(Long.parseLong(value));
            // The title is refreshed right after a toggle so the selected count stays current.
            updateNavbarUi();
        } else {
            // forward any other action to the delegate fragment
            ScreenDataSourceAdapter.SelectionDelegate returnFragment = (ScreenDataSourceAdapter.SelectionDelegate) getFragmentManager()
                    .findFragmentByTag(delegateTagName);
            // If no fragment carries delegateTagName, the action is dropped silently. A fragment
            // found under that tag must implement SelectionDelegate, or the cast above fails.
            if (returnFragment != null) {
                returnFragment.selected(action, type, value);
            }
        }
    }

    /*======================================
        Data Source
    ======================================*/
    protected void initDataSource() {
        // This fragment serves as both the data source delegate and the selection delegate. The
        // selectedExerciseIds list is passed by reference, not copied.
        adapter = new ExerciseGroupDataSource(listView.getContext(), this, this, selectedExerciseIds);
        listView.setAdapter(adapter);
    }

    private class ExerciseGroupDataSource extends ScreenDataSourceAdapter
            implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Key for the base adapter's loading, loaded and failed flags of the exercise request.
         */
        private static final int DATA_SOURCE_REQUEST_EXERCISES = 1;

        /**
         * allExercises stays null until the first response and is what canShowData tests.
         * filteredExercises is the query result the rows are built from.
         */
        private List<Exercise> allExercises, filteredExercises;
        private List<Long> selectedExerciseIds;

        private String query;

        /*======================================
            Lifecycle
        ======================================*/
        public ExerciseGroupDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate,
                SelectionDelegate selectionDelegate, List<Long> selectedExerciseIds) {
            super(context, dataSourceDelegate, selectionDelegate);

            this.selectedExerciseIds = selectedExerciseIds;

            // The request is posted 10 ms later on the creating thread's looper instead of being
            // made here. It therefore starts only after the constructor returns and the current
            // work, such as setAdapter in initDataSource, has finished.
            Handler handler = new Handler();
            Runnable requestDataRunnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            handler.postDelayed(requestDataRunnable, 10);
        }

        public void setQuery(final String query) {
            this.query = query;

            // An empty or null query copies the full list in server order. Any other query keeps
            // exercises whose name or other names contain it, ignoring case, and orders them by
            // trimmed name length. For "press", "Press" (5) comes before "Bench Press" (11), and
            // equal lengths keep server order since the sort is stable.
            if (StringUtils.stringNullOrEmpty(query)) {
                filteredExercises = new ArrayList<Exercise>(allExercises);
            } else {
                Collection<Exercise> filterCollection = Collections2.filter(allExercises, new Predicate<Exercise>() {
                    @Override
                    public boolean apply(Exercise e) {
                        if (e.getName() != null && e.getName().toLowerCase().contains(query.toLowerCase()))
                            return true;

                        if (e.getOtherNames() != null && e.getOtherNames().toLowerCase().contains(query.toLowerCase()))
                            return true;

                        return false;
                    }
                });
                filteredExercises = new ArrayList<Exercise>(filterCollection);

                Collections.sort(filteredExercises, new Comparator<Exercise>() {
                    @Override
                    public int compare(Exercise a, Exercise b) {
                        String first = a.getName().trim();
                        String second = b.getName().trim();
                        return new Integer(first.length()).compareTo(new Integer(second.length()));
                    }
                });
            }

            generateViewModel();
        }

        /*======================================
            DataSource
        ======================================*/
        @Override
        public void requestData() {
            requestExercises();
        }

        private void requestExercises() {
            // A request already in flight is not started twice. The loaded and failed flags are
            // reset so that the state reads as loading only.
            if (isLoading(DATA_SOURCE_REQUEST_EXERCISES))
                return;

            setLoading(DATA_SOURCE_REQUEST_EXERCISES);
            clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
            clearFailed(DATA_SOURCE_REQUEST_EXERCISES);

            // Delegate notifications bracket the request: started here, data updated only on
            // success, and resolved from always() on success and failure alike.
            notifyDelegateRequestStarted("exercises");

            Exercise.index(new HashMap<String, Object>(){
                {
                    put("summary", "true");
                    put("fetch_all", "true");
                }
            }, Api.HTTPCachePolicy.XOR).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                    setLoaded(DATA_SOURCE_REQUEST_EXERCISES);

                    Api.ApiResponse response = (Api.ApiResponse) result;
                    processExercisesResponse((List<Exercise>) response.getResult());

                    notifyDelegateDataUpdated("exercises");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object result) {
                    clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                    // A failure leaves any previously loaded exercises in place; only the flags
                    // record it.
                    setFailed(DATA_SOURCE_REQUEST_EXERCISES);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object result, Object rejection) {
                    notifyDelegateRequestResolved("exercises");
                }
            });
        }

        private void processExercisesResponse(List<Exercise> result) {
            // Storing the list and then resetting the query to empty rebuilds filteredExercises
            // from the full list; any earlier search text is not reapplied.
            allExercises = result;
            setQuery("");

            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            // Nothing is built before the first response, since filteredExercises is still null
            // then.
            if (!canShowData())
                return;

            // The view model is rebuilt from scratch: one section whose header is a
            // SectionHeaderView and whose rows are one map per filtered exercise.
            sections = new ArrayList<Map<String, Object>>();

            // Exercises
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (final Exercise exercise : filteredExercises) {
                // Each row names its cell view class and carries two action maps, tap to view and
                // toggle to flip selection. Their action, type and value strings match the cases
                // selected() handles.
                Map<String, Object> row = new HashMap<String, Object>(){
                    {
                        put("type", ExerciseGroupExerciseCellView.class);
                        put("exercise", exercise);
                        put("tap", new HashMap<String, String>() {
                            {
                                put("action", "view");
                                put("type", "exercise");
                                put("value", "" + exercise.getExerciseId());
                            }
                        });
                        put("toggle", new HashMap<String, String>() {
                            {
                                put("action", "toggle");
                                put("type", "exercise");
                                put("value", "" + exercise.getExerciseId());
                            }
                        });

                        // With no selection list, rows are in browsing mode and never marked
                        // selected. Otherwise a row is selected when its id is in the shared list.
                        if (selectedExerciseIds == null) {
                            put("isBrowsing", true);
                            put("isSelected", false);
                        } else {
                            put("isBrowsing", false);
                            put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                        }
                    }
                };
                rows.add(row);
            }

            // Section
            Map<String, Object> section = new HashMap<String, Object>(){
                {
                    put("header", new HashMap<String, Object>(){
                        {
                            put("type", SectionHeaderView.class);
                            put("text", Settings.getInstance().getI18n().format("All %{exercise.other}"));
                        }
                    });
                    put("rows", rows);
                }
            };
            sections.add(section);

            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // True once any response has arrived, even an empty list. It gates onQuery, the
            // adapter reuse in onViewCreated, and updateMainUi.
            return allExercises != null;
        }

        public void toggleExerciseWithId(Long exerciseId) {
            // Only usable in selection mode, where selectedExerciseIds is non-null. The contains
            // check means toggling never adds an id already present.
            if(selectedExerciseIds.contains(exerciseId))
                deselectExerciseWithId(exerciseId);
            else
                selectExerciseWithId(exerciseId);
        }

        public void selectExerciseWithId(final Long exerciseId) {
            // The id is recorded, then the matching row in the existing view model is marked in
            // place without rebuilding sections. The exercise's index in filteredExercises is
            // mapped to a section and row by the base adapter. Iterables.find throws
            // NoSuchElementException if the exercise is not in the filtered list.
            selectedExerciseIds.add(exerciseId);

            Exercise selectedExercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise exercise) {
                    return exercise.getExerciseId().intValue() == exerciseId.intValue();
                }
            });
            int position = filteredExercises.indexOf(selectedExercise);
            int section = getSectionIndex(position);
            int row = getRowIndex(position);
            Map<String, Object> rowObj = (Map<String, Object>) ((List) sections.get(section).get("rows")).get(row);
            rowObj.put("isSelected", true);
        }

        public void deselectExerciseWithId(final Long exerciseId) {
            // Because exerciseId is a Long, this calls remove(Object) and drops that id value; an
            // int argument would instead remove by position.
            selectedExerciseIds.remove(exerciseId);

            Exercise selectedExercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise exercise) {
                    return exercise.getExerciseId().intValue() == exerciseId.intValue();
                }
            });
            int position = filteredExercises.indexOf(selectedExercise);
            int section = getSectionIndex(position);
            int row = getRowIndex(position);
            Map<String, Object> rowObj = (Map<String, Object>) ((List) sections.get(section).get("rows")).get(row);
            rowObj.put("isSelected", false);
        }
    }
}
