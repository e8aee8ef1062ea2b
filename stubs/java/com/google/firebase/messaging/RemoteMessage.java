/*
 * Stand-in for Firebase Cloud Messaging's message (the real library is not served at a version
 * with this API). The host, or a test, builds one with RemoteMessage.Builder and hands it to
 * FirebaseMessagingService.onMessageReceived.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    private RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    /**
     * The sender of the message.
     */
    public String getFrom() {
        return from;
    }

    /**
     * The data payload; empty when the message has none.
     */
    public Map<String, String> getData() {
        return data;
    }

    /**
     * The notification payload: null, as the Builder makes data messages only.
     */
    public Notification getNotification() {
        return null;
    }

    public static class Notification {
        private String body;

        public String getBody() {
            return body;
        }
    }

    public static class Builder {
        private final String from;
        private final Map<String, String> data = new HashMap<>();

        public Builder(String from) {
            this.from = from;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(from, new HashMap<>(data));
        }
    }
}
