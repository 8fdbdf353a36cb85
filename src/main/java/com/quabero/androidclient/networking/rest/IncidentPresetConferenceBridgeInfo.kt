/*
 * Wraps the numeric id of a preset conference bridge, which Gson maps from the JSON key "id", and
 * makes it Parcelable. writeToParcel writes only that single int, and the Parcel constructor,
 * which CREATOR calls when the parcel is unpacked, reads it back.
 */
package com.quabero.androidclient.networking.rest

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

data class IncidentPresetConferenceBridgeInfo(
    @field:a_2 @field:c_2("id") val id: Int
) : Parcelable {
    constructor(parcel: Parcel) : this(parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IncidentPresetConferenceBridgeInfo> {
            override fun createFromParcel(parcel: Parcel): IncidentPresetConferenceBridgeInfo {
                return IncidentPresetConferenceBridgeInfo(parcel)
            }

            override fun newArray(size: Int): Array<IncidentPresetConferenceBridgeInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
