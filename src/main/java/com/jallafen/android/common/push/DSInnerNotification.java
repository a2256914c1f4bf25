/*
 * Carries the five string fields of one push message, copied from its data map, and compares by
 * value: equals and hashCode both cover url, time, type, message and title, and two nulls count as
 * equal. Being Serializable, it can be stored or passed as a whole.
 */
package com.jallafen.android.common.push;

import com.lorretor.android.powerinflater.bundle.PIArg;

import java.io.Serializable;
import java.util.Map;

public class DSInnerNotification implements Serializable {

    @PIArg
    private String url;

    @PIArg
    private String time;

    @PIArg
    private String type;

    @PIArg
    private String message;

    @PIArg
    private String title;

    public DSInnerNotification(Map<String, String> data) {
        // Keys missing from the map leave the matching field null.
        url = data.get("url");
        time = data.get("time");
        type = data.get("type");
        message = data.get("message");
        title = data.get("title");
    }

    public String getUrl() {
        return url;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DSInnerNotification that = (DSInnerNotification) o;

        // Each field is compared null-safely: equal when both are null or when equals holds, so a
        // null on one side only makes the objects unequal.
        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (time != null ? !time.equals(that.time) : that.time != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals with the usual factor of 31, counting null as 0,
        // so equal notifications always hash alike.
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (time != null ? time.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }
}
