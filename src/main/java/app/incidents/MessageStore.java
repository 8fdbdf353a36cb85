/*
 * Turns incoming timeline message objects into ContentValues rows and writes them through the
 * ContentResolver into the messages table, and rebuilds on-call state in the on-call list and
 * users tables. Each message kind has one private converter. Every converter fills the columns
 * shared by timeline rows (message kind, room_id, a sub_sequence of 0, message_sequence and
 * servicetime) plus the columns for its own kind. The single inserts, the transaction-keyed saves
 * and the batch timeline path all build their rows through these converters. onTimelineReply
 * checks a from-end reply against its request and may delete the room's rows or post a follow-up
 * request. It then bulk-inserts the reply grouped by kind and starts a prune task.
 * updateOnCallState clears and rewrites on-call data in a fixed order.
 */
package app.incidents;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.quabero.androidclient.data.DataContract.MessagesColumns;
import com.quabero.androidclient.data.DataContract.OnCallListColumns;
import com.quabero.androidclient.data.DataContract.UsersColumns;
import com.quabero.androidclient.networking.vomessage.AckData;
import com.quabero.androidclient.networking.vomessage.Alert;
import com.quabero.androidclient.networking.vomessage.Chat;
import com.quabero.androidclient.networking.vomessage.ConfCall;
import com.quabero.androidclient.networking.vomessage.DevEndpointMessage;
import com.quabero.androidclient.networking.vomessage.Incident;
import com.quabero.androidclient.networking.vomessage.OnCall;
import com.quabero.androidclient.networking.vomessage.Page;
import com.quabero.androidclient.networking.vomessage.Stakeholder;
import com.quabero.androidclient.networking.vomessage.StatusPageMessage;
import com.quabero.androidclient.networking.vomessage.SystemMessage;
import com.quabero.androidclient.networking.vomessage.TimelineListReplyVOMessage;
import com.quabero.androidclient.networking.vomessage.TimelineListRequestFromEndVOMessage;
import com.quabero.androidclient.networking.vomessage.TimelineMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.common.IncidentTags;
import app.broadcast.RequestFactory;
import app.timeline.mapper.PruneMessagesTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores timeline messages and on-call state in the database
 */
public class MessageStore {
    /**
     * Shared static logger used by the timeline paths to record inserted row counts and gap
     * handling; since it is public and not final, code elsewhere can reassign it.
     */
    public static Logger logger = LoggerFactory.getLogger(MessageStore.class);

    /**
     * Column values that mark a user as not on call, with empty group and team lists;
     * updateOnCallState applies them to every users row before writing new state. This one
     * instance is shared by all MessageStore objects, so it must not be changed after this
     * initializer.
     */
    private final static ContentValues onCallResetValues;
    static {
        onCallResetValues = new ContentValues();
        onCallResetValues.put("on_call_state", "OFF");
        onCallResetValues.put("on_call_groups_list_id", "");
        onCallResetValues.put("on_call_teams_list_name", "");
    }

    /**
     * Source of the ContentResolver used by every database write in this class.
     */
    private final Context context;

    public MessageStore(Context context) {
        this.context = context;
    }

