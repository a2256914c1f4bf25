/*
 * Wraps OkHttp for the app's JSON REST calls behind one shared instance with two clients. The
 * patient client has a 10 s connect timeout and 30 s read and write timeouts; the rapid one has 2
 * s timeouts. Every request passes through ApiInterceptor, which adds platform and auth headers,
 * logs both ends and broadcasts a message on 401. get consults UrlDiskCache according to an
 * HTTPCachePolicy and stores successful bodies back into it, while post, put and delete always go
 * to the network. Every outcome, cached or not, reaches the caller through postResponse as an
 * error plus an ApiResponse whose JSON has had null-valued keys stripped.
 */
package com.jallafen.android.common.services;

import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.crashlytics.android.Crashlytics;
import com.dachev.util.QueryString;
import com.jallafen.android.common.caches.UserInfoCache;
import com.lorretor.android.util.FZLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class Api
{
	private static final String TAG = "Api";

	/**
	 * Triggered through Messenger for every 401 from either client, including PriorityCache
	 * refresh calls whose results are otherwise dropped.
	 */
	public static final String MESSAGE_API_RECEIVED_RESPONSE_401 = "services::api::received::response::401";
	public static final MediaType JSON_TYPE = MediaType
		.parse("application/json; charset=utf-8");
	private static Api instance;
	/**
	 * Created without a Looper argument, so it binds to the thread that first calls getInstance;
	 * every callback runs there, and that thread needs a Looper or construction throws.
	 */
	private Handler handler = new Handler();
	private OkHttpClient patientClient;
	/**
	 * Chosen only by networkManagerForUrl, for cacheable URLs that already have a disk copy.
	 */
	private OkHttpClient rapidBailOutClient;

	/**
	 * How get combines UrlDiskCache with the network. PriorityCache answers from cache on a hit
	 * and still refreshes it silently; PriorityFresh falls back to cache only on a connection
	 * failure. Ignore always answers from the network, Exclusive only from cache, and XOR from
	 * cache on a hit and from the network on a miss. Every policy that reaches the network stores
	 * a 2xx body in the cache.
	 */
	public static enum HTTPCachePolicy
	{
		PriorityCache, PriorityFresh, Ignore, Exclusive, XOR;
	}

	public interface ApiCallback<OBJECT_CLASS, ERROR_CLASS>
	{
		void onBegan();

		void onCached(final OBJECT_CLASS object);

		void onResolved(final ERROR_CLASS error, final OBJECT_CLASS object);
	}

	public interface ApiResolvedCallback
	{
		void onResolved(final Throwable error, final ApiResponse apiResponse);
	}

	/**
	 * Added as a network interceptor on both clients, so it sees each request they send; API-TOKEN
	 * is set only for a logged-in user with a non-empty token.
	 */
	class ApiInterceptor implements Interceptor
	{
		@Override
		public Response intercept(Chain chain) throws IOException
		{
			Request.Builder requestBuilder = chain.request().newBuilder()
				.header("Accept", "application/json")
				.header("PLATFORM_NAME", "android")
				.header("PLATFORM-NAME", "android")
				.header("SUPPORTS-CALENDAR", "true");

			if (UserInfoCache.isLoggedIn())
			{
				String token = UserInfoCache.getSharedInstance().getData()
					.getAuth_token();
				if (StringUtils.isNotEmpty(token))
				{
					requestBuilder.header("API-TOKEN", token);
				}
			}

			Request request = requestBuilder.build();

			Log.i(TAG, "+ " + request.method() + " " + request.url());
			Crashlytics.log("+ " + request.method() + " " + request.url());

			Response response = chain.proceed(request);

			Log.i(TAG, "- " + request.method() + " " + request.url() + " "
				+ response.code());
			Crashlytics.log("- " + request.method() + " " + request.url() + " "
				+ response.code());

			// The response is still returned unchanged, so the caller also receives the 401 as an
			// ApiException.
			if (response.code() == 401)
			{
				Messenger.getInstance().trigger(MESSAGE_API_RECEIVED_RESPONSE_401);
			}

			return response;
		}
	}

	private Api()
	{
		patientClient = new OkHttpClient.Builder()
			.connectTimeout(10, TimeUnit.SECONDS)
			.writeTimeout(30, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS)
			.addNetworkInterceptor(new ApiInterceptor()).build();

		rapidBailOutClient = new OkHttpClient.Builder()
			.connectTimeout(2, TimeUnit.SECONDS)
			.writeTimeout(2, TimeUnit.SECONDS)
			.readTimeout(2, TimeUnit.SECONDS)
			.addNetworkInterceptor(new ApiInterceptor()).build();
	}

	/**
	 * Synchronized lazy creation keeps one Api, and so one Handler and one pair of clients, across
	 * threads.
	 */
	public static synchronized Api getInstance()
	{
		if (instance == null)
		{
			instance = new Api();
			Log.i(TAG, "Api");
		}

		return instance;
	}

	/**
	 * paramsMap is appended as a query string, and that URL is both the cache key and the request
	 * URL. Example with PriorityCache and a cached copy: the cached ApiResponse(200) is posted at
	 * once. The network call still runs and refreshes the disk cache, but its result or failure is
	 * not delivered, so the callback fires once.
	 */
	public void get(final String url, final Map paramsMap,
		final HTTPCachePolicy httpCachePolicy,
		final ApiResolvedCallback apiResolvedCallback)
	{
		String tempUrl = url;
		if (paramsMap != null && !paramsMap.isEmpty())
		{
			tempUrl += "?" + QueryString.createQueryString(paramsMap);
		}

		final String finalUrl = tempUrl;

		final JSON cachedJson = UrlDiskCache.getInstance().getJson(finalUrl);

		// Exclusive never touches the network; a miss is reported as an Error with a null
		// ApiResponse.
		if ((cachedJson == null) && (httpCachePolicy == HTTPCachePolicy.Exclusive))
		{
			this.postResponse(new Error("404 not found"), null, apiResolvedCallback);
			return;
		}

		if ((cachedJson != null) && (httpCachePolicy == HTTPCachePolicy.Exclusive))
		{
			this.postResponse(null, new ApiResponse(200, cachedJson), apiResolvedCallback);
			return;
		}

		if ((cachedJson != null) && (httpCachePolicy == HTTPCachePolicy.XOR))
		{
			this.postResponse(null, new ApiResponse(200, cachedJson), apiResolvedCallback);
			return;
		}

		final Boolean resolvedFromCache = ((cachedJson != null) && (httpCachePolicy == HTTPCachePolicy.PriorityCache));

		// Posted before the request is built, but the Handler still delivers it only after get
		// returns.
		if ((cachedJson != null) && (httpCachePolicy == HTTPCachePolicy.PriorityCache))
		{
			this.postResponse(null, new ApiResponse(200, cachedJson), apiResolvedCallback);
		}

		final Request request = new Request.Builder().url(finalUrl).get().build();

		// Ignore never falls back on the cached copy, so it waits the normal timeout.
		final OkHttpClient client = (httpCachePolicy == HTTPCachePolicy.Ignore) ? patientClient : this.networkManagerForUrl(url, paramsMap);

		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(final Call call, final IOException error)
			{
				// The cached copy was already delivered, so a failed refresh is silent.
				if (resolvedFromCache)
				{
					return;
				}

				// Only a connection failure falls back to cache; an HTTP error status goes through
				// onResponse and is reported as is.
				if ((cachedJson != null) && (httpCachePolicy == HTTPCachePolicy.PriorityFresh))
				{
					Api.this.postResponse(null, new ApiResponse(200, cachedJson), apiResolvedCallback);
					return;
				}

				// Status 0 with null JSON marks a request that got no HTTP response.
				Api.this.postResponse(error, new ApiResponse(0, null), apiResolvedCallback);
			}

			@Override
			public void onResponse(final Call call, final Response response)
			{
				try
				{
					final String jsonString = response.body().string();
					String log = jsonString == null ? "null" : StringUtils.substring(
						jsonString, 0, 100);

					Log.i(TAG, log);
					Crashlytics.log(log);

					// A body that parses to something other than an object or array fails this
					// cast and is reported by the catch below.
					final JSON json = (JSON)JSON.parse(jsonString);
					final Integer statusCode = response.code();
					ApiException apiException = null;

					// Example: a 422 with {"message":"Invalid"} yields ApiException(422,
					// "Invalid"), while the body still goes out in the ApiResponse.
					if ((statusCode < 200) || (statusCode > 299))
					{
						String message = extractErrorMessage(json);
						apiException = new ApiException(statusCode, message);
					}

					if (apiException == null)
					{
						// Only 2xx bodies are cached, and this runs before the resolvedFromCache
						// check, so a PriorityCache refresh still updates the disk copy.
						UrlDiskCache.getInstance().putJson(finalUrl, json);
					}

					if (resolvedFromCache)
					{
						return;
					}

					final ApiResponse apiResponse = new ApiResponse(statusCode, json);

					Api.this.postResponse(apiException, apiResponse, apiResolvedCallback);
				}
				catch (Exception e)
				{
					Log.e(TAG, e.getMessage());
					Log.e(TAG, "" + e.getStackTrace());

					Crashlytics.log("" + e.getMessage());
					Crashlytics.log("" + e.getStackTrace());

					if (resolvedFromCache)
					{
						return;
					}

					// Keeps the real status with null JSON, unlike a connection failure, which
					// reports 0.
					final ApiResponse apiResponse = new ApiResponse(
						response.code(), null);

					Api.this.postResponse(e, apiResponse, apiResolvedCallback);
				}
			}
		});
	}

	public void post(String url, Object params,
		final ApiResolvedCallback apiResolvedCallback)
	{
		// WriteMapNullValue keeps null map values in the body as explicit JSON nulls instead of
		// dropping them.
		RequestBody body = RequestBody.create(JSON_TYPE, JSON.toJSONString(
			params, SerializerFeature.WriteMapNullValue));

		Request request = new Request.Builder().url(url).post(body).build();

		// Writes always use the patient client and neither read nor write UrlDiskCache.
		patientClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(final Call call, final IOException error)
			{
				Api.this.postResponse(error, new ApiResponse(0, null), apiResolvedCallback);
			}

			@Override
			public void onResponse(final Call call, final Response response)
			{
				try
				{
					final String jsonString = response.body().string();
					String log = jsonString == null ? "null" : StringUtils.substring(
						jsonString, 0, 100);

					Log.i(TAG, log);
					Crashlytics.log(log);

					final JSON json = (JSON)JSON.parse(jsonString);
					final Integer statusCode = response.code();
					ApiException apiException = null;

					if ((statusCode < 200) || (statusCode > 299))
					{
						String message = extractErrorMessage(json);
						apiException = new ApiException(statusCode, message);
					}

					final ApiResponse apiResponse = new ApiResponse(statusCode, json);

					Api.this.postResponse(apiException, apiResponse, apiResolvedCallback);
				}
				catch (Exception e)
				{
					Log.e(TAG, e.getMessage());
					Log.e(TAG, "" + e.getStackTrace());

					Crashlytics.log("" + e.getMessage());
					Crashlytics.log("" + e.getStackTrace());

					final ApiResponse apiResponse = new ApiResponse(
						response.code(), null);

					Api.this.postResponse(e, apiResponse, apiResolvedCallback);
				}
			}
		});
	}

	public void put(String url, Object params,
		final ApiResolvedCallback apiResolvedCallback)
	{
		RequestBody body = RequestBody.create(JSON_TYPE, JSON.toJSONString(
			params, SerializerFeature.WriteMapNullValue));

		Request request = new Request.Builder().url(url).put(body).build();

		patientClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(final Call call, final IOException error)
			{
				Api.this.postResponse(error, new ApiResponse(0, null), apiResolvedCallback);
			}

			@Override
			public void onResponse(final Call call, final Response response)
			{
				try
				{
					final String jsonString = response.body().string();
					String log = jsonString == null ? "null" : StringUtils.substring(
						jsonString, 0, 100);

					Log.i(TAG, log);
					Crashlytics.log(log);

					final JSON json = (JSON)JSON.parse(jsonString);
					final Integer statusCode = response.code();
					ApiException apiException = null;

					if ((statusCode < 200) || (statusCode > 299))
					{
						String message = extractErrorMessage(json);
						apiException = new ApiException(statusCode, message);
					}

					final ApiResponse apiResponse = new ApiResponse(statusCode, json);

					Api.this.postResponse(apiException, apiResponse, apiResolvedCallback);
				}
				catch (Exception e)
				{
					Log.e(TAG, e.getMessage());
					Log.e(TAG, "" + e.getStackTrace());

					Crashlytics.log("" + e.getMessage());
					Crashlytics.log("" + e.getStackTrace());

					final ApiResponse apiResponse = new ApiResponse(
						response.code(), null);

					Api.this.postResponse(e, apiResponse, apiResolvedCallback);
				}
			}
		});
	}

	public void delete(String url, final ApiResolvedCallback apiResolvedCallback)
	{
		Request request = new Request.Builder().url(url).delete().build();

		patientClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(final Call call, final IOException error)
			{
				Api.this.postResponse(error, new ApiResponse(0, null), apiResolvedCallback);
			}

			@Override
			public void onResponse(final Call call, final Response response)
			{
				try
				{
					final String jsonString = response.body().string();
					String log = jsonString == null ? "null" : StringUtils.substring(
						jsonString, 0, 100);

					Log.i(TAG, log);
					Crashlytics.log(log);

					final JSON json = (JSON)JSON.parse(jsonString);
					final Integer statusCode = response.code();
					ApiException apiException = null;

					if ((statusCode < 200) || (statusCode > 299))
					{
						String message = extractErrorMessage(json);
						apiException = new ApiException(statusCode, message);
					}

					final ApiResponse apiResponse = new ApiResponse(statusCode, json);

					Api.this.postResponse(apiException, apiResponse, apiResolvedCallback);
				}
				catch (Exception e)
				{
					Log.e(TAG, e.getMessage());
					Log.e(TAG, "" + e.getStackTrace());

					Crashlytics.log("" + e.getMessage());
					Crashlytics.log("" + e.getStackTrace());

					final ApiResponse apiResponse = new ApiResponse(
						response.code(), null);

					Api.this.postResponse(e, apiResponse, apiResolvedCallback);
				}
			}
		});
	}

	/**
	 * Gives the 2-second client only to URLs containing one of these path fragments that already
	 * have a disk copy. In get, that copy has either been delivered already or serves as the
	 * fallback, so a short timeout costs little; all other URLs wait the normal timeouts. The
	 * query string is built the same way as in get so the cache lookup uses the same key.
	 */
	public OkHttpClient networkManagerForUrl(final String url, Map paramsMap)
	{
		if (!url.contains("/plans/") && !url.contains("/exercises/") &&
			!url.contains("/workouts/") && !url.contains("/favorites") &&
			!url.contains("/workout_exercises"))
		{
			return patientClient;
		}

		String tempUrl = url;
		Boolean hasParams = (paramsMap != null && !paramsMap.isEmpty());
		if (hasParams.booleanValue())
		{
			tempUrl += "?" + QueryString.createQueryString(paramsMap);
		}

		final String finalUrl = tempUrl;

		if (!UrlDiskCache.getInstance().contains(finalUrl))
		{
			return patientClient;
		}

		return rapidBailOutClient;
	}

	/**
	 * Every result path goes through here, so callbacks never run on OkHttp's worker threads or
	 * inside the calling method itself.
	 */
	public void postResponse(final Throwable error, final ApiResponse response,
		final ApiResolvedCallback apiResolvedCallback)
	{
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				apiResolvedCallback.onResolved(error, response);
			}
		});
	}

	/**
	 * Builds each item through the class's JSONObject constructor.
	 */
	public static <OBJECT_CLASS> List<OBJECT_CLASS> jsonArrayToList(
		JSONArray jsonArray, Class<OBJECT_CLASS> clazz)
	{
		// For an item that cannot be built, for example one that is not a JSONObject, the
		// exception goes to FZLog.eThrow and nothing is added for it.
		ArrayList<OBJECT_CLASS> list = new ArrayList<OBJECT_CLASS>();

		for (int i = 0; i < jsonArray.size(); i++)
		{
			try
			{
				list.add(clazz.getConstructor(JSONObject.class).newInstance(
					jsonArray.get(i)));
			}
			catch (Exception e)
			{
				FZLog.eThrow(TAG, e);
			}
		}

		return list;
	}

	/**
	 * Removes null-valued keys from objects at every depth; null array elements are left in place.
	 * Example: {"a":null,"b":[{"c":null}]} becomes {"b":[{}]}.
	 */
	public static void stripNulls(Object json)
	{
		if (json instanceof JSONArray)
		{
			for (Object o : ((JSONArray)json))
			{
				stripNulls(o);
			}
		}
		else if (json instanceof JSONObject)
		{
			// Iterates a copy of the key set so that removing keys does not break the iteration.
			for (String key : new HashSet<String>(((JSONObject)json).keySet()))
			{
				Object value = ((JSONObject)json).get(key);
				if (value == null)
				{
					((JSONObject)json).remove(key);
				}
				else
				{
					stripNulls(value);
				}
			}
		}
	}

	/**
	 * Never returns null: a null body, a top-level array or a missing message all give an empty
	 * string.
	 */
	public static String extractErrorMessage(JSON json)
	{
		if (json == null)
		{
			return "";
		}

		if (!(json instanceof JSONObject))
		{
			return "";
		}

		JSONObject jsonObject = (JSONObject)json;

		if (jsonObject.getString("message") == null)
		{
			return "";
		}

		return jsonObject.getString("message");
	}

	public static class ApiResponse<T>
	{
		Integer statusCode;
		JSON json;

		/**
		 * Not set by Api; callers attach a typed object through setResult after reading json.
		 */
		T result;

		public ApiResponse(final Integer statusCode, JSON json)
		{
			// Strips the passed object in place, not a copy.
			stripNulls(json);

			this.statusCode = statusCode;
			this.json = json;
		}

		public Integer getStatusCode()
		{
			return statusCode;
		}

		public JSON getJson()
		{
			return json;
		}

		public T getResult()
		{
			return result;
		}

		public void setResult(T result)
		{
			this.result = result;
		}
	}

	/**
	 * An inner, non-static class, so it can only be built from an Api instance, as the request
	 * callbacks do through their enclosing Api; code holds the HTTP status.
	 */
	public class ApiException extends Exception
	{
		Integer code;

		public ApiException(final Integer code, final String message)
		{
			super(message);

			this.code = code;
		}

		public Integer getCode()
		{
			return code;
		}
	}
}
