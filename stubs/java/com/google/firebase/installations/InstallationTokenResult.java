/*
 * Stand-in for Firebase Installations (com.google.firebase:firebase-installations), which is not on Maven Central.
 * Own minimal implementation, written from the app's code: the app only names the type
 * (app.installation.api.InstallationTokenSource) and calls none of its members.
 */
package com.google.firebase.installations;

/**
 * Result of a request for the authentication token of this app installation.
 */
public abstract class InstallationTokenResult {
}
