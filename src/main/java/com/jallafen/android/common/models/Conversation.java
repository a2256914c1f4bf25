/*
 * Models a message conversation parsed from a fastjson object, with its participants, messages and
 * timestamps. The static calls list, fetch, create and delete conversations through Api, each
 * wrapping the Api callback in a jdeferred promise that is rejected with the throwable or resolved
 * with the ApiResponse. For the list and fetch calls, the parsed Conversation objects are attached
 * to the response as its result before it resolves. getPeerId picks the other person in the
 * conversation relative to the signed-in user.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;

public class Conversation implements Serializable {

    protected Long conversationId = 0L;
    protected String subject = "";
    protected List<Long> participants = new ArrayList<>();
    protected List<Message> messages = new ArrayList<>();
    protected DateTime createdAt = new DateTime(0);
    protected DateTime updatedAt = new DateTime(0);

    /**
     * Missing keys keep the defaults, and each message object is parsed by Message's own
     * constructor.
     */
    public Conversation(JSONObject json) {
        if (json.getLong("id") != null) this.conversationId = json.getLong("id");
        if (json.getString("subject") != null) this.subject = json.getString("subject");

        if (json.getJSONArray("participants") != null) {
            JSONArray participants = json.getJSONArray("participants");
            for (int i = 0; i < participants.size(); i++) {
                Long p = participants.getLong(i);
                this.participants.add(p);
            }
        }

        if (json.getJSONArray("messages") != null) {
            JSONArray messages = json.getJSONArray("messages");
            for (int i = 0; i < messages.size(); i++) {
                JSONObject messageJSON = messages.getJSONObject(i);
                this.messages.add(new Message(messageJSON));
            }
        }

        // Timestamps are treated as seconds and multiplied by 1000 for DateTime.
        if (json.getLong("created_at") != null) {
            Long createdSeconds = json.getLong("created_at");
            if (createdSeconds != null) {
                this.createdAt = new DateTime(createdSeconds * 1000);
            }
        }

        if (json.getLong("updated_at") != null) {
            Long updatedSeconds = json.getLong("updated_at");
            if (updatedSeconds != null) {
                this.updatedAt = new DateTime(updatedSeconds * 1000);
            }
        }
    }

    public Long getConversationId() {
        return conversationId;
    }

    public String getSubject() {
        return subject;
    }

    public List<Long> getParticipants() {
        return participants;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Returns the first participant who is not the current user: for participants 7 and 12 with
     * current user 7 this is 12. If every participant is the current user, the first one is
     * returned, and an empty list gives null.
     */
    public Long getPeerId() {
        Long currentUserId = User.currentUser().getUserId();
        for(Long participant : participants) {
            if(!participant.equals(currentUserId)) {
                return participant;
            }
        }
        // just in case
        if(participants != null && participants.size() > 0) {
            return participants.get(0);
        }
        return null;
    }

    /**
     * Resolves with the ApiResponse rather than the list, so callers read the List of Conversation
     * from the response's result; params and policy go to Api unchanged.
     */
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy policy) {
        final Deferred deferred = new DeferredObject();

        String urlString = Application.getInstance().getString(R.string.api_base_url)
                + "/conversations";

        Api.getInstance().get(urlString, params, policy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse response) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    JSONArray json = (JSONArray) response.getJson();
                    response.setResult(Api.jsonArrayToList(json, Conversation.class));
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    public static Promise show(Object id, Map<String, Object> params, Api.HTTPCachePolicy policy) {
        final Deferred deferred = new DeferredObject();

        // A null params map is replaced with an empty one before the request; index has no such
        // step.
        if(params == null) {
            params = new HashMap<>();
        }

        // id is appended by string concatenation, so any object whose text form is the id works
        // here.
        String urlString = Application.getInstance().getString(R.string.api_base_url)
                + "/conversations/" + id;

        Api.getInstance().get(urlString, params, policy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse response) {
                if (throwable != null) {
                    deferred.reject(throwable);
                } else {
                    JSONObject json = (JSONObject) response.getJson();
                    response.setResult(new Conversation(json));
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    /**
     * Posts to the messages endpoint rather than a conversations one, and resolves with the raw
     * response without parsing it.
     */
    public static Promise create(Map<String, Object> params) {
        final Deferred deferred = new DeferredObject();

        String urlString = Application.getInstance().getString(R.string.api_base_url)
                + "/messages";

        Api.getInstance().post(urlString, params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse response) {
                if(throwable != null) {
                    deferred.reject(throwable);
                } else {
                    deferred.resolve(response);
                }
            }
        });

        return deferred.promise();
    }

    public static Promise delete(Long id) {
        final Deferred deferred = new DeferredObject();

        String urlString = Application.getInstance().getString(R.string.api_base_url)
                + "/conversations/" + id;

        Api.getInstance().delete(urlString, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable throwable, Api.ApiResponse response) {
                if(throwable != null) {
                    deferred.reject(throwable);
                } else {
                    deferred.resolve(response);
                    // After a successful delete, the conversation list is requested again with the
                    // Ignore cache policy; that request's promise is not kept, so its outcome is
                    // not reported to the caller.
                    Conversation.index(null, Api.HTTPCachePolicy.Ignore);
                }
            }
        });

        return deferred.promise();
    }

}
