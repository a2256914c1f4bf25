/*
 * Represents a client record parsed from a fastjson object, whose fields keep defaults of 0, empty
 * text or epoch time when a key is missing. getDisplayName prefers the first and last name and
 * falls back to the client name. getClients reads the client index from the URL disk cache and
 * reports any cached list. Unless it may stop at the cached list, it then requests fresh data,
 * stores it in the cache and reports the parsed list or an error through the callback.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.UrlDiskCache;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class Client implements Serializable {

    /**
     * The constructor only overwrites these defaults with non-null values, so the getters never
     * return null for a client it built.
     */
    protected Long clientId = 0L;
    protected Long userId = 0L;
    protected String firstName = "";
    protected String lastName = "";
    protected String clientName = "";
    protected DateTime createdAt = new DateTime(0);
    protected DateTime updatedAt = new DateTime(0);

    public Client(JSONObject json) {

        if(json.getLong("client_id") != null) this.clientId = json.getLong("client_id");
        if(json.getLong("user_id") != null) this.userId = json.getLong("user_id");
        if(json.getString("first_name") != null) this.firstName = json.getString("first_name");
        if(json.getString("last_name") != null) this.lastName = json.getString("last_name");
        if(json.getString("client_name") != null) this.clientName = json.getString("client_name");

        // created_at is treated as seconds and scaled to milliseconds for DateTime, so 1500000000
        // becomes 1500000000000.
        if(json.getLong("created_at") != null) {
            Long createdSeconds = json.getLong("created_at");
            if(createdSeconds != null) {
                this.createdAt = new DateTime(createdSeconds * 1000);
            }
        }

        if(json.getLong("updated_at") != null) {
            Long updatedSeconds = json.getLong("updated_at");
            if(updatedSeconds != null) {
                this.updatedAt = new DateTime(updatedSeconds * 1000);
            }
        }

    }

    public Long getClientId() { return clientId; }
    public Long getUserId() {
        return userId;
    }
    public String getFirstName() {
        return firstName;
    }
    public String getLastName() {
        return lastName;
    }
    public String getClientName() {
        return clientName;
    }

    /**
     * Joins the names with one space only when both are non-empty: first A and last B give A B,
     * and last B alone gives B. With neither name the client name is used, or an empty string if
     * that is empty too.
     */
    public String getDisplayName() {
        String name = "";

        if(firstName.length() > 0) name += firstName;

        if(name.length() > 0 && lastName.length() > 0) name += " ";

        if(lastName.length() > 0) name += lastName;

        if(name.length() < 1) {
            if(clientName != null && clientName.length() > 0) name = clientName;
        }

        return name;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }
    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    public static void getClients(final Map params, boolean refresh,
                                  final Api.ApiCallback<List<Client>, String> callback) {

        // The cache is keyed by the client index request, an empty path and the same params as the
        // request, so different params are cached separately.
        JSONArray cache = UrlDiskCache.getInstance().getArray(RequestHelper.CLIENT_INDEX, "", params);
        if(cache != null) {
            if(callback != null) {
                callback.onCached(Api.jsonArrayToList(cache, Client.class));
            }
            // Without refresh, a cache hit ends here with only onCached; with refresh, the
            // callback also gets onBegan and then onResolved.
            if(!refresh) {
                return;
            }
        }

        // onBegan fires only when a network request is about to be made.
        if(callback != null) {
            callback.onBegan();
        }

        AppRequest.execute(
                RequestHelper.CLIENT_INDEX,
                true,
                new AppRequestCallback<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        process(null, jsonArray);
                    }
                    @Override
                    public void onFailure(Throwable throwable, String responseString) {
                        process(responseString, null);
                    }
                    @Override
                    public void onAuthFailure(Throwable throwable, String responseString) {
                        process(responseString, null);
                    }

                    // Success and both kinds of failure share this path; a null or empty error
                    // message is replaced, so onResolved gets either a message or a list.
                    private void process(String error, JSONArray response) {

                        if(response == null) {

                            if(error == null || error.length() < 1) {
                                error = "Unknown error";
                            }

                            if(callback != null) {
                                callback.onResolved(error, null);
                            }

                        } else {

                            // Cache it.
                            UrlDiskCache.getInstance().putArray(response, RequestHelper.CLIENT_INDEX, "", params);

                            // The fresh response is cached before the callback runs, even when
                            // callback is null.
                            if(callback != null) {
                                List<Client> clients = Api.jsonArrayToList(response, Client.class);
                                callback.onResolved(null, clients);
                            }
                        }

                    }
                },
                "",
                params
        );

    }

}
