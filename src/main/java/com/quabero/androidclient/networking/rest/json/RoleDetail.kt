/*
 * Data class for a role name with an optional team slug. It is exposed to Gson and parcelled as
 * two strings, name first and team slug second.
 */
package com.quabero.androidclient.networking.rest.json

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

data class RoleDetail(
    @Expose
    var name: String = "",
    @Expose
    var teamSlug: String? = null
) : Parcelable {

    /**
     * A null name read from the parcel becomes an empty string to fit the non-null property, while
     * teamSlug keeps its null.
     */
    constructor(source: Parcel) : this(source.readString() ?: "", source.readString())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(teamSlug)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RoleDetail> = object : Parcelable.Creator<RoleDetail> {
            override fun createFromParcel(source: Parcel): RoleDetail {
                return RoleDetail(source)
            }

            override fun newArray(size: Int): Array<RoleDetail?> {
                return arrayOfNulls(size)
            }
        }
    }
}
