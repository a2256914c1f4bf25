/*
 * Models a favorite record that links a favoriteable type and id, and wraps the /favorites
 * endpoints for listing, creating and deleting. Each static call returns a jdeferred promise that
 * is resolved or rejected from the Api callback. After a successful create or delete, the promise
 * is resolved first. Then two full favorites lists are requested with HTTPCachePolicy.Ignore, one
 * for type exercise and one for type workout. Their promises are discarded, so callers do not wait
 * on that refresh.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

@SuppressWarnings("serial")
public class Favorite implements Serializable {
    protected Long favoriteId = 0L;
    protected String favoriteableType = "";
    protected Long favoriteableId = 0L;

    /**
     * Leaves all three fields at their defaults: id 0, empty type string and favoriteable id 0.
     */
    public Favorite() {
    }

    public Favorite(JSONObject json) {
        if (json.getLong("id") != null) {
            this.favoriteId = json.getLong("id");
        }

        if (json.getString("favoriteable_type") != null) {
            this.favoriteableType = json.getString("favoriteable_type");
        }

        if (json.getLong("favoriteable_id") != null) {
            this.favoriteableId = json.getLong("favoriteable_id");
        }
    }

    public Long getFavoriteId() {
        return favoriteId;
    }

    public String getFavoriteableType() {
        return favoriteableType;
    }

    public Long getFavoriteableId() {
        return favoriteableId;
    }

    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final DeferredObject deferred = new DeferredObject();
        Promise promise = deferred.promise();

        String baseUrl = Application.getInstance().getString(R.string.api_base_url);
        String url = baseUrl + "/favorites";

        Api.ApiResolvedCallback callback = new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable err, Api.ApiResponse resp) {
                if (err != null) {
                    deferred.reject(err);
                } else {
                    // The body must be a top-level JSON array whose elements are favorite objects,
                    // each turned into a Favorite.
                    resp.setResult(Api.jsonArrayToList((JSONArray) resp.getJson(), Favorite.class));
                    deferred.resolve(resp);
                }
            }
        };

        Api.getInstance().get(url, params, cachePolicy, callback);

        return promise;
    }

    public static Promise create(Object body) {
        final DeferredObject deferred = new DeferredObject();
        Promise promise = deferred.promise();

        String baseUrl = Application.getInstance().getString(R.string.api_base_url);
        String url = baseUrl + "/favorites";

        Api.ApiResolvedCallback callback = new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable err, Api.ApiResponse resp) {
                if (err != null) {
                    deferred.reject(err);
                } else {
                    JSONObject respJSON = (JSONObject) resp.getJson();
                    // The created record sits under the 'favorite' key of the response object, not
                    // at the top level. The cast fails if the body is not an object.
                    JSONObject favoriteJSON = respJSON.getJSONObject("favorite");
                    resp.setResult(new Favorite(favoriteJSON));
                    deferred.resolve(resp);

                    // cache local data
                    Map<String, Object> params = new HashMap<>();
                    // One map serves both refresh calls. The second put replaces 'type', so the
                    // second call asks for workout favorites.
                    params.put("fetch_all", true);
                    params.put("type", "exercise");
                    Favorite.index(params, Api.HTTPCachePolicy.Ignore);
                    params.put("type", "workout");
                    Favorite.index(params, Api.HTTPCachePolicy.Ignore);
                }
            }
        };

        Api.getInstance().post(url, body, callback);

        return promise;
    }

    /**
     * The id passed in is appended directly as the last path segment after /favorites/.
     */
    public static Promise delete(Long favoritableId) {
        final DeferredObject deferred = new DeferredObject();
        Promise promise = deferred.promise();

        String baseUrl = Application.getInstance().getString(R.string.api_base_url);
        String url = baseUrl + "/favorites/" + favoritableId;

        Api.ApiResolvedCallback callback = new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable err, Api.ApiResponse resp) {
                if (err != null) {
                    deferred.reject(err);
                } else {
                    // Resolves with the raw response; unlike create, no parsed result is set on
                    // it.
                    deferred.resolve(resp);

                    // cache local data
                    Map<String, Object> params = new HashMap<>();
                    params.put("fetch_all", true);
                    params.put("type", "exercise");
                    Favorite.index(params, Api.HTTPCachePolicy.Ignore);
                    params.put("type", "workout");
                    Favorite.index(params, Api.HTTPCachePolicy.Ignore);
                }
            }
        };

        Api.getInstance().delete(url, callback);

        return promise;
    }
}
