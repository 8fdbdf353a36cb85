/*
 * Turns one raw text message from the server into a DecodedMessage, hands its contents to the
 * matching local store or processor, and reports status and description back to the caller.
 * decodeMessage drops any text before the first brace, parses the rest once into a Jackson tree,
 * and reads the MESSAGE field to pick a branch by ReplyType. Each branch builds a typed message,
 * either with the shared mapper or from the tree. It may then persist it through MessageStore,
 * IncidentSync or a list processor, or call back into the SessionService. Once a branch finishes
 * without throwing, any pending retry for the message's TRANSACTION_ID is cleared.
 */
package app.incidents

import android.content.Context
import android.text.TextUtils
import android.util.Log
import app.broadcast.RequestFactory
import app.broadcast.RetryManager
import app.session.ReplyType
import com.quabero.androidclient.common.VOAnalytics
import com.quabero.androidclient.networking.processors.ProcessorException
import com.quabero.androidclient.networking.vomessage.AlertDetailReplyVOMessage
import com.quabero.androidclient.networking.vomessage.AlertNotifyVOMessage
import com.quabero.androidclient.networking.vomessage.ChatNotifyVOMessage
import com.quabero.androidclient.networking.vomessage.CompanyListReplyVOMessage
import com.quabero.androidclient.networking.vomessage.DevEndpointNotifyVOMessage
import com.quabero.androidclient.networking.vomessage.DeviceRegisterReplyVOMessage
import com.quabero.androidclient.networking.vomessage.DeviceUnregisterReplyVOMessage
import com.quabero.androidclient.networking.vomessage.EntityStateNotifyVOMessage
import com.quabero.androidclient.networking.vomessage.GroupListReplyVOMessage
import com.quabero.androidclient.networking.vomessage.IncidentDetailReplyVOMessage
import com.quabero.androidclient.networking.vomessage.IncidentNotifyVOMessage
import com.quabero.androidclient.networking.vomessage.IncidentReplyVOMessage
import com.quabero.androidclient.networking.vomessage.OnCallNotifyVOMessage
import com.quabero.androidclient.networking.vomessage.PagingNotifyVOMessage
import com.quabero.androidclient.networking.vomessage.SnoozeIncidentReplyVOMessage
import com.quabero.androidclient.networking.vomessage.StakeholderNotifyVOMessage
import com.quabero.androidclient.networking.vomessage.StateNotifyVOMessage
import com.quabero.androidclient.networking.vomessage.StatusPageNotifyVOMessage
import com.quabero.androidclient.networking.vomessage.SystemAlertResumedNotify
import com.quabero.androidclient.networking.vomessage.SystemAlertSuspendedNotify
import com.quabero.androidclient.networking.vomessage.TakeOnCallReplyVOMessage
import com.quabero.androidclient.networking.vomessage.TimelineListReplyVOMessage
import com.quabero.androidclient.networking.vomessage.TokenLoginResponseVOMessage
import com.quabero.androidclient.networking.vomessage.UserListReplyVOMessage
import com.quabero.androidclient.networking.vomessage.UsernamePasswordLoginResponseVOMessage
import com.quabero.androidclient.networking.vomessage.VOMessage
import org.apache.commons.lang3.StringUtils
import listeners.SessionService
import org.slf4j.LoggerFactory

/**
 * mListener may be null; every direct callback on it uses a safe call, so a null listener only
 * skips those callbacks. The Context is handed to each store, sync helper and processor that a
 * branch creates.
 */
