/*
 * Holds one email address, which Gson fills from the "address" key and which crosses Parcels as a
 * single string. writeToParcel and the Parcel constructor handle only that string, so a null
 * address stays null after a round trip.
 */
package com.quabero.androidclient.networking.rest.json

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EmailEntry() : Parcelable {

    @SerializedName("address")
    @Expose
    var address: String? = null

    constructor(source: Parcel) : this() {
        address = source.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(address)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EmailEntry> = object : Parcelable.Creator<EmailEntry> {
            override fun createFromParcel(data: Parcel): EmailEntry {
                return EmailEntry(data)
            }

            override fun newArray(size: Int): Array<EmailEntry?> {
                return arrayOfNulls(size)
            }
        }
    }
}
