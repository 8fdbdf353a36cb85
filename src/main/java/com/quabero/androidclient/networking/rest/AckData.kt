package com.quabero.androidclient.networking.rest

import android.os.Parcel
import android.os.Parcelable

/**
 * This model provides ACK data details for an incident
 * [ACKS_EXPECTED] number of ACKS expected for the incident
 * [ACKS_RECEIVED] number of ACKS received for the incident
 * [ACK_USERS] list of users who have ACK the incident
 */
data class AckData(
        val ACKS_EXPECTED: Int,
        val ACKS_RECEIVED: Int,
        val ACK_USERS: ArrayList<String>
) : Parcelable {
    /**
     * Fields are written as two ints, then the string list; the parcel constructor below must read
     * them back in exactly this order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ACKS_EXPECTED)
        dest.writeInt(ACKS_RECEIVED)
        dest.writeStringList(ACK_USERS)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AckData> = object : Parcelable.Creator<AckData> {
            override fun createFromParcel(source: Parcel): AckData = AckData(source)
            override fun newArray(size: Int): Array<AckData?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads in the order writeToParcel wrote. A null list from the parcel becomes an empty
     * ArrayList, so ACK_USERS is never null.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readInt(),
            source.createStringArrayList() ?: arrayListOf()
    )
}
