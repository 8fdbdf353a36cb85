/*
 * Turns the rows of an Android database cursor into typed timeline message objects. Both public
 * read methods step the cursor forward with moveToNext and read the row's "message" column into a
 * FeedItemType. They then dispatch to one private mapper per type, which builds a fresh message
 * object, copies named columns into its fields and returns it. The mappers only read the current
 * row and never move the cursor, so they must be called while the caller's loop sits on a valid
 * row. No state is kept between calls, and the two public methods differ only in how they react
 * when reading the type column throws.
 */
package app.timeline.mapper

import android.database.Cursor
import android.util.Log

import app.common.IncidentTags.FeedItemType
import app.common.IncidentTags.NotificationType

import com.quabero.androidclient.networking.vomessage.AckData
import com.quabero.androidclient.networking.vomessage.Alert
import com.quabero.androidclient.networking.vomessage.Chat
import com.quabero.androidclient.networking.vomessage.ConfCall
import com.quabero.androidclient.networking.vomessage.DevEndpointMessage
import com.quabero.androidclient.networking.vomessage.Incident
import com.quabero.androidclient.networking.vomessage.OnCall
import com.quabero.androidclient.networking.vomessage.Page
import com.quabero.androidclient.networking.vomessage.Stakeholder
import com.quabero.androidclient.networking.vomessage.StatusPageMessage
import com.quabero.androidclient.networking.vomessage.SystemMessage
import com.quabero.androidclient.networking.vomessage.TimelineMessage

/**
 * Maps the rows of a database cursor to timeline messages.
 */
class CursorMessageMapper {

    /**
     * Builds an Alert from the current row. It is the only mapper that fills TIMESTAMP, taken from
     * "message_time", and the many VO_ and ALERT_ string columns are copied unchanged, with no
     * parsing or defaulting.
     */
    private fun toAlert(cursor: Cursor): TimelineMessage {
        return Alert().apply {

            // Read with getLong, so the column is expected to hold a numeric time value rather
            // than formatted text.
            this.TIMESTAMP = cursor.getLong(cursor.getColumnIndex("message_time"))

            this.MONITOR_TYPE = cursor.getString(cursor.getColumnIndex("monitor_type"))

            this.ROOM_ID = cursor.getString(cursor.getColumnIndex("room_id"))

            this.ANNOTATION_COUNT = cursor.getInt(cursor.getColumnIndex("annotation_count"))

            // Every mapper fills the same three SEQUENCING fields from "servicetime",
            // "message_sequence" and "sub_sequence", so each message type carries ordering data in
            // the same form.
            this.SEQUENCING.SERVICE_TIME =
                    cursor.getLong(cursor.getColumnIndex("servicetime"))

            this.SEQUENCING.SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("message_sequence"))

            this.SEQUENCING.SUB_SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("sub_sequence"))

            this.VO_ALERT_TYPE =
                    cursor.getString(cursor.getColumnIndex("vo_alert_type"))

            this.VO_UUID =
                    cursor.getString(cursor.getColumnIndex("vo_uuid"))

            this.VO_DISPLAY_ALERT_TYPE =
                    cursor.getString(cursor.getColumnIndex("vo_display_alert_type"))

            // Unlike TIMESTAMP, the receive time is kept as the raw stored string rather than read
            // as a number.
            this.VO_ALERT_RCV_TIME =
                    cursor.getString(cursor.getColumnIndex("vo_alert_rcv_time"))

            this.VO_ORGANIZATION_ID =
                    cursor.getString(cursor.getColumnIndex("vo_organization_id"))

            this.VO_TAGS =
                    cursor.getString(cursor.getColumnIndex("vo_tags"))

            this.VO_INCIDENT_NAME =
                    cursor.getString(cursor.getColumnIndex("vo_incident_name"))

            this.VO_ENTITY_SLUG =
                    cursor.getString(cursor.getColumnIndex("vo_entity_slug"))

            this.ALERT_SERVICE_OUTPUT =
                    cursor.getString(cursor.getColumnIndex("alert_service_output"))

            this.ALERT_NAMESPACE =
                    cursor.getString(cursor.getColumnIndex("alert_name_space"))

            this.ALERT_REGION =
                    cursor.getString(cursor.getColumnIndex("alert_region"))

            this.ALERT_HOST =
                    cursor.getString(cursor.getColumnIndex("alert_host"))

