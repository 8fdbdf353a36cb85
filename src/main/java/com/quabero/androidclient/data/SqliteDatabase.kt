/*
 * Declares what a SQLite-backed store must offer (readable and writable handles, running a
 * statement, closing and reporting its name) and holds the schema those stores are built from, as
 * plain strings. Tables supplies table names and ready-made FROM-clause join expressions.
 * ForeignKeys turns those names into REFERENCES fragments. The CreateStatements companion splices
 * both into CREATE TABLE statements and gathers them into two lists. Every value is built once,
 * when its companion object is first touched, and nothing here runs SQL itself.
 */
package com.quabero.androidclient.data

import app.timeline.mapper.SqlDatabase
import app.timeline.mapper.UnencryptedDatabase
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Class for managing a SqlDatabase
 */
internal interface SqliteDatabase {
    fun getReadableDatabase2(): SqlDatabase

    fun getWritableDatabase2(): SqlDatabase

    fun execute(sql: String)

    fun close()

    fun getDatabaseName(): String

    /**
     * Every statement, reference and join below is concatenated from these names. Renaming one
     * here renames it everywhere in the text, but a database already created under the old name
     * keeps it.
     */
    class Tables {
        companion object TableNames {
            /** Java callers reach the names through this one instance. */
            @JvmField
            val instance: TableNames = this
            val messages = "messages"
            val users = "users"
            val phoneNumbers = "phone_numbers"
            val emails = "emails"
            val groups = "groups"
            val policies = "policies"
            val steps = "steps"
            val groupsUsers = "groups_users"
            val companies = "companies"
            val entities = "entities"
            val onCallList = "on_call_list"
            val userConfigRoles = "user_config_roles"
            val activeMmInstances = "active_mm_instances"
            val activeMmInstanceTargets = "active_mm_instance_targets"
            val incidentsSupplementaryInfo = "incidents_supplementary_info"
            /**
             * Expands to "active_mm_instances join active_mm_instance_targets on
             * active_mm_instances.active_instance_id =
             * active_mm_instance_targets.active_instance_id". Because it is an inner join, an
             * instance with no target rows is left out of the result.
             */
            val activeMmJoin = "$activeMmInstances join $activeMmInstanceTargets on $activeMmInstances.active_instance_id = $activeMmInstanceTargets.active_instance_id"

            /**
             * A left outer join keeps every message, including those whose group_id is null or
             * matches no group. For those rows the groups columns come back null.
             */
            val messagesGroupsJoin = messages + " left outer join " + groups + " on " + messages + ".group_id = " + groups + ".group_id"
            /**
             * A membership row matches an on-call row only when both group_id and user_id agree.
             * Members with no on-call entry still appear, with null on_call_list columns.
             */
            val groupsUsersOnCallJoin = groupsUsers + " left outer join " + onCallList + " on " + groupsUsers + ".group_id = " + onCallList + ".group_id AND " + groupsUsers + ".user_id = " + onCallList + ".user_id"

            /**
             * The comma adds groups_users as a further joined table. The ON condition then keeps
             * only the rows where one membership row links that user to that group.
             */
            val usersGroupsJoin = "$users join $groups, $groupsUsers on ($groupsUsers.user_id = $users.user_id) AND ($groupsUsers.group_id = $groups.group_id)"
            /**
             * Inner joins on both sides mean a user with no groups_users row, or a membership
             * whose group is missing, produces no row.
             */
            val groupsUsersJoin = "$users inner join $groupsUsers on $groupsUsers.user_id = $users.user_id inner join $groups on $groupsUsers.group_id = $groups.group_id"
            /**
             * Each group joins its policies, then each policy's steps, then a second copy of
             * groups, aliased groups2, for the group a step points at. Callers must use the
             * groups2 prefix to read that second group's columns. Left joins keep policies that
             * have no steps, with null step and groups2 columns.
             */
            val policiesStepsJoin = groups + " inner join " + policies + " on " + policies + ".group_id = " + groups + ".group_id left join " + steps + " on " + policies + ".policy_id = " + steps + ".policy_id left join " + groups + " as groups2 on groups2.group_id = " + steps + ".group_id"
        }
    }

    /**
     * Each value is a clause meant to follow a column's type in a column definition. For example,
     * usersReference reads "REFERENCES users(user_id)".
     */
    interface ForeignKeys {
        companion object {
            val usersReference = "REFERENCES " + Tables.users + "(user_id)"
            val groupsReference = "REFERENCES " + Tables.groups + "(group_id)"
            val activeInstanceReference = "REFERENCES " + Tables.activeMmInstances + "(active_instance_id)"
        }
    }

