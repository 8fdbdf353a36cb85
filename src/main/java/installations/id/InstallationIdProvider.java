/*
 * Declares Task-based calls to delete the installation, get its ID and get a token, with
 * forceRefresh passed in.
 */
package installations.id;

import com.google.android.gms.tasks.Task;

public interface InstallationIdProvider {
    Task<Void> deleteInstallation();
    Task<String> getId();
    Task<com.google.firebase.installations.InstallationTokenResult> getToken(boolean forceRefresh);
}
