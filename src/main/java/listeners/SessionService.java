package listeners;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quabero.androidclient.networking.vomessage.UserListRequestVOMessage;
import com.quabero.androidclient.networking.vomessage.VOMessage;

/**
 * The live websocket session as the message handlers see it (SocketManager implements it): they
 * send requests through it and report PONG and server errors back to it.
 */
public interface SessionService {

    /** Sends the message; a null mapper means the shared one. */
    void sendMessage(VOMessage message, ObjectMapper mapper);

    default void sendMessage(VOMessage message) {
        sendMessage(message, null);
    }

    /** Queues a request for the details of the listed users. */
    void requestUserList(UserListRequestVOMessage msg);

    void onForeground();

    void onBackground();

    /**
     * A PONG arrived. The session counts every incoming frame as activity, so by default there is
     * nothing more to do.
     */
    default void onPong() {
    }

    /** The server answered with an ERROR message; the decoder has already logged it. */
    default void onServerError() {
    }
}