    /**
     * Alert rows take their message kind from the ALERT enum name, where the other converters call
     * getType(). getSEQUENCING() must be non-null, or this throws a NullPointerException.
     */
    private static ContentValues alertToValues(Alert alert) {
        ContentValues values = new ContentValues();
        values.put("message", IncidentTags.FeedItemType.ALERT.name());
        values.put("sub_sequence", 0);
        values.put("message_sequence", alert.getSEQUENCING().getSEQUENCE());
        values.put("servicetime", alert.getSEQUENCING().getSERVICE_TIME());
        values.put("message_time", alert.getTIMESTAMP());
        values.put("vo_uuid", alert.getVO_UUID());
        values.put("vo_alert_type", alert.getVO_ALERT_TYPE());
        values.put("vo_alert_rcv_time", alert.getVO_ALERT_RCV_TIME());
        values.put("vo_organization_id", alert.getVO_ORGANIZATION_ID());
        values.put("room_id", alert.getROOM_ID());
        values.put("vo_incident_name", alert.getVO_INCIDENT_NAME());
        values.put("vo_display_alert_type", alert.getVO_DISPLAY_ALERT_TYPE());
        values.put("vo_tags", alert.getVO_TAGS());
        values.put("vo_entity_slug", alert.getVO_ENTITY_SLUG());
        values.put("monitor_type", alert.getMONITOR_TYPE());
        values.put("alert_service_output", alert.getALERT_SERVICE_OUTPUT());
        values.put("alert_name_space", alert.getALERT_NAMESPACE());
        values.put("alert_region", alert.getALERT_REGION());
        values.put("alert_host", alert.getALERT_HOST());
        values.put("alert_host_state", alert.getALERT_HOST_STATE());
        values.put("alert_host_output", alert.getALERT_HOST_OUTPUT());
        values.put("annotation_count", alert.getANNOTATION_COUNT());
        values.put("alert_with_templates", alert.getALERT_WITH_TEMPLATES());
        return values;
    }

    /**
     * Resets is_updating to 0 and transaction_id to an empty string. saveChat updates with these
     * same values, so a row found by its transaction id loses that id, and a second save with the
     * same id inserts a new row. page_tags is written only when tags exist: tags [a, b] become
     * "a,b". With null tags, an update leaves the row's old page_tags in place. getSEQUENCING()
     * and getCHAT_SOURCE() must be non-null.
     */
    private static ContentValues chatToValues(Chat chat) {
        ContentValues values = new ContentValues();
        values.put("message", chat.getType());
        values.put("sub_sequence", 0);
        values.put("is_updating", 0);
        values.put("transaction_id", "");
        if (chat.getTAGS() != null)
            values.put("page_tags", TextUtils.join(",", chat.getTAGS()));
        values.put("message_sequence", chat.getSEQUENCING().getSEQUENCE());
        values.put("servicetime", chat.getSEQUENCING().getSERVICE_TIME());
        values.put("user_id", chat.getUSER_ID());
        values.put("room_id", chat.getROOM_ID());
        values.put("text", chat.getTEXT());
        values.put("image_url", chat.getIMAGE_URL());
        values.put("chat_source_service", chat.getCHAT_SOURCE().getSERVICE());
        values.put("chat_source_context", chat.getCHAT_SOURCE().getCONTEXT());
        values.put("chat_source_user", chat.getCHAT_SOURCE().getUSER());
        values.put("is_on_call", chat.getIS_ONCALL());
        values.put("is_robot", chat.getIS_ROBOT());

        return values;
    }

    /**
     * Unlike the other converters, conference calls accept missing sequencing: message_sequence
     * and servicetime both fall back to 0 when getSEQUENCING() is null.
     */
    private static ContentValues confCallToValues(ConfCall confCall) {
        ContentValues values = new ContentValues();
        values.put("message", confCall.getType());
        values.put("room_id", confCall.getROOM_ID());
        values.put("call_id", confCall.getCALL_ID());
        values.put("cc_initiator", confCall.getINITIATOR());
        values.put("cc_name", confCall.getNAME());
        values.put("cc_dial_in", confCall.getDIAL_IN());
        values.put("cc_access_code", confCall.getACCESS_CODE());
        values.put("cc_state", confCall.getSTATE());
        values.put("cc_participant_count", confCall.getPARTICIPANT_COUNT());
        values.put("cc_participant_user_joinleave_summary", confCall.getPARTICIPANT_JOINLEAVE_SUMMARY());
        values.put("sub_sequence", 0);

        values.put("message_sequence", confCall.getSEQUENCING() != null ? confCall.getSEQUENCING().getSEQUENCE() : 0L);
        values.put("servicetime", confCall.getSEQUENCING() != null ? confCall.getSEQUENCING().getSERVICE_TIME() : 0L);

        return values;
    }

