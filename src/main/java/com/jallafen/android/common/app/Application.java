package com.jallafen.android.common.app;

import com.activeandroid.ActiveAndroid;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.services.Resource;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.services.UrlDiskCache;
import com.lorretor.android.common.GlobalContext;

import java.util.Map;

/**
 * The app's process-wide instance. onCreate sets up storage and starts the services in the order
 * they depend on each other: the disk cache before any Api.get, Api on the main thread (its
 * Handler binds to the first caller's Looper), then Settings and the Resource pipeline, which
 * nothing else starts.
 */
public class Application extends android.app.Application {

    private static Application instance;

    /**
     * Read only by RequestHelper.SYNC: whether the stored last-modified time is sent.
     */
    public static boolean useModifiedSince = false;

    public static Application getInstance() {
        return instance;
    }

    public static String getResourceString(int resId) {
        return getInstance().getString(resId);
    }

    public static int getColorForResource(int resId) {
        return getInstance().getResources().getColor(resId);
    }

    public static float getDimension(int resId) {
        return getInstance().getResources().getDimension(resId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        ActiveAndroid.initialize(this);
        GlobalContext.setContext(this);

        UrlDiskCache.getInstance(this);
        Api.getInstance();
        Settings.getInstance();
        Resource.getInstance();

        // Api broadcasts every 401: the stored token is no longer accepted, so the user is
        // logged out.
        Messenger.getInstance().register(Api.MESSAGE_API_RECEIVED_RESPONSE_401, new Messenger.Observer() {
            @Override
            public void handleMessage(String messageName, Map<String, ?> data) {
                UserInfoCache.getSharedInstance().erase();
            }
        });
    }
}
