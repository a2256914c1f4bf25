package com.jallafen.android.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jallafen.android.common.caches.OfflineWorkoutsCache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One shared receiver for connectivity changes (registered at run time for CONNECTIVITY_ACTION);
 * it tells every listener whether a connection is up now, and sends the workouts logged offline
 * once it is.
 */
public class NetworkReceiver extends BroadcastReceiver {

    public interface InternetConnectionChangedListener {
        void internetConnectionChanged(boolean connected);
    }

    private static NetworkReceiver sharedReceiver;

    private final List<InternetConnectionChangedListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized NetworkReceiver getSharedReceiver() {
        if (sharedReceiver == null) {
            sharedReceiver = new NetworkReceiver();
        }

        return sharedReceiver;
    }

    public void addInternetConnectionChangedListener(InternetConnectionChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean connected = networkInfo != null && networkInfo.isConnected();

        for (InternetConnectionChangedListener listener : listeners) {
            listener.internetConnectionChanged(connected);
        }

        // Workouts logged while offline go to the server now.
        if (connected) {
            OfflineWorkoutsCache.getSharedInstance().send();
        }
    }
}