    /**
     * Copies each dev endpoint field into its dev_* column, plus the room and sequencing columns
     * shared by timeline rows; getSEQUENCING() must be non-null.
     */
    private static ContentValues devEndpointToValues(DevEndpointMessage message) {
        ContentValues values = new ContentValues();
        values.put("message", message.getType());
        values.put("dev_provider", message.getDEV_PROVIDER());
        values.put("dev_message_type", message.getDEV_MESSAGE_TYPE());
        values.put("dev_event_id", message.getDEV_EVENT_ID());
        values.put("dev_event_type", message.getDEV_EVENT_TYPE());
        values.put("dev_message_start", message.getDEV_MESSAGE_START());
        values.put("dev_long_message", message.getDEV_LONG_MESSAGE());
        values.put("dev_link_text", message.getDEV_LINK_TEXT());
        values.put("dev_url", message.getDEV_URL());
        values.put("dev_message_end", message.getDEV_MESSAGE_END());
        values.put("dev_user", message.getDEV_USER());
        values.put("dev_source", message.getDEV_SOURCE());
        values.put("dev_event_date", message.getDEV_EVENT_DATE());
        values.put("dev_source_event_date", message.getDEV_SOURCE_EVENT_DATE());

        values.put("room_id", message.getROOM_ID());
        values.put("sub_sequence", 0);
        values.put("message_sequence", message.getSEQUENCING().getSEQUENCE());
        values.put("servicetime", message.getSEQUENCING().getSERVICE_TIME());

        return values;
    }

    /**
     * Flattens the incident and stores the users, policies and teams paged as strings the Incident
     * already provides. When ACK_DATA is null, a new AckData is used, so the three multi_responder
     * columns are written in every case. Acked user ids are joined with ",", so [u1, u2] gives
     * "u1,u2".
     */
    private static ContentValues incidentToValues(Incident incident) {
        ContentValues values = new ContentValues();
        values.put("message", incident.getType());
        values.put("sub_sequence", 0);
        values.put("message_sequence", incident.getSEQUENCING().getSEQUENCE());
        values.put("servicetime", incident.getSEQUENCING().getSERVICE_TIME());
        values.put("incident_name", incident.getINCIDENT_NAME());
        values.put("entity_type", incident.getENTITY_TYPE());
        values.put("host", incident.getHOST());
        values.put("service", incident.getSERVICE());
        values.put("current_phase", incident.getCURRENT_PHASE());
        values.put("user", incident.getUSER());
        values.put("room_id", incident.getROOM_ID());
        values.put("first_alert_uuid", incident.getFIRST_ALERT_UUID());
        values.put("latest_alert_uuid", incident.getLATEST_ALERT_UUID());
        values.put("alert_count", incident.getALERT_COUNT());
        values.put("incident_annotation_count", incident.getANNOTATION_COUNT());
        values.put("incident_monitor_type", incident.getMONITOR_TYPE());
        values.put("snoozed_until", incident.getSNOOZED_UNTIL());
        values.put("is_multi_responder", incident.getIS_MULTI_RESPONDER());
        values.put("is_muted", incident.getIS_MUTED());
        values.put("incident_monitor_name", incident.getMONITOR_NAME());
        values.put("users_paged", incident.getUSERS_PAGED_STRING());
        values.put("policies_paged", incident.getPOLICIES_PAGED_STRING());
        values.put("teams_paged", incident.getTEAMS_PAGED_STRING());

        AckData ackData = (incident.getACK_DATA() == null) ? new AckData() : incident.getACK_DATA();
        values.put("multi_responder_acked_by", TextUtils.join(",", ackData.getACK_USERS()));
        values.put("multi_responder_acks_expected", ackData.getACKS_EXPECTED());
        values.put("multi_responder_acks_received", ackData.getACKS_RECEIVED());

        return values;
    }