    /**
     * The statements are built by string concatenation, so each one depends on the Tables and
     * ForeignKeys values above. Touching any member here also initializes Tables.
     */
    companion object CreateStatements {
        /** The statements and table names below, as callers name them. */
        val schema: CreateStatements
            get() = this

        /**
         * A single logger is shared by everything that reaches it through this companion. Its name
         * comes from UnencryptedDatabase, so its lines are logged under that class.
         */
        val logger: Logger = LoggerFactory.getLogger(UnencryptedDatabase::class.java)

        /**
         * The unique key (room_id, message_sequence, sub_sequence) with ON CONFLICT REPLACE means
         * an insert that repeats an existing triple deletes the old row and adds the new one,
         * which gets a new _id. In SQLite, NULLs in a unique key never equal each other, so a row
         * with a null sub_sequence never replaces another.
         */
        val messagesSql = ("CREATE TABLE " + Tables.messages
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "message TEXT COLLATE NOCASE NOT NULL, "
                + "servicetime INTEGER NOT NULL, "
                + "message_sequence INTEGER NOT NULL, "
                + "user_id TEXT COLLATE NOCASE " + ForeignKeys.usersReference + ", "
                + "room_id TEXT COLLATE NOCASE, "
                + "template_id TEXT COLLATE NOCASE, "
                + "annotation_count INTEGER, "
                + "call_id TEXT, "
                + "cc_name TEXT, "
                + "cc_initiator TEXT, "
                + "cc_dial_in TEXT, "
                + "cc_access_code TEXT, "
                + "cc_state TEXT, "
                + "cc_participant_count INTEGER, "
                + "cc_participant_user_joinleave_summary TEXT, "
                + "text TEXT COLLATE NOCASE, "
                + "is_robot INTEGER, "
                + "image_url TEXT, "

                + "chat_source_service TEXT, "
                + "chat_source_context TEXT, "
                + "chat_source_user TEXT, "

                + "is_updating INTEGER, "
                + "transaction_id TEXT, "
                + "sub_sequence INTEGER, "
                + "is_on_call  INTEGER, "
                + "on_call_state TEXT COLLATE NOCASE, "

                + "policy_name TEXT COLLATE NOCASE, "
                + "group_id TEXT COLLATE NOCASE " + ForeignKeys.groupsReference + ", "
                + "user TEXT COLLATE NOCASE, "
                + "entity_type TEXT COLLATE NOCASE, "
                + "host TEXT COLLATE NOCASE, "
                + "service TEXT COLLATE NOCASE, "
                + "current_phase TEXT COLLATE NOCASE, "
                + "incident_name TEXT COLLATE NOCASE, "
                + "entity_slug TEXT COLLATE NOCASE, "
                + "first_alert_uuid TEXT COLLATE NOCASE, "
                + "latest_alert_uuid TEXT COLLATE NOCASE, "
                + "alert_count INTEGER, "
                + "incident_annotation_count INTEGER, "
                + "incident_monitor_type TEXT COLLATE NOCASE, "
                + "incident_monitor_name TEXT COLLATE NOCASE, "
                + "teams_paged TEXT COLLATE NOCASE, "
                + "users_paged TEXT COLLATE NOCASE, "
                + "policies_paged TEXT COLLATE NOCASE, "
                + "snoozed_until INTEGER, "
                + "is_multi_responder INTEGER DEFAULT 0, "
                + "is_muted INTEGER DEFAULT 0, "
                + "multi_responder_acked_by TEXT COLLATE NOCASE, "
                + "multi_responder_acks_expected  INTEGER, "
                + "multi_responder_acks_received  INTEGER, "

                + "page_started INTEGER, "
                + "page_id TEXT COLLATE NOCASE, "
                + "page_tags TEXT COLLATE NOCASE, "
                + "page_attempt_number INTEGER, "
                + "page_cancellation INTEGER, "
                + "page_methods TEXT COLLATE NOCASE, "

                + "sp_message_type TEXT, "
                + "sp_id TEXT, "
                + "sp_name TEXT, "
                + "sp_status TEXT, "
                + "sp_message TEXT, "
                + "sp_updated_by TEXT, "
                + "sp_updated_at INTEGER, "
                + "sp_created_at INTEGER, "

                + "dev_provider TEXT, "
                + "dev_message_type TEXT, "
                + "dev_event_id TEXT, "
                + "dev_event_type TEXT, "
                + "dev_message_start TEXT, "
                + "dev_long_message TEXT, "
                + "dev_link_text TEXT, "
                + "dev_url TEXT, "
                + "dev_message_end TEXT, "
                + "dev_user TEXT, "
                + "dev_source TEXT, "
                + "dev_event_date TEXT, "
                + "dev_source_event_date TEXT, "

                + "github_create_at TEXT, "

                + "stake_recipients TEXT, "
                + "stake_title TEXT, "
                + "stake_author TEXT, "

                + "message_time INTEGER, "

                + "monitor_type TEXT COLLATE NOCASE, "
                + "vo_uuid TEXT COLLATE NOCASE, "
                + "vo_alert_type TEXT COLLATE NOCASE, "
                + "vo_alert_rcv_time TEXT COLLATE NOCASE, "
                + "vo_organization_id TEXT COLLATE NOCASE, "
                + "vo_display_alert_type TEXT COLLATE NOCASE, "
                + "vo_tags TEXT COLLATE NOCASE, "
                + "vo_incident_name TEXT COLLATE NOCASE, "
                + "vo_entity_slug TEXT COLLATE NOCASE, "
                + "alert_service_output TEXT, "
                + "alert_name_space TEXT, "
                + "alert_region TEXT, "
                + "alert_host TEXT, "
                + "alert_host_state TEXT, "
                + "alert_host_output TEXT, "
                + "alert_with_templates TEXT, "

                + "UNIQUE (room_id, message_sequence, sub_sequence) ON CONFLICT REPLACE);")

        /**
         * UNIQUE (user_id) has no conflict clause, so SQLite's default ABORT applies. A second
         * insert with the same user_id fails unless the statement names its own resolution. Under
         * NOCASE, "Abc" and "abc" count as the same id. An insert that omits version stores -1.
         */
        val usersSql = ("CREATE TABLE " + Tables.users
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_id TEXT COLLATE NOCASE NOT NULL, "
                + "first_name TEXT COLLATE NOCASE, "
                + "last_name TEXT COLLATE NOCASE, "
                + "engagement INTEGER, "
                + "status TEXT COLLATE NOCASE, "
                + "groups_list TEXT COLLATE NOCASE, "
                + "groups_id_list TEXT COLLATE NOCASE, "
                + "on_call_groups_list_id TEXT COLLATE NOCASE, "
                + "on_call_teams_list_name TEXT COLLATE NOCASE, "
                + "on_call_state TEXT COLLATE NOCASE, "
                + "is_verified INTEGER, "
                + "roles TEXT COLLATE NOCASE, "
                + "is_updating INTEGER, "
                + "version INTEGER DEFAULT -1, "
                + "UNIQUE (user_id));")

        /**
         * A repeated (user_id, phone_number, phone_number_label) replaces the earlier row. A null
         * label never equals another null, so two unlabelled copies of the same number can both be
         * stored.
         */
        val phoneNumbersSql = ("CREATE TABLE " + Tables.phoneNumbers
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_id TEXT COLLATE NOCASE NOT NULL " + ForeignKeys.usersReference + ", "
                + "phone_number_label TEXT COLLATE NOCASE, "
                + "phone_number TEXT COLLATE NOCASE NOT NULL, "
                + "UNIQUE (user_id, phone_number, phone_number_label) ON CONFLICT REPLACE);")

        val emailsSql = ("CREATE TABLE " + Tables.emails
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_id TEXT COLLATE NOCASE NOT NULL " + ForeignKeys.usersReference + ", "
                + "email_label TEXT COLLATE NOCASE, "
                + "email TEXT COLLATE NOCASE NOT NULL, "
                + "UNIQUE (user_id, email, email_label) ON CONFLICT REPLACE);")

        /**
         * version is NOT NULL with no default, so every insert must supply it. A duplicate
         * group_id aborts the insert, because no conflict clause is given.
         */
        val groupsSql = ("CREATE TABLE " + Tables.groups
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT COLLATE NOCASE NOT NULL, "
                + "group_id TEXT COLLATE NOCASE NOT NULL, "
                + "is_default INTEGER, "
                + "version INTEGER NOT NULL, "
                + "is_updating INTEGER, "
                + "UNIQUE (group_id));")

        /**
         * Unlike groups, a repeated policy_id replaces the existing row instead of failing. NOCASE
         * makes ids that differ only in letter case count as duplicates.
         */
        val policiesSql = ("CREATE TABLE " + Tables.policies
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "policy_name TEXT COLLATE NOCASE NOT NULL, "
                + "group_id TEXT COLLATE NOCASE NOT NULL, "
                + "policy_id TEXT COLLATE NOCASE NOT NULL, "
                + "is_default INTEGER, "
                + "UNIQUE (policy_id) ON CONFLICT REPLACE);")

        /**
         * There is no unique key, so inserting the same step_id again adds another row. Any insert
         * that leaves out one of the many NOT NULL text columns, or sets it to null, fails.
         */
        val stepsSql = ("CREATE TABLE " + Tables.steps
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "step_id TEXT COLLATE NOCASE NOT NULL, "
                + "step_number INTEGER, "
                + "timeout INTEGER, "
                + "policy_id TEXT COLLATE NOCASE NOT NULL, "
                + "kind TEXT COLLATE NOCASE NOT NULL, "
                + "group_id TEXT COLLATE NOCASE NOT NULL, "
                + "username TEXT COLLATE NOCASE NOT NULL, "
                + "firstName TEXT COLLATE NOCASE NOT NULL, "
                + "lastName TEXT COLLATE NOCASE NOT NULL, "
                + "version INTEGER, "
                + "org_slug TEXT COLLATE NOCASE NOT NULL, "
                + "team_slug TEXT COLLATE NOCASE NOT NULL, "
                + "label TEXT COLLATE NOCASE NOT NULL, "
                + "hook_id TEXT COLLATE NOCASE NOT NULL, "
                + "address TEXT COLLATE NOCASE NOT NULL, "
                + "target_policy_name TEXT COLLATE NOCASE NOT NULL, "
                + "target_team_name TEXT COLLATE NOCASE NOT NULL); ")

        /**
         * company_id is the replacement key, so a newer row for the same company overwrites the
         * older one. version must always be supplied.
         */
        val companiesSql = ("CREATE TABLE " + Tables.companies
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "company_name TEXT COLLATE NOCASE, "
                + "company_id TEXT COLLATE NOCASE NOT NULL, "
                + "version INTEGER NOT NULL, "
                + "is_updating INTEGER, "
                + "UNIQUE (company_id) ON CONFLICT REPLACE);")

        /**
         * A membership is keyed by the (group_id, user_id) pair. Re-inserting the same pair
         * replaces it, which is how version and is_updating get refreshed.
         */
        val groupsUsersSql = ("CREATE TABLE " + Tables.groupsUsers
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "version INTEGER, "
                + "is_updating INTEGER, "
                + "group_name TEXT COLLATE NOCASE, "
                + "group_id TEXT COLLATE NOCASE NOT NULL " + ForeignKeys.groupsReference + ", "
                + "user_id TEXT COLLATE NOCASE NOT NULL " + ForeignKeys.usersReference + ", "
                + "UNIQUE (group_id, user_id) ON CONFLICT REPLACE);")

        /**
         * Rows are keyed by incident_name with REPLACE, so a later insert for the same incident
         * overwrites the earlier one. Rows whose incident_name is null never conflict with each
         * other.
         */
        val entitiesSql = ("CREATE TABLE " + Tables.entities
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "is_updating INTEGER, "
                + "is_digest INTEGER, "
                + "action_timestamp INTEGER, "
                + "entity_id TEXT COLLATE NOCASE NOT NULL, "
                + "entity_slug TEXT COLLATE NOCASE, "
                + "host TEXT COLLATE NOCASE, "
                + "service TEXT COLLATE NOCASE, "
                + "last_uuid TEXT COLLATE NOCASE, "
                + "first_alert_uuid TEXT COLLATE NOCASE, "
                + "current_alert_phase TEXT COLLATE NOCASE, "
                + "ack_msg TEXT COLLATE NOCASE, "
                + "ack_user TEXT COLLATE NOCASE, "
                + "current_state TEXT COLLATE NOCASE, "
                + "state_start_time INTEGER, "
                + "alert_count INTEGER, "
                + "last_timestamp INTEGER, "
                + "info_url TEXT COLLATE NOCASE, "
                + "notification_type TEXT COLLATE NOCASE, "
                + "vo_alert_type TEXT COLLATE NOCASE, "
                + "incident_name TEXT COLLATE NOCASE, "
                + "incident_timestamp INTEGER, "
                + "incident_annotation_count INTEGER, "
                + "snoozed_until INTEGER, "
                + "ack_timestamp INTEGER, "
                + "resolved_at INTEGER, "
                + "monitor_type TEXT COLLATE NOCASE, "
                + "monitor_name TEXT COLLATE NOCASE, "
                + "team_slugs_paged TEXT COLLATE NOCASE, "
                + "team_names_paged TEXT COLLATE NOCASE, "
                + "users_paged TEXT COLLATE NOCASE, "
                + "policies_paged TEXT COLLATE NOCASE, "
                + "is_multi_responder INTEGER DEFAULT 0, "
                + "is_muted INTEGER DEFAULT 0, "
                + "multi_responder_acks_expected  INTEGER, "
                + "multi_responder_acks_received  INTEGER, "
                + "multi_responder_acked_by TEXT COLLATE NOCASE, "
                + "tags TEXT COLLATE NOCASE, "
                + "UNIQUE (incident_name) ON CONFLICT REPLACE);")

        /**
         * There is no unique key, so repeated inserts for the same user and group add rows rather
         * than update them. Every id and name column except state must be non-null.
         */
        val onCallListSql = ("CREATE TABLE " + Tables.onCallList
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "is_updating INTEGER, "
                + "action_timestamp INTEGER, "
                + "user_id TEXT COLLATE NOCASE NOT NULL, "
                + "state TEXT COLLATE NOCASE, "
                + "group_id TEXT COLLATE NOCASE NOT NULL, "
                + "team_name TEXT COLLATE NOCASE NOT NULL, "
                + "policy_name TEXT COLLATE NOCASE NOT NULL, "
                + "policy_slug TEXT COLLATE NOCASE NOT NULL );")

        /**
         * None of the columns is required or unique, so any insert succeeds and duplicate roles
         * can pile up.
         */
        val userConfigRolesSql = ("CREATE TABLE " + Tables.userConfigRoles
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_config_role_id INTEGER, "
                + "user_config_name TEXT, "
                + "user_config_slug TEXT );")

        /**
         * A repeated active_instance_id replaces the earlier row. Because REPLACE deletes the old
         * row first, target rows that reference it may be removed by the cascade below if foreign
         * keys are enforced on the connection.
         */
        val activeMmInstancesSql = ("CREATE TABLE " + Tables.activeMmInstances
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "active_instance_id TEXT, "
                + "active_instance_started_by TEXT, "
                + "active_instance_purpose TEXT, "
                + "active_instance_started_at INTEGER, "
                + "active_instance_is_global INTEGER, "
                + "UNIQUE (active_instance_id) ON CONFLICT REPLACE);")

        /**
         * The ON DELETE CASCADE clause means that, on a connection enforcing foreign keys,
         * deleting an active instance also deletes its target rows.
         */
        val activeMmInstanceTargetsSql = ("CREATE TABLE " + Tables.activeMmInstanceTargets
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "active_instance_target_type TEXT, "
                + "active_instance_target_names TEXT, "
                + "active_instance_id TEXT " + ForeignKeys.activeInstanceReference + " ON DELETE CASCADE);")

        /**
         * Both view flags default to 0, so an insert carrying only incident_id starts with both
         * unset. A later insert for the same incident replaces the row, resetting any flag it
         * omits back to 0.
         */
        val incidentsSupplementaryInfoSql = ("CREATE TABLE " + Tables.incidentsSupplementaryInfo
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "incident_id TEXT COLLATE NOCASE, "
                + "similar_incidents_viewed INTEGER DEFAULT 0, "
                + "similar_incidents_banner_viewed INTEGER DEFAULT 0, "
                + "UNIQUE (incident_id) ON CONFLICT REPLACE);")

        /**
         * The list is an anonymous ArrayList subclass filled in its init block, exposed through
         * the read-only List type. It holds only bare table names, never the join expressions, so
         * each entry can stand wherever SQL expects a single table name.
         */
        val allTableNames: List<String> = object : ArrayList<String>() {
            init {
                add(Tables.messages)
                add(Tables.groupsUsers)
                add(Tables.emails)
                add(Tables.phoneNumbers)
                add(Tables.groups)
                add(Tables.users)
                add(Tables.companies)
                add(Tables.groupsUsers)
                add(Tables.entities)
                add(Tables.onCallList)
                add(Tables.policies)
                add(Tables.steps)
                add(Tables.userConfigRoles)
                add(Tables.activeMmInstanceTargets)
                add(Tables.activeMmInstances)
                add(Tables.incidentsSupplementaryInfo)
            }
        }

        // CREATE TABLE statements in creation order
        val orderedTableNames: List<String> = object : ArrayList<String>() {
            init {
                // messages comes first even though it references users and groups, because SQLite
                // accepts a REFERENCES clause naming a table that does not exist yet.
                // active_mm_instances is placed ahead of active_mm_instance_targets, the table
                // whose cascade depends on it.
                add(messagesSql)
                add(usersSql)
                add(phoneNumbersSql)
                add(emailsSql)
                add(groupsSql)
                add(companiesSql)
                add(groupsUsersSql)
                add(entitiesSql)
                add(onCallListSql)
                add(policiesSql)
                add(stepsSql)
                add(userConfigRolesSql)
                add(activeMmInstancesSql)
                add(activeMmInstanceTargetsSql)
                add(incidentsSupplementaryInfoSql)
            }
        }

    }
}
