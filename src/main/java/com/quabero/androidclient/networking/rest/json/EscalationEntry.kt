/*
 * Models one escalation entry whose kind string decides which of its target objects carries
 * meaning: email, user, rotation group, team, policy, webhook or team page. Gson fills the fields
 * from JSON. For Parcel transport, writeToParcel writes kind and then only the matching target,
 * and the Parcel constructor reads kind and then that same target. The two chains of checks must
 * therefore match case for case. escalationEntryKind turns the raw kind into the
 * EscalationEntryKind enum. kind must be non-null before either parcel method runs, or the !!
 * throws.
 */
package com.quabero.androidclient.networking.rest.json

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EscalationEntry() : Parcelable {

    /**
     * The parcel code compares this string without regard to case against "email", "user", the
     * three rotation group kinds, "team_routing", "policy_routing", "webhook" and "team_page".
     */
    @SerializedName("kind")
    @Expose
    var kind: String? = null
    @SerializedName("email")
    @Expose
    var email: EmailEntry? = null
        set(value) {
            // The setter only assigns the value, so it acts like a default setter.
            field = value
        }
    @SerializedName("user")
    @Expose
    var user: UserEntry? = null
        /**
         * Outside this class, user can be assigned only through setEmail; Gson still sets the
         * field by reflection.
         */
        private set
    @SerializedName("rotationGroup")
    @Expose
    var rotationGroup: RotationGroupEntry? = null
    @SerializedName("team")
    @Expose
    var team: TeamEntry? = null
    @SerializedName("targetPolicy")
    @Expose
    var targetPolicy: ExecutePolicyEntry? = null
    @SerializedName("webhook")
    @Expose
    var webhook: WebHookEntry? = null
    @SerializedName("teamPage")
    @Expose
    var teamPage: TeamPageEntry? = null

    // Only the entry that matches the kind follows it in the parcel
    constructor(source: Parcel) : this() {
        // kind must be read first, because writeToParcel wrote it first. A parcel written by this
        // class always has a non-null kind here, since writeToParcel fails at kind!! when kind is
        // null.
        kind = source.readString()
        // Each check ignores case, so "EMAIL" also matches. The kind strings all differ, so at
        // most one branch reads a Parcelable.
        if (kind!!.compareTo("email", true) == 0) {
            email = source.readParcelable(EmailEntry::class.java.classLoader)
        }
        if (kind!!.compareTo("user", true) == 0) {
            user = source.readParcelable(UserEntry::class.java.classLoader)
        }
        // All three rotation group kinds read into the same rotationGroup field;
        // "rotation_group_next", for example, falls to the else branch.
        if (kind!!.compareTo("rotation_group", true) == 0 ||
            kind!!.compareTo("rotation_group_previous", true) == 0
        ) {
            rotationGroup = source.readParcelable(RotationGroupEntry::class.java.classLoader)
        } else if (kind!!.compareTo("rotation_group_next", true) == 0) {
            rotationGroup = source.readParcelable(RotationGroupEntry::class.java.classLoader)
        }
        if (kind!!.compareTo("team_routing", true) == 0) {
            team = source.readParcelable(TeamEntry::class.java.classLoader)
        }
        if (kind!!.compareTo("policy_routing", true) == 0) {
            targetPolicy = source.readParcelable(ExecutePolicyEntry::class.java.classLoader)
        }
        if (kind!!.compareTo("webhook", true) == 0) {
            webhook = source.readParcelable(WebHookEntry::class.java.classLoader)
        }
        // For a kind that matches none of these, such as "sms", nothing follows kind in the parcel
        // and every target stays null.
        if (kind!!.compareTo("team_page", true) == 0) {
            teamPage = source.readParcelable(TeamPageEntry::class.java.classLoader)
        }
    }

    // Sets the user entry
    fun setEmail(user: UserEntry) {
        // Parcel output includes user only when kind is "user", so kind must match or this entry
        // is dropped when parcelled.
        this.user = user
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes in the same order the Parcel constructor reads: kind, then the one target for
        // that kind. With kind "user", for example, email is not written even if it is set.
        dest.writeString(kind)
        if (kind!!.compareTo("email", true) == 0) {
            // A null target is written as a null marker, and readParcelable later returns it as
            // null.
            dest.writeParcelable(email, 0)
        }
        if (kind!!.compareTo("user", true) == 0) {
            dest.writeParcelable(user, 0)
        }
        if (kind!!.compareTo("rotation_group", true) == 0 ||
            kind!!.compareTo("rotation_group_previous", true) == 0
        ) {
            dest.writeParcelable(rotationGroup, 0)
        } else if (kind!!.compareTo("rotation_group_next", true) == 0) {
            dest.writeParcelable(rotationGroup, 0)
        }
        if (kind!!.compareTo("team_routing", true) == 0) {
            dest.writeParcelable(team, 0)
        }
        if (kind!!.compareTo("policy_routing", true) == 0) {
            dest.writeParcelable(targetPolicy, 0)
        }
        if (kind!!.compareTo("webhook", true) == 0) {
            dest.writeParcelable(webhook, 0)
        }
        if (kind!!.compareTo("team_page", true) == 0) {
            dest.writeParcelable(teamPage, 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EscalationEntry> = object : Parcelable.Creator<EscalationEntry> {
            override fun createFromParcel(data: Parcel): EscalationEntry {
                return EscalationEntry(data)
            }

            override fun newArray(size: Int): Array<EscalationEntry?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Exact kinds are matched without regard to case, but the rotation group test is a
         * case-sensitive contains. So "rotation_group_next" maps to KIND_ROTATION_GROUP, while
         * "ROTATION_GROUP" falls through to KIND_UNKNOWN. A null kind also gives KIND_UNKNOWN.
         */
        fun EscalationEntryKindFromString(kind: String?): EscalationEntryKind {
            return if (kind != null && kind.compareTo("user", true) == 0) {
                EscalationEntryKind.KIND_USER
            } else if (kind != null && kind.compareTo("team_routing", true) == 0) {
                EscalationEntryKind.KIND_TEAM
            } else if (kind != null && kind.compareTo("webhook", true) == 0) {
                EscalationEntryKind.KIND_WEBHOOK
            } else if (kind != null && kind.contains("rotation_group")) {
                EscalationEntryKind.KIND_ROTATION_GROUP
            } else if (kind != null && kind.compareTo("email", true) == 0) {
                EscalationEntryKind.KIND_EMAIL
            } else if (kind != null && kind.compareTo("policy_routing", true) == 0) {
                EscalationEntryKind.KIND_POLICY
            } else if (kind != null && kind.compareTo("team_page", true) == 0) {
                EscalationEntryKind.KIND_TEAM_PAGE
            } else {
                EscalationEntryKind.KIND_UNKNOWN
            }
        }
    }

    /**
     * Computed on every read and never stored, so it follows any later change to kind.
     */
    val escalationEntryKind: EscalationEntryKind
        get() {
            return EscalationEntryKindFromString(kind)
        }

    enum class EscalationEntryKind {
        KIND_USER,
        KIND_TEAM,
        KIND_WEBHOOK,
        KIND_ROTATION_GROUP,
        KIND_EMAIL,
        KIND_POLICY,
        KIND_TEAM_PAGE,
        KIND_UNKNOWN
    }
}