    /**
     * Reads user, group, state, team and policy straight from public fields. The team name goes
     * into the teams_paged column, the same column incidents use for their paged teams.
     */
    private static ContentValues onCallToValues(OnCall onCall) {
        ContentValues values = new ContentValues();
        values.put("message", onCall.getType());
        values.put("sub_sequence", 0);
        values.put("message_sequence", onCall.getSEQUENCING().getSEQUENCE());
        values.put("servicetime", onCall.getSEQUENCING().getSERVICE_TIME());
        values.put("user_id", onCall.USER_ID);
        values.put("group_id", onCall.GROUP_ID);
        values.put("on_call_state", onCall.STATE);
        values.put("teams_paged", onCall.TEAM_NAME);
        values.put("policy_name", onCall.POLICY_NAME);
        values.put("room_id", onCall.getROOM_ID());
        return values;
    }

    /**
     * Tags and methods come already flattened from getFLAT_TAGS and getFLAT_METHODS, so no joining
     * happens here.
     */
    private static ContentValues pageToValues(Page page) {
        ContentValues values = new ContentValues();
        values.put("message", page.getType());

        values.put("sub_sequence", 0);
        values.put("message_sequence", page.getSEQUENCING().getSEQUENCE());
        values.put("servicetime", page.getSEQUENCING().getSERVICE_TIME());

        values.put("user_id", page.getUSER_ID());
        values.put("room_id", page.getROOM_ID());
        values.put("page_started", page.getSTARTED());
        values.put("page_id", page.getID());
        values.put("page_attempt_number", page.getATTEMPT_NUMBER());
        values.put("page_cancellation", page.getCANCELLATION());
        values.put("page_tags", page.getFLAT_TAGS());
        values.put("page_methods", page.getFLAT_METHODS());
        return values;
    }

    /**
     * Works like chatToValues: it clears is_updating and transaction_id, so the update in
     * saveStakeholder strips the transaction id from the rows it matches, and it writes page_tags
     * only when tags are non-null. Recipients are joined with "," and must not be null, because
     * TextUtils.join iterates over them.
     */
    private static ContentValues stakeholderToValues(Stakeholder stakeholder) {
        ContentValues values = new ContentValues();
        values.put("message", stakeholder.getType());
        values.put("sub_sequence", 0);
        values.put("is_updating", 0);
        values.put("transaction_id", "");
        if (stakeholder.getTAGS() != null)
            values.put("page_tags", TextUtils.join(",", stakeholder.getTAGS()));
        values.put("message_sequence", stakeholder.getSEQUENCING().getSEQUENCE());
        values.put("servicetime", stakeholder.getSEQUENCING().getSERVICE_TIME());
        values.put("stake_author", stakeholder.getAUTHOR());
        values.put("stake_title", stakeholder.getTITLE());
        values.put("stake_recipients", TextUtils.join(",", stakeholder.getRECIPIENTS()));
        values.put("room_id", stakeholder.getROOM_ID());
        values.put("text", stakeholder.getTEXT());

        return values;
    }

    /**
     * sp_message_type stores the enum constant name returned by getMessageType(), which must
     * therefore be non-null.
     */
    private static ContentValues statusPageToValues(StatusPageMessage message) {
        ContentValues values = new ContentValues();
        values.put("message", message.getType());
        values.put("sp_message_type", message.getMessageType().name());
        values.put("sp_id", message.getID());
        values.put("sp_name", message.getNAME());
        values.put("sp_status", message.getSTATUS());
        values.put("sp_message", message.getMESSAGE());
        values.put("sp_updated_by", message.getUPDATED_BY());
        values.put("sp_updated_at", message.getUPDATED_AT());
        values.put("sp_created_at", message.getCREATED_AT());
        values.put("room_id", message.getROOM_ID());
        values.put("sub_sequence", 0);
        values.put("message_sequence", message.getSEQUENCING().getSEQUENCE());
        values.put("servicetime", message.getSEQUENCING().getSERVICE_TIME());
        return values;
    }

