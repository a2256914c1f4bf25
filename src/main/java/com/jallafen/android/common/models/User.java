/*
 * User model built either from server JSON or from the locally cached signed-in user info. Static
 * index and show fetch users from the API base URL and return a jdeferred promise. The API
 * callback either rejects that promise with the throwable or parses the body, stores the parsed
 * value as the response's result and resolves with the whole response.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * A user as the server sends it. Every field has a non-null default, and the JSON only overrides
 * keys that are present.
 */
public class User implements Serializable {

    protected Long userId = 0L;
    protected String nickname = "";
    protected String firstName = "";
    protected String lastName = "";
    protected String imageUrl = "";
    protected Boolean isTrainer = false;
    protected Long trainerId = 0L;

    /**
     * fastjson's getters return null for an absent key, so each field keeps its default;
     * hasAssignedTrainer and getDisplayName rely on those defaults being non-null.
     */
    public User(JSONObject json) {
        if (json.getLong("id") != null) this.userId = json.getLong("id");
        if (json.getString("nickname") != null) this.nickname = json.getString("nickname");
        if (json.getString("first_name") != null) this.firstName = json.getString("first_name");
        if (json.getString("last_name") != null) this.lastName = json.getString("last_name");
        if (json.getString("profile_image") != null) this.imageUrl = json.getString("profile_image");
        if (json.getBoolean("is_trainer") != null) this.isTrainer = json.getBoolean("is_trainer");
        if (json.getLong("trainer_id") != null) this.trainerId = json.getLong("trainer_id");
    }

    /**
     * Used by currentUser. Unlike the JSON constructor, userId and isTrainer are copied without a
     * null check.
     */
    User(UserInfoObject userInfo) {
        this.userId = Long.valueOf(userInfo.getId());
        if (userInfo.getNickname() != null) this.nickname = userInfo.getNickname();
        if (userInfo.getFirst_name() != null) this.firstName = userInfo.getFirst_name();
        if (userInfo.getLast_name() != null) this.lastName = userInfo.getLast_name();
        if (userInfo.getProfile_image() != null) this.imageUrl = userInfo.getProfile_image();
        this.isTrainer = userInfo.isIs_trainer();
        if (userInfo.getTrainer_id() != null) this.trainerId = userInfo.getTrainer_id();
    }

    /**
     * The signed-in user, or null when logged out.
     */
    public static User currentUser() {
        // The shared cache is read on every call, so each call builds a fresh User from whatever
        // is cached at that moment.
        UserInfoObject userInfo = UserInfoCache.getSharedInstance().getData();

        return userInfo == null ? null : new User(userInfo);
    }

    public Long getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Boolean getIsTrainer() {
        return isTrainer;
    }

    public boolean hasAssignedTrainer() {
        // A user whose JSON lacks trainer_id keeps trainerId 0 and reports no trainer; trainer_id
        // 42 gives true.
        return trainerId > 0;
    }

    /**
     * Gives "first last", or whichever of the two names is non-empty; the nickname when both are
     * empty.
     */
    public String getDisplayName() {
        // trim covers a missing half: "Ann" and "" give "Ann " and then "Ann". Two empty names
        // give " ", which trims to "" and falls back to nickname.
        String name = (firstName + " " + lastName).trim();

        return name.length() > 0 ? name : nickname;
    }

    /**
     * The promise resolves with the ApiResponse, whose result is the List<User>.
     */
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        // The callback settles the deferred exactly once, by reject on error or by resolve on
        // success; callers attach their handlers to the returned promise.
        final Deferred deferred = new DeferredObject();
        String url = Application.getInstance().getString(R.string.api_base_url) + "/users";
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse apiResponse) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    // The response body is cast to a JSONArray and turned into a List of User; a
                    // body of another shape fails the cast inside the callback.
                    List<User> users = Api.jsonArrayToList((JSONArray) apiResponse.getJson(), User.class);
                    // The list is stored on the response so callers receive both the raw response
                    // and the parsed users.
                    apiResponse.setResult(users);
                    deferred.resolve(apiResponse);
                }
            }
        });
        return deferred.promise();
    }

    /**
     * The promise resolves with the ApiResponse, whose result is the User.
     */
    public static Promise show(Object userId, Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        // userId is appended through string concatenation, so any object works through its
        // toString; 7 gives the base URL plus "/users/7".
        String url = Application.getInstance().getString(R.string.api_base_url) + "/users/" + userId;
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse apiResponse) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    // The body is cast to a JSONObject and parsed with the JSON constructor, so
                    // missing keys keep the defaults.
                    apiResponse.setResult(new User((JSONObject) apiResponse.getJson()));
                    deferred.resolve(apiResponse);
                }
            }
        });
        return deferred.promise();
    }
}
