/*
 * Models one calendar entry parsed from a fastjson object and loads lists of them from the API.
 * The constructor copies each known key into its field. It keeps the declared default for any key
 * that is absent or null, so none of these fields is ever null after construction. The static
 * index call builds the /calendar URL from the app's API base URL string and issues a GET through
 * the shared Api instance. It then turns the Api callback into a jdeferred promise.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.Map;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

@SuppressWarnings("serial")
public class Event implements Serializable {
    protected Long objectId = 0L;
    protected String objectType = "";
    protected String text = "";
    protected String imageUrl = "";
    /**
     * Placeholder built from instant 0; it stays in place when the JSON has no date key or a null
     * date.
     */
    protected LocalDate date = new LocalDate(0);

    public Event(JSONObject json) {
        if (json.getLong("object_id") != null) {
            this.objectId = json.getLong("object_id");
        }

        if (json.getString("object_type") != null) {
            this.objectType = json.getString("object_type");
        }

        if (json.getString("text") != null) {
            this.text = json.getString("text");
        }

        if (json.getString("image") != null) {
            this.imageUrl = json.getString("image");
        }

        if (json.getLong("date") != null) {
            Long eventDate = json.getLong("date");

            if (eventDate != null) {
                // The API sends seconds, so multiplying by 1000 gives milliseconds. The day is
                // taken in UTC, so 86400 becomes 1970-01-02 whatever the device zone is.
                this.date = new LocalDate(eventDate * 1000, DateTimeZone.UTC);
            }
        }
    }

    public Long getObjectId() {
        return objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public LocalDate getDate() {
        return date;
    }

    public String formatEventDate(String format) {
        // Prints with a Joda pattern in UTC; for the date above, the pattern 'yyyy-MM-dd' gives
        // '1970-01-02'.
        return DateTimeFormat.forPattern(format).withZoneUTC().print(this.date);
    }

    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final DeferredObject deferred = new DeferredObject();
        Promise promise = deferred.promise();

        String baseUrl = Application.getInstance().getString(R.string.api_base_url);
        String url = baseUrl + "/calendar";

        Api.ApiResolvedCallback callback = new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable err, Api.ApiResponse resp) {
                if (err != null) {
                    deferred.reject(err);
                } else {
                    // The body is cast to JSONArray, so this endpoint must return a top-level
                    // array. Each element becomes an Event through Api.jsonArrayToList, and that
                    // list is stored as the response result before the promise resolves.
                    resp.setResult(Api.jsonArrayToList((JSONArray) resp.getJson(), Event.class));
                    deferred.resolve(resp);
                }
            }
        };

        Api.getInstance().get(url, params, cachePolicy, callback);

        return promise;
    }
}
