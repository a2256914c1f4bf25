/*
 * Shows scheduled workout events from two days before to two days after the screen's date, one
 * sticky-header section per day, and opens a plan-workout screen for a "view"/"workout" selection.
 * The data source posts its request 10 ms after construction. It asks Event.index for that window
 * in epoch seconds, with object_type "workout". It stores the result and rebuilds sections: events
 * are bucketed by formatted day string, buckets are ordered by their first event's date, and each
 * becomes a section with a SectionHeaderView header and one ScheduledWorkoutsWorkoutCellView row
 * per event.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.plans.PlanWorkoutFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.workouts.ScheduledWorkoutsWorkoutCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ScheduledWorkoutsFragment extends ContentFragment
{
    // Debug
    private static final String TAG = "ScheduledWorkoutsFragment";

    // Index to use as parameters
    @PIArg(nonNull = true, required = true)
    private Long userId;
    /**
     * Centre of the five-day request window; defaulted in onCreate when null and forwarded to
     * PlanWorkoutFragment by selected().
     */
    @PIArg(nonNull = true, required = true)
    private DateTime date;

    // Nested views
    @PIView
    private StickyListHeadersListView listView;

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the base class sees the flag during its own creation; the
        // date fallback runs afterwards.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // Setup date if necessary
        if (date == null) {
            date = DateUtils.getLenientDay();
        }

        // Metadata
        mTitle = getString(R.string.scheduled_workouts);
        mLayout = R.layout.fragment_scheduled_workouts;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Setup the listview and empty state
        emptyTextView.setText(R.string.no_scheduled_workouts_found);

        // Here canShowData() is only events != null, so an adapter holding an empty loaded list is
        // also reused instead of requesting again.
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

        // Reapplied on every resume together with the screen-view event and Crashlytics log below.
        getMainActivity().hideBottomBar();

        // Record this screen view in the Google Tag Manager
        TagManager tm = TagManager.getInstance(getContext());
        @SuppressWarnings("unchecked")
        final DataLayer dataLayer = tm.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ScheduledWorkoutsFragment"));
        Crashlytics.log("ScheduledWorkoutsFragment");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // With the drawer open no native click wiring is done.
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
        // The value is parsed as a plan workout id; the bundle carries it with userId and date to
        // PlanWorkoutFragment.
        if (action.equals("view") && type.equals("workout")) {
            // Long.parseLong throws NumberFormatException for non-numeric text.
            final Long planWorkoutId = Long.parseLong(value);

            final Bundle bundle = new Bundle();
            bundle.putLong("userId", userId);
            bundle.putSerializable("date", date);
            bundle.putLong("planWorkoutId", planWorkoutId);
            replaceFragment(PlanWorkoutFragment.class, bundle, true,
                    getString(R.string.tag_select_workout));

        } else {
            super.selected(action, type, value);
        }
    }

    /**
     * Setup the data source for screen
     */
    protected void initDataSource()
    {
        // Both userId and date are handed to the data source; the date sets the request window.
        adapter = new ScheduledWorkoutsDataSource(
                listView.getContext(), this, this, userId, date);
        listView.setAdapter(adapter);
    }

    /**
     * Implementing StickyListHeadersAdapter lets it be set on the StickyListHeadersListView; each
     * section map holds its own "header" entry.
     */
    private class ScheduledWorkoutsDataSource extends ScreenDataSourceAdapter
            implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate
    {
        /**
         * Key for the base class's per-request loading, loaded and failed flags.
         */
        private static final int DATA_SOURCE_REQUEST_EVENTS = 1;

        private Long userId;
        private DateTime date;

        private List<Event> events;

        public ScheduledWorkoutsDataSource(Context context,
                                           ScreenDataSourceDelegate delegate,
                                           ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
                                           final Long userId, DateTime date)
        {
            super(context, delegate, selectionDelegate);

            // Store args
            this.userId = userId;
            this.date = date;

            // Efficently start requesting data (so the UI has a chance to display first)
            final Runnable requestDataRun = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            // The 10 ms post on the calling thread's Looper lets listView.setAdapter run before
            // requestData starts.
            new Handler().postDelayed(requestDataRun, 10);
        }

        @Override
        public void requestData()
        {
            requestEvents();
        }

        private void requestEvents()
        {
            // Already loading
            if (isLoading(DATA_SOURCE_REQUEST_EVENTS)) {
                return;
            }
            setLoading(DATA_SOURCE_REQUEST_EVENTS);

            // Clear the data
            clearLoaded(DATA_SOURCE_REQUEST_EVENTS);
            clearFailed(DATA_SOURCE_REQUEST_EVENTS);

            // Notify the delegate that the request has started if necessary
            notifyDelegateRequestStarted("events");

            // plusDays keeps the time of day: for a date of 12:00 on the 10th, start is 12:00 on
            // the 8th and end is 12:00 on the 12th. Dividing getMillis() by 1000 truncates to
            // whole epoch seconds.
            final DateTime startDate = date.plusDays(-2);
            final DateTime endDate = date.plusDays(2);
            final Map<String, Object> params = new HashMap<String, Object>(){{
                put("start", startDate.getMillis() / 1000);
                put("end", endDate.getMillis() / 1000);
                put("object_type", "workout");
            }};

            Event.index(params, Api.HTTPCachePolicy.PriorityFresh)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object data) {
                            // Only the loaded flag is set here; loading is cleared in the always
                            // callback, which runs after done. The view model can still build
                            // meanwhile because canShowData() ignores loading state.
                            setLoaded(DATA_SOURCE_REQUEST_EVENTS);

                            Api.ApiResponse<List<Event>> apiResponse =
                                    (Api.ApiResponse<List<Event>>) data;

                            // Process the events
                            processEventsResponse(apiResponse.getResult());

                            // Notify the delegate that the request has succeeded if necessary
                            notifyDelegateDataUpdated("events");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object data) {
                            // On failure events keeps its previous value, so earlier sections
                            // remain.
                            setFailed(DATA_SOURCE_REQUEST_EVENTS);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object resolved, Object rejected) {
                            // Clearing loading here covers success and failure alike; if it stayed
                            // set, the guard in requestEvents would ignore all later requests.
                            clearLoading(DATA_SOURCE_REQUEST_EVENTS);

                            // Notify the delegate that the request has finished if necessary
                            notifyDelegateRequestResolved("events");
                        }
                    });
        }

        /**
         * Replaces the stored events wholesale before regenerating.
         */
        private void processEventsResponse(List<Event> results)
        {
            // Store the new results
            events = results;

            // Regenerate model
            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced()
        {
            // Only a null list stops here; an empty list continues and leaves sections as an empty
            // list with no sections.
            if (!canShowData()) {
                return;
            }

            sections = new ArrayList<Map<String, Object>>();

            // Sort all events into groups of dates
            final Map<String, List<Event>> eventDayMap = new HashMap<>();

            for (final Event event : events) {
                final String eventDayString = event.formatEventDate("EEEE, MMMM d, yyyy");
                List<Event> eventDay = eventDayMap.get(eventDayString);
                if (eventDay == null) {
                    eventDay = new ArrayList<>();
                    eventDayMap.put(eventDayString, eventDay);
                }
                eventDay.add(event);
            }

            // Sort by date
            List<List<Event>> eventDays = new ArrayList<List<Event>>(eventDayMap.values());
            // HashMap values come back in no set order, so buckets are sorted by their first
            // event's getDate(). Every bucket holds at least one event, so get(0) always exists.
            Collections.sort(eventDays, new Comparator<List<Event>>() {
                @Override
                public int compare(List<Event> item1, List<Event> item2) {
                    return item1.get(0).getDate().compareTo(item2.get(0).getDate());
                }
            });

            // Turn the day-grouped events into sections for each day
            for (final List<Event> eventDay : eventDays) {

                // Create the rows for this day's section
                final List<Object> rows = new ArrayList<>();

                // Add the section
                final Event firstEvent = eventDay.get(0);
                // The section holds the same rows list that the loop below fills, so rows added
                // after this put still appear in the section.
                sections.add(new HashMap<String, Object>(){{
                    put("header", new HashMap<String, Object>(){{
                        put("type", SectionHeaderView.class);
                        // Header text is the same formatted string used as the bucket key.
                        put("text", firstEvent.formatEventDate("EEEE, MMMM d, yyyy"));
                    }});
                    put("rows", rows);
                }});
                for (final Event event : eventDay) {
                    // These rows carry no "tap" entry, unlike rows that route a selection.
                    rows.add(new HashMap<String, Object>(){{
                        put("type", ScheduledWorkoutsWorkoutCellView.class);
                        put("event", event);
                    }});
                }
            }

            // Update the adapter
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData()
        {
            // Only non-null is required, so an empty result still counts as showable.
            return events != null;
        }
    }
}
