/*
 * Stores per-company message-type filter choices as a bitmask of FilterItemType bits in the
 * default SharedPreferences, and turns them into a tag query string. Every storage key is a
 * PreferenceKeys name plus a shared suffix made of "-" and a company id. getInstance resets the
 * singleton when UserSession.companyId changes that suffix, and construction runs
 * initMemberVariables, which migrates, seeds or reads the stored mask. toggle flips one bit at a
 * time and writes it back together with a changed flag, while the query methods re-read the mask
 * from preferences on each call and cache it in filteredTypes. getQueryTags combines those bits
 * with TagCatalog names, and buildMissingTags compares two tag strings to list the tags that only
 * one side has.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import app.common.IncidentTags
import settings.PreferenceKeys
import settings.UserSession
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The private constructor means instances come only from getInstance, which passes the application
 * context so the singleton does not hold an Activity.
 */
class TagFilters private constructor(context: Context) {
    /**
     * Holds the singleton state and the string helpers. prefsSuffix lives here, so the instance
     * and getInstance share it, and every preference key the class uses is built with it.
     */
    companion object Factory {
        // Singleton: one instance per company id suffix
        // Static properties:
        @Volatile private var staticInstance: TagFilters? = null
        /**
         * Appended to each PreferenceKeys name; for example, companyId 42 gives "-42". It starts
         * empty and is set by getInstance, the init block and setCompanyId.
         */
        private var prefsSuffix: String = ""
        /**
         * Assigned in the instance init block. The companion functions never log, so they work
         * before any instance exists.
         */
        private lateinit var logger: Logger
        /**
         * Stored under filterChangedKey by toggle. initMemberVariables treats any
         * non-zero value as "the user has changed filters at least once".
         */
        private const val FILTER_CHANGED_FLAG : Long = 1
        /**
         * The suffix check runs before the locked section. A changed UserSession.companyId nulls
         * staticInstance, so the next lookup builds a fresh instance that loads that company's
         * stored filters; an unchanged id returns the existing instance. The receiver string
         * handed to run is not used.
         */
        fun getInstance(context: Context): TagFilters =
            prefsSuffix.apply {
                // Example: if the previous suffix was "-7" and UserSession.companyId is now 9,
                // newSuffix is "-9", the comparison fails and the old instance is dropped.
                val newSuffix = "-" + UserSession.companyId
                // Does the static prefsSuffix still match the company id from UserSession?
                if(prefsSuffix != newSuffix) {
                    // UserSession.companyId has changed: drop the old instance
                    staticInstance = null
                }
                // Assigned even when unchanged, so the constructor and later key lookups use the
                // same suffix that was just compared.
                prefsSuffix = newSuffix
            }.run {
                // Double-checked locking: the unlocked read skips the lock once an instance
                // exists. The second read inside synchronized stops two threads that both saw null
                // from each building one, and @Volatile makes the stored reference visible to
                // other threads.
                staticInstance ?: synchronized(TagFilters::class.java) {
                    staticInstance ?: TagFilters(context.applicationContext).also { staticInstance = it }
                }
            }

        /**
         * Returns the tags that otherSidesTags has and currentSide lacks, for a fixed list of
         * chat, system and delivery-insight tags. Both checks are case-insensitive substring
         * searches for "&tag=" plus the catalog name. With isRouteKeys each hit is written with a
         * "&tag2=" prefix and the result is normalized; otherwise each hit is written with "&tag="
         * and returned as built. Empty inputs give an empty result.
         */
        fun buildMissingTags(currentSide : String, otherSidesTags : String, isRouteKeys : Boolean = false): String {
            // Tags are appended in the fixed order of the checks below, not in the order they
            // appear in otherSidesTags.
            var missingTagsSB = StringBuilder("");
            // Example: currentSide "&tag=typechatnotify", otherSidesTags
            // "&tag=typechatnotify&tag=typedeveventbuild" and isRouteKeys true. Only the build
            // check hits, giving "&tag2=typedeveventbuild", which normalizeRoomId keeps unchanged.
            if (isRouteKeys){
                // The replace strips "&tag=" only from a catalog value that contains it. None of
                // the catalog strings do, so the bare name follows "&tag2=".
                if (!currentSide.contains("&tag=" + TagCatalog.TagCHATGENERAL, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagCHATGENERAL,true)) {
                    missingTagsSB.append("&tag2=" + TagCatalog.TagCHATGENERAL.replace("&tag=",""))
                }
                if (!currentSide.contains("&tag=" + TagCatalog.TagCHATROBOT, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagCHATROBOT,true)) {
                    missingTagsSB.append("&tag2=" + TagCatalog.TagCHATROBOT.replace("&tag=",""))
                }
                if (!currentSide.contains("&tag=" + TagCatalog.TagCHATMENTION, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagCHATMENTION,true)) {
                    missingTagsSB.append("&tag2=" + TagCatalog.TagCHATMENTION.replace("&tag=",""))
                }
                if (!currentSide.contains("&tag=" + TagCatalog.TagDEVEVENT, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagDEVEVENT,true)) {
                    missingTagsSB.append("&tag2=" + TagCatalog.TagDEVEVENT.replace("&tag=",""))
                }
                if (!currentSide.contains("&tag=" + TagCatalog.TagDEVEVENTBRANCH, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagDEVEVENTBRANCH,true)) {
                    missingTagsSB.append("&tag2=" + TagCatalog.TagDEVEVENTBRANCH.replace("&tag=",""))
                }
                if (!currentSide.contains("&tag=" + TagCatalog.TagDEVEVENTPULLREQUEST, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagDEVEVENTPULLREQUEST,true)) {
                    missingTagsSB.append("&tag2=" + TagCatalog.TagDEVEVENTPULLREQUEST.replace("&tag=",""))
                }
                if (!currentSide.contains("&tag=" + TagCatalog.TagDEVEVENTBUILD, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagDEVEVENTBUILD,true)) {
                    missingTagsSB.append("&tag2=" + TagCatalog.TagDEVEVENTBUILD.replace("&tag=",""))
                }
                if (!currentSide.contains("&tag=" + TagCatalog.TagDEVEVENTMERGE, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagDEVEVENTMERGE,true)) {
                    missingTagsSB.append("&tag2=" + TagCatalog.TagDEVEVENTMERGE.replace("&tag=",""))
                }
                if (!currentSide.contains("&tag=" + TagCatalog.TagDEVEVENTDEPLOY, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagDEVEVENTDEPLOY,true)) {
                    missingTagsSB.append("&tag2=" + TagCatalog.TagDEVEVENTDEPLOY.replace("&tag=",""))
                }
                //System messages
                if (!currentSide.contains("&tag=" + TagCatalog.TagSystemMessage, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagSystemMessage,true)) {
                    // In route mode, a system-message tag found only on the other side is expanded
                    // to the maintenance and on-call tags. Both are added without checking whether
                    // currentSide already has either.
                    missingTagsSB.append("&tag2=" + TagCatalog.TagMaintenance.replace("&tag=",""))
                    missingTagsSB.append("&tag2=" + TagCatalog.TagOnCall.replace("&tag=",""))
                } else {
                    // Reached when the system-message check fails, either because currentSide
                    // already has that tag or because otherSidesTags lacks it. Maintenance and
                    // on-call are then compared one by one, so each is added at most once per
                    // call.
                    if (!currentSide.contains("&tag=" + TagCatalog.TagMaintenance, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagMaintenance,true)) {
                        missingTagsSB.append("&tag2=" + TagCatalog.TagMaintenance.replace("&tag=",""))
                    }
                    if (!currentSide.contains("&tag=" + TagCatalog.TagOnCall, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagOnCall, true)){
                        missingTagsSB.append("&tag2=" + TagCatalog.TagOnCall.replace("&tag=",""))
                    }
                }


                // Drops empty pieces and gives each name one leading "&tag2="; an empty builder
                // stays "".
                return normalizeRoomId(missingTagsSB.toString(), "&tag2=")
            } else {
                // Non-route mode appends the system-message tag itself instead of expanding it,
                // and has no separate maintenance or on-call checks.
                if (!currentSide.contains("&tag=" + TagCatalog.TagCHATGENERAL, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagCHATGENERAL,true)) {
                    missingTagsSB.append("&tag=" + TagCatalog.TagCHATGENERAL)
                }
                if (!currentSide.contains("&tag=" + TagCatalog.TagCHATROBOT, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagCHATROBOT,true)) {
                    missingTagsSB.append("&tag=" + TagCatalog.TagCHATROBOT)
                }
                if (!currentSide.contains("&tag=" + TagCatalog.TagCHATMENTION, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagCHATMENTION,true)) {
                    missingTagsSB.append("&tag=" + TagCatalog.TagCHATMENTION)
                }
                if (!currentSide.contains("&tag=" + TagCatalog.TagSystemMessage, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagSystemMessage,true)) {
                    missingTagsSB.append("&tag=" + TagCatalog.TagSystemMessage)
                }
                if (!currentSide.contains("&tag=" + TagCatalog.TagDEVEVENT, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagDEVEVENT,true)) {
                    missingTagsSB.append("&tag=" + TagCatalog.TagDEVEVENT)
                }
                if (!currentSide.contains("&tag=" + TagCatalog.TagDEVEVENTBRANCH, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagDEVEVENTBRANCH,true)) {
                    missingTagsSB.append("&tag=" + TagCatalog.TagDEVEVENTBRANCH)
                }
                if (!currentSide.contains("&tag=" + TagCatalog.TagDEVEVENTPULLREQUEST, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagDEVEVENTPULLREQUEST,true)) {
                    missingTagsSB.append("&tag=" + TagCatalog.TagDEVEVENTPULLREQUEST)
                }
                if (!currentSide.contains("&tag=" + TagCatalog.TagDEVEVENTBUILD, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagDEVEVENTBUILD,true)) {
                    missingTagsSB.append("&tag=" + TagCatalog.TagDEVEVENTBUILD)
                }
                if (!currentSide.contains("&tag=" + TagCatalog.TagDEVEVENTMERGE, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagDEVEVENTMERGE,true)) {
                    missingTagsSB.append("&tag=" + TagCatalog.TagDEVEVENTMERGE)
                }
                if (!currentSide.contains("&tag=" + TagCatalog.TagDEVEVENTDEPLOY, true) && otherSidesTags.contains("&tag=" + TagCatalog.TagDEVEVENTDEPLOY,true)) {
                    missingTagsSB.append("&tag=" + TagCatalog.TagDEVEVENTDEPLOY)
                }
            }

            // Returned without normalization, so the string is either "" or begins with "&tag=".
            val response = missingTagsSB.toString()
            return response;
        }


        // Static functions
        private fun normalizeRoomId(roomId : String, delimiter : String): String {
            // Chooses by the presence of ";". A value that contains it keeps only its first two
            // ";"-separated parts; any other value is rebuilt by splitAndRejoin with the given
            // delimiter.
            var normalizedId = roomId
            if (roomId.contains(";")){
                normalizedId = joinFirstTwoTags(roomId)
            } else {
                normalizedId = splitAndRejoin(roomId, delimiter)

            }
            return normalizedId
        }
        /**
         * Rebuilds a delimiter-separated string so that every non-empty piece carries exactly one
         * leading delimiter. Example with "&tag=": "&tag=a&tag=&tag=b" splits into "", "a", "",
         * "b" and becomes "&tag=a&tag=b", and "a&tag=b" becomes "&tag=a&tag=b".
         */
        fun splitAndRejoin(roomID: String, delimiter: String): String {
            // "*" and "" pass through unchanged, so a wildcard is never turned into "&tag=*" and
            // empty input stays empty.
            if (roomID == "*" || roomID == "") {
                return roomID;
            }
            // Splitting a string that starts with the delimiter yields a leading empty piece,
            // which the length check below drops.
            var tags = roomID.split(delimiter);
            var StringBuilder = StringBuilder("");
            for (tag in tags) {
                if (tag.length != 0)
                {
                    StringBuilder.append(delimiter + tag);
                }
            }
            return StringBuilder.toString();
        }
        /**
         * Called only when roomID contains ";", so the split has at least two parts and get(1)
         * stays in range. Anything after the second part is dropped; for example, "a;b;c" gives
         * "a;b".
         */
        private fun joinFirstTwoTags(roomID: String) : String {
            var tagsString = roomID
            var tags = tagsString.split(";")
            return tags.get(0) + ";" + tags.get(1)
        }
    }

