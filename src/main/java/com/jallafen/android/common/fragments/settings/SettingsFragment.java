package com.jallafen.android.common.fragments.settings;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.objects.user.UserSettingsObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.services.Resource;
import com.jallafen.android.common.services.UrlDiskCache;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

/**
 * The user's settings: push notifications and vibration when a timer ends (held by the server,
 * kept in UserSettingsCache), the RunKeeper connection and signing out.
 */
public class SettingsFragment extends AppFragment {
    private static final String TAG = "SettingsFragment";

    @PIView
    private CompoundButton pushSwitch;
    @PIView
    private CompoundButton vibrateSwitch;
    @PIView
    private TextView runKeeperStatus;

    /**
     * Set by WebFragment's RunKeeper flow, from its own threads.
     */
    private volatile String mRKAccessToken;
    private volatile Integer mRKId;

    /**
     * Whether the server's settings hold a RunKeeper id.
     */
    private boolean mRKConnected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.menu_settings);
        mLayout = R.layout.fragment_settings;

        // Runs on each resume and after a sign-in.
        mUserInfoRunnable = new Runnable() {
            @Override
            public void run() {
                requestSettings();
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();

        TagManager.getInstance(getContext()).getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    private void requestSettings() {
        if (!UserInfoCache.isLoggedIn()) {
            return;
        }
        AppRequest.execute(RequestHelper.USER_SETTINGS, true, mSettingsCallback, "");
    }

    /**
     * Both the settings and their update answer with the settings the server holds.
     */
    private AppRequestCallback<JSONObject> mSettingsCallback = new AppRequestCallback<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                UserSettingsCache.getSharedInstance().setData(new UserSettingsObject(response));
                mRKConnected = response.get("rk_id") != null;
            }
            updateUi();
        }

        @Override
        public void onFailure(Throwable error, String message) {
            // The switches go back to what is kept.
            updateUi();
            if (getMainActivity() != null) {
                getMainActivity().getDialogModule().makeDialog(getString(R.string.generic_network_error),
                        getString(R.string.alert_error), null);
            }
        }

        @Override
        public void onAuthFailure(Throwable error, String message) {
            onFailure(error, message);
        }
    };

    private void updateUi() {
        if (getView() == null) {
            return;
        }
        UserSettingsObject settings = UserSettingsCache.getSharedInstance().getData();
        pushSwitch.setChecked(settings.isPush_notifications());
        vibrateSwitch.setChecked(settings.isVibrate_on_timer_expired());
        runKeeperStatus.setText(mRKConnected ? R.string.settings_runkeeper_connected : R.string.settings_runkeeper_not_connected);
    }

    /**
     * Sends the settings as shown, plus the RunKeeper token and id once the RunKeeper flow has
     * set them.
     */
    private void updateSettings(boolean pushNotifications, boolean vibrateOnTimerExpired) {
        JSONObject settings = new JSONObject();
        settings.put("push_notifications", pushNotifications);
        settings.put("vibrate_on_timer_expired", vibrateOnTimerExpired);
        if (mRKId != null) {
            settings.put("rk_access_token", mRKAccessToken);
            settings.put("rk_id", mRKId);
        }
        RequestHelper.USER_UPDATE_SETTINGS.setBody(settings.toJSONString());
        AppRequest.execute(RequestHelper.USER_UPDATE_SETTINGS, true, mSettingsCallback, "");
    }

    //------------------------//
    // Callbacks and Handlers //
    //------------------------//

    @PIMethod
    private void onClickPushSwitch() {
        updateSettings(pushSwitch.isChecked(), vibrateSwitch.isChecked());
    }

    @PIMethod
    private void onClickVibrateSwitch() {
        updateSettings(pushSwitch.isChecked(), vibrateSwitch.isChecked());
    }

    /**
     * RunKeeper's authorization page, which comes back to RUNKEEPER_CALLBACK_URL with a code;
     * WebFragment takes it from there and hands the token and id to this screen.
     */
    @PIMethod
    private void onClickRunKeeperRow() {
        String url = Uri.parse(getString(R.string.url_runkeeper_authorize)).buildUpon()
                .appendQueryParameter("client_id", getString(R.string.RUNKEEPER_CLIENT_ID))
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", getString(R.string.RUNKEEPER_CALLBACK_URL))
                .build().toString();
        Bundle args = new Bundle();
        args.putString("Url", url);
        args.putBoolean("RunKeeper", true);
        replaceFragment(WebFragment.class, args, true, getString(R.string.tag_web) + url);
    }

    public void setRKAccessToken(String rkAccessToken) {
        mRKAccessToken = rkAccessToken;
    }

    /**
     * The last step of the RunKeeper flow: the connection is saved with the settings.
     */
    public void setRKId(Integer rkId) {
        mRKId = rkId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                UserSettingsObject settings = UserSettingsCache.getSharedInstance().getData();
                updateSettings(settings.isPush_notifications(), settings.isVibrate_on_timer_expired());
            }
        });
    }

    /**
     * Forgets the user and what was loaded for them, and goes back to the dashboard.
     */
    @PIMethod
    private void onClickSignOut() {
        UserInfoCache.getSharedInstance().erase();
        UserSettingsCache.getSharedInstance().erase();
        InProgressWorkoutFormCache.getSharedInstance().erase();
        CalendarCache.clear();
        UrlDiskCache.getInstance().reset();
        AppRequest.clearExecutor();
        Resource.getInstance().reset();

        // The drawer's notifications are fetched again, now refused, so its badge is emptied.
        runUserRunnables(getActivity().getSupportFragmentManager());
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getMainActivity().getDrawerLayoutModule().replaceFragment(DashboardParentFragment.class, null, false,
                R.id.ContentView, getString(R.string.tag_dashboard));
    }
}
