/*
 * Drives MainActivity under Robolectric through launch, deep links, the sign-in dialog, web pages
 * and back navigation. Each test checks fragments by their tags, the action bar and drawer, and
 * the URLs loaded into WebViews. Each test first calls AppRun.freshApp, then launches or builds
 * the activity. Results that arrive asynchronously are polled through await and shown, and
 * AppRun.settle runs pending work between steps. The private helpers build ACTION_VIEW intents on
 * WEB, look fragments up by tag, fill and submit the sign-in dialog, and pump the frames that move
 * the drawer.
 */
package com.jallafen.android.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jallafen.android.common.AppRun;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1, 3, 8, 30 and 33 (jobs.md), run through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * Host and port used both to build the deep links in link and to form every URL the WebViews
     * are expected to load.
     */
    private static final String WEB = "http://127.0.0.1:8765";

    @Test
    public void job1LaunchShowsDashboardWithDrawer() throws Exception {
        AppRun.freshApp();
        MainActivity activity = AppRun.launch();
        assertTrue(activity.getActionBar().isShowing());
        // visible needs the fragment to be both found by its tag and visible, not merely held by
        // the fragment manager.
        assertTrue(visible(activity, R.string.tag_dashboard));
        assertTrue(activity.getDrawerLayoutModule().getToggle().isDrawerIndicatorEnabled());
        // With no user signed in the app button reads Log; job8 clicks this same button to open
        // the sign-in dialog.
        assertEquals("Log", ((TextView) activity.findViewById(R.id.appButton)).getText().toString());

        // Home is the drawer toggle: it opens the drawer with the menu.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        // isDrawerOpen only turns true once these drawn frames have run the slide.
        animate(activity);
        assertTrue(activity.isDrawerOpen());
        // While the drawer is open the action bar shows the long app name instead of the screen's
        // title.
        assertEquals(activity.getString(R.string.app_name_long), activity.getActionBar().getTitle());
        View menu = activity.findViewById(R.id.MenuView);
        // These are the signed-out rows: Sign In heads the list and Conversations is listed, where
        // the signed-in drawer in MenuJobsTest shows the user's name and Ask a Trainer.
        for (String item : new String[]{"Sign In", "Exercises", "Plans", "Groups", "Conversations", "Activity", "Settings"}) {
            assertNotNull(item, AppRun.withText(menu, item));
        }
    }

    @Test
    public void job3DeepLinksOpenTheirScreens() throws Exception {
        AppRun.freshApp();
        // setup runs the activity through create, start and resume with the ACTION_VIEW intent, so
        // the link is handled as part of launch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link("/exercises/push-up")).setup();
        MainActivity activity = controller.get();
        // shown polls because the exercise's text appears in the content view only after its data
        // arrives.
        assertTrue(shown(activity, "Push-Up"));
        assertTrue(AppRun.fragment(activity, activity.getString(R.string.tag_exercise)) instanceof ExerciseFragment);

        // A link while the app runs: the stack is cleared and the plan shown.
        controller.newIntent(link("/workout-plans/beginner-strength"));
        assertTrue(shown(activity, "Beginner Strength"));
        assertTrue(visible(activity, R.string.tag_plan));

        // A third link, this time to a page that is shown in a WebFragment rather than a native
        // screen.
        controller.newIntent(link("/groups/runners"));
        AppRun.settle();
        // A web fragment's tag is the tag_web string followed by the full page URL, so each page
        // gets a tag of its own.
        WebFragment web = (WebFragment) AppRun.fragment(activity, activity.getString(R.string.tag_web) + WEB + "/groups/runners");
        assertTrue(web.isVisible());
        // No user is signed in here, and the loaded URL carries no auth_token, unlike the
        // signed-in case in job30.
        assertEquals(WEB + "/groups/runners", shadowOf(webView(web)).getLastLoadedUrl());
        // The plan fragment from the previous link is gone, so this link also cleared the stack.
        assertNull(AppRun.fragment(activity, activity.getString(R.string.tag_plan)));
    }

    @Test
    public void job8SignInThroughTheDialog() throws Exception {
        AppRun.freshApp();
        MainActivity activity = AppRun.launch();
        activity.findViewById(R.id.appButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = (TextView) dialog.findViewById(R.id.signInMessage);

        // An empty field is not sent: the server's refusal never replaces the dialog's own message.
        signIn(dialog, "anna@example.com", "");
        AppRun.settle();
        // settle ran any pending work, and the message still holds the dialog's own text for
        // missing fields.
        assertEquals(activity.getString(R.string.sign_in_missing_fields), message.getText().toString());

        signIn(dialog, "anna@example.com", "wrong");
        // Polls until the message shows text again, which the next line expects to be the server's
        // refusal.
        await(() -> message.getText().length() > 0);
        assertEquals("Invalid email or password.", message.getText().toString());
        // A refused sign-in keeps the dialog open and stores no user.
        assertTrue(dialog.isShowing());
        assertFalse(UserInfoCache.isLoggedIn());

        signIn(dialog, "anna@example.com", "anna-pass");
        // Success closes the dialog; await returns false if it stays open through all three waits.
        assertTrue(await(() -> !dialog.isShowing()));
        // The cached auth token is the one the server issued for anna.
        assertEquals("token-anna", UserInfoCache.getSharedInstance().getData().getAuth_token());
        assertTrue(shown(activity, "Anna Berg"));
        // the dashboard fills: today's scheduled workout
        assertTrue(await(() -> shown(activity, "Upper Body")));
    }

    @Test
    public void job30WebPagesLoadInWebFragment() throws Exception {
        AppRun.freshApp();
        AppRun.signIn("anna@example.com", "anna-pass");
        MainActivity activity = AppRun.launch();
        // Passing false opens the drawer without its slide, so no frames need drawing.
        activity.getDrawerLayout().openDrawer(GravityCompat.START, false);
        AppRun.settle();
        ListView menu = (ListView) activity.findViewById(R.id.listView);
        View item = AppRun.withText(menu, "Activity");
        // performItemClick needs the row's adapter position, which getPositionForView finds from
        // the row view.
        menu.performItemClick(item, menu.getPositionForView(item), 0);
        AppRun.settle();

        // The first web page gets the auth token, later ones do not.
        WebView activityPage = webView((WebFragment) AppRun.fragment(activity, "Activity"));
        String token = UserInfoCache.getSharedInstance().getData().getAuth_token();
        // The token is appended as an auth_token query parameter to the first page loaded.
        assertEquals(WEB + "/activity?auth_token=" + token, shadowOf(activityPage).getLastLoadedUrl());
        WebViewClient client = shadowOf(activityPage).getWebViewClient();
        // The return value is not checked; the link opens a new WebFragment tagged by its full
        // URL, and that page loads with no token.
        client.shouldOverrideUrlLoading(activityPage, WEB + "/groups");
        AppRun.settle();
        assertEquals(WEB + "/groups", shadowOf(webView((WebFragment) AppRun.fragment(activity, WEB + "/groups"))).getLastLoadedUrl());

        // A PDF link is downloaded and offered to other apps through PDFProvider.
        assertTrue(client.shouldOverrideUrlLoading(activityPage, "http://localhost:8765/resources/pdf/beginner-strength.pdf"));
        // One-element array so the lambda can hand the intent out, since a captured local must be
        // effectively final.
        Intent[] chooser = new Intent[1];
        // The assignment inside the poll keeps the first started activity, which
        // getNextStartedActivity would not return a second time.
        assertTrue(await(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and that intent carries the file's
        // content Uri in EXTRA_STREAM.
        Uri pdf = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The content resolver asks the provider behind the Uri for its MIME type.
        assertEquals("application/pdf", activity.getContentResolver().getType(pdf));
        // The downloaded file lies in the cache directory under the Uri's last path segment.
        byte[] file = Files.readAllBytes(new File(activity.getCacheDir(), pdf.getLastPathSegment()).toPath());
        // The first four bytes must be the PDF header, read as ASCII.
        assertEquals("%PDF", new String(file, 0, 4, "US-ASCII"));
    }

    @Test
    public void job33BackAndHomeGoBack() throws Exception {
        AppRun.freshApp();
        MainActivity activity = AppRun.launch(link("/exercises/push-up"));
        // Opened from a deep link, the toggle shows the back caret instead of the drawer
        // indicator.
        assertFalse(activity.getDrawerLayoutModule().getToggle().isDrawerIndicatorEnabled());

        // Home with the back caret goes back; at the root that is the dashboard.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AppRun.settle();
        assertTrue(visible(activity, R.string.tag_dashboard));

        activity.getDrawerLayout().openDrawer(GravityCompat.START, false);
        AppRun.settle();
        ListView menu = (ListView) activity.findViewById(R.id.listView);
        View item = AppRun.withText(menu, "Exercises");
        menu.performItemClick(item, menu.getPositionForView(item), 0);
        AppRun.settle();
        // The Exercises row opens the full exercise list over the dashboard.
        assertTrue(visible(activity, R.string.tag_exercise_all));

        activity.onBackPressed();
        AppRun.settle();
        // The first back press pops the exercise list and leaves the activity running.
        assertTrue(visible(activity, R.string.tag_dashboard));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // At the root a second back press finishes the activity instead of popping anything.
        assertTrue(activity.isFinishing());
    }

    private static boolean shown(MainActivity activity, String text) throws Exception {
        // Only the content view is searched, so text in the drawer or action bar does not count.
        return await(() -> AppRun.withText(activity.findViewById(R.id.ContentView), text) != null);
    }

    /** Waits up to 30 s for the condition (the machine may be busy). */
    private static boolean await(Callable<Boolean> condition) throws Exception {
        // The || chain stops at the first wait that succeeds and returns false only if all three
        // fail.
        return AppRun.waitFor(condition) || AppRun.waitFor(condition) || AppRun.waitFor(condition);
    }

    private static Intent link(String path) {
        // The explicit component makes MainActivity the receiver, whatever else might match the
        // URL.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(WEB + path), Application.getInstance(), MainActivity.class);
    }

    private static boolean visible(MainActivity activity, int tag) {
        // The lookup runs twice; the null check comes first so isVisible is never called on null.
        return AppRun.fragment(activity, activity.getString(tag)) != null
                && AppRun.fragment(activity, activity.getString(tag)).isVisible();
    }

    private static WebView webView(WebFragment fragment) {
        // The fragment's view must already be created, or getView returns null here.
        return (WebView) fragment.getView().findViewById(R.id.webView);
    }

    private static void signIn(AlertDialog dialog, String email, String password) {
        ((EditText) dialog.findViewById(R.id.signInEmail)).setText(email);
        ((EditText) dialog.findViewById(R.id.signInPassword)).setText(password);
        // The positive button sends the fields; the dialog decides whether they reach the server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Runs the drawer's slide: it moves on drawn frames, which Robolectric does not draw by itself. */
    private static void animate(MainActivity activity) {
        // A 1x1 bitmap is enough: the drawing only drives the animation, and its pixels are never
        // read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Twenty rounds, each drawing the decor view once and then settling for 50.
        for (int i = 0; i < 20; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            AppRun.settle(50);
        }
    }
}
