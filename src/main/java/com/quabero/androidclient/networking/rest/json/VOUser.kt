/*
 * Represents a user with roles and role details, mapped by Gson and passed through Android
 * Parcels. The parcel order is firstName, lastName, isNew, pending, username, version, roles and
 * roleDetails, which differs from the declaration order. The Parcel constructor must read in that
 * same order.
 */
package com.quabero.androidclient.networking.rest.json

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class VOUser() : Parcelable {
    @Expose @SerializedName("pending") var pending = true
    @Expose @SerializedName("username") var username = ""
    @Expose @SerializedName("version") var version = 1
    @Expose @SerializedName("roles") var roles = ArrayList<String>()
    @Expose @SerializedName("roleDetails") var roleDetails = ArrayList<RoleDetail>()
    @Expose @SerializedName("firstName") var firstName : String? = null
    @Expose @SerializedName("lastName") var lastName : String? = null
    @Expose @SerializedName("isNew") var isNew : Boolean = false

    // Parcelable methods
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(firstName)
        dest.writeString(lastName)
        // The two booleans go out as single bytes, 1 or 0, and reading treats any nonzero byte as
        // true.
        dest.writeByte(if (isNew) 1 else 0)
        dest.writeByte(if (pending) 1 else 0)
        dest.writeString(username)
        dest.writeInt(version)
        dest.writeStringList(roles)
        dest.writeTypedList(roleDetails)
    }

    // parceable constructor
    constructor(source: Parcel) : this() {
        firstName = source.readString()
        lastName = source.readString()
        isNew = source.readByte() != 0.toByte()
        pending = source.readByte() != 0.toByte()
        // A null username read back becomes an empty string, which matches the non-null default.
        username = source.readString() ?: ""
        version = source.readInt()
        // Fills the existing roles list from the parcel instead of assigning a new list.
        source.readStringList(roles)
        // The details are read as a typed array and each element is appended to the roleDetails
        // list, which starts empty; a null array leaves the list empty.
        var RoleDetailArray = source.createTypedArray(RoleDetail.CREATOR)
        RoleDetailArray?.forEach {
            roleDetails.add(it)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VOUser> = object : Parcelable.Creator<VOUser> {
            override fun createFromParcel(source: Parcel): VOUser = VOUser(source)

            override fun newArray(size: Int): Array<VOUser?> = arrayOfNulls(size)
        }
    }
}
