/*
 * Stand-in for Firebase Messaging (com.google.firebase:firebase-messaging), which is not on Maven Central.
 * Own minimal implementation, written from the app's calls.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base class of the service that receives push messages. Subclasses override the callbacks;
 * a message is delivered by calling {@link #onMessageReceived(RemoteMessage)} on the service.
 */
public class FirebaseMessagingService extends Service {

    /** Called for every message that reaches the app. Does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when a new registration token was issued for this app instance. Does nothing unless overridden. */
    public void onNewToken(String token) {
    }

    /** Messages are delivered through the callbacks, not by binding. */
    @Override
    public IBinder onBind(Intent intent) {
        // Unlike Firebase, no incoming intent here triggers a callback.
        return null;
    }
}
