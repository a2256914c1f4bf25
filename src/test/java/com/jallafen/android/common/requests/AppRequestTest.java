/*
 * Checks AppRequest against StandInServer for a reply, an error reply and a rejected token. Each
 * case goes through execute, which signs in a user through UserInfoCache, sends the workouts
 * request and polls until a callback writes result. The prefix of that string tells which of the
 * three callbacks ran.
 */
package com.jallafen.android.common.requests;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.responses.AppRequestCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.api.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppRequestTest {
    private String result;

    private void execute(String token, String id) throws InterruptedException {
        UserInfoCache.getSharedInstance().setData(new UserInfoObject(JSON.parseObject("{\"id\":1,\"auth_token\":\"" + token + "\"}")));
        // Cleared so that a string left by the previous case cannot end the wait early.
        result = null;
        AppRequest.execute(RequestHelper.WORKOUTS, true, new AppRequestCallback<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                result = "response " + response.getJSONObject(0).getString("name");
            }

            @Override
            public void onFailure(Throwable error, String message) {
                result = "failure " + message;
            }

            @Override
            public void onAuthFailure(Throwable error, String message) {
                result = "auth failure " + message;
            }
        }, id, 0L, 4102444800L);
        // Runs up to 500 rounds, each a 10 ms sleep followed by running what is queued on the main
        // looper, for about 5 s in all. A callback posted there can then set result, which ends
        // the loop at once.
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aHelperRequestReachesTheServerAndItsReplyTheCallback() throws Exception {
        // RequestHelper.API_BASE_URL is R.string.api_base_url, the stand-in server's address
        StandInServer.reset();
        try {
            // anna's workouts (start and end dates as query), with her token
            execute("token-anna", "");
            assertEquals("response Legs", result);

            execute("token-anna", "999999");
            assertEquals("failure {\"message\":\"Not found\"}", result);

            execute("no-such-token", "");
            assertEquals("auth failure {\"message\":\"Please sign in.\"}", result);
        } finally {
            // Done in finally so that a signed-in user does not carry over into later tests, even
            // when an assertion fails.
            UserInfoCache.getSharedInstance().erase();
        }
    }
}
