package com.jallafen.android.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.util.FZLog;

import java.util.List;

public class ListUtils {

    /**
     * Builds one object per array element through the class's JSONObject constructor and adds it
     * to out, which is returned. An element that fails to build is logged and left out.
     */
    public static <T, L extends List<T>> L getListFromJson(Class<T> clazz, JSONArray array, L out) {
        if (array == null) {
            return out;
        }

        for (int i = 0; i < array.size(); i++) {
            try {
                out.add(clazz.getConstructor(JSONObject.class).newInstance(array.getJSONObject(i)));
            } catch (Exception e) {
                FZLog.eThrow("ListUtils", e);
            }
        }

        return out;
    }
}
