package com.jallafen.android.common.objects.user;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;

/**
 * The signed-in user's record as the server sends it (field names are the JSON keys), kept in
 * UserInfoCache. id is inherited.
 */
@Ignore
public class UserInfoObject extends AppObject {

    // No initializers: AppObject parses the JSON before they would run.
    private String auth_token;
    private String nickname;
    private String first_name;
    private String last_name;
    private String profile_image;
    private double weight;
    private boolean is_trainer;
    private Long trainer_id;

    public UserInfoObject() {
    }

    public UserInfoObject(JSONObject json) {
        super(json);
    }

    public String getAuth_token() {
        return auth_token;
    }

    public String getNickname() {
        return nickname;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getProfile_image() {
        return profile_image;
    }

    public double getWeight() {
        return weight;
    }

    public boolean isIs_trainer() {
        return is_trainer;
    }

    public Long getTrainer_id() {
        return trainer_id;
    }
}
