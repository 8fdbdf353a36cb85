/*
 * Reads and writes the app's local tables through one shared database handle, which onCreate sets
 * up from DatabaseManager. A read goes from uriMatcher's code to buildQuery, which picks the table
 * or join, the columns and the id filter; query then adds a default sort and the caller's
 * selection before fetching. Writes either upsert a whole array through insertOrUpdateBatch
 * (bulkInsert), upsert or replace one row (insert), or pass a selection straight to the database
 * (update, delete). applyBatch puts a batch of these single-row calls in one transaction, so
 * update and delete rethrow SQL errors to make the whole batch roll back.
 */
package com.quabero.androidclient.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.quabero.androidclient.data.DataContract.ActiveMaintenanceModeInstanceTargetsColumns;
import com.quabero.androidclient.data.DataContract.ActiveMaintenanceModeInstancesColumns;
import com.quabero.androidclient.data.DataContract.CompaniesColumns;
import com.quabero.androidclient.data.DataContract.GroupsColumns;
import com.quabero.androidclient.data.DataContract.IncidentSupplementaryInfoColumns;
import com.quabero.androidclient.data.DataContract.StepsColumns;
import com.quabero.androidclient.data.DataContract.UserConfigTable;
import com.quabero.androidclient.data.DataContract.UsersTable;

import app.timeline.mapper.DatabaseManager;
import app.timeline.mapper.SqlDatabase;
import app.timeline.mapper.SqlStatement;
import app.settings.FilterPrefs;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Content provider over the app's SQLite tables under the authority
 * com.quabero.androidclient.data. Every URI is resolved through uriMatcher, and each operation
 * throws UnsupportedOperationException for a path it does not handle. Writes notify the affected
 * URI so cursors from query() refresh, except where noted.
 */
public class QuabeRoProvider extends ContentProvider {
    /**
     * Used only by query's error path; the other methods print stack traces instead.
     */
    private static Logger logger = LoggerFactory.getLogger(QuabeRoProvider.class);

    /**
     * Built during static initialisation, before the codes below in text order; this works because
     * the codes are compile-time constants that are inlined into buildUriMatcher.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();

    /**
     * Codes returned by uriMatcher.match and switched on by every operation. An unmatched URI
     * gives UriMatcher.NO_MATCH, which reaches each switch's default branch and throws.
     */
    private static final int USERS = 100;
    private static final int USER_ID = 101;
    private static final int USER_PHONE_NUMBERS = 102;
    private static final int USER_PHONE_NUMBER_ID = 103;
    private static final int USER_GROUPS = 104;
    private static final int USER_TEAMMATES = 105;
    /**
     * Sits outside the 100 block but belongs to the users family; it routes the bare "usersgroups"
     * path to the users-groups join.
     */
    private static final int USER_GROUP_JOIN = 1200;

    private static final int PHONENUMBERS = 110;
    private static final int PHONENUMBERS_ID = 111;

    private static final int EMAILS = 120;
    private static final int EMAILS_ID = 121;

    private static final int MESSAGES = 200;
    private static final int DISTINCT_MESSAGES = 201;
    private static final int MESSAGES_ROOM = 202;

    private static final int GROUPS = 300;
    private static final int GROUP_ID = 301;
    /**
     * GROUP_VERSION and COMPANY_VERSION are registered in the matcher, but no switch in this class
     * has a case for them, so every operation on those paths throws UnsupportedOperationException.
     */
    private static final int GROUP_VERSION = 302;
    private static final int GROUP_USERS = 304;
    private static final int GROUP_STEPS = 305;
    private static final int GROUPS_USERS = 310;

    private static final int COMPANIES= 400;
    private static final int COMPANY_ID = 401;
    private static final int COMPANY_VERSION = 402;
    
    private static final int ENTITIES= 700;
    private static final int ENTITY_ID= 701;

    private static final int ONCALLLIST = 800;
    private static final int ONCALL_USER_ID = 801;
    private static final int ONCALL_GROUPS = 802;

    private static final int POLICIES = 1100;
    private static final int POLICIES_UNIQUE_ID = 1101;

    private static final int STEPS = 1300;
    private static final int STEPS_UNIQUE_ID = 1301;

    /**
     * The 14xx codes work with query, insert and delete only; bulkInsert and update throw for
     * them. query has no case for ACTIVE_MM_INSTANCE_TARGETS, and delete and insert have none for
     * INCIDENTS_SUPP_INFO_ID.
     */
    private static final int USER_CONFIG_ROLES = 1400;
    private static final int ACTIVE_MM_INSTANCES = 1401;
    private static final int ACTIVE_MM_INSTANCE_TARGETS = 1402;
    private static final int INCIDENTS_SUPP_INFO = 1403;
    private static final int INCIDENTS_SUPP_INFO_ID = 1404;