    /**
     * System messages carry only text, room and sequencing beyond their kind.
     */
    private static ContentValues systemMessageToValues(SystemMessage sysMsg) {
        ContentValues values = new ContentValues();
        values.put("message", sysMsg.getType());
        values.put("text", sysMsg.getTEXT());
        values.put("room_id", sysMsg.getROOM_ID());
        values.put("sub_sequence", 0);
        values.put("message_sequence", sysMsg.getSEQUENCING().getSEQUENCE());
        values.put("servicetime", sysMsg.getSEQUENCING().getSERVICE_TIME());
        return values;
    }

    /**
     * Updates the chat rows matching the transactionId, or inserts a new row if none was updated
     */
    public void saveChat(Chat chat, String transactionId) {
        ContentValues values = chatToValues(chat);
        int updated = 0;
        // A null or empty transaction id skips the update and leaves updated at 0, so the row is
        // inserted.
        if (!TextUtils.isEmpty(transactionId)) {
            // update the existing row(s) with this transaction id
            String whereClause = "transaction_id = ?";
            String[] clause = new String[]{transactionId};
            // update returns the number of matched rows; every row with this transaction id
            // receives the same values.
            updated = context.getContentResolver().update(MessagesColumns.CONTENT_URI, values, whereClause, clause);
        }

        // Inserts when nothing matched, for example when transaction id "t1" was never stored or
        // an earlier save already cleared it from the row.
        if (updated == 0) {
            // new row
            context.getContentResolver().insert(MessagesColumns.CONTENT_URI, values);
        }
    }

    /**
     * Updates the stakeholder message rows matching the transactionId, or inserts a new row if none was updated
     */
    public void saveStakeholder(Stakeholder stakeholder, String transactionId) {
        ContentValues values = stakeholderToValues(stakeholder);
        int updated = 0;
        // Same update-then-insert flow as saveChat, on the same messages table and transaction_id
        // column, so chat rows and stakeholder rows share one set of transaction ids.
        if (!TextUtils.isEmpty(transactionId)) {
            // update the existing row(s) with this transaction id
            String whereClause = "transaction_id = ?";
            String[] clause = new String[]{transactionId};
            updated = context.getContentResolver().update(MessagesColumns.CONTENT_URI, values, whereClause, clause);
        }

        if (updated == 0) {
            // new row
            context.getContentResolver().insert(MessagesColumns.CONTENT_URI, values);
        }
    }

    /**
     * Grouping keys for insertTimelineList, where only each constant's ordinal is used as a
     * HashMap key; TMT_CONTCALL is the group for ConfCall messages.
     */
    enum TimelineType { TMT_CHAT, TMT_ONCALL, TMT_INCIDENT, TMT_PAGE, TMT_SYSMSG, TMT_ALERT, TMT_CONTCALL, TMT_STATUSPAGE, TMT_DEVENDPOINT, TMT_STAKEHOLDER};

