package com.jallafen.android.common.objects.userworkouts;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.Gym;
import com.jallafen.android.common.objects.search.GymObject;
import com.jallafen.android.common.objects.search.SearchObjectBase;

/**
 * A gym to pick for a workout: a search result (its name is the term) or one of the user's gyms
 * (its name is the name). The id is the gym's numeric id as text.
 */
public class GymSearchObject extends SearchObjectBase
{
    public GymSearchObject()
    {
        super();
    }

    public GymSearchObject(JSONObject jsonobj)
    {
        super(jsonobj);
    }

    public GymSearchObject(GymObject gym)
    {
        this.id = gym.getUId();
        this.name = gym.getName();
    }

    public GymSearchObject(Gym gym)
    {
        this.id = String.valueOf(gym.getGymId());
        this.name = gym.getName();
    }
}
