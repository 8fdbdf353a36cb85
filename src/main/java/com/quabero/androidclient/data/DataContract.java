/*
 * Defines the content URIs of one content provider authority, with one nested class per table.
 * Each *Columns class gets the _ID and _COUNT column names from BaseColumns and builds its URIs
 * from baseUri when the class is initialised. The build helpers append path segments and the
 * getIdFromUri helpers read one back by position, so both must agree on where the id sits.
 */
package com.quabero.androidclient.data;

import android.net.Uri;
import android.provider.BaseColumns;

public class DataContract {

    /**
     * Root of every URI below; package-private, so only classes in this package build on it
     * directly.
     */
    static final Uri baseUri = Uri.parse("content://com.quabero.androidclient.data");

    public static class MessagesColumns implements BaseColumns {
        public static final Uri MESSAGES_URI = baseUri.buildUpon().appendPath("messages").build();

        public static final Uri CONTENT_URI = MESSAGES_URI;

        public static final Uri DISTINCT_MESSAGES_URI = baseUri.buildUpon().appendPath("distinct").appendPath("messages").build();

        /**
         * Reads the third path segment, which fits an id appended to DISTINCT_MESSAGES_URI:
         * distinct/messages/42 gives "42". A URI with fewer than three segments, such as
         * messages/42, throws IndexOutOfBoundsException.
         */
        public static String getMessageIdFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    public static class GroupsUsersColumns implements BaseColumns {
        public static final Uri GROUPS_USERS_URI = baseUri.buildUpon().appendPath("groupsusers").build();

        public static final Uri USERS_GROUPS_URI = baseUri.buildUpon().appendPath("usersgroups").build();
    }

    public static class GroupsColumns implements BaseColumns {
        public static final Uri GROUPS_URI = baseUri.buildUpon().appendPath("groups").build();

        public static final Uri GROUPS_STEPS_URI = baseUri.buildUpon().appendPath("groupssteps").build();

        /**
         * Takes the segment right after the table name: groups/5 gives "5".
         */
        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }

    public static class UsersColumns implements BaseColumns {
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("users").build();

        public static Uri buildUserUri(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }

        /**
         * Index 1 holds the id for buildUserUri, buildGroupsUri and buildTeammatesUri alike,
         * because each puts it right after users: users/7/groups gives "7".
         */
        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Nested path for one user's groups, for example users/7/groups.
         */
        public static Uri buildGroupsUri(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).appendPath("groups").build();
        }

        public static Uri buildTeammatesUri(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).appendPath("teammates").build();
        }
    }

    public static class PhoneNumbersColumns implements BaseColumns {
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("phonenmbers").build();
    }

    public static class EmailsColumns implements BaseColumns {
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("emails").build();
    }

    public static class PoliciesColumns implements BaseColumns {
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("policies").build();
    }

    public static class StepsColumns implements BaseColumns {
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("steps").build();
    }

    public static class CompaniesColumns implements BaseColumns {
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("companies").build();

        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class EntitiesColumns implements BaseColumns {
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("entities").build();

        /**
         * Pairs with getIdFromUri below: buildIdUri("9") gives entities/9, whose segment 1 is "9".
         */
        public static Uri buildIdUri(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }

        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class OnCallListColumns implements BaseColumns {
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("oncalllist").build();

        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class UserConfigRolesColumns implements BaseColumns {
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("userconfigroles").build();
    }

    public static class ActiveMaintenanceModeInstancesColumns implements BaseColumns {
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("activemaintenancemodeinstances").build();
    }

    public static class ActiveMaintenanceModeInstanceTargetsColumns implements BaseColumns {
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("activemaintenancemodeinstancetargets").build();
    }

    public static class IncidentSupplementaryInfoColumns implements BaseColumns {
        public static final Uri CONTENT_URI = baseUri.buildUpon().appendPath("incidentssuplementaryinfo").build();

        /**
         * Same shape as the entities helper, so getIdFromUri reads the id back from segment 1.
         */
        public static Uri buildIdUri(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }

        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /*
     * The names below are the ones most callers use for the tables above. Each extends the
     * matching *Columns class, so it has the same URIs and the same id helpers.
     */
    public static class UsersTable extends UsersColumns {
    }

    public static class Users extends UsersColumns {
        /**
         * Column name that only this alias adds; UsersTable and UsersColumns do not have it.
         */
        public static final String USER_ID = "user_id";
    }

    public static class UserConfigTable extends UserConfigRolesColumns {
    }

    public static class Messages extends MessagesColumns {
        /**
         * Hides the inherited CONTENT_URI with the same value, so Messages.CONTENT_URI and
         * MessagesColumns.CONTENT_URI are equal.
         */
        public static final Uri CONTENT_URI = MESSAGES_URI;
    }

    public static class Groups extends GroupsColumns {
    }

    public static class Companies extends CompaniesColumns {
    }

    public static class Entities extends EntitiesColumns {
    }

    public static class OnCallList extends OnCallListColumns {
    }
}
