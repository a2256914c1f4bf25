/*
 * Tests push messages and the drawer's notification list. Messages go straight to
 * FCMMessagingService.onMessageReceived, and the shadow NotificationManager shows what was posted.
 * Nothing is posted until cached settings turn push on, and messages are grouped into one entry
 * per type, whose id is the type's hashCode. Tapping an entry opens the linked screen, or the
 * drawer's list when several wait. The drawer badge counts unread notifications, and tapping one
 * marks it read on the server. The last test maps links to fragments through
 * NotificationResponseHelper, with no screen.
 */
package com.jallafen.android.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.AppRun;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.fragments.conversations.ConversationFragment;
import com.jallafen.android.common.fragments.conversations.ConversationsFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.plans.PlanFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragment;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;
import com.jallafen.android.common.push.FCMMessagingService;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.NotificationResponseHelper;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 4, 5 and 6: push messages in the status bar, tapping them, and the drawer's notifications.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuJobsTest {

    @Test
    public void job6_drawerBadgeCountsUnreadAndTapMarksReadAndRoutes() throws Exception {
        AppRun.freshApp();
        AppRun.signIn("anna@example.com", "anna-pass");
        final MainActivity activity = AppRun.launch();
        // After sign-in the app stores anna's notifications as NotificationObject rows; the test
        // waits until both are there.
        assertTrue(AppRun.waitFor(() -> new Select().from(NotificationObject.class).execute().size() == 2));
        activity.getDrawerLayout().openDrawer(Gravity.LEFT, false);
        // The badge view may be inflated only after the drawer opens, so its lookup is polled.
        assertTrue(AppRun.waitFor(() -> activity.findViewById(R.id.notificationCountView) != null));
        final TextView count = (TextView) activity.findViewById(R.id.notificationCountView);
        assertTrue(count.isShown());
        assertEquals("2", count.getText().toString());
        assertTrue(AppRun.texts(activity.findViewById(R.id.MenuView)).containsAll(Arrays.asList(
                "Anna Berg", "Exercises", "Plans", "Groups", "Ask a Trainer", "Activity", "Settings")));

        ((View) count.getParent()).performClick();
        final Dialog popup = ShadowDialog.getLatestDialog();
        final ListView list = (ListView) popup.findViewById(R.id.notificationListView);
        // The rows fill in asynchronously, so the count is polled.
        assertTrue(AppRun.waitFor(() -> list.getChildCount() == 2));
        assertTrue(AppRun.texts(list).containsAll(Arrays.asList("New answer", "coach_tom answered your question",
                "Plans", "Your plan Beginner Strength is ready")));
        // Tapping the first row closes the popup at once, and the next lines check its effects.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertFalse(popup.isShowing());
        // Only the server's first notification turns read; the second stays unread.
        assertTrue(AppRun.waitFor(() -> serverNotifications().getJSONObject(0).getBooleanValue("read")));
        assertFalse(serverNotifications().getJSONObject(1).getBooleanValue("read"));
        // The tapped notification routes to a conversation screen.
        assertTrue(AppRun.waitFor(() -> AppRun.fragment(activity, activity.getString(R.string.tag_conversation)) instanceof ConversationFragment));
        // The badge falls from 2 to 1.
        assertTrue(AppRun.waitFor(() -> "1".equals(count.getText().toString())));
    }

    @Test
    public void job4_pushMessagePostsNotificationGroupedByTypeOnlyWhenPushIsOn() throws Exception {
        AppRun.freshApp();
        AppRun.signIn("anna@example.com", "anna-pass");
        final MainActivity activity = AppRun.launch();
        FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        service.onMessageReceived(message("workouts/1000", "workout", "Nice lift"));
        // No notification is posted while no settings are cached.
        assertEquals(0, shadowOf(manager).size());

        // Settings, opened from the drawer, fetch the user's settings (push on).
        activity.getDrawerLayout().openDrawer(Gravity.LEFT, false);
        ListView menu = (ListView) activity.findViewById(R.id.MenuView).findViewById(R.id.listView);
        View settings = AppRun.withText(menu, "Settings");
        menu.performItemClick(settings, menu.getPositionForView(settings), 0);
        // Opening Settings fetches the user's settings, which have push on.
        assertTrue(AppRun.waitFor(() -> UserSettingsCache.getSharedInstance().hasData()));
        service.onMessageReceived(message("workouts/1000", "workout", "Nice lift"));
        service.onMessageReceived(message("workouts/1000", "workout", "Nice lift"));
        service.onMessageReceived(message("workouts/1001", "workout", "New record"));
        // The repeated workouts/1000 message counts once: three messages give one entry with
        // number 2 and two lines of big text.
        assertEquals(1, shadowOf(manager).size());
        // The entry's id is the hashCode of its type.
        Notification notification = shadowOf(manager).getNotification("workout".hashCode());
        assertEquals(2, notification.number);
        assertEquals("Nice lift\nNew record", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        activity.findViewById(R.id.pushSwitch).performClick();
        // The switch turns push off in the cached settings.
        assertTrue(AppRun.waitFor(() -> !UserSettingsCache.getSharedInstance().getData().isPush_notifications()));
        service.onMessageReceived(message("exercises/push-up", "exercise", "Try this"));
        // With push off the exercise message posts nothing, so the count stays at 1.
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void job5_tappedNotificationOpensItsScreenOrTheListWhenSeveralWait() throws Exception {
        AppRun.freshApp();
        AppRun.signIn("anna@example.com", "anna-pass");
        // Push is turned on directly in the cache here instead of being fetched through Settings.
        UserSettingsCache.getSharedInstance().setData(new UserSettingsObject(JSON.parseObject("{\"push_notifications\":true}")));
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class,
                new Intent(Application.getInstance(), MainActivity.class)).setup();
        AppRun.settle();
        FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
        // A message with no type is grouped under "general", the entry tap looks up.
        service.onMessageReceived(message("workouts/1000", null, "Nice lift"));
        // newIntent hands the tapped intent to the activity that is already running.
        running.newIntent(tap(service));
        assertTrue(AppRun.waitFor(() -> AppRun.fragment(running.get(),
                running.get().getString(R.string.tag_workout_details)) instanceof UserWorkoutFragment));
        // The id 1000 comes from the message's link, workouts/1000.
        assertEquals(1000L, AppRun.fragment(running.get(), running.get().getString(R.string.tag_workout_details))
                .getArguments().getLong("userWorkoutId"));
        // The activity is torn down so the next launch starts the app from scratch.
        running.pause().stop().destroy();

        // The app is not running and two messages of one type wait: the drawer's list opens.
        service.onMessageReceived(message("workouts/1000", null, "Nice lift"));
        service.onMessageReceived(message("exercises/push-up", null, "Try this"));
        MainActivity activity = AppRun.launch(tap(service));
        // With several messages waiting, the drawer opens and its notification popup shows.
        assertTrue(activity.getDrawerLayout().isDrawerOpen(Gravity.LEFT));
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("New answer"));
    }

    @Test
    public void notificationRoutesByLinkPrefix() throws Exception {
        AppRun.freshApp();
        // Each row holds a link, the fragment class it should load, the extras key and the
        // expected value; the first row shows a scheme prefix is accepted, and dashboard/ask links
        // route like conversations.
        String[][] routes = {
                {"wtcom://workouts/1000", UserWorkoutFragment.class.getName(), "userWorkoutId", "1000"},
                {"exercises/push-up", ExerciseFragment.class.getName(), "exerciseSlug", "push-up"},
                {"workout-plans/beginner-strength", PlanFragment.class.getName(), "planIdOrSlug", "beginner-strength"},
                {"conversations/1", ConversationsFragment.class.getName(), "conversationId", "1"},
                {"dashboard/ask/1", ConversationsFragment.class.getName(), "conversationId", "1"},
                {"users/3", WebFragment.class.getName(), "Url", RequestHelper.WEB_BASE_URL + "/users/3"},
                {"groups/runners", WebFragment.class.getName(), "Url", RequestHelper.WEB_BASE_URL + "/groups/runners"}};
        for (String[] route : routes) {
            Intent intent = new Intent().putExtra("notificationUrl", route[0]);
            // true means the intent was rewritten to load a fragment.
            assertTrue(NotificationResponseHelper.applyNotificationIntent(intent));
            assertEquals(route[1], intent.getStringExtra("fragment_load"));
            Bundle extras = intent.getBundleExtra("fragment_extras");
            // The link is passed as the message, so a failure names the route that broke.
            assertEquals(route[0], route[3], String.valueOf(extras.get(route[2])));
        }
    }

    private static RemoteMessage message(String url, String type, String text) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("app").addData("url", url)
                .addData("time", "1700200000").addData("message", text).addData("title", "Workout Tracker");
        // The type is added only when given, since type-less messages are grouped differently.
        return (type == null ? builder : builder.addData("type", type)).build();
    }

    /** Taps the status-bar entry of type-less messages; gives the intent it starts. */
    private static Intent tap(FCMMessagingService service) throws Exception {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the PendingIntent makes Robolectric record the activity start it describes.
        shadowOf(manager).getNotification("general".hashCode()).contentIntent.send();
        return shadowOf(Application.getInstance()).getNextStartedActivity();
    }

    /** anna's notifications as the server holds them, newest first. */
    private static JSONArray serverNotifications() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                Application.getResourceString(R.string.api_base_url) + "/notifications").openConnection();
        connection.setRequestProperty("API-TOKEN", "token-anna");
        // try-with-resources closes the scanner and, with it, the connection's stream.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return JSON.parseArray(in.useDelimiter("\\A").next());
        }
    }
}
