/*
 * Stand-in for Firebase Messaging (com.google.firebase:firebase-messaging), which is not on Maven Central.
 * Own minimal implementation, written from the app's calls.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Entry point of the messaging client. Hands out the registration token of this app instance;
 * the stand-in makes one random token per process (no server is contacted).
 */
public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString().replace("-", "");

    private FirebaseMessaging() {
    }

    /**
     * Needs no FirebaseApp, unlike Firebase, which throws without one.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** The registration token, as an already completed task. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
