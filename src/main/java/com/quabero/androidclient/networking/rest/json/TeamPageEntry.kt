/*
 * Holds one address string that Gson maps from the address key and that Android Parcels carry as a
 * single string. Because only one value is written, the read order is simple, but any added field
 * must be written and read in the same order. A null address stays null after parceling.
 */
package com.quabero.androidclient.networking.rest.json

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TeamPageEntry() : Parcelable {
    @Expose @SerializedName("address") var address: String? = null

    override fun describeContents(): Int {
        return 0
    }

    // Parcelable methods
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(address)
    }

    // parceable constructor
    constructor(source: Parcel) : this() {
        this.address = source.readString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TeamPageEntry> = object : Parcelable.Creator<TeamPageEntry> {
            override fun createFromParcel(data: Parcel): TeamPageEntry {
                return TeamPageEntry(data)
            }

            // Lets the framework allocate arrays of this type, whose entries all start as null.
            override fun newArray(size: Int): Array<TeamPageEntry?> {
                return arrayOfNulls(size)
            }
        }
    }
}
