package app.installation.api;

import app.tasks.g_2;

public interface InstallationTokenSource {

    g_2<String> getInstallationId();

    g_2<com.google.firebase.installations.f_2> getInstallationToken(boolean forceRefresh);
}
