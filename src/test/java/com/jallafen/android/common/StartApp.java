package com.jallafen.android.common;

import android.content.Intent;
import android.net.Uri;

import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.api.StandInServer;

/**
 * The README's start command (not a test; kept out of the test run by its name): starts the
 * stand-in API server, launches MainActivity under Robolectric, the app's host here, waits for the
 * replies, writes a PNG of the window to target/start.png and prints the texts on screen.
 * System properties: start.signin=email:password (a returning, signed-in user), start.url (a
 * VIEW link), start.extras=key=value,... (string extras, e.g. notificationUrl=workouts/1).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRun.freshApp();
        String signIn = System.getProperty("start.signin", "");
        if (signIn.contains(":")) {
            AppRun.signIn(signIn.substring(0, signIn.indexOf(':')), signIn.substring(signIn.indexOf(':') + 1));
        }
        Intent intent = new Intent(Application.getInstance(), MainActivity.class);
        String url = System.getProperty("start.url", "");
        if (!url.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        }
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        MainActivity activity = AppRun.launch(intent);
        AppRun.settle(2000);
        File png = new File("target/start.png");
        AppRun.screenshot(activity, png);
        System.out.println("== screen: " + png.getAbsolutePath());
        for (String text : AppRun.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        StandInServer.stop();
    }
}
