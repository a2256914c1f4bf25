/*
 * Drives the profile, groups and settings screens signed in as anna through startAsAnna. It checks
 * UI text, WebView URLs and the server's state, read back with get. The photo test follows the
 * picker result into AdjustPhotoActivity and its result back, then polls the server and the user
 * cache. The settings test covers the vibrate switch, a denied and a granted RunKeeper
 * authorization through the WebView's client, and sign-out clearing anna's data.
 */
package com.jallafen.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.AppRun;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.AdjustPhotoActivity;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {
    /**
     * get adds /api to this base for server reads; the WebView URLs use it as it is.
     */
    private static final String WEB = "http://127.0.0.1:8765";

    @Test
    public void job27GroupsOpenTheGroupsWebPage() throws Exception {
        MainActivity activity = startAsAnna();
        openMenuItem(activity, "Groups");

        assertEquals("Groups", activity.getActionBar().getTitle());
        WebView web = activity.findViewById(R.id.webView);
        // the first page of the site carries the user's token, which signs the user in there
        assertEquals(WEB + "/groups?auth_token=token-anna", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void job31ProfileShowsTheUserAndUploadsAnAdjustedPhoto() throws Exception {
        MainActivity activity = startAsAnna();
        // Row 0 is the user's own row, which opens the profile; openMenuItem starts its search at
        // row 1.
        openMenuRow(activity, 0);
        // "28 pts" is waited for first; the next line checks the other fields once it has
        // appeared.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(activity.findViewById(R.id.ContentView)).contains("28 pts")));
        assertTrue(AppRun.texts(activity.findViewById(R.id.ContentView)).containsAll(
                java.util.Arrays.asList("Anna Berg", "anna", "30m  0s", "2,700 lbs", "80 cals")));

        // a picture picked on the device goes through AdjustPhotoActivity, then up with the user data
        activity.findViewById(R.id.changePhoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picked = new File(activity.getCacheDir(), "picked.png");
        // A 400x300 PNG is written to the cache so the picker result points at a real image file.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the picker's result with the file's Uri, as if the user had chosen it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The app answers the pick by starting AdjustPhotoActivity for a result.
        ShadowActivity.IntentForResult adjust = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric only records the start, so the activity is built here from that same intent.
        AdjustPhotoActivity adjustActivity = Robolectric.buildActivity(AdjustPhotoActivity.class, adjust.intent).setup().get();
        RoboMenu menu = new RoboMenu(adjustActivity);
        // The options menu is built by hand so its done item can be clicked.
        adjustActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        ((RoboMenuItem) menu.findItem(R.id.done)).click();
        // The adjust activity's result code is passed back with no data intent.
        shadowOf(activity).receiveResult(adjust.intent, shadowOf(adjustActivity).getResultCode(), null);

        // The upload is over once the server's profile_image has the /images/user_1_ form.
        assertTrue(AppRun.waitFor(() -> get("/users/1").getString("profile_image").contains("/images/user_1_")));
        String image = get("/users/1").getString("profile_image");
        // The cached user then takes the same image URL the server holds.
        assertTrue(AppRun.waitFor(() -> image.equals(UserInfoCache.getSharedInstance().getData().getProfile_image())));
    }

    @Test
    public void job32SettingsAreHeldByTheServerRunKeeperConnectsAndSignOutForgetsTheUser() throws Exception {
        MainActivity activity = startAsAnna();
        openMenuItem(activity, "Settings");
        CompoundButton vibrate = activity.findViewById(R.id.vibrateSwitch);
        // The switch reflects the fetched settings, so both are polled together.
        assertTrue(AppRun.waitFor(() -> UserSettingsCache.getSharedInstance().hasData() && vibrate.isChecked()));

        vibrate.performClick();
        // Only vibrate changes on the server; push stays on.
        assertTrue(AppRun.waitFor(() -> !get("/users/settings").getBooleanValue("vibrate_on_timer_expired")));
        assertTrue(get("/users/settings").getBooleanValue("push_notifications"));
        assertTrue(AppRun.waitFor(() -> !UserSettingsCache.getSharedInstance().getData().isVibrate_on_timer_expired()));

        // RunKeeper: a denied authorization sends the app back without a code, which connects nothing
        activity.findViewById(R.id.runKeeperRow).performClick();
        AppRun.settle();
        WebView denied = activity.findViewById(R.id.webView);
        // The denied case is simulated by handing the client the callback URL with an error
        // parameter.
        shadowOf(denied).getWebViewClient().shouldOverrideUrlLoading(denied,
                activity.getString(R.string.RUNKEEPER_CALLBACK_URL) + "?error=access_denied");
        // Handling the callback removes the WebView.
        assertTrue(AppRun.waitFor(() -> activity.findViewById(R.id.webView) == null));
        AppRun.settle();
        // No code means no RunKeeper id is stored, so rk_id is absent.
        assertNull(get("/users/settings").get("rk_id"));

        // A granted one sends it back with a code; the token and the RunKeeper user id end in the
        // settings the server holds
        activity.findViewById(R.id.runKeeperRow).performClick();
        AppRun.settle();
        WebView web = activity.findViewById(R.id.webView);
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header holds the callback URL with the code.
        authorize.setInstanceFollowRedirects(false);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, authorize.getHeaderField("Location"));
        assertTrue(AppRun.waitFor(() -> AppRun.withText(activity.findViewById(R.id.ContentView), "Connected") != null));
        // The RunKeeper user id has reached the settings the server holds.
        assertEquals(24680, get("/users/settings").getIntValue("rk_id"));
        AppRun.settle();

        // A half-logged form is seeded so sign-out can be shown to clear it.
        InProgressWorkoutFormCache.getSharedInstance().setData(new UserWorkoutFormObject(1L, LocalDate.now(), "Half done"));
        activity.findViewById(R.id.signOut).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.fragment(activity, "tag_dashboard") != null
                && AppRun.fragment(activity, "tag_settings") == null));
        assertFalse(UserInfoCache.isLoggedIn());
        assertNull(User.currentUser());
        // Sign-out also drops the cached settings.
        assertFalse(UserSettingsCache.getSharedInstance().hasData());
        assertTrue(AppRun.waitFor(() -> AppRun.withText(activity.findViewById(R.id.ContentView), "Sign In") != null));
        // nothing of anna's is left: her scheduled workout, her half-logged one, her unread count
        assertTrue(AppRun.waitFor(() -> AppRun.withText(activity.findViewById(R.id.ContentView), "No workout. Tap to log one.") != null));
        assertNull(AppRun.withText(activity.findViewById(R.id.ContentView), "Upper Body"));
        assertNull(InProgressWorkoutFormCache.getSharedInstance().getData());
        activity.getDrawerLayout().openDrawer(android.view.Gravity.LEFT, false);
        assertTrue(AppRun.waitFor(() -> activity.findViewById(R.id.notificationCountView) != null));
        // The badge view exists but is hidden once no user is signed in.
        assertFalse(activity.findViewById(R.id.notificationCountView).isShown());
    }

    private static MainActivity startAsAnna() throws Exception {
        AppRun.freshApp();
        AppRun.signIn("anna@example.com", "anna-pass");
        return AppRun.launch();
    }

    /** GET from the stand-in server, as anna. */
    private static com.alibaba.fastjson.JSONObject get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(WEB + "/api" + path).openConnection();
        c.setRequestProperty("API-TOKEN", "token-anna");
        return JSON.parseObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    private static void openMenuItem(MainActivity activity, String label) {
        ListView menu = activity.findViewById(R.id.MenuView).findViewById(R.id.listView);
        // Row 0 is skipped; the label must be in the list, since the loop has no other stop.
        int position = 1;
        // From row 1 the adapter's items are compared with the label as plain strings.
        while (!label.equals(menu.getAdapter().getItem(position))) {
            position++;
        }
        openMenuRow(activity, position);
    }

    private static void openMenuRow(MainActivity activity, int position) {
        ListView menu = activity.findViewById(R.id.MenuView).findViewById(R.id.listView);
        // No row view is passed; the position also serves as the row id.
        menu.performItemClick(null, position, position);
        AppRun.settle();
    }
}