    // Member variables
    private var chatsOnly = false
    /**
     * Like chatsOnly above, this mirrors a suffixed preference. It is loaded by
     * initMemberVariables and changed only through its setter, which writes the field and the
     * preference together.
     */
    private var deliveryInsightsOnly = false
    /**
     * Default preferences of the application context passed in by getInstance; every value this
     * class keeps is stored here under suffixed keys.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Cached copy of the stored bitmask. Most readers overwrite it with a fresh preferences read
     * before testing a bit, so it holds whatever the last read or write left;
     * getFilteredMessageTypes returns it without re-reading.
     */
    private var filteredTypes : Long = 0
    init {
        // The companion logger is first assigned here, so initMemberVariables, which logs, has to
        // run after this line.
        logger = LoggerFactory.getLogger(TagFilters::class.java)

        // Sets the shared suffix from the current UserSession.companyId before any key is built,
        // so the first load reads that company's values.
        prefsSuffix = "-" + UserSession.companyId
        // Runs last, once prefs, the logger and the suffix are ready. It may write the migrated or
        // seeded mask and the flags back to preferences.
        initMemberVariables()
    }

    /**
     * Builds a "&tag=" list from the stored mask. For each of five groups, a set umbrella bit adds
     * the group's single umbrella tag; otherwise each set sub-item bit adds its own tag. Groups
     * appear in the order action, chat, third-party, alert, delivery insights, and with no bit set
     * the result is "".
     */
    fun getQueryTags(): String {
        var queryTag = "";

        // Example: a mask with only on-call (bit 8) and critical alert (bit 512) set yields
        // "&tag=typeoncallnotify&tag=typecriticalalertnotify".
        if (isAllActionItemsShown()) {
            queryTag += "&tag=" + TagCatalog.TagSystemMessage
        } else {
            if (isOnCallFilterOn()) {
                queryTag += "&tag=" + TagCatalog.TagOnCall
            }
            if (isIncidentFilterOn()) {
                queryTag += "&tag=" + TagCatalog.TagUserIncident
            }
            if (isEscalationFilterOn()) {
                queryTag += "&tag=" + TagCatalog.TagEscalation
            }
            if (isMaintenanceFilterOn()) {
                queryTag += "&tag=" + TagCatalog.TagMaintenance
            }
        }
        if (isAllChatItemsShown()) {
            queryTag +=  "&tag=" + TagCatalog.TagCHATGENERAL;
        } else {
            // The arguments (false, true) select the robot bit and (true, false) select the anyone
            // bit. The mention tag is added for the anyone bit.
            if (isChatTypeShown(false,true))
                queryTag +=  "&tag=" + TagCatalog.TagCHATROBOT;

            if (isChatTypeShown(true,false))
                queryTag +=  "&tag=" + TagCatalog.TagCHATMENTION;
        }

        if (isAllThirdPartyMessagesShown())
            // With all third-party messages shown, the third-party umbrella tag is added.
            queryTag +=  "&tag=" + TagCatalog.TagThirdParty;
        else {
            // One status-page bit drives three separate query tags.
            if (isStatusPageFilterOn()) {
                queryTag += "&tag=" + TagCatalog.TagStatusPage;
                queryTag += "&tag=" + TagCatalog.TagStatusPageCompUpdate;
                queryTag += "&tag=" + TagCatalog.TagStatusPageInc;
            }
        }

        if (isAllAlertItemsShown()) {
            queryTag +=  "&tag=" + TagCatalog.TagALERT
        } else {
            // Each string is resolved through IncidentTags.AlertSeverity.fromName in
            // isAlertTypeShown. A string that resolves to NONE would count as shown and add its
            // tag.
            if (isAlertTypeShown("critical"))
                queryTag +=  "&tag=" + TagCatalog.TagCriticalAlert

            if (isAlertTypeShown("warning"))
                queryTag +=  "&tag=" + TagCatalog.TagWarningAlert

            if (isAlertTypeShown("recovery"))
                queryTag +=  "&tag=" + TagCatalog.TagRecoveryAlert

            if (isAlertTypeShown("info"))
                queryTag +=  "&tag=" + TagCatalog.TagInfoAlert
        }
        if (isAllDeliveryInsightsShown()) {
            queryTag +=  "&tag=" + TagCatalog.TagDEVEVENT;
        } else {
            // Each string is resolved by IncidentTags.ExternalEventType.fromName in
            // isDevEventTypeShown, and a NONE result counts as shown.
            if (isDevEventTypeShown("branch")) {
                queryTag +=  "&tag=" + TagCatalog.TagDEVEVENTBRANCH
            }

            if (isDevEventTypeShown("pullrequest")) {
                queryTag +=  "&tag=" + TagCatalog.TagDEVEVENTPULLREQUEST
            }

            if (isDevEventTypeShown("build")) {
                queryTag +=  "&tag=" + TagCatalog.TagDEVEVENTBUILD
            }

            if (isDevEventTypeShown("merge")) {
                queryTag +=  "&tag=" + TagCatalog.TagDEVEVENTMERGE
            }

            if (isDevEventTypeShown("deploy")) {
                queryTag +=  "&tag=" + TagCatalog.TagDEVEVENTDEPLOY
            }
        }

        // The key is defaultRoomIdKey, "_" and UserSession.accountKey, not the company suffix. A
        // missing value defaults to "*".
        var defaultRoomID = prefs.getString(PreferenceKeys.defaultRoomIdKey() + "_" + UserSession.accountKey, "*");


        // The comparison is an exact string match, tag order included, against the five umbrella
        // tags in the order alert, chat, dev, system, third-party. Only an exact match while the
        // default room is still "*" returns "*"; every other result is normalized by
        // splitAndRejoin.
        if (queryTag != "&tag=" + TagCatalog.TagALERT + "&tag=" + TagCatalog.TagCHATGENERAL + "&tag=" + TagCatalog.TagDEVEVENT + "&tag=" + TagCatalog.TagSystemMessage + "&tag=" + TagCatalog.TagThirdParty)
            queryTag = splitAndRejoin(queryTag, "&tag=");
        else if (defaultRoomID != "*")
            queryTag = splitAndRejoin(queryTag, "&tag=");
        else
            queryTag = "*";

        return queryTag;
    }
    /**
     * Loads the mask for the current suffix along one of three paths. The first is an upgrade
     * migration when a mask exists but the filter-enabled key does not. The second adds the
     * delivery-insights umbrella bit on each load until the user first toggles. The third sets all
     * five umbrella bits on a fresh install. Every path then stores isAnyFilterEnabled as the
     * enabled flag and reloads the two "only" flags.
     */
    private fun initMemberVariables() {
        var isFilterEnabled = false
        // The presence of the mask key decides between a stored configuration and a fresh install.
        // The value is read right away, so both stored paths start from it.
        var containsOldFilterValues: Boolean = prefs.contains(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix);
        if (containsOldFilterValues) {
            filteredTypes = prefs.getLong (PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0);
            // Every completed load ends with setIsFilterEnabled, so a mask without this key has
            // not yet been through initMemberVariables for this suffix. The migration writes the
            // key, which keeps it from running again.
            var isPreferenceIsFilterEnabledAvailable = prefs.contains(PreferenceKeys.isFilterEnabledKey() + prefsSuffix);
            if (!isPreferenceIsFilterEnabledAvailable) //first run after an upgrade: the filter-enabled flag was never stored
            {

                // Any set bit counts as enabled, since masks here use bits 0 to 22 and stay
                // positive; a mask of 0 stores false.
                isFilterEnabled = filteredTypes > 0 ;
                setIsFilterEnabled(isFilterEnabled);
                logger.debug("initMemberVariables: (UPGRADING) isMessageTypesFilterEnabled = " + isAnyFilterEnabled() + "; OLD filteredMessageTypes = " + java.lang.Long.toBinaryString(filteredTypes) );
                // Migration rule for each group: if the umbrella bit is off, the group's sub-item
                // bits are cleared. If the umbrella bit is on but any sub-item bit is off, the
                // umbrella bit is cleared instead. After migration, an umbrella bit is set only
                // when all of its sub-items are set too.
                if (!(filteredTypes and FilterItemType.FILTER_SHOW_ACTION_ALL_ITEMS.bit != 0L)) //if old second filter level - all action items was not enabled, retain that setting for the updated story subfilters
                {
                    // Clears the on-call, incident, escalation and maintenance bits, which are 8,
                    // 16, 32 and 65536 (ordinals 3, 4, 5 and 16).
                    filteredTypes = filteredTypes and FilterItemType.FILTER_SHOW_ACTION_ONCALL_ITEMS.bit.inv() and FilterItemType.FILTER_SHOW_ACTION_INCIDENT_ITEMS.bit.inv() and FilterItemType.FILTER_SHOW_ACTION_ESCALATION_ITEMS.bit.inv() and FilterItemType.FILTER_SHOW_ACTION_MAINT_MODE_SYSTEM_ITEMS.bit.inv()
                } else { //second filter level - all action items was enabled. if any of the subfilters is off, clear the all action items flag
                    // The maintenance bit 65536 belongs to the action group even though it is
                    // declared later in the enum.
                    if (!((filteredTypes and FilterItemType.FILTER_SHOW_ACTION_ONCALL_ITEMS.bit != 0L) &&
                            (filteredTypes and FilterItemType.FILTER_SHOW_ACTION_INCIDENT_ITEMS.bit != 0L) &&
                            (filteredTypes and FilterItemType.FILTER_SHOW_ACTION_ESCALATION_ITEMS.bit != 0L) &&
                            (filteredTypes and FilterItemType.FILTER_SHOW_ACTION_MAINT_MODE_SYSTEM_ITEMS.bit != 0L))) {
                        filteredTypes = filteredTypes and FilterItemType.FILTER_SHOW_ACTION_ALL_ITEMS.bit.inv()
                    }
                }

                if (!(filteredTypes and FilterItemType.FILTER_SHOW_CHAT_ALL_ITEMS.bit != 0L)) //retain chat filters
                {
                    // Chat umbrella off: clears the anyone bit (128) and the robot bit (256). The
                    // chat on-call bit (64) is left as it was.
                    filteredTypes = filteredTypes and FilterItemType.FILTER_SHOW_CHAT_ANYONE_ITEMS.bit.inv() and FilterItemType.FILTER_SHOW_CHAT_ROBOT_ITEMS.bit.inv()
                } else {
                    // Example: a stored mask of 130 has the chat umbrella bit 2 and the anyone bit
                    // 128 but not the robot bit 256, so bit 2 is cleared and 128 remains.
                    if (!((filteredTypes and FilterItemType.FILTER_SHOW_CHAT_ANYONE_ITEMS.bit != 0L) &&
                            (filteredTypes and FilterItemType.FILTER_SHOW_CHAT_ROBOT_ITEMS.bit != 0L))) {
                        filteredTypes = filteredTypes and FilterItemType.FILTER_SHOW_CHAT_ALL_ITEMS.bit.inv()
                    }
                }

                // Alert umbrella off: clears critical, warning, recovery and info, which are 512,
                // 1024, 2048 and 4096 (ordinals 9 to 12).
                if (!(filteredTypes and FilterItemType.FILTER_SHOW_ALERT_ALL_ITEMS.bit != 0L))  //retain alert filters
                {
                    filteredTypes = filteredTypes and FilterItemType.FILTER_SHOW_ALERT_CRITICAL_ITEMS.bit.inv() and FilterItemType.FILTER_SHOW_ALERT_WARNING_ITEMS.bit.inv() and FilterItemType.FILTER_SHOW_ALERT_RECOVERY_ITEMS.bit.inv() and FilterItemType.FILTER_SHOW_ALERT_INFO_ITEMS.bit.inv()
                }
                else
                {
                    if (!( filteredTypes and FilterItemType.FILTER_SHOW_ALERT_CRITICAL_ITEMS.bit != 0L         &&
                            filteredTypes and FilterItemType.FILTER_SHOW_ALERT_WARNING_ITEMS.bit != 0L          &&
                            filteredTypes and FilterItemType.FILTER_SHOW_ALERT_RECOVERY_ITEMS.bit != 0L         &&
                            filteredTypes and FilterItemType.FILTER_SHOW_ALERT_INFO_ITEMS.bit != 0L
                        )) {                                                                                        //FILTER_SHOW_ALERT_UNKNOWN_ITEMS gets lost as major category
                        filteredTypes = filteredTypes and FilterItemType.FILTER_SHOW_ALERT_ALL_ITEMS.bit.inv()
                    }
                }

                //default to OFF dev events if previously off
                if (!(filteredTypes and FilterItemType.FILTER_SHOW_DELIVERY_INSIGHTS_ALL_ITEMS.bit != 0L))                 //default all to OFF
                {
                    // Clears the five insight bits, 262144 through 4194304 (ordinals 18 to 22).
                    filteredTypes =
                        filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_BRANCH_ITEMS.bit.inv() and
                            FilterItemType.FILTER_SHOW_INSIGHTS_PR_ITEMS.bit.inv() and
                            FilterItemType.FILTER_SHOW_INSIGHTS_MERGE_ITEMS.bit.inv() and
                            FilterItemType.FILTER_SHOW_INSIGHTS_BUILD_ITEMS.bit.inv() and
                            FilterItemType.FILTER_SHOW_INSIGHTS_DEPLOY_ITEMS.bit.inv()
                } else {
                    // If any insight bit is off, the umbrella bit 131072 is cleared.
                    if (!(filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_BRANCH_ITEMS.bit != 0L &&
                                filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_PR_ITEMS.bit != 0L    &&
                                filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_MERGE_ITEMS.bit != 0L  &&
                                filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_BUILD_ITEMS.bit != 0L  &&
                                filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_DEPLOY_ITEMS.bit != 0L)) {
                        filteredTypes = filteredTypes and FilterItemType.FILTER_SHOW_DELIVERY_INSIGHTS_ALL_ITEMS.bit.inv()
                    }
                }

                // The third-party group has a single sub-item, the status-page bit 32768. The
                // umbrella bit 16384 survives only when that bit is set.
                if (!(filteredTypes and FilterItemType.FILTER_SHOW_THIRD_PARTY_MESSAGES_ALL_ITEMS.bit != 0L))          //default all to OFF
                {
                    filteredTypes =
                        filteredTypes and FilterItemType.FILTER_SHOW_STATUSPAGEIO_MESSAGES.bit.inv()
                } else {
                    if (!(filteredTypes and FilterItemType.FILTER_SHOW_STATUSPAGEIO_MESSAGES.bit != 0L)) {
                        filteredTypes = filteredTypes and FilterItemType.FILTER_SHOW_THIRD_PARTY_MESSAGES_ALL_ITEMS.bit.inv()
                    }
                }
                // apply updates the in-memory preferences at once. That is why the
                // isAnyFilterEnabled calls in the log below and at the end of the method already
                // read the migrated mask.
                var prefsEditor = prefs.edit()
                prefsEditor.putLong(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, filteredTypes)
                prefsEditor.apply()
                logger.debug("initMemberVariables: (UPGRADING) isMessageTypesFilterEnabled = " + isAnyFilterEnabled() + "; NEW filteredMessageTypes = " + java.lang.Long.toBinaryString(filteredTypes));
            } else {  //the upgrade path has already run once; just use the stored values
                var isFilterSetOnce = false
                // The changed flag is written only by toggle, so a missing key and a stored 0 both
                // mean the user has never toggled.
                if (prefs.contains(PreferenceKeys.filterChangedKey() + prefsSuffix)) {
                    isFilterSetOnce = (prefs.getLong(PreferenceKeys.filterChangedKey() + prefsSuffix, 0) != 0L)
                }
                if (!isFilterSetOnce) {
                    //since filter was never touched, lets add the delivery insights.
                    filteredTypes = prefs.getLong(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0);
                    // Runs on every start until the user toggles something once, because only
                    // toggle stores the changed flag. OR-ing is idempotent, so repeating
                    // it is harmless. Only the umbrella bit is added, not the five insight
                    // sub-item bits.
                    filteredTypes = filteredTypes or FilterItemType.FILTER_SHOW_DELIVERY_INSIGHTS_ALL_ITEMS.bit.toLong();
                    // Written back because the query methods read preferences rather than the
                    // field, so they only see the added bit once it is stored.
                    val prefsEditor = prefs.edit()
                    prefsEditor.putLong(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, filteredTypes);
                    prefsEditor.apply()
                }
            }
        } else { //no stored filter values: fresh install, all filters are turned ON
            // This true is written first, but the setIsFilterEnabled call after the branches
            // overwrites it. With every umbrella bit set, isAnyFilterEnabled returns false.
            setIsFilterEnabled(true)
            // Sets only the five umbrella bits: 1 | 2 | 4 | 16384 | 131072 = 147463. No sub-item
            // bit is set, so getQueryTags uses the umbrella tags.
            filteredTypes  = FilterItemType.FILTER_SHOW_ACTION_ALL_ITEMS.bit or FilterItemType.FILTER_SHOW_CHAT_ALL_ITEMS.bit
                .or(FilterItemType.FILTER_SHOW_ALERT_ALL_ITEMS.bit
                    .or(FilterItemType.FILTER_SHOW_THIRD_PARTY_MESSAGES_ALL_ITEMS.bit
                        .or(FilterItemType.FILTER_SHOW_DELIVERY_INSIGHTS_ALL_ITEMS.bit)
                        .toLong()
                    )
                )
            val  prefsEditor = prefs.edit()
            prefsEditor.putLong(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, filteredTypes );
            prefsEditor.apply();
        }
        // Stores whether any umbrella bit is clear, computed from the just-written preferences,
        // and replaces any value written above.
        setIsFilterEnabled(isAnyFilterEnabled());

        logger.debug("initMemberVariables: isMessageTypesFilterEnabled = " + isAnyFilterEnabled() + "; filteredMessageTypes = " + java.lang.Long.toBinaryString(filteredTypes))
        // Both "only" flags go through their setters, which set the field and write the value
        // back, so a missing key ends up stored as false.
        if (prefs.contains(PreferenceKeys.chatsOnlyFilterKey() + prefsSuffix)) {
            setChatsOnlyFilterEnabled(prefs.getBoolean(PreferenceKeys.chatsOnlyFilterKey() + prefsSuffix, false))
        } else {
            setChatsOnlyFilterEnabled(false)
        }
        if (prefs.contains(PreferenceKeys.deliveryInsightsOnlyFilterKey() + prefsSuffix)) {
            setDeliveryInsightsOnlyFilterEnabled(prefs.getBoolean(PreferenceKeys.deliveryInsightsOnlyFilterKey() + prefsSuffix, false))
        } else {
            setDeliveryInsightsOnlyFilterEnabled(false)
        }
    }


