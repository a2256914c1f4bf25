/*
 * Models a message parsed from a fastjson object and sends a reply into a conversation. The
 * constructor copies ids, subject and body, and turns second-based timestamps into Joda DateTimes.
 * createMessage reports progress through an Api.ApiCallback. It calls onBegan before the request,
 * then a single onResolved carrying either an error string or a Conversation built from the
 * response.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;

import org.joda.time.DateTime;

@SuppressWarnings("serial")
public class Message implements Serializable {
    protected Long messageId = 0L;
    protected Long senderId = 0L;
    protected Long receiverId = 0L;
    protected String subject = "";
    protected String body = "";
    /**
     * Placeholders at instant 0; each stays in place when the JSON lacks that timestamp.
     */
    protected DateTime createdAt = new DateTime(0);
    protected DateTime updatedAt = new DateTime(0);

    public Message(JSONObject json) {
        if (json.getLong("id") != null) {
            this.messageId = json.getLong("id");
        }

        if (json.getLong("sender_id") != null) {
            this.senderId = json.getLong("sender_id");
        }

        if (json.getLong("receiver_id") != null) {
            this.receiverId = json.getLong("receiver_id");
        }

        if (json.getString("subject") != null) {
            this.subject = json.getString("subject");
        }

        if (json.getString("body") != null) {
            this.body = json.getString("body");
        }

        if (json.getLong("created_at") != null) {
            Long createdAtLong = json.getLong("created_at");

            if (createdAtLong != null) {
                // Seconds are scaled to milliseconds, so 1500000000 becomes 1500000000000 ms. The
                // result uses the default time zone, since none is passed.
                this.createdAt = new DateTime(createdAtLong * 1000);
            }
        }

        if (json.getLong("updated_at") != null) {
            Long updatedAtLong = json.getLong("updated_at");

            if (updatedAtLong != null) {
                this.updatedAt = new DateTime(updatedAtLong * 1000);
            }
        }
    }

    public Long getMessageId() {
        return messageId;
    }

    public Long getSenderId() {
        return senderId;
    }

    public Long getReceiverId() {
        return receiverId;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    /**
     * A null callback is allowed, because every use of it below is guarded.
     */
    public static void createMessage(final Long conversationId, String body, final Api.ApiCallback<Conversation, String> callback) {
        if (callback != null) {
            callback.onBegan();
        }

        JSONObject json = new JSONObject();
        // The message text is wrapped as the value of a 'message' key and serialized to a JSON
        // string, which becomes the request body.
        json.put("message", body);

        String requestJSON = JSON.toJSONString(json);

        // The trailing argument joins the conversation id with '/reply_to'; for example, 42 gives
        // '42/reply_to'.
        AppRequest.execute(RequestHelper.CONVERSATION_MESSAGES_CREATE.setBody(requestJSON), true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                process(null, response);
            }

            @Override
            public void onFailure(Throwable error, String message) {
                process(message, null);
            }

            @Override
            public void onAuthFailure(Throwable error, String message) {
                process(message, null);
            }

            // All three outcomes funnel into this method, and a null json means failure. A null or
            // empty failure message becomes 'Unknown error', so the callback always gets a
            // non-empty error string. On success, the response JSON is parsed as a Conversation,
            // not as a Message.
            private void process (String error, JSONObject json) {
                if (json == null) {
                    if (error == null || error.length() < 1) {
                        error = "Unknown error";
                    }

                    if (callback != null) {
                        callback.onResolved(error, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onResolved(null, new Conversation(json));
                    }
                }
            }
        }, conversationId + "/reply_to");
    }
}
