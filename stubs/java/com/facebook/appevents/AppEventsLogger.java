// Stand-in for the Facebook SDK's app events (com.facebook.appevents): nothing is sent.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context) {
    }
}
