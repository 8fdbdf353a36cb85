/*
 * Models a preset conference bridge that Gson reads from the JSON keys id, name, url, phone and
 * notes, and makes it Parcelable for Android bundles and intents. The parcel constructor and
 * writeToParcel must keep the same field order: one int, then four strings.
 */
package com.quabero.androidclient.networking.rest

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PresetConferenceBridgeInfo(
        @Expose
        @SerializedName("id")
        val id: Int,
        @Expose
        @SerializedName("name")
        val name: String?,
        @Expose
        @SerializedName("url")
        val url: String?,
        @Expose
        @SerializedName("phone")
        val phone: String?,
        @Expose
        @SerializedName("notes")
        val notes: String?
) : Parcelable {
    /**
     * Unlike Policy, nulls are kept here: readString returns null for a string written as null, so
     * the four text fields round-trip null unchanged.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeString(name)
        writeString(url)
        writeString(phone)
        writeString(notes)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PresetConferenceBridgeInfo> = object : Parcelable.Creator<PresetConferenceBridgeInfo> {
            override fun createFromParcel(dest: Parcel): PresetConferenceBridgeInfo = PresetConferenceBridgeInfo(dest)
            override fun newArray(size: Int): Array<PresetConferenceBridgeInfo?> = arrayOfNulls(size)
        }
    }
}
