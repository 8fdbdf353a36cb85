/*
 * Fetches team policies from a REST service, mirrors them into local content-provider tables and
 * announces the outcome by broadcast. fetchTeamsWithPolicies stores only policy rows and replaces
 * every stored policy and step. fetchPoliciesForTeam also flattens each policy's ordered groups of
 * entries into PolicySteps and replaces only that team's rows. Both read the username and company
 * id from FilterPrefs and send no request when either is empty. policy_routing steps get display
 * names from the stored policies and groups tables, so those names depend on rows left by an
 * earlier sync.
 */
package app.activation

import android.content.ContentValues
import android.content.Context
import android.text.TextUtils
import app.broadcast.BroadcastSender
import app.settings.FilterPrefs
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.TeamsService
import java.io.IOException
import org.slf4j.LoggerFactory

/**
 * Sync Team Policies
 */
object PolicySync {

    private val LOG = LoggerFactory.getLogger(PolicySync::class.java)

    /**
     * One policy row; groupId holds the owning team's slug, either from the response or from the
     * teamId argument. steps is filled only by fetchPoliciesForTeam and stays empty for entries
     * built by fetchTeamsWithPolicies.
     */
    class PolicyEntry(val name: String, val policyId: String, val groupId: String, private val isDefault: String) {
        val steps: ArrayList<PolicyStep>

        init {
            // Steps are appended in response order, and replacePolicies writes them in that same
            // order.
            this.steps = ArrayList()
        }
    }
    /**
     * A flat record for every entry kind: each branch sets the fields its kind does not use to ""
     * and version to 0, so every column gets a non-null value on insert. stepNumber is the group
     * index, so entries of one group share a number and only stepId tells them apart.
     */
    class PolicyStep(val stepId: String, val stepNumber: Int, val timeout: Int,
                     val kind: String, val groupId: String, val username: String,
                     val firstName: String, val lastName: String, val version: Int,
                     val orgSlug: String, val teamSlug: String, val label: String, val hookId: String,
                     val address: String, val targetPolicyName: String, val targetTeamName: String)

    /**
     * Fetch all Teams with embedded Policies
     */
    fun fetchTeamsWithPolicies(context: Context) {
        val username = FilterPrefs.getUsername()
        val companyUuid = FilterPrefs.getCompanyId()

        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(companyUuid)) {
            return // not logged-in yet
        }

        val restClient = RestClient
        val teamsService = restClient.createRetrofit().create(TeamsService::class.java)

        /**
         * Sends the user's credentials and the company id; the body is a list of teams, each
         * carrying its policies.
         */
        val teamsCall = teamsService.getTeamsWithPolicies(RestUtil.getUserAuthenticationCredentials(), companyUuid)
        LOG.debug("Teams REST request (enqueued)... \nmethod: " + teamsCall.request().method +
                "\nurl: " + teamsCall.request().url)

