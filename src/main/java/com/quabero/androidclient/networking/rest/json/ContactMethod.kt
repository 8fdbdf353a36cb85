/*
 * Describes a contact method that Gson reads from JSON and that Android components pass to each
 * other as a Parcelable. writeToParcel writes type, label, value, id and verified in that order,
 * and the Parcel constructor, reached through CREATOR, reads them back in the same order. The two
 * lists must stay aligned field for field, or every later value lands in the wrong property.
 */
package com.quabero.androidclient.networking.rest.json

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ContactMethod() : Parcelable {

    @SerializedName("type")
    @Expose
    var type: String? = null
    @SerializedName("label")
    @Expose
    var label: String? = null
    @SerializedName("value")
    @Expose
    var value: String? = null
    @SerializedName("id")
    @Expose
    var id: Int = 0
    @SerializedName("verified")
    @Expose
    var verified: String? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(label)
        parcel.writeString(value)
        parcel.writeInt(id)
        parcel.writeString(verified)
    }

    constructor(parcel: Parcel) : this() {
        // A null string comes back as "" here, so a null type, label, value or verified turns into
        // an empty string after one round trip.
        type = parcel.readString() ?: ""
        label = parcel.readString() ?: ""
        value = parcel.readString() ?: ""
        id = parcel.readInt()
        verified = parcel.readString() ?: ""
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit the static CREATOR field that Parcel looks
     * up.
     */
    companion object CREATOR : Parcelable.Creator<ContactMethod> {
        override fun createFromParcel(parcel: Parcel): ContactMethod {
            return ContactMethod(parcel)
        }

        override fun newArray(size: Int): Array<ContactMethod?> {
            return arrayOfNulls(size)
        }
    }
}
