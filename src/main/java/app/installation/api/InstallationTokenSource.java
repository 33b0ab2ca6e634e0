/*
 * Asynchronously supplies an installation ID and an installation token, optionally forcing a
 * refresh.
 */
package app.installation.api;

import com.google.android.gms.tasks.Task;

public interface InstallationTokenSource {

    Task<String> getInstallationId();

    Task<com.google.firebase.installations.InstallationTokenResult> getInstallationToken(boolean forceRefresh);
}
