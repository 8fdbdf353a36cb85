package installations.id;

import tasks.Task;

/**
 * Every operation returns a Task instead of blocking the caller.
 */
public interface InstallationIdProvider {
    Task<Void> deleteInstallation();
    Task<String> getId();
    Task<com.google.firebase.installations.f_2> getToken(boolean forceRefresh);
}