class MessageDecoder(
    private val mListener: SessionService?,
    private val mContext: Context,
    analytics: VOAnalytics
) {

    /**
     * Used only at the end of decodeMessage, to drop the pending retry entry whose key is the
     * decoded TRANSACTION_ID.
     */
    private val retryManager = RetryManager.getInstance(analytics)

    companion object {
        private val logger = LoggerFactory.getLogger(MessageDecoder::class.java)
    }

    /** Result of decoding one server message. */
    inner class DecodedMessage {
        /**
         * Set only when the MESSAGE key exists; stays null otherwise, and ReplyType.parse then
         * receives null.
         */
        var messageType: String? = null
        /**
         * decodeMessage always assigns this and description before returning, so they are never
         * left unset. They are "" for branches that read no STATUS or DESCRIPTION.
         */
        var status: String? = null
        var description: String? = null
        var message: VOMessage? = null
    }

    /**
     * Returns null when the text has no opening brace or parses to no tree. Throws
     * ProcessorException when the type is unrecognised, and lets mapper and store failures
     * propagate. In all of these cases the pending retry for the transaction is left in place.
     */
    @Throws(ProcessorException::class, java.io.IOException::class)
    fun decodeMessage(message: String): DecodedMessage? {
        var result = DecodedMessage()
        if (mListener == null) {
            // Only the first 20 characters are logged; StringUtils.substring does not throw on
            // shorter input.
            logger.debug("Service is shutting down; ignoring incoming message: " +
                    StringUtils.substring(message, 0, 20))
        }

        val msg = RequestFactory.getMapper()

        // skip any prefix before the JSON object
        val jsonText: String = try {
            // indexOf gives -1 when there is no brace, and substring(-1) then throws, which is
            // caught below. For "ab{\"MESSAGE\":...}", jsonStart is 2 and parsing starts at the
            // brace.
            val jsonStart = message.indexOf("{")
            message.substring(jsonStart)
        } catch (e: java.lang.StringIndexOutOfBoundsException) {
            Log.d(MessageDecoder::class.simpleName, e.message ?: "StringIndexOutOfBoundsException")
            return null
        }
        // The tree is reused by branches that build their message from the JsonNode instead of
        // reparsing jsonText.
        val json = msg.readTree(jsonText) ?: return null

        var messageType: String? = null
        // path() yields a missing node instead of null for an absent key. textValue() returns null
        // when the node is present but not a JSON string.
        if (!json.path("MESSAGE").isMissingNode()) {
            messageType = json.path("MESSAGE").textValue()
            result.messageType = messageType
        }

        var transactionId: String? = null
        if (!json.path("TRANSACTION_ID").isMissingNode()) {
            transactionId = json.path("TRANSACTION_ID").textValue()
        }

        // Default server reply. If present, will be overwritten.
        var status: String? = ""
        // These defaults survive for branches that set neither value, such as notifications,
        // ERROR_MESSAGE and PONG. In those cases the caller sees "" rather than null.
        var description: String? = ""
        var processMessage: VOMessage? = null

        // Branches that leave result.message unset (the ignored ones, ERROR_MESSAGE, PONG) still
        // return a result, with message null.
        when (ReplyType.parse(messageType)) {
            ReplyType.LOGIN_REPLY_MESSAGE -> {
                processMessage = msg.readValue(jsonText, UsernamePasswordLoginResponseVOMessage::class.java)
                // The login replies expose the payload as a nullable payload property, read with
                // !!. TAKE_ONCALL and GROUP_LIST use ?. instead, so their status can become null.
                status = processMessage.payload!!.STATUS
                description = processMessage.payload!!.DESCRIPTION
                result.message = processMessage
            }

            ReplyType.TOKEN_LOGIN_REPLY_MESSAGE -> {
                processMessage = msg.readValue(jsonText, TokenLoginResponseVOMessage::class.java)
                status = processMessage.payload!!.STATUS
                description = processMessage.payload!!.DESCRIPTION
                result.message = processMessage
            }

            // Decode time and processing time are measured by two separate timers. The first wraps
            // only readValue, the second only onUserListReply, and each logs its elapsed value
            // with an "OK" result.
            ReplyType.USER_LIST_REPLY_MESSAGE -> {
                // decode
                val perfDecode =
                    VOAnalytics.PerformanceTimer(
                        "general",
                        "USER_LIST_REPLY_MESSAGE:decode"
                    )
                processMessage =
                    msg.readValue(jsonText, UserListReplyVOMessage::class.java)
                perfDecode.stopAndGetElapsed()
                perfDecode.logElapsed("", "", "OK")
                // handle
                status = processMessage.PAYLOAD.STATUS
                description = processMessage.PAYLOAD.DESCRIPTION
                val userSync = UserSyncHelper(mContext)
                val perfProcess =
                    VOAnalytics.PerformanceTimer(
                        "general",
                        "USER_LIST_REPLY_MESSAGE:process"
                    )
                userSync.onUserListReply(processMessage)
                perfProcess.stopAndGetElapsed()
                perfProcess.logElapsed("", "", "OK")
                result.message = processMessage
            }

            ReplyType.TAKE_ONCALL_REPLY_MESSAGE -> {
                processMessage = msg.readValue(jsonText, TakeOnCallReplyVOMessage::class.java)
                status = processMessage.PAYLOAD?.STATUS
                description = processMessage.PAYLOAD?.DESCRIPTION
                result.message = processMessage
            }

            ReplyType.GROUP_LIST_REPLY_MESSAGE -> {
                processMessage = msg.readValue(jsonText, GroupListReplyVOMessage::class.java)
                status = processMessage.PAYLOAD?.STATUS
                description = processMessage.PAYLOAD?.DESCRIPTION
                // The group list is handed to GroupListProcessor after status and description are
                // read, so a processing failure throws before they are stored in the result.
                GroupListProcessor(mContext).process(processMessage)
                result.message = processMessage
            }

            ReplyType.COMPANY_LIST_REPLY_MESSAGE -> {
                processMessage = msg.readValue(jsonText, CompanyListReplyVOMessage::class.java)
                status = processMessage.PAYLOAD.STATUS
                description = processMessage.PAYLOAD.DESCRIPTION
                CompanyListProcessor(mContext).process(processMessage)
                result.message = processMessage
            }

            ReplyType.CHAT_NOTIFY_MESSAGE -> {
                processMessage = ChatNotifyVOMessage(json)
                val store = MessageStore(mContext)
                // The transaction id is read from the tree again here and stored alongside the
                // chat; it is the same value captured into transactionId above.
                store.saveChat(processMessage.PAYLOAD.CHAT, json.path("TRANSACTION_ID").textValue())
                result.message = processMessage
            }

            ReplyType.ONCALL_NOTIFY_MESSAGE -> {
                processMessage = OnCallNotifyVOMessage(json)
                MessageStore(mContext).insertOnCall(processMessage.PAYLOAD.ONCALL)
                result.message = processMessage
            }

            ReplyType.ALERT_NOTIFY_MESSAGE -> {
                processMessage = AlertNotifyVOMessage(json)
                // A notification whose payload has no ALERT is still returned, but nothing is
                // inserted.
                processMessage.PAYLOAD.ALERT?.let { MessageStore(mContext).insertAlert(it) }
                result.message = processMessage
            }

            ReplyType.STAKEHOLDER_MESSAGE_NOTIFY_MESSAGE -> {
                processMessage = StakeholderNotifyVOMessage(json)
                MessageStore(mContext)
                    .saveStakeholder(processMessage.PAYLOAD.STAKEHOLDER, json.path("TRANSACTION_ID").textValue())
                result.message = processMessage
            }

            ReplyType.TIMELINE_LIST_REPLY_MESSAGE -> {
                processMessage = TimelineListReplyVOMessage(json)
                // The timeline list is stored only when TRANSACTION_ID is null or empty. Replies
                // that carry a transaction id are returned without being inserted.
                if (TextUtils.isEmpty(processMessage.TRANSACTION_ID))
                    MessageStore(mContext).insertTimelineList(processMessage)
                result.message = processMessage
            }

            ReplyType.STATE_NOTIFY_MESSAGE -> {
                processMessage = StateNotifyVOMessage(json)
                // The listener is passed through even when null; how TagFilters treats a null
                // listener is decided there.
                TagFilters(mContext).onStateNotify(processMessage, mListener)
                result.message = processMessage
            }

            ReplyType.ENTITY_STATE_NOTIFY_MESSAGE -> {
                processMessage =
                    msg.readValue(jsonText, EntityStateNotifyVOMessage::class.java)
                // This is one of the notify types decoded by the mapper from jsonText rather than
                // constructed from the tree.
                IncidentSync(mContext).replaceEntities(processMessage.PAYLOAD.SYSTEM_ALERT_STATE_LIST, true)
                result.message = processMessage
            }

            ReplyType.INCIDENT_REPLY -> {
                processMessage = msg.readValue(jsonText, IncidentReplyVOMessage::class.java)
                IncidentSync(mContext).insertEntities(processMessage.PAYLOAD!!.INCIDENTS)
                result.message = processMessage
            }

            ReplyType.INCIDENT_NOTIFY_MESSAGE -> {
                processMessage = IncidentNotifyVOMessage(json)
                MessageStore(mContext).insertIncident(processMessage.PAYLOAD.INCIDENT)
                result.message = processMessage
            }

            ReplyType.ALERT_DETAIL_REPLY_MESSAGE -> {
                processMessage = msg.readValue(jsonText, AlertDetailReplyVOMessage::class.java)
                result.message = processMessage
            }

            ReplyType.INCIDENT_DETAIL_REPLY_MESSAGE -> {
                processMessage = msg.readValue(jsonText, IncidentDetailReplyVOMessage::class.java)
                result.message = processMessage
            }

            ReplyType.DEVICE_REGISTER_REPLY_MESSAGE -> {
                processMessage = msg.readValue(jsonText, DeviceRegisterReplyVOMessage::class.java)
                result.message = processMessage
            }

            ReplyType.DEVICE_UNREGISTER_REPLY_MESSAGE -> {
                processMessage = msg.readValue(jsonText, DeviceUnregisterReplyVOMessage::class.java)
                result.message = processMessage
            }

            // Both reply types are decoded into the same SnoozeIncidentReplyVOMessage class.
            ReplyType.SNOOZE_REQUEST_MESSAGE, ReplyType.SNOOZE_INCIDENT_REPLY_MESSAGE -> {
                processMessage = msg.readValue(jsonText, SnoozeIncidentReplyVOMessage::class.java)
                result.message = processMessage
            }

            // No message is built for the ignored types, yet the transaction id is still cleared
            // from the retry manager below.
            ReplyType.MASTER_DATA_VERSION -> {
                // ignored
            }

            ReplyType.ESCALATE_INCIDENT_REPLY_MESSAGE,
            ReplyType.ROUTE_INCIDENT_REPLY_MESSAGE -> {
                // ignored
            }

            ReplyType.PAGING_NOTIFY_MESSAGE -> {
                processMessage = PagingNotifyVOMessage(json)
                MessageStore(mContext).insertPage(processMessage.PAYLOAD.PAGE)
                result.message = processMessage
            }

            ReplyType.ERROR_MESSAGE -> {
                mListener?.onServerError()
                // The description comes from the top-level DESCRIPTION key of the tree; the
                // returned result's description stays "".
                logger.error("Error from the server: " + messageType + " : " +
                        json.path("DESCRIPTION").textValue())
            }

            ReplyType.PONG -> {
                mListener?.onPong()
            }
            ReplyType.SYSTEM_ALERT_RESUMED_NOTIFY -> {
                processMessage = SystemAlertResumedNotify(json)
                SystemAlertHandler(mContext).onSystemAlertResumed(processMessage)
                result.message = processMessage
            }
            ReplyType.SYSTEM_ALERT_SUSPENDED_NOTIFY -> {
                processMessage = SystemAlertSuspendedNotify(json)
                SystemAlertHandler(mContext).onSystemAlertSuspended(processMessage)
                result.message = processMessage
            }
            ReplyType.THIRD_PARTY_NOTIFY -> {
                // The provider comparison ignores case. Any provider other than the status-page
                // one is treated as a dev endpoint message.
                if (json.get("PAYLOAD").get("THIRD_PARTY_MESSAGE").get("PROVIDER").textValue()
                        .equals("STATUS_PAGE_IO_PROVIDER", ignoreCase = true))
                {
                    processMessage = StatusPageNotifyVOMessage(json)
                    MessageStore(mContext).insertStatusPageMessage(processMessage.PAYLOAD.STATUSPAGE_MESSAGE)
                    result.message = processMessage
                } else {
                    processMessage = DevEndpointNotifyVOMessage(json)
                    MessageStore(mContext).insertDevEndpointMessage(
                        processMessage.PAYLOAD.DEVENDPOINT_MESSAGE
                    )
                    result.message = processMessage
                }
            }
            // Neither NONE nor an unmatched type reaches the retry cleanup, because the exception
            // leaves the method first.
            ReplyType.NONE -> throw ProcessorException("Message Type not recognized: " + messageType)
            else -> throw ProcessorException("Message Type not recognized: " + messageType)
        }

        // This runs only after a branch completes normally. A message without TRANSACTION_ID, or
        // with a non-string one, clears nothing.
        transactionId?.let { retryManager.removePending(it) }

        result.status = status
        result.description = description
        return result
    }

}
