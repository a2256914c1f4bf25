/*
 * Describes each API call as an enum constant holding an endpoint path and a method prefix such as
 * "GET:" or "POST:", which defaults to "GET:". Constants override getParams, getHeaders, getParts,
 * getEndpoint or getUrl to shape their call from the varargs that AppRequest.execute forwards.
 * build copies these onto a DataRequest in a fixed order: params, body, headers, then parts or an
 * image. Because enum constants are singletons, mBody, mImageFile and mImageValueParam are shared
 * by every caller of a constant. withImage must be called right before build, which clears the
 * image, while a body set with setBody stays until replaced.
 */
package com.jallafen.android.common.requests;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.utils.FileUtils;
import com.jallafen.android.common.utils.StaticPrefs;
import com.lorretor.android.network.DataRequest;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public enum RequestHelper {

  /**
   * Sync
   */
  SYNC("sync") {
    // The value comes from the last-modified pref. If the pref is 0, the database's modified time
    // is read and stored; if useModifiedSince is set, the stored value is used; otherwise 0 is
    // sent. build calls getParams first, and getParams may already have stored a non-zero value,
    // so in that build this method then sends the value only when useModifiedSince is true.
    @Override
    public HashMap<String, String> getHeaders(Object... params) {
      HashMap<String, String> headers = new HashMap<>();
      long modified = 0;
      if (StaticPrefs.getLong(Application.getInstance().getString(R.string.pref_last_modified), 0) == 0) {
        modified = FileUtils.readDBModified();
        StaticPrefs.putLong(Application.getInstance().getString(R.string.pref_last_modified), modified);
      } else if (Application.useModifiedSince) {
        modified = StaticPrefs.getLong(Application.getInstance().getString(R.string.pref_last_modified), 0);
      }
      headers.put("If-Modified-Since", "" + modified);
      headers.put("Connection", "keep-alive");
      return headers;
    }

    @Override
    public HashMap<String, String> getParams(Object... params) {
      HashMap<String, String> queries = new HashMap<>();
      long modified = 0;
      if (StaticPrefs.getLong(Application.getInstance().getString(R.string.pref_last_modified), 0) == 0) {
        modified = FileUtils.readDBModified();
        StaticPrefs.putLong(Application.getInstance().getString(R.string.pref_last_modified), modified);
      } else if (Application.useModifiedSince) {
        modified = StaticPrefs.getLong(Application.getInstance().getString(R.string.pref_last_modified), 0);
      }
      queries.put("if-modified-since", "" + modified);
      // The first-sync flag is cleared here, before the request is even sent, so a repeated call
      // does not add initial=1 again.
      if (StaticPrefs.getBool(Application.getResourceString(R.string.pref_first_sync), true)
        && UserInfoCache.isLoggedIn()) {
        queries.put("initial", "1");
        StaticPrefs.putBoolean(Application.getResourceString(R.string.pref_first_sync), false);
      }
      return queries;
    }
  },

  /**
   * Sync Database from server
   */
  SYNC_INDEX("sync") {
    @Override
    public HashMap<String, String> getHeaders(Object... params) {
      HashMap<String, String> headers = new HashMap<>();
      // The synced timestamp is preferred, and the seed timestamp is used when the synced one is
      // below 1. The chosen value is integer-divided by 1000, so seedTime 1500000 with syncTime 0
      // gives "1500".
      Long seedTime = StaticPrefs.getLong("RESOURCE_SEEDED_TIMESTAMP", 0);
      Long syncTime = StaticPrefs.getLong("RESOURCE_SYNCED_TIMESTAMP", 0);
      headers.put("if-modified-since", "" + (syncTime < 1 ? seedTime : syncTime) / 1000);
      return headers;
    }

    @Override
    public HashMap<String, String> getParams(Object... params) {
      // A HashMap given as the first argument is returned as is, with its key and value types
      // unchecked; any other input gives empty params.
      if (params.length > 0 && params[0] instanceof HashMap) {
        return (HashMap<String, String>) params[0];
      }
      return new HashMap<>();
    }
  },

  /**
   * Get exercises by id
   */
  EXERCISES("exercises") {
    @Override
    public HashMap<String, String> getParams(Object... params) {
      HashMap<String, String> queries = new HashMap<>();
      String ids = "";
      // Joins all arguments with commas, so (3, 7) gives with_ids="3,7"; with no arguments,
      // with_ids is still sent as an empty string.
      for (int i = 0; i < params.length; i++) {
        ids += params[i];
        if (i != params.length - 1) {
          ids += ",";
        }
      }
      queries.put("with_ids", ids);
      return queries;
    }
  },

  /**
   * Index Workout Plans
   */
  PLANS("workout-plans") {
    @Override
    public HashMap<String, String> getParams(Object... params) {
      HashMap<String, String> queries = new HashMap<>();
      String ids = "";
      for (int i = 0; i < params.length; i++) {
        ids += params[i];
        if (i != params.length - 1) {
          ids += ",";
        }
      }
      // Unlike EXERCISES, with_ids is left out when no ids are given.
      if (params.length > 0) {
        queries.put("with_ids", ids);
      }
      return queries;
    }

    @Override
    public String getEndpoint(String id) {
      // A non-empty id becomes the path segment unchanged, without the sanitizing done by the
      // default getEndpoint.
      if (StringUtils.stringNotNullOrEmpty(id)) {
        return id;
      }
      return super.getEndpoint(id);
    }
  },

  /**
   * Index Workout Plans
   */
  WORKOUT_PLAN_INDEX("workout-plans", "GET:") {
    @Override
    public HashMap<String, String> getParams(Object... params) {
      if (params.length > 0 && params[0] instanceof HashMap) {
        return (HashMap<String, String>) params[0];
      }
      return new HashMap<>();
    }
  },

  BADGES("badges") {
    @Override
    public HashMap<String, String> getParams(Object... params) {
      HashMap<String, String> queries = new HashMap<>();
      String ids = "";
      for (int i = 0; i < params.length; i++) {
        ids += params[i];
        if (i != params.length - 1) {
          ids += ",";
        }
      }
      queries.put("with_ids", ids);
      return queries;
    }
  },

  TRIAL_START("users/start_trial", "POST:"),
  USER_DATA_PUT("users", "PUT:") {
    @Override
    public Map<String, String> getParts(Object... params) {
      // params[0] must be a JSONObject holding a "user" object; other input fails here or at
      // keySet.
      JSONObject userObject = ((JSONObject) params[0]).getJSONObject("user");
      LinkedHashMap<String, String> parts = new LinkedHashMap<String, String>();
      ArrayList<String> keys = new ArrayList(userObject.keySet());
      // The LinkedHashMap keeps the sorted key order, so parts go out alphabetically as user[key]
      // with the sanitized string value. The width 1 in %1s only pads an empty key to a single
      // space.
      Collections.sort(keys);
      for (String key : keys) {
        parts.put(String.format("user[%1s]", key), StringUtils.stringSanitize(String.valueOf(userObject.get(key))));
      }
      return parts;
    }

    @Override
    public String getEndpoint(String id) {
      if (StringUtils.stringNotNullOrEmpty(id)) {
        return id;
      }
      // With no id, the path is the logged-in user's id from UserInfoCache, which must already
      // hold user data.
      return "" + UserInfoCache.getSharedInstance().getData().getId();
    }

    @Override
    public String getUrl() {
      return super.getUrl();
    }
  },

  // GET CURRENT USER
  USER_DATA_GET("users", "GET:") {
    @Override
    public String getEndpoint(String id) {
      if (StringUtils.stringNotNullOrEmpty(id)) {
        return id;
      }
      return "" + UserInfoCache.getSharedInstance().getData().getId();
    }
  },

  NOTIFICATIONS("notifications"),

  NOTIFICATIONS_READ("notifications/mark_read") {
    @Override
    public HashMap<String, String> getParams(Object... params) {
      HashMap<String, String> queries = new HashMap<>();
      queries.put("timestamp", params[0].toString());
      // end falls back to the first argument when only one is given, so (100) sends timestamp=100
      // and end=100; with no arguments, params[0] throws.
      queries.put("end", params[params.length > 1 ? 1 : 0].toString());
      return queries;
    }
  },

  USER_SETTINGS("users/settings"),

  USER_UPDATE_SETTINGS("users/update_settings", "POST:"),

  USER_QUESTIONS("questions"),

  USER_QUESTION_ASK("questions", "POST:"),

  USER_QUESTION_COMMENT("questions", "POST:"),

  CONVERSATION_MESSAGES_CREATE("conversations", "PUT:"),

  // List of users
  USER_INDEX("users", "GET:") {
    @Override
    public HashMap<String, String> getParams(Object... params) {
      HashMap<String, String> queries = new HashMap<String, String>();
      String ids = "";
      for (int i = 0; i < params.length; i++) {
        ids += params[i];
        if (i != params.length - 1) {
          ids += ",";
        }
      }
      if (params.length > 0) {
        queries.put("with_ids", ids);
      }
      return queries;
    }
  },

  CLIENT_INDEX("clients", "GET:") {
    @Override
    public HashMap<String, String> getParams(Object... params) {

      if (params.length > 0 && params[0] instanceof HashMap) {
        return (HashMap<String, String>) params[0];
      }

      return new HashMap<String, String>();
    }
  },

  WORKOUTS("workouts") {
    @Override
    public HashMap<String, String> getParams(Object... params) {
      HashMap<String, String> queries = new HashMap<String, String>();
      // Needs at least two arguments, start then end; toString makes a null argument throw.
      queries.put("start_date", params[0].toString());
      queries.put("end_date", params[1].toString());
      return queries;
    }
  },

  WORKOUTS_PUT("workouts", "PUT:"),
  WORKOUTS_POST("workouts", "POST:"),

  WORKOUTS_FULL_TIMEFRAME("workouts") {
    @Override
    public HashMap<String, String> getParams(Object... params) {
      HashMap<String, String> queries = new HashMap<String, String>();
      // Any arguments at all cause both dates to be read, so a single argument throws, and
      // String.valueOf turns null into "null"; all_fields=1 is sent in every case.
      if (params != null && params.length > 0) {
        queries.put("start_date", String.valueOf(params[0]));
        queries.put("end_date", String.valueOf(params[1]));
      }
      queries.put("all_fields", "1");
      return queries;
    }
  },

  WORKOUTS_FULL_IDS("workouts") {
    @Override
    public HashMap<String, String> getParams(Object... params) {
      HashMap<String, String> queries = new HashMap<String, String>();
      String ids = "";
      for (int i = 0; i < params.length; i++) {
        ids += params[i];
        if (i != params.length - 1) {
          ids += ",";
        }
      }
      queries.put("with_ids", ids);
      queries.put("all_fields", "1");
      return queries;
    }
  },

  WORKOUT("workouts") {
    @Override
    public HashMap<String, String> getParams(Object... params) {
      HashMap<String, String> queries = new HashMap<String, String>();
      queries.put("all_fields", "1");
      return queries;
    }
  },

  SEARCH_USERS("") {
    @Override
    public String getUrl() {
      // The URL is built from API_BASE_URL alone, with no method prefix and no use of the empty
      // endpoint; only the types[] value differs from SEARCH_GYMS.
      return API_BASE_URL + "/sm/search";
    }

    @Override
    public HashMap<String, String> getParams(Object... params) {
      HashMap<String, String> queries = new HashMap<>();
      queries.put("types[]", "user");
      queries.put("limit", "50");
      queries.put("term", params[0].toString());
      return queries;
    }
  },

  SEARCH_GYMS("") {
    @Override
    public String getUrl() {
      return API_BASE_URL + "/sm/search";
    }

    @Override
    public HashMap<String, String> getParams(Object... params) {
      HashMap<String, String> queries = new HashMap<>();
      queries.put("types[]", "gym");
      queries.put("limit", "50");
      queries.put("term", params[0].toString());
      return queries;
    }
  },

  REGISTER_PUSH("users/register_device") {
    @Override
    public HashMap<String, String> getParams(Object... params) {
      HashMap<String, String> queries = new HashMap<>();
      // params[0] is cast to String, so a token of another type throws ClassCastException.
      queries.put("device_token", (String) params[0]);
      queries.put("platform", "android");
      return queries;
    }
  },

  ;

  /**
   * Read from app resources while the enum class initializes, so the Application instance must
   * exist before RequestHelper is first used.
   */
  public static final String API_BASE_URL = Application.getInstance().getString(R.string.api_base_url);
  public static final String WEB_BASE_URL = Application.getInstance().getString(R.string.web_base_url);

  private String mImageFile;
  private String mImageValueParam;

  /**
   * Put in front of getUrl's result, for example "PUT:"; AppRequest hands the combined string to
   * DataRequest.setUrl.
   */
  protected String mRequestType;

  protected String mEndpoint;
  private String mBody;

  RequestHelper(String endpoint, String type) {
    mEndpoint = endpoint;
    mRequestType = type;
  }

  RequestHelper(String endpoint) {
    mEndpoint = endpoint;
    mRequestType = "GET:";
  }

  RequestHelper() {
    mRequestType = "GET:";
  }

  public RequestHelper build(DataRequest request, Object... params) {
    request.addParams(getParams(params));
    if (hasBody()) {
      request.withBody(getBody());
    }

    request.addHeaders(getHeaders(params));

    Map<String, String> parts = getParts(params);

    // With an image, the image and then every part are added through addPart. Without one,
    // non-empty parts go in as params of the inner request. Either way the content type becomes
    // form-urlencoded, replacing the JSON type set by AppRequest.
    if (hasImage()) {
      request.setContentType("application/x-www-form-urlencoded; charset=utf-8");
      request.getRequest().addPart(mImageValueParam, mImageFile, true);
      if (parts != null) {
        for (String key : parts.keySet()) {
          request.getRequest().addPart(key, parts.get(key));
        }
      }
    } else if (parts != null && !parts.isEmpty()) {
      request.setContentType("application/x-www-form-urlencoded; charset=utf-8");
      request.getRequest().addParams(parts);
    }

    // Image fields are cleared so the image goes with this build only; mBody is not cleared and is
    // reused by the next build of the same constant.
    mImageValueParam = null;
    mImageFile = null;

    return this;
  }

  /**
   * Allow params to be overridden by derived cases
   */
  public HashMap<String, String> getParams(Object... params) {
    return new HashMap<String, String>();
  }

  /**
   * Allow headers to be overridden by derived cases
   */
  public HashMap<String, String> getHeaders(Object... params) {
    return new HashMap<String, String>();
  }

  /**
   * Allow parts to be overridden by derived cases
   */
  public Map<String, String> getParts(Object... params) {
    return null;
  }

  /**
   * Allow endpoints to be overridden by derived cases
   */
  public String getEndpoint(String id) {
    // The default endpoint is the sanitized id; AppRequest leaves it out of the URL when it is
    // empty.
    return StringUtils.stringSanitize(id);
  }

  /**
   * Set body
   */
  public RequestHelper setBody(String body) {
    this.mBody = body;
    return this;
  }

  /**
   * Get body
   */
  public String getBody() {
    return this.mBody;
  }

  public boolean hasBody() {
    return StringUtils.stringNotNullOrEmpty(this.mBody);
  }

  /**
   * Get the complete URL for this request
   */
  public String getUrl() {
    // For example, TRIAL_START yields "POST:" + API_BASE_URL + "/users/start_trial".
    return mRequestType.concat(API_BASE_URL).concat("/").concat(mEndpoint);
  }

  public String getShareUrl() {
    // Share links use the web base URL, no method prefix and a trailing slash, for example
    // WEB_BASE_URL + "/workout-plans/" for PLANS.
    return WEB_BASE_URL + "/" + mEndpoint + "/";
  }

  /**
   * Allow a request to attach an image to the request
   */
  public RequestHelper withImage(String valueParams, String file) {
    mImageValueParam = valueParams;
    mImageFile = file;
    return this;
  }

  /**
   * Does this request have an image to be added to the request
   */
  public boolean hasImage() {
    // Only the file path is checked; the part name given to withImage may still be null.
    return StringUtils.stringNotNullOrEmpty(mImageFile);
  }

  /**
   * Retrieve the image file path.
   */
  public String getImageFile() {
    return mImageFile;
  }

}
