/*
 * Gson model of a rotation group entry, holding its id, org and team slugs, and label, that also
 * moves between components as a Parcelable. writeToParcel and the Parcel constructor both handle
 * the four strings in the order group_id, org_slug, team_slug, label. Reordering one without the
 * other shifts every value into the wrong field.
 */
package com.quabero.androidclient.networking.rest.json

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RotationGroupEntry() : Parcelable {
    @Expose @SerializedName("group_id")
    var group_id:String? = null
    @Expose @SerializedName("org_slug")
    var org_slug:String? = null
    @Expose @SerializedName("team_slug")
    var team_slug:String? = null
    @Expose @SerializedName("label")
    var label:String? = null

    /**
     * Any field that was written as null reads back as null.
     */
    constructor(source: Parcel) : this() {
        group_id = source.readString()
        org_slug = source.readString()
        team_slug = source.readString()
        label = source.readString()
    }
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(group_id)
        dest.writeString(org_slug)
        dest.writeString(team_slug)
        dest.writeString(label)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RotationGroupEntry> = object : Parcelable.Creator<RotationGroupEntry> {
            override fun createFromParcel(data: Parcel): RotationGroupEntry {
                return RotationGroupEntry(data)
            }

            override fun newArray(size: Int): Array<RotationGroupEntry?> {
                return arrayOfNulls(size)
            }
        }
    }
}
