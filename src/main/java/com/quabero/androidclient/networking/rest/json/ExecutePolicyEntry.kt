/*
 * Holds a policy slug and a team slug, which Gson fills from "policySlug" and "teamSlug" and which
 * cross Parcels as two strings. Both constructors are private, so instances come only from Gson or
 * from CREATOR. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.quabero.androidclient.networking.rest.json

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson can still use this private no-argument constructor through reflection.
 */
class ExecutePolicyEntry private constructor() : Parcelable {

    @SerializedName("policySlug")
    @Expose
    var policySlug: String? = null
    @SerializedName("teamSlug")
    @Expose
    var teamSlug: String? = null


    private constructor(source: Parcel) : this() {
        // The order matches writeToParcel: policySlug first, then teamSlug.
        policySlug = source.readString()
        teamSlug = source.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(policySlug)
        dest.writeString(teamSlug)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ExecutePolicyEntry> = object : Parcelable.Creator<ExecutePolicyEntry> {
            override fun createFromParcel(data: Parcel): ExecutePolicyEntry {
                return ExecutePolicyEntry(data)
            }

            override fun newArray(size: Int): Array<ExecutePolicyEntry?> {
                return arrayOfNulls(size)
            }
        }
    }
}
