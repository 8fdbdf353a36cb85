/*
 * Carries org_slug and team_slug for Gson and Android Parcels. writeToParcel and the Parcel
 * constructor handle org_slug and then team_slug, and the two must keep that order. Unlike Team, a
 * null value survives a round trip because readString results are stored as they are.
 */
package com.quabero.androidclient.networking.rest.json

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TeamEntry() : Parcelable {
    @Expose @SerializedName("org_slug") var org_slug: String? = null
    @Expose @SerializedName("team_slug") var team_slug: String? = null

    // Parcelable methods
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(org_slug)
        dest.writeString(team_slug)
    }

    // parceable constructor
    constructor(source: Parcel) : this() {
    org_slug = source.readString()
    team_slug = source.readString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TeamEntry> = object : Parcelable.Creator<TeamEntry> {
            override fun createFromParcel(data: Parcel): TeamEntry = TeamEntry(data)

            override fun newArray(size: Int): Array<TeamEntry?> = arrayOfNulls(size)
        }
    }
}
