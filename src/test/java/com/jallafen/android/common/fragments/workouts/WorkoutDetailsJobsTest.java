/*
 * Drives the app under Robolectric against a local API server to check the workout details screen,
 * its gym, buddies and notes pickers, and the photo-adjust activity's square crop. Each workout
 * test begins with openWorkout, which resets the app, signs in, fetches or posts a workout through
 * api outside the app, and opens it from the dashboard. Later steps tap views and action-bar items
 * through menu, clickRow and pickFromSearch. The server's copy is then read back with api to see
 * what the app saved. The activity and its decor view are kept in fields so every helper acts on
 * whichever screen is showing.
 */
package com.jallafen.android.common.fragments.workouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SearchView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.AppRun;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.AdjustPhotoActivity;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.TakePhotoCache;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.views.DSEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 10 and 11: a logged workout's details, and its gym, workout buddies and notes; the photo
 * activity's square crop.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkoutDetailsJobsTest {
    /**
     * Set by openWorkout; menu, clickRow and pickFromSearch act on this activity, so a test must
     * call openWorkout before using them.
     */
    private MainActivity activity;
    /**
     * The window's decor view, searched for text across every fragment the activity shows.
     */
    private View root;

    @Test
    public void job10_detailsShowTheServersWorkoutAndEditOpensTheLogScreen() throws Exception {
        // Passing null opens the first workout the server lists instead of posting a new one.
        JSONObject legs = openWorkout(null);
        // Gym and buddy names arrive with the server reply, so they are awaited before the text
        // dump is taken; a dump taken earlier could miss them.
        assertTrue(shown(root, "Iron Temple") && shown(root, "benny"));
        String texts = AppRun.texts(root).toString();
        // Each string is checked against one joined dump of all texts, so a failing assert shows
        // what was on screen at the time.
        for (String shown : new String[]{"Legs", "Pretty Great", "Favorite", "benny", "Felt strong.", "Barbell Squat",
                "3 sets: 10 x 95 lbs, 10 x 95 lbs, 8 x 100 lbs"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }

        menu(R.id.share);
        // Sharing goes through a chooser: the started intent wraps the real send intent in
        // EXTRA_INTENT, and that intent's text must end in the workout's server path.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("/workouts/" + legs.getLongValue("id")));

        menu(R.id.edit);
        // An Update label is taken as the sign that the log screen opened for editing.
        assertTrue(shown(root, "Update"));
    }

    @Test
    public void job11_gymBuddiesAndNotesReachTheServerAndTheDetails() throws Exception {
        // A new workout tagged with one buddy is posted, so the changes below start from known
        // data.
        long id = openWorkout("{\"name\":\"Arms\",\"buddys\":[3]}").getLongValue("id");
        assertTrue(shown(root, "benny"));

        // Done with no gym chosen asks; Yes leaves without one.
        root.findViewById(R.id.gymRow).performClick();
        // Lets the gym picker finish opening before Done is tapped on it.
        AppRun.settle(300);
        menu(R.id.done);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_no_gym_selected), shadowOf(question).getTitle().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(300);
        // After Yes, the gym picker fragment must be gone from the fragment manager.
        assertNull(AppRun.fragment(activity, activity.getString(R.string.tag_gym)));

        // The gym picker is reopened, this time to choose a gym through search.
        root.findViewById(R.id.gymRow).performClick();
        pickFromSearch("river", "Riverside Fitness");
        root.findViewById(R.id.buddiesRow).performClick();
        pickFromSearch("tom", "coach_tom");
        // The buddy picked from search is listed ahead of the one tagged at creation, which is the
        // same order the server copy keeps below.
        assertTrue(shown(root, "coach_tom, benny"));

        root.findViewById(R.id.notesRow).performClick();
        AppRun.settle(300);
        ((EditText) root.findViewById(R.id.notesInput)).setText("Sore arms.");
        ((DSEditText) root.findViewById(R.id.lbsInput)).setInputText("142");
        // This single Done saves the notes text and the body weight of 142 together and returns to
        // the details.
        menu(R.id.done);
        assertTrue(shown(root, "Sore arms."));
        assertTrue(AppRun.texts(root).contains("Riverside Fitness"));

        // Reads the server's copy directly, so these asserts check what the app sent rather than
        // what it shows.
        JSONObject saved = (JSONObject) api("GET", "/workouts/" + id, null);
        assertEquals(2, saved.getIntValue("gym_id"));
        // The search pick comes first in buddys, followed by the buddy posted with the workout.
        assertEquals("[2,3]", saved.getJSONArray("buddys").toJSONString());
        assertEquals("Sore arms.", saved.getString("notes"));
        assertEquals(142, saved.getIntValue("body_weight"));
        // A lone "." is no weight, as an empty field is.
        root.findViewById(R.id.notesRow).performClick();
        AppRun.settle(300);
        ((DSEditText) root.findViewById(R.id.lbsInput)).setInputText(".");
        // Saving with only a dot typed must not fail or wipe the notes, and the screen returns to
        // the details still showing them.
        menu(R.id.done);
        assertTrue(shown(root, "Sore arms."));

        // The gym and the people chosen are now the recent ones; untagging one there is saved too.
        root.findViewById(R.id.gymRow).performClick();
        AppRun.settle(300);
        // The gym list is read from the picker fragment's own view, so the match comes from the
        // recent-gyms list and not from the name on the details screen behind it.
        View gyms = AppRun.fragment(activity, activity.getString(R.string.tag_gym)).getView();
        assertTrue(shown(gyms, "Riverside Fitness"));
        // Back closes the gym picker without changing the gym.
        activity.onBackPressed();
        AppRun.settle(300);
        root.findViewById(R.id.buddiesRow).performClick();
        assertTrue(shown(root, "benny"));
        // Tapping a buddy who is already tagged untags them, so after Done only the search pick
        // remains, both on screen and on the server.
        clickRow("benny");
        menu(R.id.done);
        assertTrue(shown(root, "coach_tom"));
        assertEquals("[2]", ((JSONObject) api("GET", "/workouts/" + id, null)).getJSONArray("buddys").toJSONString());
    }

    @Test
    public void job11_buddiesTakenOutOfTheStripStayOut() throws Exception {
        long id = openWorkout("{\"name\":\"Arms\",\"buddys\":[3]}").getLongValue("id");
        root.findViewById(R.id.buddiesRow).performClick();
        AppRun.settle(300);
        // Search is the picker's action-bar item; submitting the query fills the list with
        // matching users.
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("tom", true);
        assertTrue(shown(root, "coach_tom"));
        // Picking a user from the results adds them to the strip beside the buddy tagged at
        // creation.
        clickRow("coach_tom");
        // benny (tagged before) and coach_tom (picked from the search) are tapped in the strip
        ViewGroup strip = (ViewGroup) ((ViewGroup) root.findViewById(R.id.scrollView)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        // The chips are tapped from the end, so if each tap removes its chip at once, index 0
        // still names the one that is left.
        strip.getChildAt(1).performClick();
        strip.getChildAt(0).performClick();
        // Two Dones are needed, as in pickFromSearch: the first leaves the search and the second
        // leaves the picker.
        menu(R.id.done);
        menu(R.id.done);
        // The save may land after the screen has returned, so the server is polled until buddys is
        // empty.
        assertTrue(AppRun.waitFor(() -> "[]".equals(((JSONObject) api("GET", "/workouts/" + id, null)).getJSONArray("buddys").toJSONString())));
    }

    @Test
    public void photoIsCroppedToASquareJpegOrDeleted() throws Exception {
        // The photo check needs a fresh app but no sign-in.
        AppRun.freshApp();
        File photo = new File(Application.getInstance().getCacheDir(), "photo.jpg");
        // A 300 x 200 picture filled with red, so a square crop taken from any part of it stays
        // red.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(photo)) {
            // Written as JPEG at quality 90; the activity is given this file and writes its result
            // back over it.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        Activity adjust = startAdjustPhoto(photo);
        shadowOf(adjust).getOptionsMenu().performIdentifierAction(R.id.done, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(adjust).getResultCode());
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // The first two bytes must be the JPEG start-of-image marker, FF D8.
        assertTrue((jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8);
        Bitmap cropped = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The side of the square equals the screen width in pixels, not the picture's 200-pixel
        // short side.
        int side = adjust.getResources().getDisplayMetrics().widthPixels;
        assertEquals(side, cropped.getWidth());
        assertEquals(side, cropped.getHeight());
        // JPEG is lossy, so the centre pixel is only checked to be strongly red, not exactly
        // Color.RED.
        int middle = cropped.getPixel(side / 2, side / 2);
        assertTrue(Color.red(middle) > 200 && Color.green(middle) < 60);
        // The cropped bitmap is also placed in the shared photo cache, which startAdjustPhoto had
        // emptied.
        assertEquals(side, TakePhotoCache.getSharedInstance().getBitMap(null).getHeight());

        adjust = startAdjustPhoto(photo);
        shadowOf(adjust).getOptionsMenu().performIdentifierAction(R.id.delete, 0);
        // Delete ends the activity with RESULT_CANCELED instead of RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(adjust).getResultCode());
        assertTrue(adjust.isFinishing());
    }

    //-----------//
    // Helpers   //
    //-----------//

    /**
     * Signs in as anna and opens a workout of hers from the dashboard: the one she logged
     * yesterday, or else a new one made of the given submission.
     */
    private JSONObject openWorkout(String submission) throws Exception {
        // Each call starts from a fresh app state, so tests do not see one another's screens or
        // session.
        AppRun.freshApp();
        AppRun.signIn("anna@example.com", "anna-pass");
        // The GET asks for up to 30 workouts and takes the first one listed; the POST returns the
        // server's reply, id included.
        JSONObject workout = submission == null ? ((JSONArray) api("GET", "/workouts?per=30", null)).getJSONObject(0)
                : (JSONObject) api("POST", "/workouts", submission);
        activity = AppRun.launch();
        root = activity.getWindow().getDecorView();
        DashboardParentFragment dashboard = (DashboardParentFragment) AppRun.fragment(activity, activity.getString(R.string.tag_dashboard));
        // The dashboard's click handler is called directly with the workout built from the reply
        // and the current time, instead of finding and tapping its row.
        dashboard.onWorkoutClick(new UserWorkout(workout), DateTime.now());
        AppRun.settle(300);
        return workout;
    }

    /** Searches the picker open now, picks the row shown and returns with Done (twice: search, then screen). */
    private void pickFromSearch(String term, String row) throws Exception {
        // Waits for the picker to finish opening so its menu holds the search item.
        AppRun.settle(300);
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(term, true);
        assertTrue(shown(root, row));
        clickRow(row);
        menu(R.id.done);
        menu(R.id.done);
        // Polls until the details fragment is resumed and its title is on screen, since the second
        // Done returns there asynchronously.
        assertTrue(AppRun.waitFor(() -> AppRun.fragment(activity, activity.getString(R.string.tag_workout_details)).isResumed()
                && AppRun.withText(root, "Workout Details") != null));
    }

    /** Waits for the text on screen; the replies may queue behind the app's start-up sync. */
    private static boolean shown(View in, String text) throws Exception {
        // Up to three waits, so a slow reply gets three times AppRun.waitFor's own limit before
        // the check fails.
        for (int i = 0; i < 3; i++) {
            if (AppRun.waitFor(() -> AppRun.withText(in, text) != null)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the list row showing the text. */
    private void clickRow(String text) {
        View row = AppRun.withText(root, text);
        // Climbs from the text view to the row that is a direct child of the list, because an item
        // click needs that row and its position; it fails with an exception if the text is not
        // shown or is not inside a list.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /** Taps an action-bar item of the screen shown now. */
    private void menu(int id) {
        // The menu is rebuilt first, because the fragment now shown may differ from the one the
        // held menu was built for.
        activity.invalidateOptionsMenu();
        AppRun.settle(100);
        // The assert fails if the id is missing from the current menu or nothing handles it.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0));
        AppRun.settle(300);
    }

    /** The picture is handed over as a file, the cache emptied, as the profile screen does. */
    private Activity startAdjustPhoto(File photo) {
        // The cache is emptied first so the activity has to read the picture from the file path.
        TakePhotoCache.getSharedInstance().setBitMap(null);
        Intent intent = new Intent(Application.getInstance(), AdjustPhotoActivity.class).putExtra("photo", photo.getPath());
        // setup takes the activity from creation through to resumed, and visible makes its window
        // shown.
        ActivityController<AdjustPhotoActivity> controller = Robolectric.buildActivity(AdjustPhotoActivity.class, intent).setup().visible();
        AppRun.settle(100);
        return controller.get();
    }

    /** A request to the stand-in server as anna, outside the app. */
    private static Object api(String method, String path, String json) throws Exception {
        // The base URL is read from the app's own resources, so this reaches the same server the
        // app uses.
        HttpURLConnection connection = (HttpURLConnection) new URL(Application.getResourceString(R.string.api_base_url) + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("API-TOKEN", "token-anna");
        // Only a request with a body opens the output stream; GETs send none.
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(json.getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // With the \A delimiter, next() returns the whole body; JSON.parse yields a JSONObject
            // or a JSONArray, which callers cast.
            return JSON.parse(in.useDelimiter("\\A").next());
        }
    }
}
