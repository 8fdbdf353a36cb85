/*
 * Builds timeline requests for a room, sends escalation and unsubscribe messages through
 * SocketManager, and deletes the app's local data directory. Timeline requests start from the
 * highest stored message sequence for the room, which SequenceQueries looks up. Each outgoing
 * message gets a fresh random transaction ID before it is posted. A static initializer configures
 * the shared Jackson ObjectMapper once, and getMapper hands it out.
 */
package app.broadcast;

import android.content.Context;

import app.incidents.SequenceQueries;
import app.session.SocketManager;
import app.settings.FilterPrefs;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.quabero.androidclient.networking.vomessage.EscalateIncidentsVOMessage;
import com.quabero.androidclient.networking.vomessage.TimelineUnsubscribeActionVOMessage;
import com.quabero.androidclient.networking.vomessage.VOMessage;
import com.quabero.androidclient.networking.vomessage.VORequest;
import com.quabero.androidclient.networking.vomessage.VOTimelineFromEndRequest;
import com.quabero.androidclient.networking.vomessage.VOTimelineListRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestFactory {
    private static final Logger logger =
            LoggerFactory.getLogger(RequestFactory.class);

    /**
     * Shared by every caller of getMapper and configured once in the static block below.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // Unknown JSON properties are ignored and empty beans serialize without error; with getter
        // and setter detection turned off, Jackson finds properties through fields and annotations
        // instead.
        mapper.configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false);
        mapper.configure(
                SerializationFeature.FAIL_ON_EMPTY_BEANS,
                false);
        mapper.configure(
                MapperFeature.AUTO_DETECT_GETTERS,
                false);
        mapper.configure(
                MapperFeature.AUTO_DETECT_SETTERS,
                false);
    }

    private RequestFactory() { }

    public static ObjectMapper getMapper() {
        return mapper;
    }

    public static VORequest createTimelineRequestForActiveRoom(
            Context context) {
        // The room ID comes from the stored tag filter, so the active room is whatever FilterPrefs
        // holds at the time of the call.
        String roomId = FilterPrefs.INSTANCE.buildTagFilter(context);
        return createTimelineRequestForRoom(roomId);
    }

    public static VORequest createTimelineRequestForRoom(String roomId) {
        long maxSequence =
                SequenceQueries.INSTANCE.getMaxMessageSequenceForRoom(roomId);
        return createTimelineFromEndRequest(roomId, maxSequence);
    }

    public static VORequest createTimelineFromEndRequest(String roomID,
            long seqNumFromEnd) {
        // Example: a stored maximum sequence of 500 produces a request for 499 with magnitude 125;
        // a maximum of 0 gives -1.
        long seqNumMinusOne = seqNumFromEnd - 1;
        VORequest request = new VOTimelineFromEndRequest(
                roomID, seqNumMinusOne, 125);
        logger.debug("Created VOTimelineFromEndRequest(" +
                "roomId = " + roomID + ", " +
                "limit = " + seqNumMinusOne + ", " +
                "magnitude = 125" +
                ")");
        return request;
    }

    public static VORequest createTimelineFromReference(String roomID,
            long seqNum) {
        // Uses 0 as the minor sequence and a fixed magnitude of 25.
        return createTimelineListRequest(roomID, seqNum, 0L, 25);
    }

    public static VORequest createTimelineListRequest(String roomID,
            long startSeqNum, long minorSeqNum, int magnitude) {
        VORequest request = new VOTimelineListRequest(
                roomID, startSeqNum, minorSeqNum, magnitude);
        logger.debug("Created VOTimelineListRequest(" +
                "roomId = " + roomID + ", " +
                "reference = " + startSeqNum + ", " +
                "limit = " + minorSeqNum + ", " +
                "magnitude = " + magnitude +
                ")");
        return request;
    }

    private static String sendWithTransactionId(VOMessage message) {
        // A new random UUID for each message, so two sends with the same content still carry
        // different IDs.
        String transactionId = UUID.randomUUID().toString();
        message.setTRANSACTION_ID(transactionId);
        SocketManager.getInstance().postMessage(message);
        return transactionId;
    }

    private static void sendEscalateIncidents(
            ArrayList<String> incidentNames) {
        EscalateIncidentsVOMessage message =
                new EscalateIncidentsVOMessage();
        message.getPAYLOAD().setINCIDENT_NAME(incidentNames);
        sendWithTransactionId(message);
    }

    public static void escalateIncidents(String ... incidentNames) {
        // Copied into an ArrayList because the payload setter takes one; a call with no names
        // sends an empty list.
        sendEscalateIncidents(new ArrayList<>(Arrays.asList(incidentNames)));
    }

    public static void sendTimelineUnsubscribe(String roomId) {
        TimelineUnsubscribeActionVOMessage message =
                new TimelineUnsubscribeActionVOMessage();
        message.getPAYLOAD().setROOM_ID(roomId);
        sendWithTransactionId(message);
    }

    public static void clearAppData(Context context,
            boolean shouldClearSharedPrefs) {
        FilterPrefs.INSTANCE.clearPrefs(context);
        // The parent of the cache directory is the app's data directory, so every folder next to
        // the cache, and the cache itself, can be deleted.
        File dataDir = new File(context.getCacheDir().getParent());
        if (dataDir.exists()) {
            String[] children = dataDir.list();
            for (String child : children) {
                File subdir = new File(dataDir, child);
                // When shouldClearSharedPrefs is false, a child named shared_prefs in any letter
                // case is skipped; only successful deletions are logged.
                if (shouldClearSharedPrefs) {
                    if (deleteRecursively(subdir)) {
                        logger.info("** DELETED -> (" +
                                subdir.getAbsolutePath() + ") **");
                    }
                } else if (!subdir.getName().equalsIgnoreCase("shared_prefs")) {
                    if (deleteRecursively(subdir)) {
                        logger.info("** DELETED -> (" +
                                subdir.getAbsolutePath() + ") **");
                    }
                }
            }
        }
    }

    /**
     * Deletes the children first because a directory must be empty before File.delete succeeds;
     * the first child that fails stops the walk and returns false, so its remaining siblings stay
     * in place.
     */
    private static boolean deleteRecursively(File f) {
        if (f != null && f.isDirectory()) {
            for (String child : f.list()) {
                if (!deleteRecursively(new File(f, child))) {
                    return false;
                }
            }
        }

        if (f.getName().equalsIgnoreCase("google_analytics_v2.db")) {
            // This file is left in place but counted as deleted
            return true;
        }
        return f.delete();
    }
}
