/*
 * Holds a username and first and last names for Gson and Android Parcels. writeToParcel emits
 * username, firstName and lastName in that order, and the Parcel constructor reads them back in
 * the same order. Swapping either side would put values into the wrong fields without any error,
 * since all three are strings. Nulls stay null.
 */
package com.quabero.androidclient.networking.rest.json

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserEntry() : Parcelable {
    @Expose @SerializedName("username") var username: String? = null
    @Expose @SerializedName("firstName") var firstName: String? = null
    @Expose @SerializedName("lastName") var lastName: String? = null

    // Parcelable methods
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(username)
        dest.writeString(firstName)
        dest.writeString(lastName)
    }

    // parceable constructor
    constructor(source: Parcel) : this() {
        username = source.readString()
        firstName = source.readString()
        lastName = source.readString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserEntry> = object : Parcelable.Creator<UserEntry> {
            override fun createFromParcel(data: Parcel): UserEntry = UserEntry(data)

            override fun newArray(size: Int): Array<UserEntry?> = arrayOfNulls(size)
        }
    }
}