    /**
     * Converts each message in the reply to a row, groups the rows by kind and issues one
     * bulkInsert per kind into the messages table. A message matching none of the branches below
     * is skipped without a log entry. HashMap iteration order is unspecified, so the kinds are
     * written in no fixed order relative to each other. Within a kind, rows keep the order of the
     * reply list.
     */
    public void insertTimelineList(TimelineListReplyVOMessage reply) {
        String roomId = reply.PAYLOAD.getROOM_ID();
        reply.PAYLOAD.getTIMELINE_LIST().size();

        // build content values arrays by type
        HashMap<Integer, ArrayList<ContentValues>> mapByType = new HashMap<>();
        // Branches are tested in order, and the first instanceof match picks the converter, so
        // each message yields at most one row.
        for (TimelineMessage msg : reply.PAYLOAD.getTIMELINE_LIST()) {
            if (msg instanceof Chat) {
                TimelineType type = TimelineType.TMT_CHAT;
                // Creates a kind's list the first time that kind appears; each later message of
                // the kind appends to it.
                if (mapByType.get(type.ordinal()) == null)
                    mapByType.put(type.ordinal(), new ArrayList<ContentValues>());
                mapByType.get(type.ordinal()).add(chatToValues((Chat) msg));
            } else if (msg instanceof Stakeholder) {
                TimelineType type = TimelineType.TMT_STAKEHOLDER;
                if (mapByType.get(type.ordinal()) == null)
                    mapByType.put(type.ordinal(), new ArrayList<ContentValues>());
                mapByType.get(type.ordinal()).add(stakeholderToValues((Stakeholder) msg));
            } else if (msg instanceof OnCall) {
                TimelineType type = TimelineType.TMT_ONCALL;
                if (mapByType.get(type.ordinal()) == null)
                    mapByType.put(type.ordinal(), new ArrayList<ContentValues>());
                mapByType.get(type.ordinal()).add(onCallToValues((OnCall) msg));
            } else if (msg instanceof Incident) {
                TimelineType type = TimelineType.TMT_INCIDENT;
                if (mapByType.get(type.ordinal()) == null)
                    mapByType.put(type.ordinal(), new ArrayList<ContentValues>());
                mapByType.get(type.ordinal()).add(incidentToValues((Incident) msg));
            } else if (msg instanceof Page) {
                TimelineType type = TimelineType.TMT_PAGE;
                if (mapByType.get(type.ordinal()) == null)
                    mapByType.put(type.ordinal(), new ArrayList<ContentValues>());
                mapByType.get(type.ordinal()).add(pageToValues((Page) msg));
            } else if (msg instanceof SystemMessage) {
                TimelineType type = TimelineType.TMT_SYSMSG;
                if (mapByType.get(type.ordinal()) == null)
                    mapByType.put(type.ordinal(), new ArrayList<ContentValues>());
                mapByType.get(type.ordinal()).add(systemMessageToValues((SystemMessage) msg));
            } else if (msg instanceof Alert) {
                TimelineType type = TimelineType.TMT_ALERT;
                if (mapByType.get(type.ordinal()) == null)
                    mapByType.put(type.ordinal(), new ArrayList<ContentValues>());
                mapByType.get(type.ordinal()).add(alertToValues((Alert) msg));
            } else if (msg instanceof ConfCall) {
                TimelineType type = TimelineType.TMT_CONTCALL;
                if (mapByType.get(type.ordinal()) == null)
                    mapByType.put(type.ordinal(), new ArrayList<ContentValues>());
                mapByType.get(type.ordinal()).add(confCallToValues((ConfCall) msg));
            } else if (msg instanceof StatusPageMessage) {
                TimelineType type = TimelineType.TMT_STATUSPAGE;
                if (mapByType.get(type.ordinal()) == null)
                    mapByType.put(type.ordinal(), new ArrayList<ContentValues>());
                mapByType.get(type.ordinal()).add(statusPageToValues((StatusPageMessage) msg));
            } else if (msg instanceof DevEndpointMessage) {
                TimelineType type = TimelineType.TMT_DEVENDPOINT;
                if (mapByType.get(type.ordinal()) == null)
                    mapByType.put(type.ordinal(), new ArrayList<ContentValues>());
                mapByType.get(type.ordinal()).add(devEndpointToValues((DevEndpointMessage) msg));
            }
        }

        // insert rows by type using bulkInsert()
        for (Integer key : mapByType.keySet()) {
            ArrayList<ContentValues> arrayList = mapByType.get(key);
            // toArray with a zero-length array allocates an array of the right size, one entry per
            // message of this kind.
            ContentValues[] contentValuesArray = mapByType.get(key).toArray(new ContentValues[0]);

            // Save messages in Messages table
            int msgCount = context.getContentResolver().bulkInsert(MessagesColumns.CONTENT_URI, contentValuesArray);

            // log it
            logger.debug("OK inserted " + msgCount + " rows into Messages table; roomId = \"" + roomId + "\" (and messageCount = 0)");
        }
    }

