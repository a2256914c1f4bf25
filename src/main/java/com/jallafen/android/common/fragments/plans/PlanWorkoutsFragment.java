/*
 * Shows a plan's workouts in an expandable list, grouped by week and numbered by day within each
 * week. PlanAdapter fetches the plan after a short posted delay and also listens for child clicks,
 * but it is never the list's adapter. Once the plan is available, updateMainUi builds a
 * WorkoutsAdapter from the plan's workouts, binds it and the click listener to the list, and sets
 * the share text and title. A tapped workout becomes a ("show", "workout", id) selection sent to
 * this fragment as selection delegate, and selected() then opens PlanWorkoutFragment.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.HeaderView;
import com.jallafen.android.common.views.PlanWorkoutCellView;
import com.lorretor.android.poweradapter.expandable.PowerExpandableCollectionViewAdapter;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.DateTime;

public class PlanWorkoutsFragment extends ContentFragment {

	private static final String TAG = "PlanWorkoutsFragment";

	@PIView
	private ExpandableListView listView;

	/**
	 * Typed as Object and passed unchanged to Plan.show, so either form of plan reference reaches
	 * the request as given.
	 */
	@PIArg
	private Object planIdOrSlug;
	@PIArg
	private DateTime date;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLoadArgs(true);
		super.onCreate(savedInstanceState);
		// A placeholder title; updateMainUi replaces it with the plan name once the plan has
		// loaded.
		mTitle = Settings.getInstance().getI18n().format("%{workout plan.one}");
		mLayout = R.layout.fragment_plan_workouts;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// updateMainUi runs before the adapter is replaced below, so it can bind a plan kept by an
		// adapter from an earlier view. The new adapter then fetches the plan again.
		super.onViewCreated(view, savedInstanceState);

		emptyTextView.setText(Settings.getInstance().getI18n().format("%{workout plan.one} Not Found"));

		// update UI
		updateMainUi();

		// create adapter every time view's created
		adapter = new PlanAdapter(listView.getContext(), this, this, planIdOrSlug);
	}

	@Override
	public void onResume() {
		super.onResume();
		showBackCaret();
        getMainActivity().hideBottomBar();

		TagManager tagManager = TagManager.getInstance(getContext());
		DataLayer dataLayer = tagManager.getDataLayer();
		dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
		Crashlytics.log(TAG);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);

		//block native handling if drawer's open
		if (getMainActivity().isDrawerOpen()) {
			return;
		}

		PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
	}

	@Override
	public void selected(String action, String type, String value) {
		// workout
		if (action.equals("show") && type.equals("workout")) {
			// The value is the decimal id produced by onChildClick; any other text throws.
			Long planWorkoutId = Long.parseLong(value);
			// replace fragment
			Bundle bundle = new Bundle();
			// The user id is added only when someone is logged in, so the next screen may receive
			// no userId.
			if (User.currentUser() != null) bundle.putLong("userId", User.currentUser().getUserId());
			bundle.putSerializable("date", date);
			bundle.putLong("planWorkoutId", planWorkoutId);
			replaceFragment(PlanWorkoutFragment.class, bundle, true, getString(R.string.tag_select_workout));
		}
		// Runs for every action, including right after the workout screen has been opened.
		super.notifySelectionDelegate(action, type, value);
	}

	@Override
	protected void updateMainUi() {
		super.updateMainUi();

		// bail, if somehow still loading or no data
		if (this.adapter == null || this.adapter.canShowData() == false) {
			return;
		}

		// bind plan to listView
		Plan plan = ((PlanAdapter) this.adapter).getPlan();
		// A new grouped adapter is built on each call, so the list always reflects the latest
		// plan.
		WorkoutsAdapter workoutsAdapter = new WorkoutsAdapter(plan.getWorkouts());
		listView.setAdapter(workoutsAdapter);
		// Child taps go to PlanAdapter, which turns them into selections.
		listView.setOnChildClickListener((PlanAdapter) this.adapter);

		// configure share text
		mShareText = plan.getName() + "\n" + plan.getLink();
		setShowShare(true);

		mTitle = plan.getName();
		getActivity().getActionBar().setTitle(plan.getName());
	}

	private class PlanAdapter extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate, ExpandableListView.OnChildClickListener {

		/**
		 * Key for the base class's request flags for the single plan request.
		 */
		private final static int DATA_SOURCE_REQUEST_PLAN = 1;

		private Plan plan;
		private Object planIdOrSlug;

		public PlanAdapter(Context context, ScreenDataSourceDelegate screenDelegate, SelectionDelegate selectionDelegate, Object planIdOrSlug) {
			super(context, screenDelegate, selectionDelegate);
			this.planIdOrSlug = planIdOrSlug;

			// postpone request
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					requestData();
				}
			};
			// Delayed by 10 ms so the request starts after the fragment has assigned the adapter
			// field.
			new Handler().postDelayed(runnable, 10);
		}

		@Override
		public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition, long id) {
			// notify selection delegate w/ workout id
			WorkoutsAdapter adapter = (WorkoutsAdapter) PlanWorkoutsFragment.this.listView.getExpandableListAdapter();
			// Group positions map to week keys in ascending order, and the child position indexes
			// that week's list.
			Integer key = adapter.getGroup(groupPosition);
			List<PlanWorkout> workouts = adapter.getGroupList(key);
			PlanWorkout workout = workouts.get(childPosition);
			// Passes the id as a decimal string, which selected() parses back with Long.parseLong.
			super.notifySelectionDelegate("show", "workout", "" + workout.getPlanWorkoutId());
			return true;
		}

		public Plan getPlan() {
			return plan;
		}

		@Override
		public void requestData() {
			requestPlan();
		}

		// request plan
		private void requestPlan() {
			// guard against duplicate requests
			if (isLoading(DATA_SOURCE_REQUEST_PLAN)) {
				// Ignores calls while a plan request is still pending.
				return;
			}

			// record state
			setLoading(DATA_SOURCE_REQUEST_PLAN);
			notifyDelegateRequestStarted("plan");

			// perform request
			Plan.show(planIdOrSlug, null, Api.HTTPCachePolicy.PriorityCache)
					.done(new DoneCallback<Api.ApiResponse<Plan>>() {
						@Override
						public void onDone(Api.ApiResponse<Plan> result) {
							// record state
							clearLoading(DATA_SOURCE_REQUEST_PLAN);
							// The loading flag is cleared both here and in the always callback;
							// clearing it twice has no extra effect.
							setLoaded(DATA_SOURCE_REQUEST_PLAN);

							// process response
							Plan plan = result.getResult();
							processPlanResponse(plan);

							// notify data source delegate
							notifyDelegateDataUpdated("plan");
						}
					})
					.fail(new FailCallback<Object>() {
						@Override
						public void onFail(Object o) {
							// Only the failed flag is set; the plan field keeps any earlier value.
							setFailed(DATA_SOURCE_REQUEST_PLAN);
						}
					})
					.always(new AlwaysCallback<Api.ApiResponse<Plan>, Object>() {
						@Override
						public void onAlways(Promise.State state, Api.ApiResponse<Plan> result, Object o) {
							// record state
							clearLoading(DATA_SOURCE_REQUEST_PLAN);

							// notify data source delegate
							notifyDelegateRequestResolved("plan");
						}
					});
		}

		// process plan
		private void processPlanResponse(Plan plan) {
			this.plan = plan;
			// Only stores the plan and refreshes; binding the list happens in the fragment's
			// updateMainUi.
			generateViewModel();
		}

		@Override
		protected void generateViewModelDebounced() {
			if (canShowData() == false) {
				return;
			}
			// bail, if no context
			if (getContext() == null) {
				return;
			}
			notifyDataSetChanged();
		}

		@Override
		public Boolean canShowData() {
			// Depends only on the plan being present and ignores the loading state, so a cached
			// plan shows even while a refresh is running.
			return plan != null;
		}

		@Override
		public Object getItem(int position) {
			// The same plan is returned for every position.
			return plan;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public void selected(String action, String type, String value) {
			// fwd to selection delegate
			super.notifySelectionDelegate(action, type, value);
		}

		@Override
		public int getCount() {
			// Reports no rows, which matches getView returning null, since this adapter only
			// carries data and click handling.
			return 0;
		}
	}

	private class WorkoutsAdapter extends PowerExpandableCollectionViewAdapter<TreeMap<Integer, List<PlanWorkout>>, List<PlanWorkout>, Integer, PlanWorkout, HeaderView, PlanWorkoutCellView> {

		public WorkoutsAdapter(List<PlanWorkout> allPlanWorkouts) {
			super(HeaderView.class, PlanWorkoutCellView.class);
			// Sorts week keys in ascending numeric order, the same as their natural order.
			mMap = new TreeMap<>(new Comparator<Integer>() {
				@Override
				public int compare(Integer lhs, Integer rhs) {
					return lhs.compareTo(rhs);
				}
			});
			for (PlanWorkout workout : allPlanWorkouts) {
				Long groupId = workout.getGroupId();
				// Groups workouts by the int value of their group id, keeping input order within
				// each group. For example, ids 2, 1, 2 for workouts a, b, c give {1: [b], 2: [a,
				// c]}.
				List<PlanWorkout> list = mMap.get(groupId.intValue());
				if (list == null) {
					list = new ArrayList<>();
				}
				list.add(workout);
				mMap.put(groupId.intValue(), list);
			}
		}

		/**
		 * Returns null for a key that has no workouts.
		 */
		public List<PlanWorkout> getGroupList(int group) {
			return mMap.get(group);
		}

		@Override
		public void setGroupViewData(int groupPosition, HeaderView headerView, Integer group, boolean isExpanded) {
			// The header label uses the raw group key, so key 3 shows as "Week 3".
			headerView.setGroupMode(isExpanded, "Week " + group);
			headerView.getGroupName().setTypeface(null, Typeface.BOLD);
			headerView.setBackgroundResource(android.R.color.white);
		}

		@Override
		public void setChildViewData(int groupPosition, int childPosition, PlanWorkoutCellView planWorkoutCellView, PlanWorkout planWorkout, boolean isLastChild) {
			// Day numbers come from the position within the week, so position 0 reads "Day 1: ",
			// whatever order the server used.
			planWorkoutCellView.setText("Day " + (childPosition + 1) + ": ", planWorkout.getName());
			planWorkoutCellView.setBackgroundResource(android.R.color.white);
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