        /**
         * The failure callback runs on transport errors, logs them and sends the failure
         * broadcast.
         */
        restClient.enqueue(null, teamsCall, { call, response ->
            if (response.isSuccessful) {
                // Entries built here have no steps, because this response is only read for policy
                // names and slugs.
                val policyList = ArrayList<PolicyEntry>()
                // The !! on body() and on the name and slug fields throws inside the callback if
                // the successful response lacks them.
                for (team in response.body()!!) {
                    for (p in team.policies) {
                        val entry = PolicyEntry(
                            p.name!!, p.slug!!,
                            team.slug!!,""
                        )
                        LOG.debug("Policies REST got policy for team: " + team.slug + " -- policy:" + p.name)
                        policyList.add(entry)
                    }
                }
                // With no groupId, replacePolicies deletes all policy and step rows, so after this
                // sync the steps table stays empty until fetchPoliciesForTeam runs for each team.
                replacePolicies(policyList, context)
                // Sent after the store is written, so receivers that react to it can read the new
                // rows.
                BroadcastSender.getInstance().sendTeamPolicyListReceived(context)
            } else {
                val errorCode = response.code()
                // Stays null if reading the error body throws IOException, and is then logged as
                // "null".
                var errorBody: String? = null
                try {
                    errorBody = response.errorBody()!!.string()
                } catch (e: IOException) {
                    // ignore
                }

                // Stored rows are left as they were on an HTTP error; only the failure broadcast
                // and the log report it.
                BroadcastSender.getInstance().sendTeamPolicyListFailed(context)
                LOG.error("Policies REST failed with response code: $errorCode and error-body: $errorBody")
            }
        }, { call, error ->
            LOG.error("Teams REST failed with error: $error")
            // Transport errors leave the stored rows untouched as well.
            BroadcastSender.getInstance().sendTeamPolicyListFailed(context)
        })
    }

    /**
     * Fetch all Policies for a team
     */
    fun fetchPoliciesForTeam(context: Context, teamId: String) {
        val username = FilterPrefs.getUsername()
        val companyUuid = FilterPrefs.getCompanyId()

        // teamId must also be non-empty, because it becomes the key for the request, the stored
        // rows and the broadcast.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(companyUuid) || TextUtils.isEmpty(teamId)) {
            return // not logged-in yet
        }

        val restClient = RestClient
        val teamsService = restClient.createRetrofit().create(TeamsService::class.java)

        // The body is a list of items, each holding a policy and its ordered groups of entries.
        val teamsCall = teamsService.getPoliciesForTeam(RestUtil.getUserAuthenticationCredentials(), companyUuid, teamId)
        LOG.debug("Teams REST request (enqueued)... \nmethod: " + teamsCall.request().method +
                "\nurl: " + teamsCall.request().url)

        restClient.enqueue(null, teamsCall, { call, response ->
            if (response.isSuccessful) {
                val policyList = ArrayList<PolicyEntry>()
                for (p in response.body()!!) {
                    // groupId comes from the teamId argument rather than the response, so
                    // replacePolicies later deletes and inserts under the same key.
                    val entry = PolicyEntry(
                        p.policy!!.name!!, p.policy!!.slug!!,
                        teamId,""
                    )
                    LOG.debug("Teams REST got policy for team: $teamId -- policy:" + p.policy!!.name)
                    // Advances for every group, empty ones included, so step numbers can skip
                    // values: groups A (2 entries), B (0) and C (1) give steps 0, 0 and 2, with
                    // ids ending _0_0, _0_1 and _2_0.
                    var groupCounter = 0 //keep track of ordered steps
                    for (step in p.groups) {
                        if (step.entries.size > 0) {
                            var entryCounter = 0 //keep track of ordered steps
                            for (entries in step.entries) {
                                LOG.debug("step kind is " + entries.kind + " For policy " + p.policy!!.name)
                                var policyStep: PolicyStep? = null
                                // Every branch builds its id as team slug, policy slug, group
                                // index and entry index joined by "_", for example team "ops",
                                // policy "night", group 1, entry 0 gives "ops_night_1_0". Branches
                                // are tried in order and the first match wins.
                                when {
                                    // compareTo with ignoreCase equal to 0 is case-insensitive
                                    // equality, so "User" matches too; a null kind throws at the
                                    // !!.
                                    entries.kind!!.compareTo("user", ignoreCase = true) == 0 -> {
                                        //kind: user
                                        policyStep = PolicyStep(
                                            entry.groupId + "_" + entry.policyId + "_" + groupCounter + "_" + entryCounter,
                                            groupCounter, step.timeout,
                                            entries.kind!!, "", entries.user!!.username!!,
                                            entries.user!!.firstName!!, entries.user!!.lastName!!, 0,
                                            "", "", "", "", "","",""
                                        )
                                    }
                                    entries.kind!!.compareTo("team_routing", ignoreCase = true) == 0 -> {
                                        //kind: team_routing
                                        policyStep = PolicyStep(
                                            entry.groupId + "_" + entry.policyId + "_" + groupCounter + "_" + entryCounter,
                                            groupCounter, step.timeout, entries.kind!!, "",
                                            "", "", "", 0, entries.team!!.org_slug!!, entries.team!!.team_slug!!, "", "","","",""
                                        )
                                    }
                                    entries.kind!!.compareTo("webhook", ignoreCase = true) == 0 -> {
                                        //kind: webhook
                                        policyStep = PolicyStep(
                                            entry.groupId + "_" + entry.policyId + "_" + groupCounter + "_" + entryCounter,
                                            groupCounter, step.timeout, entries.kind!!, "",
                                            "", "", "", 0, entries.webhook!!.org_slug!!, "", entries.webhook!!.label!!, entries.webhook!!.hook_id!!,"","",""
                                        )
                                    }
                                    // Unlike the other branches, this is a case-sensitive
                                    // substring test, so any kind containing "rotation_group" that
                                    // did not match an earlier branch lands here. The rotation
                                    // group's own group_id goes into the step's groupId field.
                                    entries.kind!!.contains("rotation_group") -> {
                                        //kind: rotation group
                                        policyStep = PolicyStep(
                                            entry.groupId + "_" + entry.policyId + "_" + groupCounter + "_" + entryCounter,
                                            groupCounter, step.timeout, entries.kind!!,
                                            entries.rotationGroup!!.group_id!!, "", "", "", 0,
                                            entries.rotationGroup!!.org_slug!!, entries.rotationGroup!!.team_slug!!, entries.rotationGroup!!.label!!, "","","",""
                                        )
                                    }
                                    entries.kind!!.compareTo("email", ignoreCase = true) == 0 -> {
                                        //kind: email
                                        policyStep = PolicyStep(
                                            entry.groupId + "_" + entry.policyId + "_" + groupCounter + "_" + entryCounter,
                                            groupCounter, step.timeout, entries.kind!!, "",
                                            "", "", "", 0, "", "", "", "",entries.email!!.address!!,"",""
                                        )
                                    }
                                    // Only the target's display names are kept; its slugs are not
                                    // stored on the step.
                                    entries.kind!!.compareTo("policy_routing", ignoreCase = true) == 0 -> {
                                        //kind: policy_routing
                                        val policySlug = entries.targetPolicy!!.policySlug
                                        val policyTeamSlug = entries.targetPolicy!!.teamSlug
                                        // Reads the local tables before replacePolicies runs for
                                        // this team, so a target inside the same team resolves
                                        // against the rows from the previous sync. A target with
                                        // no stored row gets "".
                                        val policyName = lookupPolicyName(context, policySlug)
                                        val teamName = lookupGroupName(context, policyTeamSlug)
                                        policyStep = PolicyStep(
                                            entry.groupId + "_" + entry.policyId + "_" + groupCounter + "_" + entryCounter,
                                            groupCounter, step.timeout, entries.kind!!, "",
                                            "", "", "", 0, "", "", "", "","",policyName, teamName
                                        )
                                    }
                                    // Only kind, timeout and position carry information for this
                                    // kind.
                                    entries.kind!!.compareTo("team_page", ignoreCase = true) == 0 -> {
                                        //kind: team_page
                                        policyStep = PolicyStep(
                                            entry.groupId + "_" + entry.policyId + "_" + groupCounter + "_" + entryCounter,
                                            groupCounter, step.timeout, entries.kind!!, "",
                                            "", "", "", 0, "", "", "", "","","",""
                                        )
                                    }
                                }
                                // Kinds that match no branch produce no step, but entryCounter
                                // still advances, so later entries keep their positional ids.
                                if (policyStep != null) {
                                    entry.steps.add(policyStep)
                                }
                                entryCounter++
                            }
                        }
                        groupCounter++
                    }

                    // Policies with no groups or no recognised entries are still stored, just
                    // without steps.
                    policyList.add(entry)
                }
                // Scoped to this team, so other teams' stored policies and steps survive.
                replacePolicies(policyList, context, teamId)
                // Sent after the write, as in fetchTeamsWithPolicies.
                BroadcastSender.getInstance().sendTeamPolicyListReceivedForTeam(context, teamId)
            } else {
                val errorCode = response.code()
                var errorBody: String? = null
                try {
                    errorBody = response.errorBody()!!.string()
                } catch (e: IOException) {
                    // ignore
                }

                // The team's stored rows are left unchanged on an HTTP error.
                BroadcastSender.getInstance().sendTeamPolicyListFailedForTeam(context, teamId)
                LOG.error("Teams REST failed with response code: $errorCode and error-body: $errorBody")
            }
        }, { call, error ->
            LOG.error("Teams REST failed with error: $error")
            BroadcastSender.getInstance().sendTeamPolicyListFailedForTeam(context, teamId)
        })
    }

    /**
     * Returns the stored policy_name for a policy slug, or "" when the cursor is null or no row
     * matches.
     */
    fun lookupPolicyName(context: Context, policySlug: String?): String {
        var name = ""
        val projection = null
        val selection = "policy_id = ?"
        // a missing slug is matched as the text "null"
        val selectionArgs = arrayOf(policySlug.toString())
        val sortOrder = null
        val cursor = context.contentResolver.query(DataContract.PoliciesColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder)

        if (cursor != null && cursor.moveToFirst()) {
            // Walks every matching row and overwrites name each time, so with duplicate policy_id
            // rows the last one returned wins.
            while (!cursor.isAfterLast) {
                name = cursor.getString(cursor.getColumnIndex("policy_name"))
                cursor.moveToNext()
            }
        }
        cursor?.close()

        return name
    }

    /**
     * Returns the stored name for a team slug from the groups table, or "" when the cursor is null
     * or no row matches; like lookupPolicyName, the last matching row wins.
     */
    fun lookupGroupName(context: Context, teamSlug: String?): String {
        var name = ""
        val projection = null
        val selection = "group_id = ?"
        // a missing slug is matched as the text "null"
        val selectionArgs = arrayOf(teamSlug.toString())
        val sortOrder = null
        val cursor = context.contentResolver.query(DataContract.GroupsColumns.GROUPS_URI, projection, selection, selectionArgs, sortOrder)

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                name = cursor.getString(cursor.getColumnIndex("name"))
                cursor.moveToNext()
            }
        }
        cursor?.close()

        return name
    }

    /**
     * Persist team-policy data in the local data store.
     */
    fun replacePolicies(policyList: ArrayList<PolicyEntry>, context: Context,groupId: String? = null) {
        // With a groupId, only the steps of that group's stored policies are deleted; without
        // one, all step rows are deleted.
        // Deletes run before the inserts below, so re-sent policies replace their old rows rather
        // than adding duplicates.
        if(groupId != null) {
            // Step rows are found through their policies' ids because the steps table's group_id
            // column holds a rotation group id, not the team slug.
            val cursor = context.contentResolver.query(DataContract.PoliciesColumns.CONTENT_URI, arrayOf("policy_id"), "group_id = ?", arrayOf(groupId), null)
            while (cursor != null && cursor.moveToNext()) {
                // Each step delete runs while this cursor is still open, before the team's policy
                // rows are removed below.
                context.contentResolver.delete(DataContract.StepsColumns.CONTENT_URI, "policy_id = ?", arrayOf(cursor.getString(0)))
            }
            cursor?.close()
            // Policy rows go only after their steps, since the step lookup above needs them.
            context.contentResolver.delete(DataContract.PoliciesColumns.CONTENT_URI, "group_id = ?", arrayOf(groupId))
        } else {
            // Full wipe: both tables are cleared whatever the list holds.
            context.contentResolver.delete(DataContract.StepsColumns.CONTENT_URI, null, null)
            context.contentResolver.delete(DataContract.PoliciesColumns.CONTENT_URI, null, null)
        }


        // An empty list inserts nothing, so an empty successful response leaves the team (or every
        // team) with no stored policies.
        if (policyList.size > 0) {
            var i = 0
            // One slot per policy; every slot is filled because i advances once per loop pass.
            val values = arrayOfNulls<ContentValues>(policyList.size)
            for(policy in policyList){
                val cvPolicy = ContentValues()
                cvPolicy.put("policy_name", policy.name)
                cvPolicy.put("policy_id", policy.policyId)
                cvPolicy.put("group_id", policy.groupId)
                values[i] = cvPolicy

                i++

                if(policy.steps.size > 0) {
                    // Each policy's steps are bulk-inserted at once, so step rows are written
                    // before the single policy insert at the end.
                    var j = 0
                    val stepvalues = arrayOfNulls<ContentValues>(policy.steps.size)
                    for(step in policy.steps) {
                        val cv = ContentValues()
                        cv.put("step_id", step.stepId)
                        cv.put("step_number", step.stepNumber)
                        cv.put("timeout", step.timeout)
                        // Links each step to its policy; the scoped delete in this method finds
                        // steps by this column.
                        cv.put("policy_id", policy.policyId)
                        cv.put("kind", step.kind)
                        // Holds the rotation group id for rotation-group steps and "" for every
                        // other kind.
                        cv.put("group_id", step.groupId)
                        cv.put("username", step.username)
                        cv.put("firstName", step.firstName)
                        cv.put("lastName", step.lastName)
                        cv.put("version", step.version)
                        cv.put("org_slug", step.orgSlug)
                        cv.put("team_slug", step.teamSlug)
                        cv.put("label", step.label)
                        cv.put("hook_id", step.hookId)
                        cv.put("address", step.address)
                        cv.put("target_policy_name", step.targetPolicyName)
                        cv.put("target_team_name", step.targetTeamName)
                        stepvalues[j] = cv
                        j++
                    }
                    context.contentResolver.bulkInsert(DataContract.StepsColumns.CONTENT_URI, stepvalues)
                }
            }
            if (i > 0) {
                // All policy rows go in one bulk insert after every policy's steps have been
                // written.
                context.contentResolver.bulkInsert(DataContract.PoliciesColumns.CONTENT_URI, values)
            }
        }
    }
}