    /**
     * Handle a timeline reply: if the reply leaves a gap before the requested limit, either request the missing
     * messages or, when the gap is larger than the requested magnitude, delete the room's stored messages.
     * Then store the received messages.
     */
    public void onTimelineReply(TimelineListRequestFromEndVOMessage request, TimelineListReplyVOMessage reply) {
        // Both values come from the request's select-from-end section, and both must be positive
        // for the gap handling below to run.
        long limit = request.getPAYLOAD().getSELECT_FROM_END().getLIMIT_SEQUENCE();
        int magnitude = request.getPAYLOAD().getSELECT_FROM_END().getMAGNITUDE();
        int timelineLength = reply.PAYLOAD.getTIMELINE_LIST().size();
        String roomId = reply.PAYLOAD.getROOM_ID();

        // filling-gap section
        if (0 < limit && 0 < magnitude && timelineLength == magnitude) {

            // compute gap range
            long reference = reply.PAYLOAD.getTIMELINE_LIST().get(0).getSEQUENCING().getSEQUENCE() - 1;
            // reference is one below the first listed message's sequence. Example: limit 100,
            // magnitude 50, 50 replies and a first sequence of 180 give reference 179 and gap 179
            // - 101 = 78.
            long gap = reference - (1 + limit);
            if (0 < gap) {
                // log it
                String message = "roomId = \"" + roomId + "\", replies = " + timelineLength + ", reference = " + reference + ", limit = " + (1 + limit) + ", gap = " + gap;

                // Failures from the delete or from posting the request are logged and not
                // rethrown, so the reply is still stored below.
                try {
                    // In the example, a gap of 78 exceeds the magnitude of 50, so all stored rows
                    // for the room are deleted. A first sequence of 140 gives a gap of 38, which
                    // is at most 50, so a request is posted with reference 139, limit + 1 = 101
                    // and count 38.
                    if (magnitude < gap) {
                        int count = context.getContentResolver().delete(MessagesColumns.CONTENT_URI, "room_id = ?", new String[]{roomId});
                        logger.debug("Deleted " + count + " rows from Messages table; " + message);
                    } else {
                        logger.debug("Filling in gap in Timeline; " + message);
                        // The cast cannot truncate, because this branch runs only when gap is at
                        // most magnitude, an int.
                        RequestFactory.createTimelineListRequest(roomId, reference, limit + 1, (int) gap).post();
                    }
                } catch (Exception e) {
                    logger.error("Failed to handle gap in Timeline; " + message, e);
                }
            }

        }

        // create timeline messages in database
        if (0 < timelineLength) {
            // An empty reply writes nothing and starts no prune task.
            try {
                insertTimelineList(reply);
            } finally {
                // Because this is in a finally block, the prune task starts even if
                // insertTimelineList throws, and the exception still reaches the caller.
                new PruneMessagesTask(roomId).execute();
            }
        }

    }

