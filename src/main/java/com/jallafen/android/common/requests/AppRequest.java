/*
 * Builds and sends the app's HTTP requests through one lazily created VolleyExecutor shared by the
 * whole process, running over an HttpClientStack on FuzzyCookieMonster's client. A caller passes a
 * RequestHelper constant or a raw URL. getHelperUrl turns the constant into a URL with a method
 * prefix, and getRequest adds the JSON content type, common headers, an optional API token and the
 * FastJSON preprocessor. The helper's build then fills in params, headers, body and parts before
 * DataRequest.execute reports to the callback. Timeouts are set by replacing the shared executor's
 * retry policy.
 */
package com.jallafen.android.common.requests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.HttpClientStack;
import com.dachev.util.QueryString;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.lorretor.android.fastparser.FastJSONPreprocessor;
import com.lorretor.android.network.DataRequest;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.volley.VolleyExecutor;

import java.util.HashMap;

public class AppRequest {

  /**
   * Shared by every request; created on the first getExecutor call and dropped by clearExecutor,
   * so the next call builds a fresh one.
   */
  private static VolleyExecutor mExecutor;

  public static int LONGEST_TIMEOUT = 120000;// 1000 * 60 * 2;
  public static int LONG_TIMEOUT = 30000;

  private static int sDEFAULT_TIMEOUT = 15000;

  private static String TAG = AppRequest.class.getSimpleName();

  public static final String POST = "POST:";
  public static final String PUT = "PUT:";
  public static final String GET = "GET:";
  public static final String DELETE = "DELETE:";

  public static VolleyExecutor getExecutor() {
    if (mExecutor == null) {
      mExecutor = new VolleyExecutor(new HttpClientStack(FuzzyCookieMonster.getClient()));
    }
    // Resets the policy to the 15000 ms default with zero retries on every call, undoing any
    // longer timeout set by an earlier request.
    mExecutor.setRetryPolicy(new DefaultRetryPolicy(sDEFAULT_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    return mExecutor;
  }

  public static void clearExecutor() {
    mExecutor = null;
  }

  /**
   * Get the default request configuration
   */
  static DataRequest getRequest(int timeout) {
    DataRequest request = new DataRequest(getExecutor());
    // Replaces the default that getExecutor just installed; because the executor is shared, this
    // policy stays on it until the next getExecutor or getRequest call.
    mExecutor.setRetryPolicy(new DefaultRetryPolicy(timeout,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    request.getRequest().setTimeOut(timeout);
    return request;
  }

  /**
   * Get the default request configuration
   */
  private static DataRequest getRequest(String url, boolean auth, int timeout) {
    DataRequest request = getRequest(timeout).setUrl(url)
                    .setContentType("application/json; charset=utf-8");

    // The token header is added only when auth is asked for, a user is logged in and the cached
    // token is non-empty; otherwise the request goes out without it and no error is raised.
    if (auth && UserInfoCache.isLoggedIn()) {
      String authToken = UserInfoCache.getSharedInstance().getData().getAuth_token();
      if (StringUtils.stringNotNullOrEmpty(authToken)) {
        request.addHeader("API-TOKEN", authToken);
      }
    }
      request.addHeader("Accept", "application/json")
                .addHeader("PLATFORM_NAME", "android")
                .addHeader("PLATFORM-NAME", "android")
                .addPreprocessor(new FastJSONPreprocessor());
    return request;
  }

  /**
   * Execute a request based on a request helper
   */
  public static void execute(RequestHelper helper,
                             boolean auth,
                             RequestCallback callback,
                             String id,
                             Object... params) {

    execute(helper,auth,callback,id, sDEFAULT_TIMEOUT,params);

  }

  public static void execute(RequestHelper helper,
                             boolean auth,
                             RequestCallback callback,
                             String id,
                             Integer timeout,
                             Object... params) {

    // timeout is unboxed here, so a null Integer throws NullPointerException.
    DataRequest request = getRequest(getHelperUrl(helper, id),
                    auth,
                    timeout.intValue());

    // build must run before execute so the helper's params, headers, body and parts are on the
    // request when it is sent.
    helper.build(request, params);
    request.execute(callback);
  }



  /**
   * Execute a request on a specific URL
   */
  public static void execute(String url, boolean auth, RequestCallback callback) {
    DataRequest request = getRequest(url, auth, sDEFAULT_TIMEOUT);
    request.execute(callback);
  }

  /**
   * Get the request helper URL
   */
  public static String getHelperUrl(RequestHelper helper, String id) {
    String url = helper.getUrl();
    String endpoint = helper.getEndpoint(id);
    if (StringUtils.stringNotNullOrEmpty(endpoint)) {
      // For example, PLANS with id "42" gives "GET:" + API_BASE_URL + "/workout-plans/42", while
      // an empty endpoint leaves the helper URL unchanged.
      url += "/" + endpoint;
    }
    return url;
  }

  /**
   * Get the request helper URL including its query string
   */
  public static String getFullHelperUrl(RequestHelper helper, String id, Object... params) {
    String url = getHelperUrl(helper, id);
    // getParams runs once here: SYNC's version writes preferences, so only its first call can add
    // initial=1.
    HashMap<String, String> queries = helper.getParams(params);
    // A "?" and query string are added only when the helper returns at least one entry.
    if (queries != null && queries.values().size() > 0) {
      url += "?" + QueryString.createQueryString(queries);
    }
    return url;
  }


  public static void getBadges(RequestCallback callback, Object... ids) {
    // Badges are fetched without auth; the empty id leaves the endpoint to
    // RequestHelper.getEndpoint, and the ids become the comma-joined with_ids query.
    execute(RequestHelper.BADGES, false, callback, "",  ids);
  }

  public static void getExercises(RequestCallback callback, Object... ids) {
      execute(RequestHelper.EXERCISES, true, callback, "",  ids);
  }


}
