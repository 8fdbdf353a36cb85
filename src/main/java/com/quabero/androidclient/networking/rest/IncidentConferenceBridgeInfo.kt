/*
 * Describes an incident's conference bridge, which Gson reads from JSON and Android passes between
 * components as a Parcelable. The Parcel constructor must read url, phone, notes and id in the
 * same order writeToParcel writes them, because a Parcel holds no field names.
 */
package com.quabero.androidclient.networking.rest

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class IncidentConferenceBridgeInfo(
    @SerializedName("url")
    @Expose
    val url: String?,

    @SerializedName("phone")
    @Expose
    val phone: String?,

    @SerializedName("notes")
    @Expose
    val notes: String?,

    @SerializedName("id")
    @Expose
    val id: Int?
) : Parcelable {

    constructor(parcel: Parcel) : this(
        url = parcel.readString(),
        phone = parcel.readString(),
        notes = parcel.readString(),
        id = parcel.readSerializable() as Int?
    )

    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(phone)
        parcel.writeString(notes)
        // Written with writeSerializable rather than writeInt, so a null id is kept and read back
        // as null.
        parcel.writeSerializable(id)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<IncidentConferenceBridgeInfo> =
            object : Parcelable.Creator<IncidentConferenceBridgeInfo> {
                override fun createFromParcel(parcel: Parcel): IncidentConferenceBridgeInfo {
                    return IncidentConferenceBridgeInfo(parcel)
                }

                override fun newArray(i: Int): Array<IncidentConferenceBridgeInfo?> {
                    return arrayOfNulls(i)
                }
            }
    }
}
