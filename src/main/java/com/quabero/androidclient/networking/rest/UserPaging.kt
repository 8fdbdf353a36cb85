/*
 * Records a paged username, an escalation policy slug and a Long start time, and carries them
 * through an Android Parcel in the order username, slug, startedAt.
 */
package com.quabero.androidclient.networking.rest

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose as SerializedField

/**
 * When Kotlin callers leave out escalationPolicySlug, it defaults to an empty string.
 */
data class UserPaging(
        @field:SerializedField
        val username: String,
        @field:SerializedField
        val escalationPolicySlug: String = "",
        @field:SerializedField
        val startedAt: Long
) : Parcelable {
    /**
     * Null strings read back as empty, and startedAt must be read last to line up with writeLong
     * in writeToParcel.
     */
    constructor(source: Parcel) : this(
            source.readString() ?: "",
            source.readString() ?: "",
            source.readLong()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(username)
        writeString(escalationPolicySlug)
        writeLong(startedAt)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserPaging?> = object : Parcelable.Creator<UserPaging?> {
            override fun createFromParcel(source: Parcel): UserPaging? = UserPaging(source)
            override fun newArray(size: Int): Array<UserPaging?> = arrayOfNulls(size)
        }
    }
}
