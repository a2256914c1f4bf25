/*
 * Tests two caches of workout forms. An in-progress form is read back by a fresh
 * InProgressWorkoutFormCache instance, which stands for a restart. A queued offline workout leaves
 * OfflineWorkoutsCache once NetworkReceiver sees a connected network; the test then reads the
 * server's list back over HTTP. Both tests build their form with pushUps.
 */
package com.jallafen.android.common.caches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.receivers.NetworkReceiver;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import standin.api.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WorkoutFormCachesTest {

    /** A workout of 15 push-ups, as the log screen builds it. */
    private static UserWorkoutFormObject pushUps(String name) {
        UserWorkoutFormObject form = new UserWorkoutFormObject(1L, new LocalDate(2024, 3, 1), name);
        // Adding one exercise gives the form a first block that holds it; reps set to true marks
        // it as an exercise counted in reps.
        form.addExercises(Collections.singletonList(new Exercise(JSON.parseObject("{\"id\":3,\"name\":\"Push-Up\",\"reps\":true}"))));
        UserWorkoutBlockExerciseForm exercise = form.getBlocks().get(0).getExercises().get(0);
        exercise.setDidStartExercise(true);
        // Set 0 gets 15 reps, the number the server later reports as that set's reps.
        exercise.getSetForms().get(0).setRepNumber(15);
        return form;
    }

    @Test
    public void anInProgressFormSurvivesARestart() {
        UserWorkoutFormObject form = pushUps("Morning");
        InProgressWorkoutFormCache.getSharedInstance().setData(form);

        UserWorkoutFormObject restored = new InProgressWorkoutFormCache().getData();
        assertEquals("Morning", restored.getName());
        // Comparing the submission JSON checks every field sent to the server, not only the name.
        assertEquals(form.getSubmissionJson(), restored.getSubmissionJson());
        // Erased so that later tests start with no in-progress form.
        InProgressWorkoutFormCache.getSharedInstance().erase();
    }

    @Test
    public void workoutsLoggedOfflineAreSentWhenTheConnectionReturns() throws Exception {
        StandInServer.reset();
        // The API-TOKEN header in the query below uses this same token.
        UserInfoCache.getSharedInstance().setData(new UserInfoObject(JSON.parseObject("{\"id\":1,\"auth_token\":\"token-anna\"}")));
        // The finally block erases this user even when an assertion fails.
        try {
            OfflineWorkoutsCache.getSharedInstance().append(pushUps("Offline push-ups"));

            Context context = Application.getInstance();
            // The shadow connectivity manager now reports an active, connected WiFi network.
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
            // The broadcast is delivered by calling onReceive directly.
            NetworkReceiver.getSharedReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Polls at most 1000 times, sleeping 10 ms and idling the main looper each time so
            // callbacks posted there run, and stops as soon as the queue is empty.
            for (int i = 0; i < 1000 && !OfflineWorkoutsCache.getSharedInstance().getData().isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }

            // the server lists it, and it has left the queue, also after a restart
            HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:8765/api/workouts?start_date=1709251200&end_date=1709251200").openConnection();
            get.setRequestProperty("API-TOKEN", "token-anna");
            InputStream in = get.getInputStream();
            // The \A delimiter makes next() read the whole body as one token.
            JSONArray workouts = JSON.parseArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            assertEquals("Offline push-ups", workouts.getJSONObject(0).getString("name"));
            // Path through the server's JSON: blocks, then exercises, then workout_exercise_sets,
            // whose first entry carries the 15 reps set in pushUps.
            assertEquals(15, workouts.getJSONObject(0).getJSONArray("blocks").getJSONObject(0).getJSONArray("exercises")
                    .getJSONObject(0).getJSONArray("workout_exercise_sets").getJSONObject(0).getIntValue("reps"));
            assertTrue(OfflineWorkoutsCache.getSharedInstance().getData().isEmpty());
            // A fresh instance also finds the queue empty, so the sent workout is gone from
            // storage too.
            assertTrue(new OfflineWorkoutsCache().getData().isEmpty());
        } finally {
            UserInfoCache.getSharedInstance().erase();
        }
    }
}