    /**
     * Replaces all on-call data with onCallChanges. Every on-call list row is deleted and every
     * user is reset. Then one list row per change and one users row per distinct user id are
     * written. An empty list leaves no list rows and every user OFF. The order matters: resetting
     * after the inserts would wipe the new state.
     */
    public void updateOnCallState(ArrayList<OnCall> onCallChanges) {
        ContentResolver resolver = context.getContentResolver();

        // group by user id, then update users in the db with those groups
        Map<String, List<Pair<String, String>>> groupsByUserId = new HashMap<>();

        // delete all current group info from the db
        resolver.delete(OnCallListColumns.CONTENT_URI, null, null);
        // A null selection applies the reset values to every user row, so users absent from
        // onCallChanges end up OFF with empty group and team lists.
        resolver.update(UsersColumns.CONTENT_URI, onCallResetValues, null, null);

        // Sized to onCallChanges, so each change fills exactly one slot through valueIndex.
        ContentValues[] values = new ContentValues[onCallChanges.size()];
        int valueIndex = 0;
        for (OnCall call : onCallChanges) {
            // update the group info cache info
            List<Pair<String, String>> groups = groupsByUserId.get(call.getUSER_ID());
            if (groups == null) {
                groups = new ArrayList<>();
                groupsByUserId.put(call.getUSER_ID(), groups);
            }
            groups.add(new Pair<>(call.getGROUP_ID(), call.getTEAM_NAME()));

            // insert it into the db
            ContentValues onCallValues = new ContentValues();
            onCallValues.put("group_id", call.getGROUP_ID());
            onCallValues.put("is_updating", 0);
            onCallValues.put("user_id", call.getUSER_ID());
            onCallValues.put("state", call.getSTATE());
            onCallValues.put("team_name", call.getTEAM_NAME());
            onCallValues.put("policy_name", call.getPOLICY_NAME());
            onCallValues.put("policy_slug", call.getPOLICY_SLUG());

            values[valueIndex++] = onCallValues;
        }
        // With an empty onCallChanges this passes a zero-length array, so no list rows are added.
        resolver.bulkInsert(OnCallListColumns.CONTENT_URI, values);

        // update users with the on call state and groups
        ContentValues[] updates = new ContentValues[groupsByUserId.size()];
        valueIndex = 0;
        for (Map.Entry<String, List<Pair<String, String>>> entry : groupsByUserId.entrySet()) {
            StringBuilder groupIds = new StringBuilder();
            StringBuilder teamNames = new StringBuilder();

            Iterator<Pair<String, String>> groupsIter = entry.getValue().iterator();
            // Joins the pairs with ", " and no leading separator: user u1 with (g1, TeamA) and
            // (g2, TeamB) gets "g1, g2" and "TeamA, TeamB". This separator includes a space,
            // unlike the "," used for tags and recipients.
            if (groupsIter.hasNext()) {
                Pair<String,String> first = groupsIter.next();
                groupIds.append(first.first);
                teamNames.append(first.second);
                while(groupsIter.hasNext()) {
                    groupIds.append(", ");
                    teamNames.append(", ");
                    Pair<String,String> entry2 = groupsIter.next();
                    groupIds.append(entry2.first);
                    teamNames.append(entry2.second);
                }
            }

            ContentValues val = new ContentValues();
            val.put("user_id", entry.getKey());
            val.put("on_call_groups_list_id", groupIds.toString());
            val.put("on_call_teams_list_name", teamNames.toString());
            // Each user present in onCallChanges is marked ON whatever each change's STATE is;
            // that state reaches only the on-call list rows above.
            val.put("on_call_state", "ON");
            updates[valueIndex++] = val;
        }

        // The per-user rows go to bulkInsert on the users URI, each carrying user_id along with
        // the joined lists and the ON state.
        resolver.bulkInsert(UsersColumns.CONTENT_URI, updates);
    }

    /**
     * Each insert method writes one new messages row through the converter for its kind, without
     * the transaction-id update check that saveChat and saveStakeholder perform.
     */
    public void insertAlert(Alert msg) {
        context.getContentResolver().insert(MessagesColumns.CONTENT_URI, alertToValues(msg));
    }

    public void insertDevEndpointMessage(DevEndpointMessage msg) {
        context.getContentResolver().insert(MessagesColumns.CONTENT_URI, devEndpointToValues(msg));
    }

    public void insertIncident(Incident msg) {
        context.getContentResolver().insert(MessagesColumns.CONTENT_URI, incidentToValues(msg));
    }

    /**
     * Writes a timeline row into the messages table only; the on-call list and users tables are
     * changed solely by updateOnCallState.
     */
    public void insertOnCall(OnCall msg) {
        context.getContentResolver().insert(MessagesColumns.CONTENT_URI, onCallToValues(msg));
    }

    public void insertPage(Page msg) {
        context.getContentResolver().insert(MessagesColumns.CONTENT_URI, pageToValues(msg));
    }

    public void insertStatusPageMessage(StatusPageMessage msg) {
        context.getContentResolver().insert(MessagesColumns.CONTENT_URI, statusPageToValues(msg));
    }

    public void insertSystemMessage(SystemMessage msg) {
        context.getContentResolver().insert(MessagesColumns.CONTENT_URI, systemMessageToValues(msg));
    }

}
