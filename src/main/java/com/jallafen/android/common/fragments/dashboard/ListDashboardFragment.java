/*
 * Shows the dashboard as an endless sticky list of days inside a DashboardParentFragment and keeps
 * the shared CalendarCache filled around the visible day. When the list adapter reports a new day,
 * onDayChanged stores it in the parent and passes it to onPageChanged. That method waits 200 ms
 * for scrolling to settle, then onPageChangedDebounced requests logged workouts and scheduled
 * workout events for a window around that day. Each response clears its own kind of entry from
 * every cached day in the window and then adds the fetched items, so the two requests update the
 * cache independently.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.os.Bundle;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.dashboard.EndlessListAdapter;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.endlessviews.EndlessStickyListView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.HashMap;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.joda.time.DateTime;

public class ListDashboardFragment extends AppFragment implements
	EndlessListAdapter.OnDayChangeListener {
	private static final String TAG = "ListDashboardFragment";

	private EndlessListAdapter mAdapter;

	/**
	 * One handler serves every page change, so each new change can cancel the fetch still pending
	 * from the previous one.
	 */
	private Handler debouncer = new Handler();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayout = R.layout.fragment_endless_list;
	}

	@Override
	public void onResume() {
		super.onResume();

		TagManager tagManager = TagManager.getInstance(getContext());
		DataLayer dataLayer = tagManager.getDataLayer();

		dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ListDashboardFragment"));

		Crashlytics.log("ListDashboardFragment");
	}

	@PIMethod
	private void setupEndlessListView(EndlessStickyListView view) {
		// The adapter starts on the day the parent holds, so the list opens on the dashboard's
		// current day.
		mAdapter = new EndlessListAdapter(view, getDashboard().getCurrentDay(), getDashboard());
		view.setAdapter(mAdapter);

		mAdapter.setOnDayChangeListener(this);
	}

	/*======================================
		Dashboard
	======================================*/
	private DashboardParentFragment getDashboard() {
		// The cast fails with a ClassCastException if this fragment is nested under any other
		// parent type.
		return (DashboardParentFragment) getParentFragment();
	}

	@Override
	public void onDayChanged(DateTime newDay) {
		// update the current day in the parent
		getDashboard().setCurrentDay(newDay);

		onPageChanged(newDay);
	}

	public void onPageChanged(final DateTime day) {
		if (debouncer == null)
			return;

		// Dropping every pending callback means only the last change in a burst less than 200 ms
		// apart reaches the fetch, so swiping quickly through five days yields one request pair.
		debouncer.removeCallbacksAndMessages(null);
		debouncer.postDelayed(new Runnable() {
			@Override
			public void run() {
				onPageChangedDebounced(day);
			}
		}, 200);
	}

	public void onPageChangedDebounced(final DateTime day) {
		if (User.currentUser() == null)
			return;

		// The window starts on the first day of the previous month and runs 100 days on. For a day
		// in month M, firstDate is day 1 of M-1, and 100 days always covers all of M-1, M and M+1,
		// since any three months total at most 92 days.
		DateTime lastMonth = day.minusMonths(1);

		final DateTime firstDate = DateUtils.getFirstDayOfMonth(lastMonth.getYear(), lastMonth.getMonthOfYear());
		final DateTime lastDate = firstDate.plusDays(100);

		// The API takes the bounds as whole seconds since the epoch, so the milliseconds are
		// divided by 1000.
		final long startDate = firstDate.getMillis() / 1000L;
		final long endDate = lastDate.getMillis() / 1000L;

		UserWorkout.index(new HashMap<String, Object>() {{
			put("start_date", startDate);
			put("end_date", endDate);
		}}, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
			@Override
			public void onDone(Object result) {
				List<UserWorkout> workouts = (List<UserWorkout>) ((Api.ApiResponse) result).getResult();

				// Every day from firstDate through lastDate inclusive, 101 days, is cleared before
				// the fetched workouts are added. Workouts deleted on the server therefore vanish,
				// and a repeat fetch adds no duplicates.
				DateTime date = firstDate;
				DateTime dayAfterLastDate = lastDate.plusDays(1);
				while (date.isBefore(dayAfterLastDate)) {
					CalendarCache.getCalendarDayForDay(date).clearLoggedWorkouts();
					date = date.plusDays(1);
				}

				for (UserWorkout w: workouts) {
					CalendarCache.getCalendarDayForDay(w.getWorkoutDate()).addLoggedWorkout(w);
				}
			}
		});

		// This request uses the same window and the same clear-then-fill pattern, but for
		// scheduled events limited to the workout object type, with the bounds named start and
		// end.
		Event.index(new HashMap<String, Object>() {{
			put("start", startDate);
			put("end", endDate);
			put("object_type", "workout");
		}}, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
			@Override
			public void onDone(Object result) {
				List<Event> events = (List<Event>) ((Api.ApiResponse) result).getResult();

				DateTime date = firstDate;
				DateTime dayAfterLastDate = lastDate.plusDays(1);
				while (date.isBefore(dayAfterLastDate)) {
					CalendarCache.getCalendarDayForDay(date).clearScheduledEvents();
					date = date.plusDays(1);
				}

				for (Event e: events) {
					CalendarCache.getCalendarDayForDay(e.getDate()).addScheduledEvent(e);
				}
			}
		});
	}

	/*======================================
		AppFragment
	======================================*/
	@Override
	public void actionBarForFragment(final boolean menuOpen) {
	}
}
