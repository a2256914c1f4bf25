package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * The gym a workout was done at (a workout's "gym" object). Missing keys keep their defaults.
 */
public class Gym implements Serializable {

    protected Long gymId = 0L;
    protected String name = "";

    public Gym(JSONObject json) {
        if (json.getLong("id") != null) this.gymId = json.getLong("id");
        if (json.getString("name") != null) this.name = json.getString("name");
    }

    public Long getGymId() {
        return gymId;
    }

    public String getName() {
        return name;
    }
}