    /**
     * Returns the cached flag, not a fresh preferences read.
     */
    fun isDeliveryInsightsOnlyFilterEnabled(): Boolean {
        return deliveryInsightsOnly
    }

    /**
     * Each of these private checks re-reads the stored mask and overwrites filteredTypes as a side
     * effect, so getFilteredMessageTypes reflects the last check made.
     */
    private fun isOnCallFilterOn(): Boolean {
        filteredTypes = prefs.getLong(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0)
        return (filteredTypes and FilterItemType.FILTER_SHOW_ACTION_ONCALL_ITEMS.bit != 0L)
    }
    private fun isIncidentFilterOn(): Boolean {
        filteredTypes = prefs.getLong(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0)
        return filteredTypes and FilterItemType.FILTER_SHOW_ACTION_INCIDENT_ITEMS.bit != 0L
    }
    private fun isEscalationFilterOn(): Boolean {
        filteredTypes  = prefs.getLong (PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0)
        return filteredTypes and FilterItemType.FILTER_SHOW_ACTION_ESCALATION_ITEMS.bit != 0L
    }
    private fun isMaintenanceFilterOn(): Boolean {
        filteredTypes = prefs.getLong (PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0)
        return filteredTypes and FilterItemType.FILTER_SHOW_ACTION_MAINT_MODE_SYSTEM_ITEMS.bit != 0L
    }
    private fun isStatusPageFilterOn(): Boolean {
        filteredTypes = prefs.getLong (PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0)
        return filteredTypes and FilterItemType.FILTER_SHOW_STATUSPAGEIO_MESSAGES.bit != 0L
    }

