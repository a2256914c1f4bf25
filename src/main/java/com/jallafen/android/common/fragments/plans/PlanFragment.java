/*
 * Shows one workout plan loaded by a PlanDataSource, keyed by the planIdOrSlug argument. The data
 * source is made in onViewCreated, or kept when it already holds the plan. Its callbacks lead to
 * updateMainUi, which fills the texts, rebuilds the start-workout area and sets the title and
 * share text. The start button opens LogWorkoutFragment for the signed-in user with the workout
 * chosen in planStartWorkoutView. View Workouts opens PlanWorkoutsFragment for the same plan.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.CustomLinkMovementMethod;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.PlanStartWorkoutView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widget.StateImageView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * A workout plan's page, by id or slug: image, name, length, days per week and difficulty,
 * description and objectives. A PlanStartWorkoutView picks one of its workouts to log today (this
 * needs a signed-in user); View Workouts lists them by week. Share sends the plan's web link.
 */
public class PlanFragment extends ContentFragment {

    private static final String TAG = "PlanFragment";

    @PIView
    private StateImageView planImageView;
    @PIView
    private TextView nameTextView, detailsTextView, descriptionTextView, objectivesTextView;
    @PIView
    private LinearLayout startWorkoutContainer;
    @PIView
    private Button startWorkoutButton;

    /**
     * A String, so a numeric id arrives as its digits, the way PlansHomeFragment sends it.
     */
    @PIArg
    private String planIdOrSlug;

    /**
     * Replaced on each updateMainUi and set only when the plan has workouts.
     */
    private PlanStartWorkoutView planStartWorkoutView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_plan;
        mTitle = "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A data source already holding the plan is kept and the views are filled at once;
        // otherwise a new one starts the request.
        if (adapter == null || !adapter.canShowData()) {
            adapter = new PlanDataSource(getActivity(), this, this, planIdOrSlug);
        } else {
            updateMainUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showBackCaret();
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    /*======================================
        Actions
    ======================================*/
    @PIMethod
    private void onClickStartWorkoutButton() {
        if (!canPerformActionWithLoggedIn())
            return;

        Bundle args = new Bundle();
        // The log is made for the signed-in user on the day from DateUtils.getLenientDay.
        args.putLong("userId", User.currentUser().getUserId());
        args.putSerializable("date", DateUtils.getLenientDay());
        // planStartWorkoutView exists whenever the button is shown, as both depend on the plan
        // having workouts in updateMainUi.
        args.putLong("planWorkoutId", planStartWorkoutView.getSelectedWorkoutId());
        replaceFragment(LogWorkoutFragment.class, args, true, getString(R.string.tag_log_workout));
    }

    @PIMethod
    private void onClickViewWorkoutsButton() {
        // The plan workout screen needs a date, so today is passed.
        Bundle args = new Bundle();
        args.putString("planIdOrSlug", planIdOrSlug);
        args.putSerializable("date", DateUtils.getLenientDay());
        replaceFragment(PlanWorkoutsFragment.class, args, true, getString(R.string.tag_plan_workouts));
    }

    /*======================================
        UI
    ======================================*/
    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        if (adapter == null || !adapter.canShowData())
            return;

        Plan plan = ((PlanDataSource) adapter).plan;

        // The large plan image is used when set, else the small default, which also serves as the
        // error image.
        if (StringUtils.stringNotNullOrEmpty(plan.getLargePlanImage())) {
            planImageView.setImage(plan.getLargePlanImage());
        } else {
            planImageView.setImage(R.drawable.default_image_sm);
        }
        planImageView.setError(R.drawable.default_image_sm).load();

        nameTextView.setText(plan.getName().trim());
        // Same wording as the plan rows of GroupCell, e.g. "28 Days / 3 Days per week / Beginner".
        detailsTextView.setText(plan.getRecommendedLength() + " Days / " + plan.getDays().size()
                + " Days per week / " + plan.getDifficultyLevel());
        descriptionTextView.setText(plan.getPlanDescription());
        // Web links in the description open in the app (plans, exercises, other pages).
        descriptionTextView.setMovementMethod(CustomLinkMovementMethod.getInstance());
        // Plain web addresses in the description become clickable links.
        Linkify.addLinks(descriptionTextView, Linkify.WEB_URLS);

        StringBuilder objectives = new StringBuilder(getString(R.string.plan_objectives));
        // Each objective goes on its own bullet line under the heading, so Strength and Endurance
        // give the heading, then "• Strength" and "• Endurance".
        for (String objective : plan.getObjectives()) {
            objectives.append("\n\u2022 ").append(objective);
        }
        objectivesTextView.setText(objectives.toString());
        // With no objectives, the block, which would show only its heading, is hidden.
        ViewUtils.setViewVisibilityWithCondition(plan.getObjectives().size() > 0, objectivesTextView);

        // PlanStartWorkoutView needs at least one workout.
        startWorkoutContainer.removeAllViews();
        boolean hasWorkouts = plan.getWorkouts().size() > 0;
        if (hasWorkouts) {
            planStartWorkoutView = new PlanStartWorkoutView(getActivity(), plan);
            startWorkoutContainer.addView(planStartWorkoutView);
        }
        // The container and the start button share one condition, so the button is hidden when no
        // view was made.
        ViewUtils.setViewVisibilityWithCondition(hasWorkouts, startWorkoutContainer, startWorkoutButton);

        // The title keeps the untrimmed name, unlike nameTextView.
        mTitle = plan.getName();
        // The share text is the name, a newline and the plan's web link.
        mShareText = plan.getName() + "\n" + plan.getLink();
        setShowShare(true);
        supportInvalidateOptionsMenu();
    }

