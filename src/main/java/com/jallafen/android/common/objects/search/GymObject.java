package com.jallafen.android.common.objects.search;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;

/**
 * A workout's gym as stored in the database, keyed by the gym's id.
 */
public class GymObject extends AppObject
{
    public GymObject()
    {
        super();
    }

    public GymObject(JSONObject jsonobj)
    {
        super(jsonobj);
    }
}