    /**
     * Re-reads the mask, XORs the bit of the given item, and stores the mask together with
     * FILTER_CHANGED_FLAG. Only that one bit flips: toggling an umbrella bit leaves its sub-item
     * bits alone, and two calls restore the mask. Example: 147463 toggled with
     * FILTER_SHOW_CHAT_ALL_ITEMS gives 147461.
     */
    fun toggle(mFilterItemType: FilterItemType) {
        filteredTypes = prefs.getLong (PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0)


        when (mFilterItemType) {
            FilterItemType.FILTER_SHOW_ACTION_ALL_ITEMS  -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_ACTION_ALL_ITEMS.bit)
            }

            FilterItemType.FILTER_SHOW_ACTION_ONCALL_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_ACTION_ONCALL_ITEMS.bit)
            }
            FilterItemType.FILTER_SHOW_ACTION_INCIDENT_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_ACTION_INCIDENT_ITEMS.bit)
            }
            FilterItemType.FILTER_SHOW_ACTION_ESCALATION_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_ACTION_ESCALATION_ITEMS.bit)
            }
            FilterItemType.FILTER_SHOW_ACTION_MAINT_MODE_SYSTEM_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_ACTION_MAINT_MODE_SYSTEM_ITEMS.bit)
            }

            FilterItemType.FILTER_SHOW_CHAT_ANYONE_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_CHAT_ANYONE_ITEMS.bit)
            }

            FilterItemType.FILTER_SHOW_CHAT_ROBOT_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_CHAT_ROBOT_ITEMS.bit)
            }

            FilterItemType.FILTER_SHOW_CHAT_ALL_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_CHAT_ALL_ITEMS.bit)
            }

            FilterItemType.FILTER_SHOW_ALERT_CRITICAL_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_ALERT_CRITICAL_ITEMS.bit)
            }
            FilterItemType.FILTER_SHOW_ALERT_WARNING_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_ALERT_WARNING_ITEMS.bit)
            }
            FilterItemType.FILTER_SHOW_ALERT_RECOVERY_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_ALERT_RECOVERY_ITEMS.bit)
            }
            FilterItemType.FILTER_SHOW_ALERT_INFO_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_ALERT_INFO_ITEMS.bit)
            }
            FilterItemType.FILTER_SHOW_ALERT_ALL_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_ALERT_ALL_ITEMS.bit)
            }
            FilterItemType.FILTER_SHOW_DELIVERY_INSIGHTS_ALL_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_DELIVERY_INSIGHTS_ALL_ITEMS.bit)
            }
            FilterItemType.FILTER_SHOW_INSIGHTS_BRANCH_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_INSIGHTS_BRANCH_ITEMS.bit)
            }
            FilterItemType.FILTER_SHOW_INSIGHTS_PR_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_INSIGHTS_PR_ITEMS.bit)
            }
            FilterItemType.FILTER_SHOW_INSIGHTS_MERGE_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_INSIGHTS_MERGE_ITEMS.bit)
            }
            FilterItemType.FILTER_SHOW_INSIGHTS_BUILD_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_INSIGHTS_BUILD_ITEMS.bit)
            }
            FilterItemType.FILTER_SHOW_INSIGHTS_DEPLOY_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_INSIGHTS_DEPLOY_ITEMS.bit)
            }
            FilterItemType.FILTER_SHOW_THIRD_PARTY_MESSAGES_ALL_ITEMS -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_THIRD_PARTY_MESSAGES_ALL_ITEMS.bit)
            }
            FilterItemType.FILTER_SHOW_STATUSPAGEIO_MESSAGES -> {
                filteredTypes = filteredTypes.xor(FilterItemType.FILTER_SHOW_STATUSPAGEIO_MESSAGES.bit)
            }
            else -> {}
        }



        // The chat on-call and unknown-alert items fall into the empty else branch above. For them
        // the mask is unchanged, but the changed flag is still stored.
        val prefsEditor = prefs.edit()
        prefsEditor.putLong(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, filteredTypes)
        // Once this flag is stored, initMemberVariables stops adding the delivery-insights
        // umbrella bit on later loads for this suffix.
        prefsEditor.putLong(PreferenceKeys.filterChangedKey() + prefsSuffix, FILTER_CHANGED_FLAG)

        prefsEditor.apply()

        logger.debug("toggleFilterItem: filteredMessageTypes = " + java.lang.Long.toBinaryString(filteredTypes))
    }

    /**
     * The string is resolved through IncidentTags.AlertSeverity.fromName. A result of NONE counts as
     * shown, and any severity without a branch here returns false.
     */
    private fun isAlertTypeShown(desiredAlertType: String): Boolean {
        filteredTypes = prefs.getLong(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0)
        when (IncidentTags.AlertSeverity.fromName(desiredAlertType)) {
            IncidentTags.AlertSeverity.CRITICAL -> {
                return filteredTypes and FilterItemType.FILTER_SHOW_ALERT_CRITICAL_ITEMS.bit != 0L
            }
            IncidentTags.AlertSeverity.WARNING -> {
                return filteredTypes and FilterItemType.FILTER_SHOW_ALERT_WARNING_ITEMS.bit != 0L
            }
            IncidentTags.AlertSeverity.RECOVERY -> {
                return filteredTypes and FilterItemType.FILTER_SHOW_ALERT_RECOVERY_ITEMS.bit != 0L
            }
            IncidentTags.AlertSeverity.INFO -> {
                return filteredTypes and FilterItemType.FILTER_SHOW_ALERT_INFO_ITEMS.bit != 0L
            }
            IncidentTags.AlertSeverity.NONE -> {
                return true
            }
            else -> {}
        }
        return false
    }
    /**
     * Maps a dev-event name through IncidentTags.ExternalEventType.fromName to one insight bit. A
     * NONE result counts as shown, and a type without a branch here returns false.
     */
    private fun isDevEventTypeShown(desiredEventType: String): Boolean {
        filteredTypes = prefs.getLong(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0)
        when (IncidentTags.ExternalEventType.fromName(desiredEventType)) {
            IncidentTags.ExternalEventType.Branch -> {
                return filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_BRANCH_ITEMS.bit != 0L
            }
            IncidentTags.ExternalEventType.PullRequest -> {
                return filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_PR_ITEMS.bit != 0L
            }
            IncidentTags.ExternalEventType.Merge -> {
                return filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_MERGE_ITEMS.bit != 0L
            }
            IncidentTags.ExternalEventType.Build -> {
                return filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_BUILD_ITEMS.bit != 0L
            }
            IncidentTags.ExternalEventType.Deploy -> {
                return filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_DEPLOY_ITEMS.bit != 0L
            }

            IncidentTags.ExternalEventType.NONE -> {
                return true
            }
            else -> {}
        }
        return false
    }

    /**
     * Tests one chat bit. The robot flag wins when both arguments are true, and two false
     * arguments return false.
     */
    private fun isChatTypeShown(areAnyoneItemsOn: Boolean, areRobotItemsOn: Boolean): Boolean {
        filteredTypes = prefs.getLong(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0)
        if (areRobotItemsOn) {
            return filteredTypes and FilterItemType.FILTER_SHOW_CHAT_ROBOT_ITEMS.bit != 0L
        }
        else if (areAnyoneItemsOn) {
            return filteredTypes and FilterItemType.FILTER_SHOW_CHAT_ANYONE_ITEMS.bit != 0L
        }
        return false
    }

    /**
     * Returns the masked bit itself, either 0 or the item's power of two, rather than a boolean.
     * Example: with a mask of 147463 and FILTER_SHOW_ALERT_ALL_ITEMS it returns 4. The chat
     * on-call and unknown-alert items return 0.
     */
    private fun getFilterValue(type: FilterItemType): Long {
        filteredTypes = prefs.getLong(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0)
        return when (type) {
            FilterItemType.FILTER_SHOW_ACTION_ALL_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ACTION_ALL_ITEMS.bit
            }
            FilterItemType.FILTER_SHOW_CHAT_ALL_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_CHAT_ALL_ITEMS.bit
            }
            FilterItemType.FILTER_SHOW_ALERT_ALL_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ALERT_ALL_ITEMS.bit
            }
            FilterItemType.FILTER_SHOW_DELIVERY_INSIGHTS_ALL_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_DELIVERY_INSIGHTS_ALL_ITEMS.bit
            }

            FilterItemType.FILTER_SHOW_ACTION_ONCALL_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ACTION_ONCALL_ITEMS.bit
            }
            FilterItemType.FILTER_SHOW_ACTION_INCIDENT_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ACTION_INCIDENT_ITEMS.bit
            }
            FilterItemType.FILTER_SHOW_ACTION_ESCALATION_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ACTION_ESCALATION_ITEMS.bit
            }

            FilterItemType.FILTER_SHOW_CHAT_ANYONE_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_CHAT_ANYONE_ITEMS.bit
            }
            FilterItemType.FILTER_SHOW_CHAT_ROBOT_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_CHAT_ROBOT_ITEMS.bit
            }

            FilterItemType.FILTER_SHOW_ALERT_CRITICAL_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ALERT_CRITICAL_ITEMS.bit
            }
            FilterItemType.FILTER_SHOW_ALERT_WARNING_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ALERT_WARNING_ITEMS.bit
            }
            FilterItemType.FILTER_SHOW_ALERT_RECOVERY_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ALERT_RECOVERY_ITEMS.bit
            }
            FilterItemType.FILTER_SHOW_ALERT_INFO_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ALERT_INFO_ITEMS.bit
            }
            FilterItemType.FILTER_SHOW_THIRD_PARTY_MESSAGES_ALL_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_THIRD_PARTY_MESSAGES_ALL_ITEMS.bit
            }
            FilterItemType.FILTER_SHOW_STATUSPAGEIO_MESSAGES-> {
                filteredTypes and FilterItemType.FILTER_SHOW_STATUSPAGEIO_MESSAGES.bit
            }
            FilterItemType.FILTER_SHOW_ACTION_MAINT_MODE_SYSTEM_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ACTION_MAINT_MODE_SYSTEM_ITEMS.bit
            }
            FilterItemType.FILTER_SHOW_INSIGHTS_BRANCH_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_BRANCH_ITEMS.bit
            }
            FilterItemType.FILTER_SHOW_INSIGHTS_PR_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_PR_ITEMS.bit
            }
            FilterItemType.FILTER_SHOW_INSIGHTS_MERGE_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_MERGE_ITEMS.bit
            }
            FilterItemType.FILTER_SHOW_INSIGHTS_BUILD_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_BUILD_ITEMS.bit
            }
            FilterItemType.FILTER_SHOW_INSIGHTS_DEPLOY_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_DEPLOY_ITEMS.bit
            }
            else -> 0L
        }
    }

    /**
     * Public boolean counterpart of getFilterValue with the same cases; the chat on-call and
     * unknown-alert items give false. Each call re-reads preferences.
     */
    fun isShown(mFilterItemType: FilterItemType): Boolean {
        filteredTypes = prefs.getLong(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0)
        return when (mFilterItemType) {
            FilterItemType.FILTER_SHOW_ACTION_ALL_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ACTION_ALL_ITEMS.bit != 0L
            }
            FilterItemType.FILTER_SHOW_CHAT_ALL_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_CHAT_ALL_ITEMS.bit != 0L
            }
            FilterItemType.FILTER_SHOW_ALERT_ALL_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ALERT_ALL_ITEMS.bit != 0L
            }
            FilterItemType.FILTER_SHOW_DELIVERY_INSIGHTS_ALL_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_DELIVERY_INSIGHTS_ALL_ITEMS.bit != 0L
            }

            FilterItemType.FILTER_SHOW_ACTION_ONCALL_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ACTION_ONCALL_ITEMS.bit != 0L
            }
            FilterItemType.FILTER_SHOW_ACTION_INCIDENT_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ACTION_INCIDENT_ITEMS.bit != 0L
            }
            FilterItemType.FILTER_SHOW_ACTION_ESCALATION_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ACTION_ESCALATION_ITEMS.bit != 0L
            }

            FilterItemType.FILTER_SHOW_CHAT_ANYONE_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_CHAT_ANYONE_ITEMS.bit != 0L
            }
            FilterItemType.FILTER_SHOW_CHAT_ROBOT_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_CHAT_ROBOT_ITEMS.bit != 0L
            }

            FilterItemType.FILTER_SHOW_ALERT_CRITICAL_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ALERT_CRITICAL_ITEMS.bit != 0L
            }
            FilterItemType.FILTER_SHOW_ALERT_WARNING_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ALERT_WARNING_ITEMS.bit != 0L
            }
            FilterItemType.FILTER_SHOW_ALERT_RECOVERY_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ALERT_RECOVERY_ITEMS.bit != 0L
            }
            FilterItemType.FILTER_SHOW_ALERT_INFO_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ALERT_INFO_ITEMS.bit != 0L
            }
            FilterItemType.FILTER_SHOW_THIRD_PARTY_MESSAGES_ALL_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_THIRD_PARTY_MESSAGES_ALL_ITEMS.bit != 0L
            }
            FilterItemType.FILTER_SHOW_STATUSPAGEIO_MESSAGES-> {
                filteredTypes and FilterItemType.FILTER_SHOW_STATUSPAGEIO_MESSAGES.bit != 0L
            }
            FilterItemType.FILTER_SHOW_ACTION_MAINT_MODE_SYSTEM_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_ACTION_MAINT_MODE_SYSTEM_ITEMS.bit != 0L
            }
            FilterItemType.FILTER_SHOW_INSIGHTS_BRANCH_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_BRANCH_ITEMS.bit != 0L
            }
            FilterItemType.FILTER_SHOW_INSIGHTS_PR_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_PR_ITEMS.bit != 0L
            }
            FilterItemType.FILTER_SHOW_INSIGHTS_MERGE_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_MERGE_ITEMS.bit != 0L
            }
            FilterItemType.FILTER_SHOW_INSIGHTS_BUILD_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_BUILD_ITEMS.bit != 0L
            }
            FilterItemType.FILTER_SHOW_INSIGHTS_DEPLOY_ITEMS -> {
                filteredTypes and FilterItemType.FILTER_SHOW_INSIGHTS_DEPLOY_ITEMS.bit != 0L
            }
            else -> false
        }
    }

    /**
     * True when at least one of the five umbrella bits is clear. Example: 147463 gives false, and
     * after toggling the chat umbrella (147461) it gives true. Each getFilterValue call re-reads
     * preferences, so one call here can cost up to five reads.
     */
    fun isAnyFilterEnabled(): Boolean {
        return (getFilterValue(FilterItemType.FILTER_SHOW_ACTION_ALL_ITEMS) == 0L || getFilterValue(FilterItemType.FILTER_SHOW_CHAT_ALL_ITEMS) == 0L
                || getFilterValue(FilterItemType.FILTER_SHOW_THIRD_PARTY_MESSAGES_ALL_ITEMS) == 0L || getFilterValue(FilterItemType.FILTER_SHOW_ALERT_ALL_ITEMS) == 0L) || getFilterValue(FilterItemType.FILTER_SHOW_DELIVERY_INSIGHTS_ALL_ITEMS) == 0L
    }

    /**
     * Cached field, loaded by initMemberVariables and changed by setChatsOnlyFilterEnabled; it is
     * not re-read from preferences.
     */
    val isChatsOnlyFilterEnabled: Boolean
        get() = chatsOnly

    /**
     * Updates the field and stores it under chatsOnlyFilterKey plus the current suffix, so the
     * value belongs to the current company.
     */
    fun setChatsOnlyFilterEnabled(value: Boolean) {
        chatsOnly = value
        val prefsEditor = prefs.edit()
        prefsEditor.putBoolean(PreferenceKeys.chatsOnlyFilterKey() + prefsSuffix, chatsOnly)
        prefsEditor.apply()

        logger.debug("setChatsOnlyFilterEnabled: isMessageTypesFilterEnabled = " + chatsOnly)
    }

    /**
     * Same pattern as setChatsOnlyFilterEnabled, using deliveryInsightsOnlyFilterKey plus the
     * current suffix.
     */
    fun setDeliveryInsightsOnlyFilterEnabled(value: Boolean) {
        deliveryInsightsOnly = value
        val prefsEditor = prefs.edit()
        prefsEditor.putBoolean(PreferenceKeys.deliveryInsightsOnlyFilterKey() + prefsSuffix, deliveryInsightsOnly)
        prefsEditor.apply()

        logger.debug("setDeliveryInsightsOnlyFilterEnabled: isMessageTypesFilterEnabled = " + deliveryInsightsOnly)
    }

    /**
     * Writes only the preference; no field keeps this value. initMemberVariables uses the presence
     * of the key to tell a migrated mask from one that still needs migrating.
     */
    fun setIsFilterEnabled(enabled: Boolean) {
        val prefsEditor = prefs.edit()
        prefsEditor.putBoolean(PreferenceKeys.isFilterEnabledKey() + prefsSuffix, enabled)
        prefsEditor.apply()
        logger.debug("nonsensical setting! setIsFilterEnabled: isMessageTypesFilterEnabled = " + enabled)

    }
    /**
     * Changes the shared companion suffix, so this instance switches to the given company's keys
     * and reloads them through initMemberVariables. Because getInstance compares that suffix with
     * UserSession.companyId, a later getInstance call drops this instance when the two ids differ.
     */
    fun setCompanyId(prefsCompanyId : String) {
        // switch to the stored filter settings of the given company
        prefsSuffix = "-" + prefsCompanyId
        initMemberVariables()
    }

    // State exposure:
    fun isAllActionItemsShown(): Boolean {
        // Each isAll method re-reads the mask and tests one umbrella bit. getQueryTags uses them
        // to choose between one umbrella tag and per-item tags.
        filteredTypes = prefs.getLong(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0)
        return (filteredTypes and FilterItemType.FILTER_SHOW_ACTION_ALL_ITEMS.bit != 0L)
    }
    fun isAllChatItemsShown(): Boolean {
        filteredTypes = prefs.getLong(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0)
        return (filteredTypes and FilterItemType.FILTER_SHOW_CHAT_ALL_ITEMS.bit != 0L)
    }
    fun isAllAlertItemsShown(): Boolean {
        filteredTypes = prefs.getLong(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0)
        return (filteredTypes and FilterItemType.FILTER_SHOW_ALERT_ALL_ITEMS.bit != 0L)
    }
    fun isAllDeliveryInsightsShown(): Boolean {
        filteredTypes = prefs.getLong(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0)
        return (filteredTypes and FilterItemType.FILTER_SHOW_DELIVERY_INSIGHTS_ALL_ITEMS.bit != 0L)
    }
    fun isAllThirdPartyMessagesShown(): Boolean {
        filteredTypes = prefs.getLong(PreferenceKeys.filteredMessageTypesKey() + prefsSuffix, 0)
        return (filteredTypes and FilterItemType.FILTER_SHOW_THIRD_PARTY_MESSAGES_ALL_ITEMS.bit !=0L )
    }
    /**
     * Returns the cached field without reading preferences, so it shows the mask from the most
     * recent read or write by this instance.
     */
    fun getFilteredMessageTypes() : Long
    {
        return filteredTypes
    }


    /**
     * Each constant's stored bit is 1 shl its ordinal, so saved masks depend on declaration order:
     * inserting, removing or reordering constants would change what saved masks mean. There are 23
     * constants, ordinals 0 to 22.
     */
    enum class FilterItemType {
            FILTER_SHOW_ACTION_ALL_ITEMS, FILTER_SHOW_CHAT_ALL_ITEMS, FILTER_SHOW_ALERT_ALL_ITEMS, FILTER_SHOW_ACTION_ONCALL_ITEMS, FILTER_SHOW_ACTION_INCIDENT_ITEMS, FILTER_SHOW_ACTION_ESCALATION_ITEMS, FILTER_SHOW_CHAT_ONCALL_ITEMS, FILTER_SHOW_CHAT_ANYONE_ITEMS, FILTER_SHOW_CHAT_ROBOT_ITEMS, FILTER_SHOW_ALERT_CRITICAL_ITEMS, FILTER_SHOW_ALERT_WARNING_ITEMS, FILTER_SHOW_ALERT_RECOVERY_ITEMS, FILTER_SHOW_ALERT_INFO_ITEMS, FILTER_SHOW_ALERT_UNKNOWN_ITEMS, FILTER_SHOW_THIRD_PARTY_MESSAGES_ALL_ITEMS, FILTER_SHOW_STATUSPAGEIO_MESSAGES,
            FILTER_SHOW_ACTION_MAINT_MODE_SYSTEM_ITEMS,

            FILTER_SHOW_DELIVERY_INSIGHTS_ALL_ITEMS, FILTER_SHOW_INSIGHTS_BRANCH_ITEMS, FILTER_SHOW_INSIGHTS_PR_ITEMS, FILTER_SHOW_INSIGHTS_MERGE_ITEMS, FILTER_SHOW_INSIGHTS_BUILD_ITEMS, FILTER_SHOW_INSIGHTS_DEPLOY_ITEMS;



            /**
             * Example: FILTER_SHOW_ALERT_ALL_ITEMS has ordinal 2 and bit 4, and
             * FILTER_SHOW_INSIGHTS_DEPLOY_ITEMS has ordinal 22 and bit 4194304. The trailing
             * toLong has no effect because the shift already yields a Long.
             */
            val bit: Long
                get() = (1L shl ordinal).toLong()

        }

        /**
         * Tag names used to build the "&tag=" and "&tag2=" strings. An umbrella tag stands for a
         * whole group, and the others stand for single message types.
         */
        object TagCatalog {
            // Live Tags:
            val TagSystemMessage = "typesystemmessagenotify"        // system messages - superset of similarly named tags.
            val TagUserIncident = "typeincidentnotify"
            val TagMaintenance = "typemaintenancemodenotify"
            val TagOnCall = "typeoncallnotify"
            val TagEscalation = "typepagingnotify"
            val TagCHATGENERAL = "typechatnotify"                   // chat messages - superset of below general, robot, human chat tags
            val TagCHATREROUTE = "typechatreroutednotify"
            val TagCHATACKEXPIRED = "typechatackexpirednotify"
            val TagCHATNOPAGINGPOLICY = "typechatnopagingpolicynotify"
            val TagCHATROBOT = "typechatrobotnotify"
            val TagCHATMENTION = "typechathumannotify"
            val TagALERT = "typealertnotify"
            val TagCriticalAlert = "typecriticalalertnotify"        // superset of similarly named tags
            val TagWarningAlert = "typewarningalertnotify"
            val TagRecoveryAlert = "typerecoveryalertnotify"
            val TagInfoAlert = "typeinfoalertnotify"
            val TagDEVEVENT= "typedevtimelinemessage"               // superset of similarly named tags
            val TagDEVEVENTSOURCEGITHUB="typesourcegithub"
            val TagDEVEVENTSOURCEJENKINS="typesourcejenkins"
            val TagDEVEVENTSOURCEGENERIC="typesourcegeneric"
            val TagDEVEVENTSOURCECUSTOMS="typesourcecustom"

            val TagDEVEVENTBRANCH="typedeveventbranch"
            val TagDEVEVENTPULLREQUEST="typedeveventpullrequest"
            val TagDEVEVENTBUILD="typedeveventbuild"
            val TagDEVEVENTMERGE="typedeveventmerge"
            val TagDEVEVENTDEPLOY="typedeveventdeploy"
            val TagThirdParty = "typethirdpartymessagenotify"       // superset of similarly named tags
            val TagStatusPage = "statuspagemessagenotify"
            val TagStatusPageCompUpdate = "statuspagecomponentupdatemessagenotify"
            val TagStatusPageInc = "statuspageincdientmessagenotify"


             /**
              * A mutable ArrayList holding all 30 tag constants declared above, grouped as they
              * are declared.
              */
             val knownTags = ArrayList<String>(
                 listOf(
                     TagSystemMessage,

                     TagUserIncident,
                     TagMaintenance,
                     TagOnCall,
                     TagEscalation,


                     TagCHATGENERAL,
                     TagCHATREROUTE,
                     TagCHATACKEXPIRED,
                     TagCHATNOPAGINGPOLICY,
                     TagCHATROBOT,
                     TagCHATMENTION,

                     TagALERT,
                     TagCriticalAlert,
                     TagWarningAlert,
                     TagRecoveryAlert,
                     TagInfoAlert,

                     TagDEVEVENT,
                     TagDEVEVENTSOURCEGITHUB,
                     TagDEVEVENTSOURCEJENKINS,
                     TagDEVEVENTSOURCEGENERIC,
                     TagDEVEVENTSOURCECUSTOMS,


                     TagDEVEVENTBRANCH,
                     TagDEVEVENTPULLREQUEST,
                     TagDEVEVENTBUILD,
                     TagDEVEVENTMERGE,
                     TagDEVEVENTDEPLOY,

                     TagThirdParty,
                     TagStatusPage,
                     TagStatusPageCompUpdate,
                     TagStatusPageInc

             ))
        }
}
