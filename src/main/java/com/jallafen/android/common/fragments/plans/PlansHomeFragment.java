/*
 * Lists all workout plans in a ListView fed by PlansDataSource, which fetches the summary list and
 * serves it row by row as GroupCell views. The data source is made in onViewCreated, or kept when
 * it already holds plans, and is set on the list either way. A row tap reads that row's Plan from
 * the data source and opens PlanFragment with its id.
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
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.GroupCell;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.ListUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * The workout plan catalogue, one GroupCell per plan. A tap opens the plan's page.
 */
public class PlansHomeFragment extends ContentFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "PlansHomeFragment";

    @PIView
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_plans;
        // The title is the i18n text for the plan key, formatted through Settings.
        mTitle = Settings.getInstance().getI18n().format("%{workout plan.other}");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(R.string.no_workout_plans_found);
        listView.setOnItemClickListener(this);

        // A data source that already holds at least one plan is kept, so returning here shows the
        // list without a new request.
        if (adapter == null || !adapter.canShowData()) {
            adapter = new PlansDataSource(listView.getContext(), this, this);
        } else {
            updateMainUi();
        }
        // Set in both branches, since the newly made ListView has no adapter of its own.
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
        Plan plan = (Plan) adapter.getItem(position);
        Bundle args = new Bundle();
        // PlanFragment takes planIdOrSlug as a String, so the id is turned into digits; for
        // example, 42 becomes "42".
        args.putString("planIdOrSlug", "" + plan.getPlanId());
        replaceFragment(PlanFragment.class, args, true, getString(R.string.tag_plan));
    }

    private class PlansDataSource extends ScreenDataSourceAdapter {
        private static final int DATA_SOURCE_REQUEST_PLANS = 1;

        private List<Plan> plans;

        public PlansDataSource(Context context, ScreenDataSourceDelegate screenDelegate, SelectionDelegate selectionDelegate) {
            super(context, screenDelegate, selectionDelegate);

            // The request is posted 10 ms later, so it starts after the constructor returns and
            // the fragment has stored this object in adapter.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            }, 10);
        }

        @Override
        public void requestData() {
            // A second call while loading starts nothing.
            if (isLoading(DATA_SOURCE_REQUEST_PLANS))
                return;

            setLoading(DATA_SOURCE_REQUEST_PLANS);
            clearLoaded(DATA_SOURCE_REQUEST_PLANS);
            clearFailed(DATA_SOURCE_REQUEST_PLANS);

            notifyDelegateRequestStarted("plans");

            // The same summary list the background sync caches.
            Map<String, Object> params = new HashMap<>();
            params.put("summary_only", "true");
            params.put("fetch_all", "true");

            Plan.index(params, Api.HTTPCachePolicy.XOR).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    clearLoading(DATA_SOURCE_REQUEST_PLANS);
                    setLoaded(DATA_SOURCE_REQUEST_PLANS);

                    // notifyDataSetChanged makes the list ask getCount and getView again for the
                    // new plans before the delegate is told.
                    plans = (List<Plan>) ((Api.ApiResponse) result).getResult();
                    notifyDataSetChanged();

                    notifyDelegateDataUpdated("plans");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    clearLoading(DATA_SOURCE_REQUEST_PLANS);
                    // On failure plans keeps its old value, so the rows already shown stay.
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
            // An empty result counts as no data, so a recreated view starts a new request.
            return ListUtils.listNotNullOrEmpty(plans);
        }

        @Override
        public int getCount() {
            // Zero rows until the first load succeeds.
            return (plans == null) ? 0 : plans.size();
        }

        @Override
        public Object getItem(int position) {
            return plans.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused only when it is a GroupCell, and each row is then filled
            // from the plan at its position.
            GroupCell cell = (convertView instanceof GroupCell) ? (GroupCell) convertView : new GroupCell(getContext());
            cell.setPlan(plans.get(position));
            return cell;
        }
    }
}
