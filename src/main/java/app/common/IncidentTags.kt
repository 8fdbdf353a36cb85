/*
 * Holds fixed strings, builders for tag query fragments, and enums parsed from loose server
 * strings. Each fromName lookup matches a case-insensitive prefix of the input against constant
 * names in declaration order. All of them except FeedItemType's fall back to a default.
 */
package app.common

object IncidentTags {
    val productUrl = "https://www.oncall.example/en_us/software/product.html"
    val passwordResetUrl = "https://portal.oncall.example/auth/reset"
    val fragmentNameKey = "com.quabero.androidclient.FRAGMENT_NAME_KEY"

    /**
     * For "42" this gives "*&tag=incident42"; the name is appended as is, without encoding.
     */
    fun incidentTag(IncidentName: String): String {
        return "*&tag=incident$IncidentName"
    }

    /**
     * Builds the same incident tag plus two tag2 filters, one for incident notify types and one
     * for stakeholder message notify types.
     */
    fun incidentNotifyTags(IncidentName: String): String {
        return "*&tag=incident${IncidentName}&tag2=typeincidentnotify&tag2=typestakeholdermessagenotify"
    }

    /**
     * The keys are copied and sorted, so the query is the same whatever the set order; {"b","a"}
     * gives "&tag2=routinga&tag2=routingb", and null or empty input gives "".
     */
    fun routingTagsQuery(routeKeys: HashSet<String>?): String {
        val values = routeKeys?.let { ArrayList(it) } ?: ArrayList()
        values.sort()

        var routingQuery = ""
        values.forEach { tag2 -> routingQuery += "&tag2=routing$tag2" }

        return routingQuery
    }

    enum class FeedItemType(private val viewIndex: Int) {
        CHAT(0),
        ALERT(1),
        ONCALL(2),
        INCIDENT(3),
        PAGE(4),
        SYSTEM_MESSAGE(5),
        CONTROL_CALL(6),
        STATUSPAGE_MESSAGE(7),
        STAKEHOLDER(8),
        PENDING(9),
        DEVENDPOINT_MESSAGE(10),
        UNKNOWN(11);

        companion object {
            /**
             * Returns null when nothing matches; "alert_v2" gives ALERT, because the first
             * constant whose name prefixes the input wins.
             */
            fun fromName(value: String?): FeedItemType? = value?.let {
                values().find { type -> it.startsWith(type.name, true) }
            }
        }
    }

    enum class AckState(private val title: String) {
        UNACKED("ACK"),
        ACKED("MORE"),
        RESOLVED("MORE"),
        NONE("");

        companion object {
            fun fromName(value: String?): AckState = value?.let {
                values().find { type -> it.startsWith(type.name, true) }
            } ?: NONE
        }
    }

    enum class AlertSeverity {
        RECOVERY,
        WARNING,
        UNKNOWN,
        CRITICAL,
        INFO,
        NONE;

        companion object {
            /**
             * For example, "critical_high" gives CRITICAL, while null or "error" gives NONE.
             */
            fun fromName(value: String?): AlertSeverity = value?.let {
                values().find { type -> it.startsWith(type.name, true) }
            } ?: NONE
        }
    }

    enum class ExternalEventType {
        PullRequest, Merge, Build, Branch, Deploy, NONE;

        companion object {
            /**
             * "deployment" gives Deploy, since names are compared ignoring case.
             */
            fun fromName(value: String?): ExternalEventType = value?.let {
                values().find { type -> it.startsWith(type.name, true) }
            } ?: NONE
        }
    }

    enum class LoginMethod(private val title: String) {
        USERNAME_PASSWORD("USERNAME_PASSWORD"),
        SSO("SSO"),
        GITHUB("GITHUB"),
        APPLE("APPLE"),
        PASSWORD_TOKEN("PASSWORD_TOKEN"),
    }

    enum class NotificationType(val jsonValue: String) {
        INCIDENT("INCIDENT_NOTIFY"),
        COMPONENT_UPDATE("COMPONENT_UPDATE_NOTIFY");

        companion object {
            /**
             * Both lookups default to INCIDENT; fromName matches constant names such as
             * "COMPONENT_UPDATE_x", while fromJsonValue matches jsonValue strings such as
             * "COMPONENT_UPDATE_NOTIFY".
             */
            fun fromName(value: String?): NotificationType = value?.let {
                values().find { type -> it.startsWith(type.name, true) }
            } ?: INCIDENT

            fun fromJsonValue(jsonValue: String?): NotificationType = jsonValue?.let {
                values().find { type -> it.startsWith(type.jsonValue, true) }
            } ?: INCIDENT
        }
    }
}
