package listeners;

import com.quabero.androidclient.networking.vomessage.VOMessage;

/**
 * Told when a sent message is due for another try or has run out of time.
 */
public interface RetryListener {
    void onRetry(VOMessage message);

    void onTimeout(VOMessage message);
}
