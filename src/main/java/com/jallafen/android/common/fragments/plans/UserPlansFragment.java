/*
 * Shows the user's current workout plans in a list and, on a tap, opens PlanWorkoutsFragment for
 * that plan and the screen's date. Loading runs as two chained steps inside the nested adapter.
 * The user-plan records for userId are fetched first and their plan ids collected. The plans for
 * those ids are then fetched and become the rows. A recreated view reuses an adapter that already
 * holds plans; otherwise a new adapter is built, and it starts loading.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.GroupCell;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.ListUtils;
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
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;
import org.joda.time.DateTime;

/**
 * The plans the user is on, to pick a workout to log on date: a tap opens the plan's workouts.
 */
public class UserPlansFragment extends ContentFragment implements AdapterView.OnItemClickListener {

    /**
     * Screen name pushed to the Tag Manager data layer and written to the Crashlytics log on each
     * resume.
     */
    private static final String TAG = "UserPlansFragment";

    /**
     * The display mode of the log screen's plan choice: the plans as a plain list of rows.
     */
    public static final long USER_PLANS_DISPLAY_MODE_COMPACT = 1;

    @PIView
    private ListView listView;

    /**
     * Owner of the plans to list, sent as user_id in the user-plan request.
     */
    @PIArg
    private Long userId;
    @PIArg
    private DateTime date;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_plans;
        mTitle = Settings.getInstance().getI18n().format("Current %{workout plan.other}");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(R.string.no_workout_plans_found);
        listView.setOnItemClickListener(this);

        // A kept adapter is reused only when it already has plans; one without them (never loaded,
        // failed or empty) is replaced, which starts a new load.
        if (adapter == null || !adapter.canShowData()) {
            adapter = new UserPlansDataSource(listView.getContext(), this, this, userId);
        } else {
            // With plans at hand nothing is requested, so only the screen's content is refreshed.
            updateMainUi();
        }
        // Runs in both branches; a new adapter's first request is posted to run after this point.
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's plans list, the same list getView draws rows from.
        Plan plan = (Plan) adapter.getItem(position);
        Bundle args = new Bundle();
        // The id goes as text, e.g. plan id 42 becomes "42".
        args.putString("planIdOrSlug", "" + plan.getPlanId());
        args.putSerializable("date", date);
        // Added to the back stack, so Back returns here, the view is rebuilt and the kept adapter
        // reused.
        replaceFragment(PlanWorkoutsFragment.class, args, true, getString(R.string.tag_plan_workouts));
    }

    /**
     * Loads the user's plans, then the plan each one is for.
     */
    private class UserPlansDataSource extends ScreenDataSourceAdapter {
        /**
         * Keys 1 and 2, one per step, for the base adapter's loading, loaded and failed flags.
         */
        private static final int DATA_SOURCE_REQUEST_USER_PLANS = 1;
        private static final int DATA_SOURCE_REQUEST_PLANS = 1 << 1;

        private Long userId;
        /**
         * Null until the second step succeeds; getCount reports 0 meanwhile.
         */
        private List<Plan> plans;

        public UserPlansDataSource(Context context, ScreenDataSourceDelegate screenDelegate,
                SelectionDelegate selectionDelegate, Long userId) {
            super(context, screenDelegate, selectionDelegate);
            this.userId = userId;

            // The 10 ms delay lets the constructor return and the list attach the adapter before
            // the first request starts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            }, 10);
        }

        @Override
        public void requestData() {
            // A call while the user-plan request is in flight does nothing.
            if (isLoading(DATA_SOURCE_REQUEST_USER_PLANS))
                return;

            setLoading(DATA_SOURCE_REQUEST_USER_PLANS);
            clearLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
            clearFailed(DATA_SOURCE_REQUEST_USER_PLANS);

            notifyDelegateRequestStarted("userPlans");

            Map<String, Object> params = new HashMap<>();
            params.put("user_id", userId);

            // PriorityCache lets a cached answer serve; its result is the list of UserPlan
            // records.
            UserPlan.index(params, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                    setLoaded(DATA_SOURCE_REQUEST_USER_PLANS);

                    List<Long> planIds = new ArrayList<>();
                    // Ids are kept as they come, so two records of plan 3 give [3, 3].
                    for (UserPlan userPlan : (List<UserPlan>) ((Api.ApiResponse) result).getResult()) {
                        planIds.add(userPlan.getPlanId());
                    }
                    // Started before the data-updated notice, so the plans step is already loading
                    // when the delegate hears of the first step.
                    requestPlans(planIds);

                    notifyDelegateDataUpdated("userPlans");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                    setFailed(DATA_SOURCE_REQUEST_USER_PLANS);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    // Runs after done or fail, so each started request gets a resolved notice.
                    notifyDelegateRequestResolved("userPlans");
                }
            });
        }

        private void requestPlans(List<Long> planIds) {
            // Only one plans request runs at a time; ids passed while one is in flight are not
            // requested.
            if (isLoading(DATA_SOURCE_REQUEST_PLANS))
                return;

            setLoading(DATA_SOURCE_REQUEST_PLANS);
            clearLoaded(DATA_SOURCE_REQUEST_PLANS);
            clearFailed(DATA_SOURCE_REQUEST_PLANS);

            notifyDelegateRequestStarted("plans");

            // Resolves with null when there are no ids, else with one ApiResponse per plan.
            Plan.downloadMissingPlans(planIds).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    clearLoading(DATA_SOURCE_REQUEST_PLANS);
                    setLoaded(DATA_SOURCE_REQUEST_PLANS);

                    List<Plan> loadedPlans = new ArrayList<>();
                    if (result != null) {
                        for (OneResult oneResult : (MultipleResults) result) {
                            loadedPlans.add((Plan) ((Api.ApiResponse) oneResult.getResult()).getResult());
                        }
                    }
                    // Replaced as a whole, so a reload never mixes old and new plans; an empty
                    // list leaves canShowData false.
                    plans = loadedPlans;
                    notifyDataSetChanged();

                    notifyDelegateDataUpdated("plans");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    clearLoading(DATA_SOURCE_REQUEST_PLANS);
                    setFailed(DATA_SOURCE_REQUEST_PLANS);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    notifyDelegateRequestResolved("plans");
                }
            });
        }

        @Override
        public Boolean canShowData() {
            return ListUtils.listNotNullOrEmpty(plans);
        }

        @Override
        public int getCount() {
            return (plans == null) ? 0 : plans.size();
        }

        @Override
        public Object getItem(int position) {
            // Valid only once plans are loaded and position is below getCount.
            return plans.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled GroupCell is reused with only its plan swapped; any other view is
            // replaced by a new cell.
            GroupCell cell = (convertView instanceof GroupCell) ? (GroupCell) convertView : new GroupCell(getContext());
            cell.setPlan(plans.get(position));
            return cell;
        }
    }
}