    /**
     * Maps a matched code to a QueryBuilder that has its table or join, any extra columns, and an
     * id filter taken from the URI. query is the only caller; it adds the caller's own selection
     * and the sort afterwards. Codes with no case here fall to the default branch and throw.
     */
    private QueryBuilder buildQuery(Uri uri, int match) {
        final QueryBuilder builder = new QueryBuilder();
        
        switch (match) {
            case USERS: {
                return builder.from(SqliteDatabase.Tables.instance.getUsers());
            }
            case USER_TEAMMATES: {
                final String userId = UsersTable.getIdFromUri(uri);
                return builder.from(SqliteDatabase.Tables.instance.getUsers()).where(
                        "user_id=?", userId);
            }
            case USER_ID: {
                final String userId = UsersTable.getIdFromUri(uri);
                return builder.from(SqliteDatabase.Tables.instance.getUsers()).where(
                        "user_id=?", userId);
            }
            case USER_PHONE_NUMBERS: {
                final String userId = UsersTable.getIdFromUri(uri);
                return builder.from(SqliteDatabase.Tables.instance.getPhoneNumbers()).where(
                        "user_id=?", userId);
            }
            case USER_GROUPS: {
                final String userId = UsersTable.getIdFromUri(uri);
                // Qualifies user_id with the users table name because the join brings in more than
                // one table, and a bare user_id could be ambiguous to SQLite.
                final SqliteDatabase.Tables.TableNames tables = SqliteDatabase.Tables.instance;
                return builder.from(tables.getUsersGroupsJoin()).where(
                        tables.getUsers() + ".user_id=?",
                        userId);
            }
            case USER_GROUP_JOIN: {
                return builder.from(SqliteDatabase.Tables.instance.getUsersGroupsJoin());
            }
            case USER_PHONE_NUMBER_ID: {
                final String userId = UsersTable.getIdFromUri(uri);
                return builder.from(SqliteDatabase.Tables.instance.getEmails()).where(
                        "user_id=?", userId);
        	}
            // Returns every message column plus the group name from the messages-groups join,
            // limited to the room id in the URI. Sorting is added by query.
            case MESSAGES_ROOM: {
                SqliteDatabase.Tables.TableNames tables = SqliteDatabase.Tables.instance;
                builder.column("*", tables.getMessages());
                builder.column("name", tables.getGroups());
                builder.where("room_id=?",
                        DataContract.MessagesColumns.getMessageIdFromUri(uri));
                return builder.from(tables.getMessagesGroupsJoin());
            }
            case MESSAGES: {
                SqliteDatabase.Tables.TableNames tables = SqliteDatabase.Tables.instance;
                builder.column("*", tables.getMessages());
                builder.column("name", tables.getGroups());
                return builder.from(tables.getMessagesGroupsJoin());
            }
            // Selects DISTINCT over the whole messages table with no filter, for both paths that
            // map to this code.
            case DISTINCT_MESSAGES: {
                builder.distinct();
                return builder.from(SqliteDatabase.Tables.instance.getMessages());
            }
            case GROUPS: {
                return builder.from(SqliteDatabase.Tables.instance.getGroups());
            }
            case GROUPS_USERS:{
                return builder.from(SqliteDatabase.Tables.instance.getGroupsUsers());
            }
            case GROUP_ID: {
                final String groupId = DataContract.GroupsColumns.getIdFromUri(uri);
                return builder.from(SqliteDatabase.Tables.instance.getGroups()).where(
                        "group_id=?", groupId);
            }
            case ENTITY_ID: {
                // The URI's id segment is compared with incident_name, not with a numeric row id.
                final String messageId = DataContract.EntitiesColumns.getIdFromUri(uri);
                return builder.from(SqliteDatabase.Tables.instance.getEntities()).where(
                        "incident_name=?", messageId);
            }
            case ENTITIES: {
                return builder.from(SqliteDatabase.Tables.instance.getEntities());
            }
            case GROUP_USERS: {
                // Lists columns one by one instead of "*", so each result column comes from one
                // named table. _id is taken from the membership table, and the group filter is
                // qualified with the groups table name.
                final String groupId = DataContract.GroupsColumns.getIdFromUri(uri);
                final SqliteDatabase.Tables.TableNames tables = SqliteDatabase.Tables.instance;
                return builder.from(tables.getGroupsUsersJoin())
                        .column("_id", tables.getGroupsUsers())
                        .column("user_id", tables.getUsers())
                        .column("first_name", tables.getUsers())
                        .column("last_name", tables.getUsers())
                        .column("engagement", tables.getUsers())
                        .column("groups_list", tables.getUsers())
                        .column("groups_id_list", tables.getUsers())
                        .column("roles", tables.getUsers())
                        .column("on_call_state", tables.getUsers())
                        .column("on_call_groups_list_id", tables.getUsers())
                        .column("on_call_teams_list_name",tables.getUsers())
                        .where(tables.getGroups() + ".group_id=?", groupId);
            }
            case GROUP_STEPS: {
                // Joins policies, steps and groups into one row per step. Most columns come from
                // steps; policy_id and policy_name come from the policies table, and group_id
                // comes from groups.
                SqliteDatabase.Tables.TableNames tables = SqliteDatabase.Tables.instance;
                builder.column("kind", tables.getSteps());
                builder.column("step_id", tables.getSteps());
                builder.column("step_number", tables.getSteps());
                builder.column("policy_id", tables.getPolicies());
                builder.column("group_id", tables.getGroups());
                builder.column("username", tables.getSteps());
                builder.column("firstName", tables.getSteps());
                builder.column("lastName", tables.getSteps());
                builder.column("version",tables.getSteps());
                builder.column("org_slug", tables.getSteps());
                builder.column("team_slug", tables.getSteps());
                builder.column("label", tables.getSteps());
                builder.column("hook_id",tables.getSteps());
                builder.column("address", tables.getSteps());
                builder.column("target_policy_name", tables.getSteps());
                builder.column("target_team_name", tables.getSteps());
                builder.column("policy_name", tables.getPolicies());
                builder.column("timeout", tables.getSteps());
                // The join uses the groups table twice, as groups and groups2, so each NAME column
                // gets its own alias to keep the two apart in the cursor.
                builder.alias("TEAMNAME", "groups.NAME");
                builder.alias("GROUPNAME", "groups2.NAME");
                return builder.from(tables.getPoliciesStepsJoin());
            }
            case PHONENUMBERS: {
                // PHONENUMBERS_ID and EMAILS_ID read the same tables as their list codes and apply
                // no id filter here, so any filtering has to come from the caller's selection.
                return builder.from(SqliteDatabase.Tables.instance.getPhoneNumbers());
            }
            case PHONENUMBERS_ID: {
                return builder.from(SqliteDatabase.Tables.instance.getPhoneNumbers());
            }
            case EMAILS: {
                return builder.from(SqliteDatabase.Tables.instance.getEmails());
            }
            case EMAILS_ID: {
                return builder.from(SqliteDatabase.Tables.instance.getEmails());
            }
            case COMPANIES: {
                return builder.from(SqliteDatabase.Tables.instance.getCompanies());
            }
            case COMPANY_ID: {
                final String companyId = CompaniesColumns.getIdFromUri(uri);
                return builder.from(SqliteDatabase.Tables.instance.getCompanies()).where(
                        "company_id=?", companyId);
            }
            case ONCALLLIST:
                return builder.from(SqliteDatabase.Tables.instance.getOnCallList());
            // The id segment after "oncalllist/user/" becomes the user_id filter.
            case ONCALL_USER_ID:
                String oncall_user_id = DataContract.OnCallListColumns.getIdFromUri(uri);
                return builder.from(SqliteDatabase.Tables.instance.getOnCallList()).where("user_id=?",oncall_user_id);
            case ONCALL_GROUPS:
                // Filters by the username currently held in FilterPrefs, not by anything in the
                // URI, and adds each membership's on-call state from the join.
                SqliteDatabase.Tables.TableNames tables = SqliteDatabase.Tables.instance;
                builder.column("*",tables.getGroupsUsers());
                builder.column("state",tables.getOnCallList());
                builder.where(tables.getGroupsUsers() + ".user_id=?", FilterPrefs.INSTANCE.getUsername());
                return builder.from(tables.getGroupsUsersOnCallJoin());
            case POLICIES: {
                return builder.from(SqliteDatabase.Tables.instance.getPolicies());
            }
            case STEPS: {
                return builder.from(SqliteDatabase.Tables.instance.getSteps());
            }
            case USER_CONFIG_ROLES:
                return builder.from(SqliteDatabase.Tables.instance.getUserConfigRoles());
            case ACTIVE_MM_INSTANCES:
                // Reads from a join, while insert and delete for this code use the plain instances
                // table.
                return builder.from(SqliteDatabase.Tables.instance.getActiveMmJoin());
            case INCIDENTS_SUPP_INFO:
                return builder.from(SqliteDatabase.Tables.instance.getIncidentsSupplementaryInfo());
            case INCIDENTS_SUPP_INFO_ID:
                String incident_id = DataContract.IncidentSupplementaryInfoColumns.getIdFromUri(uri);
                return builder.from(SqliteDatabase.Tables.instance.getIncidentsSupplementaryInfo()).where("incident_id=?", incident_id);
            // Also reached by every registered code that has no case above, for example the
            // version, policy-id, step-id and maintenance-target paths.
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /**
     * Builds the path table for uriMatcher. A "*" matches exactly one segment of any text, and
     * literal segments must match exactly. For example, "users/abc" gives USER_ID,
     * "users/abc/groups" gives USER_GROUPS, and "users/abc/x" matches nothing.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.quabero.androidclient.data";

        uriMatcher.addURI(authority, "messages", MESSAGES);
        uriMatcher.addURI(authority, "distinct/messages", DISTINCT_MESSAGES);
        uriMatcher.addURI(authority, "messages/room/*", MESSAGES_ROOM);
        // Maps to the same code as "distinct/messages", so both return the same unfiltered
        // distinct read.
        uriMatcher.addURI(authority, "messages/alerts/*/details", DISTINCT_MESSAGES);
        uriMatcher.addURI(authority, "users", USERS);
        uriMatcher.addURI(authority, "users/*", USER_ID);
        uriMatcher.addURI(authority, "users/*/phone_numbers", USER_PHONE_NUMBERS);
        // The emails path reuses the USER_PHONE_NUMBER_ID code; buildQuery resolves that code to
        // the emails table.
        uriMatcher.addURI(authority, "users/*/emails", USER_PHONE_NUMBER_ID);
        uriMatcher.addURI(authority, "users/*/groups", USER_GROUPS);
        uriMatcher.addURI(authority, "usersgroups",USER_GROUP_JOIN);
        uriMatcher.addURI(authority, "groupssteps",GROUP_STEPS);
        uriMatcher.addURI(authority, "users/*/teammates", USER_TEAMMATES);
        uriMatcher.addURI(authority, "phonenmbers", PHONENUMBERS);
        uriMatcher.addURI(authority, "phonenmbers/*", PHONENUMBERS_ID);
        uriMatcher.addURI(authority, "emails", EMAILS);
        uriMatcher.addURI(authority, "emails/*", EMAILS_ID);
        uriMatcher.addURI(authority, "groups", GROUPS);
        uriMatcher.addURI(authority, "groups/*", GROUP_ID);
        uriMatcher.addURI(authority, "groups/*/version/*", GROUP_VERSION);
        uriMatcher.addURI(authority, "groups/*/users", GROUP_USERS);
        uriMatcher.addURI(authority, "groupsusers", GROUPS_USERS);
        uriMatcher.addURI(authority, "companies", COMPANIES);
        uriMatcher.addURI(authority, "companies/*", COMPANY_ID);
        uriMatcher.addURI(authority, "companies/*/version/*", COMPANY_VERSION);
        uriMatcher.addURI(authority, "entities", ENTITIES);
        uriMatcher.addURI(authority, "entities/*", ENTITY_ID);
        uriMatcher.addURI(authority, "oncalllist", ONCALLLIST);
        uriMatcher.addURI(authority, "oncalllist/user/*", ONCALL_USER_ID);
        uriMatcher.addURI(authority, "oncalllist/groups/user", ONCALL_GROUPS);
        uriMatcher.addURI(authority, "policies", POLICIES);
        uriMatcher.addURI(authority, "policies/*", POLICIES_UNIQUE_ID);
        uriMatcher.addURI(authority, "steps", STEPS);
        uriMatcher.addURI(authority, "steps/*", STEPS_UNIQUE_ID);
        uriMatcher.addURI(authority, "userconfigroles", USER_CONFIG_ROLES);
        uriMatcher.addURI(authority, "activemaintenancemodeinstances", ACTIVE_MM_INSTANCES);
        uriMatcher.addURI(authority, "activemaintenancemodeinstancetargets", ACTIVE_MM_INSTANCE_TARGETS);
        uriMatcher.addURI(authority, "incidentssuplementaryinfo", INCIDENTS_SUPP_INFO);
        uriMatcher.addURI(authority, "incidentssuplementaryinfo/*", INCIDENTS_SUPP_INFO_ID);

        return uriMatcher;
    }

    @Override
    public boolean onCreate() {
        // Sets up the shared DatabaseManager with the provider's context. Every other method gets
        // its database handle from it, and Android calls onCreate before any other provider
        // method.
        DatabaseManager.INSTANCE.init(getContext());
        // Returning true tells Android that the provider loaded.
        return true;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Opens the transaction on the same shared handle that insert, update and delete later
        // use, so their writes join it.
        final SqlDatabase db = DatabaseManager.INSTANCE.readableDatabase();
        db.beginTransaction();
        try {
            // The base class applies the operations in order by calling this provider's insert,
            // update and delete. If one of them throws, setTransactionSuccessful is skipped and
            // endTransaction rolls back all of the batch's writes.
            final ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Case-insensitive membership test used to tell key columns from the others; element must not
     * be null, because compareToIgnoreCase is called on it.
     */
    private boolean contains(String[] array, String element) {
        for (String ele : array) {
            if (element.compareToIgnoreCase(ele) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a comma-separated list of len "?" markers for an IN clause; for example, len 3 gives
     * "?,?,?".
     */
    public static String placeholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            // The capacity is exact: one "?" plus len-1 ",?" pairs is 2*len-1 characters, which is
            // 5 for len 3.
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * Upserts every row in one transaction: an INSERT OR IGNORE adds rows that are new, then an
     * UPDATE keyed on keyFields rewrites the other columns of rows that already existed. It
     * returns the number of rows given, or 0 if anything throws. Each key field has to be one of
     * the columns, so that its slot in updateKeyFieldsIndexes gets filled.
     */
    private int insertOrUpdateBatch(Uri uri, ContentValues[] contentValues,
            String tableName, String[] keyFields) {


        try {
            // We assume the cols in the in each contentValue, determines the db cols.
            final int numberOfColumns = contentValues[0].keySet().size();

            // The columns come from the first row only. A later row that lacks one of them binds
            // NULL there, because ContentValues.get returns null for an absent key; keys that
            // appear only in later rows are ignored.
            String[] columns = new String[numberOfColumns];
            contentValues[0].keySet().toArray(columns);

            // Both arrays are sorted so that key columns show up in columns in the same relative
            // order as in keyFields; the WHERE loop below relies on this to pair each key with its
            // parameter number. keyFields is sorted in place, but bulkInsert passes a fresh array
            // on every call.
            Arrays.sort(columns);
            Arrays.sort(keyFields);

            // The transaction starts only after the columns are read. An empty array therefore
            // fails at contentValues[0], before this point, and returns 0 with no notification.
            SqlDatabase db = DatabaseManager.INSTANCE.readableDatabase();
            db.beginTransaction();
            String sqlInsert;
            String sqlUpdate = "";
            int[] updateKeyFieldsIndexes;
            int currentColIndex = 1;
            int updateKeyFieldsIndex = 0;
            boolean atLeastOneUpdatableField = false;

            try {

                // OR IGNORE skips a row that collides with an existing unique or primary key
                // instead of failing the whole batch; the later UPDATE then refreshes that row.
                StringBuilder insertQuery  = new StringBuilder("INSERT OR IGNORE INTO " + tableName + " (");
                StringBuilder insertBodyBegin = new StringBuilder(") VALUES(");
                StringBuilder insertBodyEnd;

                StringBuilder updateQuery = new StringBuilder("UPDATE " + tableName + " SET ");
                StringBuilder updateWhereStmt;

                // Determine insertion.
                updateKeyFieldsIndexes = new  int[keyFields.length];

                // Numbers each column by its position, and both statements use these numbered
                // parameters. For example, with columns [group_id, role, user_id] and keys
                // [group_id, user_id], the insert gets "(group_id,role,user_id) VALUES(?1, ?2,
                // ?3)" and the update gets "SET role=?2"; key positions 1 and 3 are stored for the
                // WHERE clause.
                for (int i = 0; i < numberOfColumns; i++) {
                    String column = columns[i];
                    insertQuery.append(currentColIndex == 1 ? column : "," + column);
                    insertBodyBegin.append(currentColIndex == 1 ? "?" + currentColIndex : ", ?" + currentColIndex);
                    if (contains(keyFields, column)) {
                        updateKeyFieldsIndexes[updateKeyFieldsIndex++] = currentColIndex;
                    } else {
                        updateQuery.append(atLeastOneUpdatableField ?
                                            ", " + column + "=?" + currentColIndex
                                            : column + "=?" + currentColIndex);
                        atLeastOneUpdatableField = true;
                    }
                    currentColIndex++;
                }

                insertBodyEnd = insertBodyBegin;
                sqlInsert = insertQuery.toString() + insertBodyEnd.toString() + ");";

                // Determine update.
                updateWhereStmt = new StringBuilder("");

                // Joins the keys with "and" and reuses the key columns' numbers; the example above
                // gives "WHERE group_id=?1 and user_id=?3".
                int keyAtIndex = 0;
                for (String keyField : keyFields) {
                    if (keyAtIndex > 0) {
                        updateWhereStmt.append(" and " + keyField + "=?" + updateKeyFieldsIndexes[keyAtIndex]);
                    } else {
                        updateWhereStmt.append(keyField + "=?" + updateKeyFieldsIndexes[keyAtIndex]);
                    }
                    keyAtIndex++;
                }

                sqlUpdate =  updateQuery.toString() + " WHERE " + updateWhereStmt.toString() + ";";

                // Each statement is compiled once and reused for every row; only the bindings
                // change from row to row.
                SqlStatement compiledInsertStatement = db.compileStatement(sqlInsert);
                SqlStatement compiledUpdateStatement = null;

                // The update is only needed when there are columns besides the key fields.
                boolean usePrecompiledStatements = !Arrays.equals(columns, keyFields);
                if (usePrecompiledStatements) {
                   compiledUpdateStatement  = db.compileStatement(sqlUpdate);
                }

                // These two objects are used only for their classes in the type checks below.
                Boolean booleanObj = true;
                Integer integerObj = 0;

                for(ContentValues contentValue : contentValues) {
                    // The statements are reused, so their bindings are cleared before each row's
                    // values are bound.
                    compiledInsertStatement.clearBindings();
                    if (usePrecompiledStatements) {
                        compiledUpdateStatement.clearBindings();
                    }

                    int currentIndex = 1;
                    // Binds each column at the same index in both statements, so ?n means the same
                    // value in the INSERT and in the UPDATE.
                    for (int i = 0; i < numberOfColumns; i++) {
                        String col = columns[i];
                        Object colValue = contentValue.get(col);
                        if (colValue == null) {
                            compiledInsertStatement.bindNull(currentIndex);
                            if (usePrecompiledStatements) {
                                compiledUpdateStatement.bindNull(currentIndex);
                            }
                        } else if(colValue.getClass() == booleanObj.getClass()) {
                            boolean colValueBool = contentValue.getAsBoolean(col);
                            compiledInsertStatement.bindLong(currentIndex, (colValueBool) ? 1 : 0);
                            if (usePrecompiledStatements) {
                                compiledUpdateStatement.bindLong(currentIndex, (colValueBool) ? 1 : 0);
                            }
                        } else if (colValue.getClass() == integerObj.getClass()){
                            String colValueString = contentValue.getAsString(col);
                            compiledInsertStatement.bindString(currentIndex, colValueString);
                            if (usePrecompiledStatements) {
                                compiledUpdateStatement.bindString(currentIndex, colValueString);
                            }
                        } else {
                            String colValueString = contentValue.getAsString(col);
                            compiledInsertStatement.bindString(currentIndex, colValueString);
                            if (usePrecompiledStatements) {
                                compiledUpdateStatement.bindString(currentIndex, colValueString);
                            }
                        }
                        currentIndex++;
                    }

                    // The insert runs before the update on purpose. A new row is inserted, and
                    // then the update writes the same values onto it again. An existing row is
                    // skipped by the insert, and then the update replaces its non-key columns.
                    compiledInsertStatement.execute();

                    if (usePrecompiledStatements) {
                        compiledUpdateStatement.execute();
                    }
                }
                db.setTransactionSuccessful();

                // The return value counts rows supplied, not rows actually inserted or changed.
                return contentValues.length;
            } finally {
                // The transaction ends whether or not it succeeded, rolling back if
                // setTransactionSuccessful was not reached. Observers of uri are notified even
                // after a failure.
                db.endTransaction();
                final Context context = getContext();
                context.getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }


    /**
     * Chooses a table and the key columns that identify a row in it, then hands the array to
     * insertOrUpdateBatch. Only the list codes below are accepted; id and join paths throw.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        
    	String tableName = null;
    	String[] keys = null;

    	if (values == null) {
            throw new IllegalArgumentException("No content given to update");
        }

        // An empty array returns at once, because insertOrUpdateBatch reads the columns from
        // element 0.
        if (values.length <= 0) {
            return 0;
        }

        switch (uriMatcher.match(uri)) {
            case USERS: {
            	 tableName = SqliteDatabase.Tables.instance.getUsers();
            	 keys = new String[] {"user_id"};
                 return insertOrUpdateBatch(uri, values, tableName, keys);
            }
            case MESSAGES: {
                 tableName = SqliteDatabase.Tables.instance.getMessages();
                 // Messages are identified by a three-part key, so two rows with the same room and
                 // sequence but a different sub_sequence are kept as separate rows.
                 keys = new String[] {"room_id","message_sequence","sub_sequence"};
                 return insertOrUpdateBatch(uri, values, tableName, keys);
            }
            case GROUPS: {
                tableName = SqliteDatabase.Tables.instance.getGroups();
                keys = new String[] {"group_id"};
                return insertOrUpdateBatch(uri, values, tableName, keys);
            }
            case GROUPS_USERS: {
                tableName = SqliteDatabase.Tables.instance.getGroupsUsers();
                keys = new String[] {"group_id", "user_id"};
                return insertOrUpdateBatch(uri, values, tableName, keys);
            }
            case COMPANIES: {
                tableName = SqliteDatabase.Tables.instance.getCompanies();
                keys = new String[] {"company_id"};
                return insertOrUpdateBatch(uri, values, tableName, keys);
            }
            case PHONENUMBERS: {
                tableName = SqliteDatabase.Tables.instance.getPhoneNumbers();
                keys = new String[] {"user_id", "phone_number", "phone_number_label"};
                return insertOrUpdateBatch(uri, values, tableName, keys);
            }
            case EMAILS: {
                tableName = SqliteDatabase.Tables.instance.getEmails();
                keys = new String[] {"user_id", "email", "email_label"};
                return insertOrUpdateBatch(uri, values, tableName, keys);
            }
            case ENTITIES : {
                tableName = SqliteDatabase.Tables.instance.getEntities();
                keys = new String[] {"incident_name"};
                return insertOrUpdateBatch(uri, values, tableName, keys);
            }
            case ONCALLLIST: {
                tableName = SqliteDatabase.Tables.instance.getOnCallList();
                // An on-call entry is unique only across all four of these columns, so one user
                // can have several entries across groups, teams and policies.
                keys = new String[] {"group_id", "team_name", "user_id", "policy_slug"};
                return insertOrUpdateBatch(uri, values, tableName, keys);
            }
            case POLICIES: {
                tableName = SqliteDatabase.Tables.instance.getPolicies();
                keys = new String[] {"policy_id"};
                return insertOrUpdateBatch(uri, values, tableName, keys);
            }
            case STEPS: {
                tableName = SqliteDatabase.Tables.instance.getSteps();
                keys = new String[] {"step_id"};
                return insertOrUpdateBatch(uri, values, tableName, keys);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /**
     * Deletes from the matched table and returns how many rows were removed. List codes pass the
     * caller's selection through unchanged; id codes replace it with a filter on the id from the
     * URI.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
    	final String table;
        final int matched = uriMatcher.match(uri);

    	switch (matched) {
        case USERS: {
        	table = SqliteDatabase.Tables.instance.getUsers();
            break;
        }
        case USER_ID: {
            final String userId = UsersTable.getIdFromUri(uri);
            // Any selection and arguments the caller passed are discarded here and replaced with a
            // match on the id taken from the URI.
            selection = "user_id = ?";
            selectionArgs = new String[] { userId };
            table = SqliteDatabase.Tables.instance.getUsers();
            break;
        }
        case GROUPS: {
            table = SqliteDatabase.Tables.instance.getGroups();
            break;
        }
        case GROUP_ID: {
            final String groupId = GroupsColumns.getIdFromUri(uri);
        	selection = "group_id = ?";
            selectionArgs = new String [] { groupId };
            table = SqliteDatabase.Tables.instance.getGroups();
            break;
        }
        case COMPANIES: {
            table = SqliteDatabase.Tables.instance.getCompanies();
            break;
        }
        case COMPANY_ID: {
        	final String companyId = CompaniesColumns.getIdFromUri(uri);
        	selection = "company_id = ?";
        	selectionArgs = new String [] {companyId};
        	table = SqliteDatabase.Tables.instance.getCompanies();
        	break;
        }
        case GROUPS_USERS: {
            table = SqliteDatabase.Tables.instance.getGroupsUsers();
            break;
        }
        case MESSAGES: {
        	table = SqliteDatabase.Tables.instance.getMessages();
            break;
        }
        case PHONENUMBERS: {
        	table = SqliteDatabase.Tables.instance.getPhoneNumbers();
        	break;
        }
        case EMAILS: {
        	table = SqliteDatabase.Tables.instance.getEmails();
        	break;
        }
        case ENTITIES : {
            table = SqliteDatabase.Tables.instance.getEntities();
            break;
        }
        case ONCALLLIST : {
            table = SqliteDatabase.Tables.instance.getOnCallList();
            break;
        }
        case POLICIES : {
            table = SqliteDatabase.Tables.instance.getPolicies();
            break;
        }
        case STEPS : {
            table = SqliteDatabase.Tables.instance.getSteps();
            break;
        }
        case USER_CONFIG_ROLES:
            table = SqliteDatabase.Tables.instance.getUserConfigRoles();
            break;
        case ACTIVE_MM_INSTANCES:
            // Deletes from the plain instances table, while query reads the maintenance-instance
            // join.
            table = SqliteDatabase.Tables.instance.getActiveMmInstances();
            break;
        case ACTIVE_MM_INSTANCE_TARGETS:
            table = SqliteDatabase.Tables.instance.getActiveMmInstanceTargets();
            break;
        case INCIDENTS_SUPP_INFO:
            table = SqliteDatabase.Tables.instance.getIncidentsSupplementaryInfo();
            break;
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    int retDel = 0;
    try {
      SqlDatabase db = DatabaseManager.INSTANCE.readableDatabase();
      // Uses the selection as given; for list codes, whatever rows it selects are removed.
      retDel = db.delete(table, selection, selectionArgs);
			
			// The URI is matched again to decide on notification: deletes of emails and phone
			// numbers notify nobody.
			if (!(uriMatcher.match(uri) == EMAILS || uriMatcher.match(uri) == PHONENUMBERS)) {
    	  final Context context = getContext();
    	  context.getContentResolver().notifyChange(uri, null);
    	}
    } catch (SQLiteException stex) {
    	stex.printStackTrace();
    	// Rethrown after printing, so a failing delete inside applyBatch rolls back the whole
    	// batch.
    	throw stex;
    }

	  return retDel;
  }

    @Override
    public String getType(Uri uri) {
        // Every URI reports a null MIME type.
        return null;
    }

    /**
     * Writes one row and returns the result URI with the new row id appended. USERS, POLICIES and
     * STEPS first look for the row by its id column and update it if found; every other accepted
     * code inserts with CONFLICT_REPLACE. Any SQLiteException returns null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (values == null) {
            throw new IllegalArgumentException("No content given to insert");
        }
        // Stays 0 when an existing row is updated instead of inserted, so those paths return a URI
        // ending in "/0".
        long rowId = 0;        
        String tableName;
        Uri resultUri;
                
        // Writes go through the handle from readableDatabase, the same shared handle applyBatch
        // runs its transaction on.
        SqlDatabase db = DatabaseManager.INSTANCE.readableDatabase();

        Context context = getContext();
        
        switch (uriMatcher.match(uri)) {
            case USERS: {
            	tableName = SqliteDatabase.Tables.instance.getUsers();
                resultUri = DataContract.UsersTable.CONTENT_URI;
                try{
                    String whereClauseUserId = "user_id = ?";
                    String[] whereArgsUserId = new String[]{values.getAsString("user_id")};
                    // Tries an update keyed on user_id first. For example, if user "u1" already
                    // exists, updateCount is 1, nothing is inserted, and the result ends in "/0".
                    long updateCount = db.update(tableName, values, whereClauseUserId, whereArgsUserId);
                    if(updateCount==0){
                        rowId = db.insert(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        // Only the insert branch notifies; updating an existing user sends no
                        // change notification.
                        context.getContentResolver().notifyChange(uri, null);
                    }
                }catch(SQLiteException stex){
                    stex.printStackTrace();
                    return null;
                }
                return buildUriWithId(resultUri, rowId);
            }
            case MESSAGES: {
            	tableName = SqliteDatabase.Tables.instance.getMessages();
                resultUri = DataContract.MessagesColumns.MESSAGES_URI;
                break;
            }         
            case GROUPS: {
                tableName = SqliteDatabase.Tables.instance.getGroups();
                resultUri = DataContract.GroupsColumns.GROUPS_URI;
                break;
            }
            case GROUPS_USERS: {
                tableName = SqliteDatabase.Tables.instance.getGroupsUsers();
                resultUri = DataContract.GroupsUsersColumns.GROUPS_USERS_URI;
                break;     
            }
            case COMPANIES: {
            	tableName = SqliteDatabase.Tables.instance.getCompanies();
                resultUri = DataContract.CompaniesColumns.CONTENT_URI;
                break;
            }
            case PHONENUMBERS: {
                tableName = SqliteDatabase.Tables.instance.getPhoneNumbers();
                resultUri = DataContract.PhoneNumbersColumns.CONTENT_URI;
                break;
            }
            case EMAILS: {
                tableName = SqliteDatabase.Tables.instance.getEmails();
                resultUri = DataContract.EmailsColumns.CONTENT_URI;
                break;
            }
            case ENTITIES: {
                tableName = SqliteDatabase.Tables.instance.getEntities();
                resultUri = DataContract.EntitiesColumns.CONTENT_URI;
                break;
            }
            case ONCALLLIST: {
                tableName = SqliteDatabase.Tables.instance.getOnCallList();
                resultUri = DataContract.OnCallListColumns.CONTENT_URI;
                break;
            }
            case POLICIES: {
                tableName = SqliteDatabase.Tables.instance.getPolicies();
                resultUri = DataContract.PoliciesColumns.CONTENT_URI;
                try {
                    String[] whereArgs = new String[]{values.getAsString("policy_id")};
                    String whereClause = "policy_id = ?";
                    // Checks for an existing row by policy_id; moveToFirst is true only if at
                    // least one row matched.
                    Cursor cur = db.queryWithoutLimit(tableName, null, whereClause, whereArgs, null, null, null);
                    if (cur != null && cur.moveToFirst()) {
                        // The update path returns without notifying, just as USERS does.
                        db.update(tableName, values, whereClause, whereArgs);
                    } else {
                        rowId = db.insert(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        context.getContentResolver().notifyChange(uri, null);
                    }
                    if (cur != null) {
                        // The cursor is closed on both branches once the existence check is done.
                        cur.close();
                    }
                } catch (SQLiteException stex) {
                    stex.printStackTrace();
                    return null;
                }
                return buildUriWithId(resultUri, rowId);
            }
            case STEPS: {
                tableName = SqliteDatabase.Tables.instance.getSteps();
                resultUri = StepsColumns.CONTENT_URI;
                try {
                    String[] whereArgs = new String[]{values.getAsString("step_id")};
                    String whereClause = "step_id = ?";
                    // Same lookup-then-update-or-insert flow as POLICIES, keyed on step_id.
                    Cursor cur = db.queryWithoutLimit(tableName, null, whereClause, whereArgs, null, null, null);
                    if (cur != null && cur.moveToFirst()) {
                        db.update(tableName, values, whereClause, whereArgs);
                    } else {
                        rowId = db.insert(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        context.getContentResolver().notifyChange(uri, null);
                    }
                    if (cur != null) {
                        cur.close();
                    }
                } catch (SQLiteException stex) {
                    stex.printStackTrace();
                    return null;
                }
                return buildUriWithId(resultUri, rowId);
            }
            case USER_CONFIG_ROLES:
                tableName = SqliteDatabase.Tables.instance.getUserConfigRoles();
                resultUri = UserConfigTable.CONTENT_URI;
                break;
            case ACTIVE_MM_INSTANCES:
                tableName = SqliteDatabase.Tables.instance.getActiveMmInstances();
                resultUri = ActiveMaintenanceModeInstancesColumns.CONTENT_URI;
                break;
            case ACTIVE_MM_INSTANCE_TARGETS:
                tableName = SqliteDatabase.Tables.instance.getActiveMmInstanceTargets();
                resultUri = ActiveMaintenanceModeInstanceTargetsColumns.CONTENT_URI;
                break;
            case INCIDENTS_SUPP_INFO:
                tableName = SqliteDatabase.Tables.instance.getIncidentsSupplementaryInfo();
                resultUri = DataContract.IncidentSupplementaryInfoColumns.CONTENT_URI;
                break;
            case INCIDENTS_SUPP_INFO_ID:
                tableName = SqliteDatabase.Tables.instance.getIncidentsSupplementaryInfo();
                // The id in the URI only shapes the returned URI; the row itself goes into the
                // same table as the list code, and the row id is then appended after this id.
                String id = DataContract.IncidentSupplementaryInfoColumns.getIdFromUri(uri);
                resultUri = IncidentSupplementaryInfoColumns.buildIdUri(id);
                break;
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        try {
            // CONFLICT_REPLACE deletes any existing row that breaks a unique constraint and
            // inserts the new one in its place, so this path also overwrites rows that already
            // exist.
            rowId = db.insert(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            context.getContentResolver().notifyChange(uri, null);
        } catch(SQLiteException stex){
            stex.printStackTrace();
            return null;
        }
        // Appends the row id to the chosen base URI; see buildUriWithId.
        return buildUriWithId(resultUri, rowId);
    }

    /**
     * Returns a cursor for the matched read, with a notification URI set so that writes that
     * notify the same URI refresh it. Returns null if SQLite or the query builder rejects the
     * request; an unknown path throws instead.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor;

        final int match = uriMatcher.match(uri);
        
        // Teammates bypass buildQuery and use raw SQL. The caller's projection, selection and
        // sortOrder are all ignored on this path.
        if (match == USER_TEAMMATES) {
            try{
                // Lists each distinct user who shares at least one group with the given user,
                // including that user. Every row also carries the total group count and
                // has_group_everyone, which is 'everyone' if that group exists and null if it does
                // not.
                String team_sql =
                        "select distinct users.*, " +
                        "(select count(*) from groups) as total_group_count, " +
                        "(select group_id from groups where group_id = 'everyone') as has_group_everyone " +
                        "from users inner join groups_users groups_users1 " +
                        "on groups_users1.user_id = users.user_id " +
                        "inner join groups_users as groups_users2 " +
                        "on groups_users2.user_id = ? and groups_users2.group_id=groups_users1.group_id " +
                        team_sql_end;
                SqlDatabase db = DatabaseManager.INSTANCE.writableDatabase();
                // The single "?" binds the first element of selectionArgs, so the caller must pass
                // exactly the user id there; the id in the URI is not used.
                cursor = db.rawQuery(team_sql, selectionArgs);
                
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }catch(SQLiteException stex){
                stex.printStackTrace();
                return null;
            }
        }

        // Create the normal query builder....
        final QueryBuilder builder = buildQuery(uri, match);

        // The default sort for each list applies only when the caller gives none; a caller's
        // sortOrder always wins.
        if (match == USERS) {
        	if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = "on_call_state DESC, last_name COLLATE NOCASE ASC, first_name COLLATE NOCASE ASC";
            }        	
        } else if(match == MESSAGES_ROOM) {
        	if(TextUtils.isEmpty(sortOrder)){
                sortOrder = "message_sequence DESC, sub_sequence DESC";
            }
        } else if (match == GROUPS) {
            if(TextUtils.isEmpty(sortOrder)){
                // The first term is 1 only for a non-default group named 'everyone', so ASC moves
                // that group to the bottom. Default groups come next at the top, and the rest
                // follow by name. For example, default "ops", then "alpha", then a non-default
                // "everyone".
                sortOrder = "(NOT(is_default) AND (group_id == 'everyone')) ASC, is_default DESC, name COLLATE NOCASE ASC";
            }
        } else if (match == GROUP_USERS) {
        	if (TextUtils.isEmpty(sortOrder)) {
        	    sortOrder = "on_call_state DESC, last_name COLLATE NOCASE ASC, first_name COLLATE NOCASE ASC";
        	}
        } else if (match == COMPANIES) {
        	if (TextUtils.isEmpty(sortOrder)) {
        	    sortOrder = "company_name COLLATE NOCASE ASC";
        	}
        } else if (match == POLICIES) {
            if (TextUtils.isEmpty(sortOrder))
                sortOrder = "policy_id ASC";
        } else if (match == STEPS) {
            if (TextUtils.isEmpty(sortOrder))
                sortOrder = "step_id ASC";
        } else if (match == ENTITIES) {
            if(TextUtils.isEmpty(sortOrder)) {
                sortOrder = "incident_timestamp DESC";
            }
        } else if (match == ONCALL_GROUPS) {
            if(TextUtils.isEmpty(sortOrder)) {
            	// Groups where the user is on call come first, then the rest by name, ignoring
            	// case.
            	sortOrder = "state DESC, " + "group_name COLLATE NOCASE ASC";
            }
        }

        try {
            SqlDatabase db = DatabaseManager.INSTANCE.writableDatabase();
            // The caller's selection is ANDed with any id filter from buildQuery, so it can narrow
            // the result but never widen it.
            cursor = builder.whereWithOperator(selection,
                    QueryBuilder.Operator.AND, selectionArgs).fetch(db, projection, sortOrder);
            final Context context = getContext();
            // Without this, the cursor would not refresh when insert, update or delete notify this
            // URI.
            cursor.setNotificationUri(context.getContentResolver(), uri);
            return cursor;
        } catch(SQLiteException | IllegalArgumentException ex) {
        	logger.error("SQL Exception retrieving incidentlist : ", ex);
            return null;
        }
    }

    /**
     * Updates rows in the matched table using the caller's selection as given. USER_ID only picks
     * the users table; the id in the URI is not applied. Returns the number of rows changed; an SQL
     * error is thrown on, as delete does, so a batch rolls back.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values == null) {
            throw new IllegalArgumentException("No content given to update");
        }
       
        SqlDatabase writableDb;
        
        String tableName;
        Context context = getContext();
        
        // Only the users, messages, groups, memberships, companies, phone numbers, emails,
        // entities, on-call, policies and steps codes are accepted; the 14xx codes and the id
        // paths other than USER_ID throw.
        switch (uriMatcher.match(uri)) {
            case USERS:
            case USER_ID: {
                tableName = SqliteDatabase.Tables.instance.getUsers();
                break;
            }
            case MESSAGES: {
                tableName = SqliteDatabase.Tables.instance.getMessages();
                break;
            }       
            case GROUPS: {
                tableName = SqliteDatabase.Tables.instance.getGroups();
                break;
            }
            case GROUPS_USERS: {
                tableName = SqliteDatabase.Tables.instance.getGroupsUsers();
                break;
            }
            case COMPANIES: {
                tableName = SqliteDatabase.Tables.instance.getCompanies();
                break;
            }
            case PHONENUMBERS: {
                tableName = SqliteDatabase.Tables.instance.getPhoneNumbers();
                break;
            }
            case EMAILS: {
                tableName = SqliteDatabase.Tables.instance.getEmails();
                break;
            }
            case ENTITIES: {
                tableName = SqliteDatabase.Tables.instance.getEntities();
                break;
            }
            case ONCALLLIST: {
                tableName = SqliteDatabase.Tables.instance.getOnCallList();
                break;
            }
            case POLICIES: {
                tableName = SqliteDatabase.Tables.instance.getPolicies();
                break;
            }
            case STEPS: {
                tableName = SqliteDatabase.Tables.instance.getSteps();
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        int updated = 0;
        try{
        	// Writes through the handle from readableDatabase, the same shared handle applyBatch's
        	// transaction is open on.
        	writableDb = DatabaseManager.INSTANCE.readableDatabase();
        	updated = writableDb.update(tableName, values, selection, selectionArgs);

            // Observers are notified after the write has run. Updates
            // to emails, phone numbers and group memberships notify nobody.
            if (!(uriMatcher.match(uri) == EMAILS || uriMatcher.match(uri) == PHONENUMBERS || uriMatcher.match(uri) == GROUPS_USERS)) {
                context.getContentResolver().notifyChange(uri, null);
            }             
        }catch(SQLiteException stex){
          stex.printStackTrace();
          throw stex;
        }
        return updated;
    }
    
    /**
     * Declared after query but initialised during class initialisation, so the teammates SQL
     * always sees it; it matches the default order for USERS.
     */
    private static final String team_sql_end =
    		" ORDER BY on_call_state DESC, last_name COLLATE NOCASE ASC, first_name COLLATE NOCASE ASC";
              
    /**
     * Appends the id as one more path segment; for example, a base ending in "users" with id 42
     * gives a URI ending in "users/42", and an id of 0 gives "users/0".
     */
    private Uri buildUriWithId(Uri baseUri, long id) {
        return baseUri.buildUpon().appendPath(String.valueOf(id)).build();
    }
    
}