            this.ALERT_HOST_STATE =
                    cursor.getString(cursor.getColumnIndex("alert_host_state"))

            this.ALERT_HOST_OUTPUT =
                    cursor.getString(cursor.getColumnIndex("alert_host_output"))

            this.ALERT_WITH_TEMPLATES =
                    cursor.getString(cursor.getColumnIndex("alert_with_templates"))

        }
    }

    /**
     * Builds a Chat from the current row, except that chats marked as rerouted are handed to
     * toSystemMessage and come back as a SystemMessage instead.
     */
    private fun toChat(cursor: Cursor): TimelineMessage {
        val pageTags = cursor.getString(cursor.getColumnIndex("page_tags"))
        // The check is a plain substring test on the tag text. For example, a tags value of
        // "x,typechatreroutednotify" matches and yields a SystemMessage, and a null tags value
        // skips the check and produces a normal Chat.
        if (pageTags != null && pageTags.contains("typechatreroutednotify")) {
            return toSystemMessage(cursor)
        }

        return Chat().apply {
            // IS_UPDATING keeps the stored integer as-is, while the robot and on-call flags below
            // are turned into booleans.
            this.IS_UPDATING = cursor.getInt(cursor.getColumnIndex("is_updating"))

            this.SEQUENCING.SERVICE_TIME =
                    cursor.getLong(cursor.getColumnIndex("servicetime"))

            this.SEQUENCING.SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("message_sequence"))

            this.SEQUENCING.SUB_SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("sub_sequence"))

            this.USER_ID =
                    cursor.getString(cursor.getColumnIndex("user_id"))

            this.TEXT =
                    cursor.getString(cursor.getColumnIndex("text"))

            // Stored integers become booleans by testing for a value above zero. So 1 gives true,
            // and 0 or any negative value gives false.
            this.IS_ROBOT =
                    cursor.getInt(cursor.getColumnIndex("is_robot")) > 0

            this.IS_ONCALL =
                    cursor.getInt(cursor.getColumnIndex("is_on_call")) > 0

            this.IMAGE_URL =
                    cursor.getString(cursor.getColumnIndex("image_url"))

            this.ROOM_ID =
                    cursor.getString(cursor.getColumnIndex("room_id"))

            this.CHAT_SOURCE_SERVICE =
                    cursor.getString(cursor.getColumnIndex("chat_source_service"))

            this.CHAT_SOURCE_CONTEXT =
                    cursor.getString(cursor.getColumnIndex("chat_source_context"))

            this.CHAT_SOURCE_USER =
                    cursor.getString(cursor.getColumnIndex("chat_source_user"))
        }
    }

    /**
     * Builds a ConfCall from the current row. Apart from room_id and the sequencing columns, its
     * fields come from the "cc_"-prefixed columns and from "call_id".
     */
    private fun toConfCall(cursor: Cursor): TimelineMessage {
        return ConfCall().apply {

            this.SEQUENCING.SERVICE_TIME =
                    cursor.getLong(cursor.getColumnIndex("servicetime"))

            this.SEQUENCING.SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("message_sequence"))

            this.SEQUENCING.SUB_SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("sub_sequence"))

            this.CALL_ID =
                    cursor.getString(cursor.getColumnIndex("call_id"))

            this.ACCESS_CODE =
                    cursor.getString(cursor.getColumnIndex("cc_access_code"))

            this.DIAL_IN =
                    cursor.getString(cursor.getColumnIndex("cc_dial_in"))

            this.INITIATOR =
                    cursor.getString(cursor.getColumnIndex("cc_initiator"))

            // The participant count is an integer column, while the join/leave summary below stays
            // a single stored string.
            this.PARTICIPANT_COUNT =
                    cursor.getInt(cursor.getColumnIndex("cc_participant_count"))

            this.PARTICIPANT_JOINLEAVE_SUMMARY =
                    cursor.getString(cursor.getColumnIndex("cc_participant_user_joinleave_summary"))

            this.STATE =
                    cursor.getString(cursor.getColumnIndex("cc_state"))

            this.NAME =
                    cursor.getString(cursor.getColumnIndex("cc_name"))

            this.ROOM_ID =
                    cursor.getString(cursor.getColumnIndex("room_id"))
        }
    }

    /**
     * Builds a DevEndpointMessage from the current row. Every "dev_"-prefixed column is copied
     * straight into the matching string field, dates included, so no date parsing happens here.
     */
    private fun toDevEndpointMessage(cursor: Cursor): TimelineMessage {
        return DevEndpointMessage().apply {

            this.SEQUENCING.SERVICE_TIME =
                    cursor.getLong(cursor.getColumnIndex("servicetime"))

            this.SEQUENCING.SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("message_sequence"))

            this.SEQUENCING.SUB_SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("sub_sequence"))

            this.DEV_PROVIDER =
                    cursor.getString(cursor.getColumnIndex("dev_provider"))

            this.DEV_MESSAGE_TYPE =
                    cursor.getString(cursor.getColumnIndex("dev_message_type"))

            this.DEV_EVENT_ID =
                    cursor.getString(cursor.getColumnIndex("dev_event_id"))

            this.DEV_EVENT_TYPE =
                    cursor.getString(cursor.getColumnIndex("dev_event_type"))

            this.DEV_MESSAGE_START =
                    cursor.getString(cursor.getColumnIndex("dev_message_start"))

            this.DEV_LONG_MESSAGE =
                    cursor.getString(cursor.getColumnIndex("dev_long_message"))

            this.DEV_LINK_TEXT =
                    cursor.getString(cursor.getColumnIndex("dev_link_text"))

            this.DEV_URL =
                    cursor.getString(cursor.getColumnIndex("dev_url"))

            this.DEV_MESSAGE_END =
                    cursor.getString(cursor.getColumnIndex("dev_message_end"))

            this.DEV_USER =
                    cursor.getString(cursor.getColumnIndex("dev_user"))

            this.DEV_SOURCE =
                    cursor.getString(cursor.getColumnIndex("dev_source"))

            this.DEV_EVENT_DATE =
                    cursor.getString(cursor.getColumnIndex("dev_event_date"))

            this.DEV_SOURCE_EVENT_DATE =
                    cursor.getString(cursor.getColumnIndex("dev_source_event_date"))

            this.ROOM_ID =
                    cursor.getString(cursor.getColumnIndex("room_id"))
        }
    }

    /**
     * Builds an Incident from the current row, including a freshly created AckData that holds the
     * multi-responder acknowledgement counts and the users who acknowledged.
     */
    private fun toIncident(cursor: Cursor): TimelineMessage {
        return Incident().apply {

            this.SEQUENCING.SERVICE_TIME =
                    cursor.getLong(cursor.getColumnIndex("servicetime"))

            this.SEQUENCING.SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("message_sequence"))

            this.SEQUENCING.SUB_SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("sub_sequence"))

            this.CURRENT_PHASE =
                    cursor.getString(cursor.getColumnIndex("current_phase"))

            this.INCIDENT_NAME =
                    cursor.getString(cursor.getColumnIndex("incident_name"))

            this.HOST =
                    cursor.getString(cursor.getColumnIndex("host"))

            this.SERVICE =
                    cursor.getString(cursor.getColumnIndex("service"))

            this.ENTITY_TYPE =
                    cursor.getString(cursor.getColumnIndex("entity_type"))

            this.ROOM_ID =
                    cursor.getString(cursor.getColumnIndex("room_id"))

            this.ALERT_COUNT =
                    cursor.getInt(cursor.getColumnIndex("alert_count"))

            // Incident rows keep their annotation count and monitor type in "incident_"-prefixed
            // columns, separate from the "annotation_count" and "monitor_type" columns that
            // toAlert reads.
            this.ANNOTATION_COUNT =
                    cursor.getInt(cursor.getColumnIndex("incident_annotation_count"))

            this.MONITOR_TYPE =
                    cursor.getString(cursor.getColumnIndex("incident_monitor_type"))

            this.MONITOR_NAME =
                    cursor.getString(cursor.getColumnIndex("incident_monitor_name"))

            // Snooze time is read as a long.
            this.SNOOZED_UNTIL =
                    cursor.getLong(cursor.getColumnIndex("snoozed_until"))

            // These flags are read with getLong instead of getInt and become true only for values
            // above zero.
            this.IS_MULTI_RESPONDER = cursor.getLong(cursor.getColumnIndex("is_multi_responder")) > 0

            this.IS_MUTED = cursor.getLong(cursor.getColumnIndex("is_muted")) > 0

            this.USER =
                    cursor.getString(cursor.getColumnIndex("user"))

            // The paged users, policies and teams are kept as the stored strings, with no
            // splitting at this point.
            this.USERS_PAGED_STRING =
                    cursor.getString(cursor.getColumnIndex("users_paged"))

            this.POLICIES_PAGED_STRING =
                    cursor.getString(cursor.getColumnIndex("policies_paged"))

            this.TEAMS_PAGED_STRING =
                    cursor.getString(cursor.getColumnIndex("teams_paged"))

            // A new AckData is assigned before the three safe-call writes below. Without this line
            // ACK_DATA could be null, and those writes would be silently skipped.
            this.ACK_DATA = AckData()

            this.ACK_DATA?.ACKS_EXPECTED =
                    cursor.getInt(cursor.getColumnIndex("multi_responder_acks_expected"))

            this.ACK_DATA?.ACKS_RECEIVED =
                    cursor.getInt(cursor.getColumnIndex("multi_responder_acks_received"))

            // Holds the acknowledging users as one comma-separated string, which is split into
            // ACK_USERS below.
            val acked = cursor.getString(cursor.getColumnIndex("multi_responder_acked_by"))

            // A value containing commas is split on each comma, so "ann,bob" becomes ["ann",
            // "bob"]. Any other value, including a blank one, becomes a one-element list holding
            // that value, so the list always has at least one entry. Spaces around names are not
            // trimmed.
            this.ACK_DATA?.ACK_USERS =
                    if (acked.isBlank()) arrayListOf(acked)
                    else if (acked.contains(",")) ArrayList(acked.split(","))
                    else arrayListOf(acked)
        }
    }

    /**
     * Builds an OnCall from the current row. Both GROUP_NAME and TEAM_NAME are read from the same
     * "teams_paged" column, and a null stored value becomes an empty string for each.
     */
    private fun toOnCall(cursor: Cursor): TimelineMessage {
        return OnCall().apply {
            this.SEQUENCING.SERVICE_TIME =
                    cursor.getLong(cursor.getColumnIndex("servicetime"))

            this.SEQUENCING.SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("message_sequence"))

            this.SEQUENCING.SUB_SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("sub_sequence"))

            this.USER_ID =
                    cursor.getString(cursor.getColumnIndex("user_id"))

            this.GROUP_NAME =
                    cursor.getString(cursor.getColumnIndex("teams_paged")) ?: ""

            this.TEAM_NAME =
                    cursor.getString(cursor.getColumnIndex("teams_paged")) ?: ""

            // Unlike the two names above, policy name and state keep a null from the cursor as
            // null.
            this.POLICY_NAME =
                    cursor.getString(cursor.getColumnIndex("policy_name"))

            this.STATE =
                    cursor.getString(cursor.getColumnIndex("on_call_state"))

            this.ROOM_ID =
                    cursor.getString(cursor.getColumnIndex("room_id"))
        }
    }

    /**
     * Builds a Page from the current row. The page methods stay one flat string in FLAT_METHODS,
     * and the cancellation integer becomes a boolean.
     */
    private fun toPage(cursor: Cursor): TimelineMessage {
        return Page().apply {

            this.SEQUENCING.SERVICE_TIME =
                    cursor.getLong(cursor.getColumnIndex("servicetime"))

            this.SEQUENCING.SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("message_sequence"))

            this.SEQUENCING.SUB_SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("sub_sequence"))

            this.USER_ID =
                    cursor.getString(cursor.getColumnIndex("user_id"))

            this.ID =
                    cursor.getString(cursor.getColumnIndex("page_id"))

            // The attempt number is read as a long.
            this.ATTEMPT_NUMBER =
                    cursor.getLong(cursor.getColumnIndex("page_attempt_number"))

            this.FLAT_METHODS =
                    cursor.getString(cursor.getColumnIndex("page_methods"))

            // Any stored value above zero marks the page as cancelled. Zero or a negative value
            // does not.
            this.CANCELLATION =
                    cursor.getInt(cursor.getColumnIndex("page_cancellation")) > 0

            this.ROOM_ID =
                    cursor.getString(cursor.getColumnIndex("room_id"))
        }
    }

    /**
     * Builds a Stakeholder from the current row. The recipients column is one comma-separated
     * string that is turned into a list the same way toIncident builds ACK_USERS.
     */
    private fun toStakeholder(cursor: Cursor): TimelineMessage {
        return Stakeholder().apply {

            this.SEQUENCING.SERVICE_TIME =
                    cursor.getLong(cursor.getColumnIndex("servicetime"))

            this.SEQUENCING.SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("message_sequence"))

            this.SEQUENCING.SUB_SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("sub_sequence"))

            this.TEXT =
                    cursor.getString(cursor.getColumnIndex("text"))

            this.AUTHOR =
                    cursor.getString(cursor.getColumnIndex("stake_author"))

            this.TITLE =
                    cursor.getString(cursor.getColumnIndex("stake_title"))

            val recipients =
                    cursor.getString(cursor.getColumnIndex("stake_recipients"))

            // For example, "a,b,c" becomes ["a", "b", "c"], while "a" or a blank string becomes a
            // single-element list holding exactly that string.
            this.RECIPIENTS =
                    if (recipients.isBlank())
                        arrayListOf(recipients)
                    else
                        if (recipients.contains(","))
                            ArrayList(recipients.split(","))
                        else
                            arrayListOf(recipients)

            this.ROOM_ID =
                    cursor.getString(cursor.getColumnIndex("room_id"))
        }
    }

    /**
     * Builds a StatusPageMessage from the current row. Its fields come from the "sp_"-prefixed
     * columns, with the type string converted through NotificationType.
     */
    private fun toStatusPageMessage(cursor: Cursor): TimelineMessage {
        return StatusPageMessage().apply {

            this.SEQUENCING.SERVICE_TIME =
                    cursor.getLong(cursor.getColumnIndex("servicetime"))

            this.SEQUENCING.SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("message_sequence"))

            this.SEQUENCING.SUB_SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("sub_sequence"))

            // The stored type string is passed through NotificationType.fromName, so messageType
            // holds whatever that lookup returns for it, including for unrecognised strings.
            this.messageType =
                    NotificationType.fromName(
                            cursor.getString(cursor.getColumnIndex("sp_message_type")))

            this.ID =
                    cursor.getString(cursor.getColumnIndex("sp_id"))

            this.NAME =
                    cursor.getString(cursor.getColumnIndex("sp_name"))

            this.STATUS =
                    cursor.getString(cursor.getColumnIndex("sp_status"))

            this.MESSAGE =
                    cursor.getString(cursor.getColumnIndex("sp_message"))

            this.UPDATED_BY =
                    cursor.getString(cursor.getColumnIndex("sp_updated_by"))

            // Both the update and the creation time are read as longs. The author of the update
            // stays a string.
            this.UPDATED_AT =
                    cursor.getLong(cursor.getColumnIndex("sp_updated_at"))

            this.CREATED_AT =
                    cursor.getLong(cursor.getColumnIndex("sp_created_at"))

            this.ROOM_ID =
                    cursor.getString(cursor.getColumnIndex("room_id"))
        }

    }

    /**
     * Maps the current cursor row to a system message.
     * @param cursor: A cursor positioned on the row to read
     * @return The system message for the current row
     */
    private fun toSystemMessage(cursor: Cursor): TimelineMessage {
        // Only text, room and sequencing are filled, so toChat can reuse this mapper for rerouted
        // chats without any chat-specific columns being needed.
        return SystemMessage().apply {

            this.SEQUENCING.SERVICE_TIME =
                    cursor.getLong(cursor.getColumnIndex("servicetime"))

            this.SEQUENCING.SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("message_sequence"))

            this.SEQUENCING.SUB_SEQUENCE =
                    cursor.getLong(cursor.getColumnIndex("sub_sequence"))

            this.TEXT =
                    cursor.getString(cursor.getColumnIndex("text"))

            this.ROOM_ID =
                    cursor.getString(cursor.getColumnIndex("room_id"))
        }
    }

    /**
     * Reads the timeline messages from all rows of the cursor.  Rows of any other type are skipped.
     * @param cursor: The cursor to read, may be null
     * @return The timeline elements for the corresponding cursor
     */
    fun readMessages(cursor: Cursor?): List<TimelineMessage> {
        // Rows are collected in cursor order, so the result keeps the order of the underlying
        // query.
        val messages = ArrayList<TimelineMessage>()
        // A null cursor gives an empty list rather than an error.
        if (cursor == null) return messages

        // moveToNext continues from wherever the cursor is now. A fresh cursor is read from its
        // first row, but rows the caller has already passed are not revisited, and the cursor is
        // left after its last row and is not closed here.
        while (cursor.moveToNext()) {
            // A cursor without a "message" column gives index -1, which is treated as UNKNOWN.
            // Every row is then skipped and the result is empty.
            val messageType = cursor.getColumnIndex("message").let {
                if (it == -1) FeedItemType.UNKNOWN
                else FeedItemType.fromName(cursor.getString(it))!!
            }

            // One branch per FeedItemType that has a mapper. UNKNOWN and any other type fall
            // through to the else branch and add nothing, so a new type needs a branch here and in
            // readMessagesSkippingErrors.
            when (messageType) {
                FeedItemType.CHAT -> messages.add(toChat(cursor))
                FeedItemType.STAKEHOLDER -> messages.add(toStakeholder(cursor))
                FeedItemType.ALERT -> messages.add(toAlert(cursor))
                FeedItemType.ONCALL -> messages.add(toOnCall(cursor))
                FeedItemType.INCIDENT -> messages.add(toIncident(cursor))
                FeedItemType.PAGE -> messages.add(toPage(cursor))
                FeedItemType.SYSTEM_MESSAGE -> messages.add(toSystemMessage(cursor))
                FeedItemType.CONTROL_CALL -> messages.add(toConfCall(cursor))
                FeedItemType.STATUSPAGE_MESSAGE -> messages.add(toStatusPageMessage(cursor))
                FeedItemType.DEVENDPOINT_MESSAGE -> messages.add(toDevEndpointMessage(cursor))
                else -> Unit
            }
        }
        // The returned list may be shorter than the cursor's row count, because unknown rows are
        // dropped.
        return messages
    }


    /**
     * Reads the timeline messages from all rows of the cursor.  Rows whose type can't be read
     * because of an IllegalStateException are logged and skipped.
     * @param cursor: The cursor to read, may be null
     * @return The timeline elements for the corresponding cursor
     */
    fun readMessagesSkippingErrors(cursor: Cursor?): List<TimelineMessage> {
        // As in readMessages, a null cursor gives an empty list and rows are read forward from the
        // cursor's current position.
        val messages = ArrayList<TimelineMessage>()
        if (cursor == null) return messages

        // Declared outside the loop and overwritten on each row whose type is read. A row whose
        // read throws jumps to the next row before the when below, so an earlier row's type is
        // never reused for it.
        var messageType = FeedItemType.UNKNOWN

        while (cursor.moveToNext()) {
            // Only the type lookup is guarded. An exception thrown inside a mapper while copying
            // the row's other columns is not caught here.
            try {
                cursor.getColumnIndex("message").let {
                    messageType = if (it == -1) FeedItemType.UNKNOWN
                    else FeedItemType.fromName(cursor.getString(it))!!
                }
            } catch (e: IllegalStateException) {
                // Only IllegalStateException is caught. The failing row is logged at debug level
                // and left out of the result, and the loop goes on with the next row.
                Log.d("Cursor Error", e.toString())
                continue
            }

            // Same dispatch as in readMessages, so both methods map a row of a given type to the
            // same message class.
            when (messageType) {
                FeedItemType.CHAT -> messages.add(toChat(cursor))
                FeedItemType.STAKEHOLDER -> messages.add(toStakeholder(cursor))
                FeedItemType.ALERT -> messages.add(toAlert(cursor))
                FeedItemType.ONCALL -> messages.add(toOnCall(cursor))
                FeedItemType.INCIDENT -> messages.add(toIncident(cursor))
                FeedItemType.PAGE -> messages.add(toPage(cursor))
                FeedItemType.SYSTEM_MESSAGE -> messages.add(toSystemMessage(cursor))
                FeedItemType.CONTROL_CALL -> messages.add(toConfCall(cursor))
                FeedItemType.STATUSPAGE_MESSAGE -> messages.add(toStatusPageMessage(cursor))
                FeedItemType.DEVENDPOINT_MESSAGE -> messages.add(toDevEndpointMessage(cursor))
                else -> Unit
            }
        }
        // Rows skipped because of an unknown type or a caught exception are simply absent from the
        // returned list, and nothing tells the caller how many were dropped.
        return messages
    }
}
