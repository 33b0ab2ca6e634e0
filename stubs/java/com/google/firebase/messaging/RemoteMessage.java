/*
 * Stand-in for Firebase Messaging (com.google.firebase:firebase-messaging), which is not on Maven Central.
 * Own minimal implementation, written from the app's calls.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message: an optional notification part (title, body, click action) and a key/value data payload.
 */
public class RemoteMessage {

    private final Notification notification;
    private final Map<String, String> data;

    /** A notification message with the given notification texts and data payload (data may be null). */
    public RemoteMessage(String title, String body, String clickAction, Map<String, String> data) {
        // This constructor exists only in the stub; Firebase builds messages from the delivered
        // intent.
        this(new Notification(title, body, clickAction), data);
    }

    /** A data message without a notification part (data may be null). */
    public RemoteMessage(Map<String, String> data) {
        this(null, data);
    }

    private RemoteMessage(Notification notification, Map<String, String> data) {
        this.notification = notification;
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** The notification part, or null for a data message. */
    public Notification getNotification() {
        return notification;
    }

    /** The data payload (never null, read-only). */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification part of a message. */
    public static class Notification {

        private final String title;
        private final String body;
        private final String clickAction;

        Notification(String title, String body, String clickAction) {
            this.title = title;
            this.body = body;
            this.clickAction = clickAction;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        /** The action of the activity to open when the notification is clicked, or null. */
        public String getClickAction() {
            return clickAction;
        }
    }
}
