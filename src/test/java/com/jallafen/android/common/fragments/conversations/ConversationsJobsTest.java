/*
 * Drives the conversation screens end to end under Robolectric against a local HTTP test server,
 * and checks both what the UI shows and what the server holds afterwards. Every test starts with
 * AppRun.freshApp. Most then call openConversations, which signs in, launches MainActivity and
 * picks the conversations entry from the drawer. After that, openFirstConversation, clickMenuItem
 * and shadowText act on whichever fragment currently fills the content view. The api helper calls
 * the server directly with a user's token, to change data behind the app's back or to confirm what
 * the app sent. hold parks a thread on the server's shared lock so a test can stall responses and
 * check the app while they are pending.
 */
package com.jallafen.android.common.fragments.conversations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.AppRun;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.services.UrlDiskCache;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.api.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationsJobsTest {

    @Test
    public void job28ListOpenAndDeleteAConversation() throws Exception {
        AppRun.freshApp();
        MainActivity activity = openConversations("anna@example.com", "anna-pass");
        // A user with a trainer gets the trainer wording in the title; the no-trainer test below
        // expects "Conversations" instead.
        assertEquals("Ask a Trainer", activity.getActionBar().getTitle());
        // The list row shows the conversation's subject together with a reply text.
        assertTrue(AppRun.texts(list(activity)).containsAll(java.util.Arrays.asList("Knee pain on squats",
                "Try goblet squats to a box for a week and tell me how it feels.")));

        openFirstConversation(activity);
        clickMenuItem(activity, R.id.delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this conversation?", shadowText(confirm));
        // Confirming runs the delete; the check below waits because the UI change follows the
        // server response.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Success means the detail fragment is gone and the list shows its empty text with the
        // trainer wording, since no conversation is left.
        assertTrue(AppRun.waitFor(() -> AppRun.fragment(activity, "tag_conversation") == null
                && AppRun.withText(activity.findViewById(R.id.ContentView),
                "No conversations yet. Tap New Message to send your trainer a question.") != null));
        // The server's own listing must be empty too, so the delete reached the server and did not
        // just change the screen.
        assertEquals("[]", api("GET", "/conversations", "token-anna", null));
    }

    @Test
    public void job28ARefusedDeleteIsReported() throws Exception {
        AppRun.freshApp();
        MainActivity activity = openConversations("anna@example.com", "anna-pass");
        openFirstConversation(activity);
        // Deleting conversation 1 directly on the server first means the app's own delete below is
        // expected to fail.
        api("DELETE", "/conversations/1", "token-anna", null);

        clickMenuItem(activity, R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The latest dialog may still be the confirm dialog for a moment, so the test keeps
        // polling until the latest dialog carries the failure text.
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Failed to delete conversation.".equals(shadowText(ShadowAlertDialog.getLatestAlertDialog()))));
        // After a failed delete, the detail screen stays open.
        assertNotNull(AppRun.fragment(activity, "tag_conversation"));
    }

    @Test
    public void job28WithoutATrainerTheDefaultWordingIsShown() throws Exception {
        AppRun.freshApp();
        // Clearing the second user's trainer_id on the server before sign-in makes the app fall
        // back to the generic wording in the title, the menu item and the empty text.
        api("PUT", "/users/3", "token-ben", "{\"user\":{\"trainer_id\":0}}");
        MainActivity activity = openConversations("ben@example.com", "ben-pass");

        assertEquals("Conversations", activity.getActionBar().getTitle());
        // optionsMenu builds a fresh menu, so this title reflects the fragment shown now.
        assertEquals("Ask", optionsMenu(activity).findItem(R.id.ask).getTitle());
        assertTrue(AppRun.waitFor(() -> AppRun.withText(activity.findViewById(R.id.ContentView),
                "No conversations yet. Tap Ask to send a question.") != null));
    }

    @Test
    public void job29ReplyIsShownAndAnEmptyReplyIsRefused() throws Exception {
        AppRun.freshApp();
        MainActivity activity = openConversations("anna@example.com", "anna-pass");
        openFirstConversation(activity);
        // The detail screen shows the original question and the trainer's name.
        assertTrue(AppRun.texts(activity.findViewById(R.id.ContentView)).containsAll(java.util.Arrays.asList(
                "My knee hurts a little when I squat deep. Should I stop?", "Tom Holm")));

        activity.findViewById(R.id.commentButtonView).performClick();
        // An empty reply only raises a toast; the server still holds its two messages, so nothing
        // was sent.
        assertEquals("Please enter a message.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, messages());

        ((EditText) activity.findViewById(R.id.commentTextView)).setText("Box squats feel fine.");
        activity.findViewById(R.id.commentButtonView).performClick();
        // A sent reply adds a second row to the detail list, which held one row after
        // openFirstConversation, and raises the server's message count from 2 to 3.
        assertTrue(AppRun.waitFor(() -> list(activity).getChildCount() == 2
                && AppRun.texts(list(activity)).contains("Box squats feel fine.")));
        assertEquals(3, messages());
    }

    @Test
    public void job29bANewQuestionIsListed() throws Exception {
        AppRun.freshApp();
        MainActivity activity = openConversations("anna@example.com", "anna-pass");
        clickMenuItem(activity, R.id.ask);
        // The ask menu item pushes the "tag_ask" fragment, whose title is "New Message".
        assertTrue(AppRun.waitFor(() -> AppRun.fragment(activity, "tag_ask") != null));
        assertEquals("New Message", activity.getActionBar().getTitle());

        ((EditText) activity.findViewById(R.id.subjectEditText)).setText("Rest days");
        ((EditText) activity.findViewById(R.id.messageEditText)).setText("How many rest days a week?");
        activity.findViewById(R.id.sendButtonView).performClick();

        // Sending closes the ask fragment and returns to the list, which now has two rows: the
        // existing conversation and the new one.
        assertTrue(AppRun.waitFor(() -> AppRun.fragment(activity, "tag_ask") == null
                && list(activity) != null && list(activity).getChildCount() == 2));
        // The new conversation has no answer yet, so its row shows the waiting text next to its
        // subject.
        assertTrue(AppRun.texts(list(activity)).containsAll(java.util.Arrays.asList("Waiting for a response", "Rest days")));
        assertTrue(api("GET", "/conversations", "token-anna", null).contains("How many rest days a week?"));
    }

    @Test
    public void job28ConversationsShowWhileTheTrainersAreSlow() throws Exception {
        AppRun.freshApp();
        // Signs in and launches by hand instead of using openConversations, so the server can be
        // held before the drawer click sends any request.
        AppRun.signIn("anna@example.com", "anna-pass");
        MainActivity activity = AppRun.launch();
        CountDownLatch released = hold();
        ListView menu = activity.findViewById(R.id.MenuView).findViewById(R.id.listView);
        // The drawer search starts at position 1 and expects this user's entry to use the trainer
        // wording exactly.
        int position = 1;
        while (!"Ask a Trainer".equals(menu.getAdapter().getItem(position))) {
            position++;
        }
        menu.performItemClick(null, position, position);
        AppRun.settle();
        // the conversations come back; the trainers are held up until the list is seen
        released.countDown();
        // Polls every 10 ms, for at most 1000 tries (about 10 s), until the conversations response
        // is in the disk cache; only then is the server held again.
        for (int i = 0; i < 1000 && !UrlDiskCache.getInstance().contains("http://127.0.0.1:8765/api/conversations"); i++) {
            Thread.sleep(10);
        }
        released = hold();
        try {
            assertTrue(AppRun.waitFor(() -> list(activity) != null && AppRun.texts(list(activity)).contains("Knee pain on squats")));
        } finally {
            // Releasing in finally keeps the holding thread from keeping the server lock after a
            // failed assertion.
            released.countDown();
        }
    }

    /** Holds the stand-in server's requests until the latch is counted down. */
    private static CountDownLatch hold() throws Exception {
        // held tells the caller when the lock is taken; released is the latch the caller counts
        // down to free it.
        CountDownLatch held = new CountDownLatch(1), released = new CountDownLatch(1);
        new Thread(() -> {
            // While this thread owns StandInServer.LOCK, server code that synchronizes on the same
            // lock must wait.
            synchronized (StandInServer.LOCK) {
                held.countDown();
                try {
                    released.await();
                } catch (InterruptedException e) {
                    // On interrupt, the thread restores the flag and leaves the synchronized
                    // block, which frees the lock.
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        // Waiting here guarantees the lock is already held when hold returns, so no request slips
        // through in between.
        held.await();
        return released;
    }

    /** Signs in (after AppRun.freshApp), starts the app and opens the conversations from the drawer. */
    private static MainActivity openConversations(String email, String password) throws Exception {
        AppRun.signIn(email, password);
        MainActivity activity = AppRun.launch();
        ListView menu = activity.findViewById(R.id.MenuView).findViewById(R.id.listView);
        int position = 1;
        // The entry's label depends on whether the user has a trainer, so either wording is
        // accepted.
        while (!String.valueOf(menu.getAdapter().getItem(position)).matches("Ask a Trainer|Conversations")) {
            position++;
        }
        menu.performItemClick(null, position, position);
        // Loading is done once the list has rows, or once the empty panel is shown for a user
        // without conversations.
        assertTrue(AppRun.waitFor(() -> AppRun.fragment(activity, "tag_conversations") != null && list(activity) != null
                && (list(activity).getChildCount() > 0 || activity.findViewById(R.id.emptyPanelView).isShown())));
        return activity;
    }

    private static void openFirstConversation(MainActivity activity) throws Exception {
        // Opens the conversation by its row's button, not by a list item click.
        list(activity).getChildAt(0).findViewById(R.id.itemButtonView).performClick();
        // The opened conversation shows a single list row in these tests.
        assertTrue(AppRun.waitFor(() -> AppRun.fragment(activity, "tag_conversation") != null
                && list(activity) != null && list(activity).getChildCount() == 1));
    }

    /** The list of the screen shown. */
    private static ListView list(MainActivity activity) {
        // Finds the list of whatever fragment fills the content view: the conversation list or a
        // conversation's messages.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.ContentView);
        View view = shown == null ? null : shown.getView();
        // Returns null while no fragment or view is attached, which is why the waitFor lambdas
        // check for null before using it.
        return view == null ? null : (ListView) view.findViewById(R.id.listView);
    }

    private static RoboMenu optionsMenu(MainActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // Asks the activity to fill a new RoboMenu as it would for the action bar, so the items
        // match the current fragment.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Taps an action-bar item of the screen shown. */
    private static void clickMenuItem(MainActivity activity, int id) {
        ((RoboMenuItem) optionsMenu(activity).findItem(id)).click();
    }

    private static String shadowText(AlertDialog dialog) {
        // Reads the dialog's message through the platform message id, because AlertDialog has no
        // getter for it.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The messages of anna's conversation on the server. */
    private static int messages() throws Exception {
        // Counts the entries of the "messages" array in conversation 1's JSON.
        return JSON.parseObject(api("GET", "/conversations/1", "token-anna", null)).getJSONArray("messages").size();
    }

    private static String api(String method, String path, String token, String json) throws Exception {
        // Every call goes to the same local API base, with the path appended.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/api" + path).openConnection();
        c.setRequestMethod(method);
        // The token header is what tells the server which user is acting.
        c.setRequestProperty("API-TOKEN", token);
        // A body is sent only when JSON is given, encoded as UTF-8.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes("UTF-8"));
        }
        // The "\A" delimiter matches only at the start of input, so next() returns the whole
        // response body; an error status makes getInputStream throw instead.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
