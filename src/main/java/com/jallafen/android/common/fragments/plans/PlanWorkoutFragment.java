/*
 * Shows one plan workout as a sticky-header list, with its blocks and their exercises plus an
 * optional description. The data comes in two stages: the nested data source first fetches the
 * plan workout, then fetches every exercise it references in parallel, and only then builds the
 * list sections. Each exercise row carries a "block:exercise" index string, and selected() parses
 * that string back to open the exercise screen. The bottom-bar Log button opens the log screen
 * with the same date and plan workout id. The inherited adapter field is reused when the view is
 * recreated, so the data is not fetched again while it can still be shown.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.plans.PlanWorkoutBlockExerciseCellView;
import com.jallafen.android.common.views.plans.PlanWorkoutDescriptionCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.jdeferred.multiple.OneResult;
import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PlanWorkoutFragment extends ContentFragment {

	private static final String TAG = "PlanWorkoutFragment";

	@PIView
	private StickyListHeadersListView listView;
	/**
	 * Optional; when null, the Log button falls back to the current user's id at tap time.
	 */
	@PIArg
	private Long userId;
	@PIArg(nonNull = true, required = true)
	private DateTime date;
	/**
	 * Required and non-null; it is handed to the data source and forwarded unchanged to the log
	 * screen.
	 */
	@PIArg(nonNull = true, required = true)
	private Long planWorkoutId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so that the setting is already in place while the base class
		// runs its own onCreate.
		setLoadArgs(true);
		super.onCreate(savedInstanceState);
		mLayout = R.layout.fragment_plan_workout;
		mTitle = getString(R.string.workout_details);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		emptyTextView.setText("No exercises found");

		// make sure adapter's ready to show data
		if (adapter != null && adapter.canShowData()) {
			// reattach adapter to newly-created views
			listView.setAdapter(adapter);
			// update UI
			updateMainUi();
		}
		// otherwise, init the adapter / listener
		else {
			// init adapter
			initDataSource();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		showBackCaret();
		// The Log button requires a login and a resolvable user id; if neither the argument nor
		// the current user gives one, the tap does nothing.
		getMainActivity().showBottomBar(getString(R.string.log), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// default to current user, if they didn't supply a userId
				if (!UserInfoCache.isLoggedIn()) {
				    // The base class handles the logged-out case, and the return keeps the log
				    // screen from opening.
				    canPerformActionWithLoggedIn();
				    return;
				}
				if (userId == null && User.currentUser() != null) {
					// Writes into the field, so later taps and the exercise screen reuse this id.
					userId = User.currentUser().getUserId();
				}
				// make sure a userId is present
				if (userId == null) {
					return;
				}
				// create bundle
				Bundle bundle = new Bundle();
				// The bundle keys match this fragment's own argument names, so the log screen
				// receives the same date and plan workout id.
				bundle.putLong("userId", userId);
				bundle.putSerializable("date", date);
				bundle.putLong("planWorkoutId", planWorkoutId);
				// replace fragment
				replaceFragment(LogWorkoutFragment.class, bundle, true,
						getString(R.string.tag_log_workout));
			}
		});

		// Pushes a screen-view event on every resume, not only on the first creation.
		TagManager tagManager = TagManager.getInstance(getContext());
		DataLayer dataLayer = tagManager.getDataLayer();
		dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
		Crashlytics.log(TAG);
	}

	@Override
	protected void updateMainUi() {
		// Nothing runs after the guard; the list content comes entirely from the adapter's
		// sections.
		super.updateMainUi();

		// bail, if somehow still loading or no data
		if (adapter == null || adapter.canShowData() == false) {
			return;
		}

	}

	@Override
	public void selected(String action, String type, String value) {
		// exercise
		if (action.equals("view") && type.equals("exercise")) {
			// extract block/exercise index
			String[] parts = value.split(":");
			// The value is built in generateViewModelDebounced as "blockIndex:exerciseIndex". For
			// example, "1:2" gives block 1 and exercise 2. A value without a colon or with
			// non-numeric parts throws here.
			Integer blockIndex = Integer.parseInt(parts[0]);
			Integer exerciseIndex = Integer.parseInt(parts[1]);
            // find PlanWorkoutBlockExercise
			PlanWorkoutBlockExercise planWorkoutBlockExercise = getAdapter().planWorkout.getBlocks().get(blockIndex).getExercises().get(exerciseIndex);
            // replace with exercise fragment
            Bundle bundle = new Bundle();
            // getExerciseId is unboxed to a long here, so a null id would throw.
            bundle.putLong("exerciseId", planWorkoutBlockExercise.getExerciseId());
            if (userId != null) {
                bundle.putLong("userId", userId);
            }
            replaceFragment(ExerciseFragment.class, bundle, true, getString(R.string.tag_exercise));
			return;
		}
		// Actions other than viewing an exercise go to the base class handling.
		super.selected(action, type, value);
	}

	protected void initDataSource() {
		// create & attach data source
		adapter = new PlanWorkoutDataSource(listView.getContext(), this, this, planWorkoutId);
		// Attaching the adapter does not start loading; the data source's constructor schedules
		// the fetch.
		listView.setAdapter(adapter);
	}

	private PlanWorkoutDataSource getAdapter() {
		return ((PlanWorkoutDataSource) adapter);
	}

	/**
	 * Owns the fetched plan workout and an exercise map keyed by id. The fetches run in a fixed
	 * order: plan workout, then exercises, then view model.
	 */
	private class PlanWorkoutDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

		/**
		 * These keys index the base class's loading, loaded and failed flags, so each stage is
		 * tracked separately.
		 */
		private static final int DATA_SOURCE_REQUEST_PLAN_WORKOUT = 1;
		private static final int DATA_SOURCE_REQUEST_EXERCISES = 2;

		private PlanWorkout planWorkout;
		private Plan plan;
		/**
		 * Null until the exercise stage has been processed, and replaced with a new map each time
		 * it is processed.
		 */
		private Map<Long, Exercise> exercises;
		private Long planWorkoutId;

		public PlanWorkoutDataSource(Context context, ScreenDataSourceDelegate screenDelegate, SelectionDelegate selectionDelegate, Long planWorkoutId) {
			super(context, screenDelegate, selectionDelegate);
			this.planWorkoutId = planWorkoutId;

            // postpone request
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestPlanWorkout();
                }
            };
            // Posted 10 ms later on the current thread's looper, so the request starts after the
            // constructor returns and after the fragment has stored and attached the adapter.
            new Handler().postDelayed(runnable, 10);
		}

		// request plan workout
		private void requestPlanWorkout() {
			// guard against duplicate requests
			if (isLoading(DATA_SOURCE_REQUEST_PLAN_WORKOUT)) {
				// A second call while the first is in flight is ignored.
				return;
			}

			// configure state
			setLoading(DATA_SOURCE_REQUEST_PLAN_WORKOUT);
			// Resets the results of earlier attempts so that a retry starts from a clean state.
			clearLoaded(DATA_SOURCE_REQUEST_PLAN_WORKOUT);
			clearFailed(DATA_SOURCE_REQUEST_PLAN_WORKOUT);

			// notify data source delegate
			notifyDelegateRequestStarted("planWorkout");

			// perform request
			PlanWorkout.show(planWorkoutId, null, Api.HTTPCachePolicy.PriorityCache)
					.done(new DoneCallback<Api.ApiResponse<PlanWorkout>>() {
						@Override
						public void onDone(Api.ApiResponse<PlanWorkout> result) {
							// record state
							clearLoading(DATA_SOURCE_REQUEST_PLAN_WORKOUT);
							setLoaded(DATA_SOURCE_REQUEST_PLAN_WORKOUT);

							// process response
							PlanWorkout planWorkout = result.getResult();
							// Chains straight into the exercise fetch, which sets its own loading
							// flag before the planWorkout update notification below goes out.
							processPlanWorkoutResponse(planWorkout);

							// notify data source delegate
							notifyDelegateDataUpdated("planWorkout");
						}
					})
					.fail(new FailCallback<Object>() {
						@Override
						public void onFail(Object o) {
							// Only the flag is set here; the loading flag is cleared in the always
							// callback, which runs on both success and failure.
							setFailed(DATA_SOURCE_REQUEST_PLAN_WORKOUT);
						}
					})
					.always(new AlwaysCallback<Api.ApiResponse<PlanWorkout>, Object>() {
						@Override
						public void onAlways(Promise.State state, Api.ApiResponse<PlanWorkout> result, Object o) {
							// record state
							clearLoading(DATA_SOURCE_REQUEST_PLAN_WORKOUT);
							// notify data source delegate
							notifyDelegateRequestResolved("planWorkout");
						}
					});
		}

		// request exercises
		private void requestExercises(List<Long> exerciseIds) {
			// guard against duplicate requests
			if (isLoading(DATA_SOURCE_REQUEST_EXERCISES)) {
				// A batch already in flight wins, and later id lists are dropped.
				return;
			}

			// exit early (no exercises to load)
			if (exerciseIds.size() < 1) {
				// With no ids, the view model is built immediately from an empty map, and no
				// loading or loaded flags are touched.
				processExercisesResponse(null);
				return;
			}

			// collect promises
			List<Promise<Api.ApiResponse<Exercise>, Object, Object>> promises = new ArrayList<>();
			for (Long exerciseId : exerciseIds) {
				// Issues one request per entry in the list, using a different cache policy from
				// the plan workout request.
				promises.add(Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR));
			}

			// configure state
			setLoading(DATA_SOURCE_REQUEST_EXERCISES);
			clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
			clearFailed(DATA_SOURCE_REQUEST_EXERCISES);

			// notify data source delegate
			notifyDelegateRequestStarted("exercises");

			// perform request
			DeferredManager dm = new DefaultDeferredManager();
			// The combined promise resolves only when every exercise request resolves, and it
			// fails as soon as any one of them is rejected.
			dm.when(promises.toArray(new Promise[promises.size()]))
					.done(new DoneCallback<MultipleResults>() {
						@Override
						@SuppressWarnings("unchecked")
						public void onDone(MultipleResults results) {
							// extract exercise
							List<Exercise> exercises = new ArrayList<>();
							for (OneResult result : results) {
								// Each result wraps an ApiResponse, which is unwrapped to its
								// Exercise.
								exercises.add(((Api.ApiResponse<Exercise>) result.getResult()).getResult());
							}

							// record state
							clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
							setLoaded(DATA_SOURCE_REQUEST_EXERCISES);

							// process response
							processExercisesResponse(exercises);

							// notify data source delegate
							notifyDelegateDataUpdated("exercises");
						}
					})
					.fail(new FailCallback<OneReject>() {
						@Override
						public void onFail(OneReject o) {
							// A single failed exercise marks the whole batch as failed, and the
							// exercise map is left unchanged.
							setFailed(DATA_SOURCE_REQUEST_EXERCISES);
						}
					})
					.always(new AlwaysCallback<MultipleResults, OneReject>() {
						@Override
						public void onAlways(Promise.State state, MultipleResults multipleResults, OneReject o) {
							// record state
							clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
							// notify data source delegate
							notifyDelegateRequestResolved("exercises");
						}
					});
		}

		// process plan workout
		private void processPlanWorkoutResponse(PlanWorkout planWorkout) {
			this.planWorkout = planWorkout;
			// The exercise ids come from the model itself, so the rows and the exercise map refer
			// to the same ids.
			requestExercises(planWorkout.allExerciseIds());
		}

		// process exercises
		private void processExercisesResponse(List<Exercise> exercises) {
			// A fresh map each time, so exercises from earlier responses do not carry over.
			this.exercises = new HashMap<>();
			// exercises may be null (if no exercises)
			if (exercises != null) {
				for (Exercise exercise : exercises) {
					// Repeated ids collapse to one entry, and the last one wins.
					this.exercises.put(exercise.getExerciseId(), exercise);
				}
			}
			// update view model
			generateViewModel();
		}

		@Override
		protected void generateViewModelDebounced() {
			// error-check
			if (canShowData() == false) {
				return;
			}

			// init data sections / rows
			this.sections = new ArrayList<>();
			// Builds one section per block, in block order. For example, blocks with 3 and 1
			// exercises give sections of 3 and 1 rows, with tap values "0:0", "0:1", "0:2" and
			// "1:0".
			for (int blockIndex = 0; blockIndex < planWorkout.getBlocks().size(); ++blockIndex) {
				final PlanWorkoutBlock planWorkoutBlock = planWorkout.getBlocks().get(blockIndex);
                // init section
				List<Map<String, Object>> rows = new ArrayList<>();
				// A double-brace anonymous HashMap that captures rows; later adds to rows still
				// show up in the section.
				this.sections.add(new HashMap<String, Object>() {{
					put("rows", rows);
				}});
				// add exercises
				for (int exerciseIndex = 0; exerciseIndex < planWorkoutBlock.getExercises().size(); ++exerciseIndex) {
					final PlanWorkoutBlockExercise planWorkoutBlockExercise = planWorkoutBlock.getExercises().get(exerciseIndex);
					// Can be null when an exercise id was not returned by the exercise fetch; the
					// cell view receives whatever is found.
					final Exercise exercise = exercises.get(planWorkoutBlockExercise.getExerciseId());
					final String itemId = "" + blockIndex + ":" + exerciseIndex;

					rows.add(new HashMap<String, Object>() {{
						put("type", PlanWorkoutBlockExerciseCellView.class);
						put("planWorkoutBlock", planWorkoutBlock);
						put("planWorkoutBlockExercise", planWorkoutBlockExercise);
						put("exercise", exercise);
						put("planWorkoutHasSpecialBlocks", planWorkout.getHasSpecialBlocks());
						put("tap", new HashMap<String, Object>() {{
							put("action", "view");
							put("type", "exercise");
							put("value", itemId);
						}});
					}});
				}
			}

			// add description (if available)
			if (StringUtils.stringNotNullOrEmpty(planWorkout.getWorkoutDescription())) {

				// The description always forms a last section of its own, after every block
				// section.
				List<Map<String, Object>> rows = new ArrayList<>();
				this.sections.add(new HashMap<String, Object>() {{
					put("rows", rows);
				}});

				rows.add(new HashMap<String, Object>() {{
					put("type", PlanWorkoutDescriptionCellView.class);
					put("workout", planWorkout);
				}});

			}

			// notify delegate to update
			notifyDataSetChanged();
		}

		@Override
		public Boolean canShowData() {
			// True only when the plan workout exists and nothing is loading, so the list stays
			// hidden while the exercise batch is pending.
			return (planWorkout != null && isLoading() == false);
		}
	}
}
