/*
 * Shows the ways to log a workout for one user on a chosen date, and opens the matching screen
 * when a row is tapped. When the view is made, the fragment reuses an adapter that already has
 * plans, or else builds the private data source. The data source loads the user's plans after a
 * short post to the main thread, and it reloads that day's workout events each time a date is set.
 * Rows are built only after plans have arrived; the events and plans lists decide how the
 * scheduled row looks and whether the current-plan row appears. The date picker writes the chosen
 * date into both the fragment and the adapter, and every next screen gets that date as "date".
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.plans.UserPlansFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.log.LogWorkoutTypesTypeCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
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

/**
 * Both screen-data and selection callbacks from the data source come back to this fragment, which
 * passes itself twice in initDataSource.
 */
public class LogWorkoutTypesFragment extends ContentFragment {
    private final static String TAG = "LogWorkoutTypesFragment";

    /**
     * Sent as "userId" to every next screen and given to the data source for its plan query.
     */
    @PIArg(required = true)
    private Long userId;
    /**
     * Seeds the date picker and the data source's event window, and is replaced whenever the
     * picker changes.
     */
    @PIArg
    private DateTime selectedDate;

    @PIView
    private ListView listView;
    @PIView
    private DatePicker datePicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is in place while the base onCreate runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_log_workout_types;

        mTitle = getString(R.string.log_workout);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(R.string.no_workout_plans_found);

        // An adapter kept across view recreation that already holds plans is reattached without a
        // new request; otherwise a fresh data source is built, which starts its own requests.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();

        // Each resume pushes a screenView event named after TAG and writes TAG to the Crashlytics
        // log.
        TagManager tagManager = TagManager.getInstance(this.getContext());

        tagManager.getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", TAG));

        Crashlytics.log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // While the drawer is open, menu item clicks are not wired for this fragment.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }



    /**
     * DatePicker months are 0-based and Joda months are 1-based, hence the -1 here and the +1
     * below: March is Joda 3 and picker 2.
     */
    @PIMethod
    private void setupDatePicker(final DatePicker datePicker) {
        datePicker.init(
                selectedDate.getYear(),
                selectedDate.getMonthOfYear() - 1,
                selectedDate.getDayOfMonth(),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // The new date starts from DateUtils.getLenientDay() with year, month and
                        // day replaced; passing it to the adapter refetches events for the new
                        // window.
                        selectedDate = DateUtils.getLenientDay().withYear(year).withMonthOfYear(month + 1).withDayOfMonth(dayOfMonth);
                        ((LogWorkoutTypesDataSource)adapter).setSelectedDate(selectedDate);
                    }
                });
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        if (adapter != null && adapter.canShowData()) {

        }
    }

    /**
     * The id arrives as a string, so each branch compares it with the string form of a
     * WorkoutTypeChoice value stored in the row's "id". Each branch is checked on its own, and
     * super.selected always runs afterwards.
     */
    @Override
    public void selected(String action, String target, String id) {
        if (action.equals("view") && target.equals("type") && id.equals("" + LogWorkoutTypesTypeCellView.WorkoutTypeChoice.ScheduledWorkout)) {
            List events = ((LogWorkoutTypesDataSource)adapter).getEvents();
            // Opens scheduled workouts only when events were found for the date, which matches the
            // row showing no arrow when the list is empty.
            if (events != null && events.size() > 0) {
                Bundle args = new Bundle();
                args.putLong("userId", userId);
                args.putSerializable("date", selectedDate);
                replaceFragment(ScheduledWorkoutsFragment.class, args, true, getString(R.string.tag_scheduled_workouts));
            }
        }

        if (action.equals("view") && target.equals("type") && id.equals("" + LogWorkoutTypesTypeCellView.WorkoutTypeChoice.CustomWorkout)) {
            // A new form for the selected calendar day, named "Custom Workout", is handed to the
            // log screen along with the user and date.
            UserWorkoutFormObject workoutForm = new UserWorkoutFormObject(userId, selectedDate.toLocalDate(), "Custom Workout");
            Bundle bundle = new Bundle();
            bundle.putLong("userId", userId);
            bundle.putSerializable("date", selectedDate);
            bundle.putSerializable("workoutForm", workoutForm);
            replaceFragment(LogWorkoutFragment.class, bundle, true, getString(R.string.tag_log_workout));
        }

        if (action.equals("view") && target.equals("type") && id.equals("" + LogWorkoutTypesTypeCellView.WorkoutTypeChoice.CurrentPlanWorkout)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("ShowBack", true);
            bundle.putLong("userId", userId);
            bundle.putSerializable("date", selectedDate);
            // The plans list opens in compact mode with a back caret.
            bundle.putLong("displayMode", UserPlansFragment.USER_PLANS_DISPLAY_MODE_COMPACT);
            replaceFragment(UserPlansFragment.class, bundle, true, getString(R.string.tag_user_plans));
        }

        if (action.equals("view") && target.equals("type") && id.equals("" + LogWorkoutTypesTypeCellView.WorkoutTypeChoice.FavoriteWorkout)) {
            Bundle bundle = new Bundle();
            bundle.putLong("userId", userId);
            bundle.putSerializable("date", selectedDate);
            replaceFragment(FavoriteWorkoutsFragment.class, bundle, true, getString(R.string.tag_favorite_workouts));
        }

        if (action.equals("view") && target.equals("type") && id.equals("" + LogWorkoutTypesTypeCellView.WorkoutTypeChoice.RecentWorkout)) {
            Bundle bundle = new Bundle();
            bundle.putLong("userId", userId);
            bundle.putSerializable("date", selectedDate);
            replaceFragment(RecentWorkoutsFragment.class, bundle, true, getString(R.string.tag_recent_workouts));
        }

        super.selected(action, target, id);
    }

    /**
     * Setting the date here starts the events request at once, while the plans request waits for
     * the 10 ms post made in the constructor.
     */
    protected void initDataSource(){
        adapter = new LogWorkoutTypesDataSource(listView.getContext(), userId, this, this);
        ((LogWorkoutTypesDataSource) adapter).setSelectedDate(selectedDate);
        listView.setAdapter(adapter);
    }

    /**
     * Loads the user's plans and the selected day's events, and turns them into one section of
     * type-choice rows.
     */
    private class LogWorkoutTypesDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Key for the loading, loaded and failed flags of the plans request.
         */
        private static final int DATA_SOURCE_REQUEST_USER_PLANS = 1;

        private Long userId;
        /**
         * Stays null until the first plan reply, which keeps canShowData false.
         */
        private List<UserPlan> userPlans;
        private DateTime selectedDate;
        private List<Event> events;

        public LogWorkoutTypesDataSource(Context context, Long userId, ScreenDataSourceDelegate screenDelegate, SelectionDelegate selectionDelegate) {
            super(context, screenDelegate, selectionDelegate);
            this.userId = userId;

            // Starts empty so the row builder can read its size before any events reply arrives.
            events = new ArrayList<>();

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            // The Handler is tied to the constructing thread's Looper. The post lets the
            // constructor return, and the fragment set the date and attach the adapter, before
            // plans are requested.
            new Handler().postDelayed(r, 10);
        }

        /**
         * Each call refetches events, even when the date has not changed.
         */
        public void setSelectedDate(DateTime selectedDate) {
            this.selectedDate = selectedDate;

            refreshEvents();
        }

        public List getEvents() {
            return events;
        }

        @Override
        public void requestData() {
            requestUserPlans();
        }

        private void requestUserPlans() {
            // A plans request already in flight is not duplicated; otherwise the flags are reset
            // to a clean loading state.
            if (isLoading(DATA_SOURCE_REQUEST_USER_PLANS)) { return; }

            setLoading(DATA_SOURCE_REQUEST_USER_PLANS);
            clearLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
            clearFailed(DATA_SOURCE_REQUEST_USER_PLANS);

            notifyDelegateRequestStarted("userPlans");

            Map<String, Object> params = new HashMap<>();
            params.put("user_id", userId);

            // Plans use the PriorityCache policy, while events use PriorityFresh.
            UserPlan.index(params, Api.HTTPCachePolicy.PriorityCache).
                    done(new DoneCallback<Api.ApiResponse>() {
                        @Override
                        public void onDone(Api.ApiResponse apiResponse) {
                            clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                            setLoaded(DATA_SOURCE_REQUEST_USER_PLANS);

                            // The result is cast unchecked and assumed to be a list of UserPlan.
                            List<UserPlan> plans = (List<UserPlan>)apiResponse.getResult();
                            processUserPlansResponse(plans);

                            notifyDelegateDataUpdated("userPlans");
                        }
                    }).
                    fail(new FailCallback<Object>() {
                        // The request is rejected with its error, not with a response.
                        @Override
                        public void onFail(Object result) {
                            clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                            // On failure, userPlans keeps its old value, so if plans never loaded
                            // no rows are built.
                            setFailed(DATA_SOURCE_REQUEST_USER_PLANS);
                        }
                    }).
                    always(new AlwaysCallback<Api.ApiResponse, Object>() {
                        @Override
                        public void onAlways(Promise.State state, Api.ApiResponse resolved, Object rejected) {
                            // Runs after both success and failure, so every started request is
                            // matched by a resolved notice.
                            notifyDelegateRequestResolved("userPlans");
                        }
                    });
        }

        private void processUserPlansResponse(List<UserPlan> result) {
            userPlans = result;

            generateViewModel();
        }

        /**
         * Builds one section with rows in a fixed order: scheduled, custom, current plan (only
         * when plans exist), favorite and recent. With no events and no plans this gives four
         * rows, and the scheduled row has no arrow.
         */
        @Override
        protected void generateViewModelDebounced() {
            if (!canShowData()) { return; }

            sections = new ArrayList<>();
            List<Object> rows = new ArrayList<Object>();

            final String scheduledSubtitle;

            if (events.size() > 0) {
                scheduledSubtitle = "Select a scheduled workout";
            } else {
                scheduledSubtitle = "There are no scheduled workouts";
            }
            // Each row is a double-brace HashMap with the cell class, texts, arrow flag and the
            // choice id that selected() later compares.
            rows.add(new HashMap<String, Object>() {{
                put("type", LogWorkoutTypesTypeCellView.class);
                put("title", "Scheduled Workout");
                put("subtitle", scheduledSubtitle);
                put("showArrow", events.size() > 0);
                put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.ScheduledWorkout);
            }});

            rows.add(new HashMap<String, Object>() {{
                put("type", LogWorkoutTypesTypeCellView.class);
                put("title", "Custom Workout");
                put("subtitle", "Create your own workout");
                put("showArrow", true);
                put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.CustomWorkout);
            }});

            // userPlans is non-null here because canShowData was checked at the top.
            if (userPlans.size() > 0) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", LogWorkoutTypesTypeCellView.class);
                    put("title", "A Workout from Current Plan(s)");
                    put("subtitle", "Select a different workout from the current workout plan(s) you're on");
                    put("showArrow", true);
                    put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.CurrentPlanWorkout);
                }});
            }

            rows.add(new HashMap<String, Object>() {{
                put("type", LogWorkoutTypesTypeCellView.class);
                put("title", "Favorite Workout");
                put("subtitle", "Select a workout from your favorite workouts");
                put("showArrow", true);
                put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.FavoriteWorkout);
            }});

            rows.add(new HashMap<String, Object>() {{
                put("type", LogWorkoutTypesTypeCellView.class);
                put("title", "Recent Workout");
                put("subtitle", "Select a workout from your recent workouts");
                put("showArrow", true);
                put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.RecentWorkout);
            }});

            // The whole sections list is replaced before the list is told to redraw.
            sections.add(new HashMap<String, Object>() {{put("rows", rows);}});

            notifyDataSetChanged();
        }

        /**
         * Turns true once any plan reply is stored, even an empty list.
         */
        @Override
        public Boolean canShowData() {
            if (userPlans == null) {
                return false;
            }

            return true;
        }

        /**
         * The event window spans 48 hours centred on selectedDate and is sent in epoch seconds
         * (millis / 1000).
         */
        private void refreshEvents() {
            final DateTime startDate = selectedDate.plusDays(-1);
            final DateTime endDate = selectedDate.plusDays(1);
            // A reply for a date that is no longer selected is dropped.
            final DateTime requestedDate = selectedDate;

            Event.index(new HashMap<String, Object>() {{
                put("start", startDate.getMillis() / 1000);
                put("end", endDate.getMillis() / 1000);
                put("object_type", "workout");
            }}, Api.HTTPCachePolicy.PriorityFresh).
                    done(new DoneCallback<Api.ApiResponse>() {
                        @Override
                        public void onDone(Api.ApiResponse result) {
                            if (!requestedDate.equals(selectedDate)) { return; }
                            // The list is replaced and rows are rebuilt. If plans have not arrived
                            // yet, the rebuild returns early, but the events are kept for the
                            // later build.
                            events = (List<Event>)result.getResult();
                            generateViewModel();
                        }
                    }).
                    fail(new FailCallback<Object>() {
                        @Override
                        public void onFail(Object error) {
                            // The previous date's events do not hold for this one.
                            if (!requestedDate.equals(selectedDate)) { return; }
                            events = new ArrayList<>();
                            generateViewModel();
                        }
                    });
        }
    }
}
