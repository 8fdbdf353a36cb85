/*
 * Pairs a team policy with its ordered escalation steps, which Gson reads from "policy" and
 * "groups" and which cross Parcels. writeToParcel writes the policy and then the list of steps.
 * The Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.quabero.androidclient.networking.rest.json

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EscalationPolicyAndGroups() : Parcelable {

    @SerializedName("policy")
    @Expose
    var policy: Team.Policy? = null
    @SerializedName("groups")
    @Expose
    var groups = ArrayList<EscalationPolicyStep>()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(policy, 0)
        // writeList writes each element with its type, so every step goes through
        // EscalationPolicyStep's own writeToParcel.
        dest.writeList(groups)
    }

    constructor(source: Parcel) : this() {
        policy = source.readParcelable(Team.Policy::class.java.classLoader)
        // The class loader lets readArrayList find EscalationPolicyStep's CREATOR; the cast is
        // unchecked, so the element types are not verified here.
        groups = source.readArrayList(EscalationPolicyStep::class.java.classLoader) as ArrayList<EscalationPolicyStep>
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EscalationPolicyAndGroups> = object : Parcelable.Creator<EscalationPolicyAndGroups> {
            override fun createFromParcel(data: Parcel): EscalationPolicyAndGroups {
                return EscalationPolicyAndGroups(data)
            }

            override fun newArray(size: Int): Array<EscalationPolicyAndGroups?> {
                return arrayOfNulls(size)
            }
        }
    }
}