    /**
     * Loads the plan. It has no rows.
     */
    private class PlanDataSource extends ScreenDataSourceAdapter {
        /**
         * There is only one request, so its code is 1.
         */
        private static final int DATA_SOURCE_REQUEST_PLAN = 1;

        private Object planIdOrSlug;
        private Plan plan;

        public PlanDataSource(Context context, ScreenDataSourceDelegate screenDelegate,
                SelectionDelegate selectionDelegate, Object planIdOrSlug) {
            super(context, screenDelegate, selectionDelegate);
            this.planIdOrSlug = planIdOrSlug;

            // Posted 10 ms later, so requestData runs after the constructor has returned and the
            // fragment holds this object in adapter.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            }, 10);
        }

        @Override
        public void requestData() {
            // A second call while the plan is loading starts nothing; a new request clears the
            // earlier loaded and failed marks.
            if (isLoading(DATA_SOURCE_REQUEST_PLAN))
                return;

            setLoading(DATA_SOURCE_REQUEST_PLAN);
            clearLoaded(DATA_SOURCE_REQUEST_PLAN);
            clearFailed(DATA_SOURCE_REQUEST_PLAN);

            notifyDelegateRequestStarted("plan");

            Plan.show(planIdOrSlug, null, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    clearLoading(DATA_SOURCE_REQUEST_PLAN);
                    setLoaded(DATA_SOURCE_REQUEST_PLAN);

                    // Stored before notifying, so updateMainUi finds canShowData true.
                    plan = (Plan) ((Api.ApiResponse) result).getResult();

                    notifyDelegateDataUpdated("plan");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    clearLoading(DATA_SOURCE_REQUEST_PLAN);
                    // plan keeps its old value on failure; on a first load it stays null and
                    // nothing is filled.
                    setFailed(DATA_SOURCE_REQUEST_PLAN);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    // Called after either outcome, so the delegate always hears that the request
                    // ended.
                    notifyDelegateRequestResolved("plan");
                }
            });
        }

        @Override
        public Boolean canShowData() {
            return plan != null;
        }
    }
}
