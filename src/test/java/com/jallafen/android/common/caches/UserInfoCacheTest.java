/*
 * Checks that the stored user record alone decides the session. Erasing it logs out, and setting
 * it logs in and feeds User.currentUser. A fresh UserInfoCache instance reads the same record
 * back, and a 401 message on Messenger erases it for the shared instance and for later ones.
 */
package com.jallafen.android.common.caches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserInfoCacheTest {

    /** The user record the stand-in server's sign-in answers with. */
    static final String SIGNED_IN = "{\"id\":3,\"nickname\":\"ann\",\"first_name\":\"Ann\",\"last_name\":\"Lee\","
            + "\"profile_image\":\"http://127.0.0.1:8765/u/3.png\",\"weight\":150.5,\"auth_token\":\"tok3\","
            + "\"is_trainer\":false,\"trainer_id\":7}";

    @Test
    public void theStoredUserDecidesTheSessionAndSurvivesARestartUntilA401() {
        UserInfoCache.getSharedInstance().erase();
        assertFalse(UserInfoCache.isLoggedIn());
        assertNull(User.currentUser());

        UserInfoCache.getSharedInstance().setData(new UserInfoObject(JSON.parseObject(SIGNED_IN)));
        assertTrue(UserInfoCache.isLoggedIn());
        User user = User.currentUser();
        assertEquals(Long.valueOf(3), user.getUserId());
        assertEquals("Ann Lee", user.getDisplayName());
        assertTrue(user.hasAssignedTrainer());
        assertFalse(user.getIsTrainer());

        // after a restart a new cache reads the file back
        UserInfoObject restored = new UserInfoCache().getData();
        assertEquals("tok3", restored.getAuth_token());
        assertEquals("3", restored.getId());
        assertEquals(150.5, restored.getWeight(), 0);

        // a 401 from the api erases the stored user: logged out, now and after a restart
        Messenger.getInstance().trigger(Api.MESSAGE_API_RECEIVED_RESPONSE_401);
        assertFalse(UserInfoCache.isLoggedIn());
        assertNull(User.currentUser());
        // The stored copy is gone as well, so a restart stays signed out.
        assertNull(new UserInfoCache().getData());
    }
}
