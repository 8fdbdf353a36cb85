/*
 * Holds a team's NAME and SLUG and carries them through an Android Parcel, writing NAME and then
 * SLUG and reading them back in that order through CREATOR.
 */
package com.quabero.androidclient.networking.rest

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose as SerializedField

data class Team(
        @field:SerializedField
        val NAME: String,
        val SLUG: String
) : Parcelable {

    /**
     * A null string read from the Parcel becomes an empty string, so neither field is null after
     * unparcelling.
     */
    constructor(
            source: Parcel
    ) : this(
            source.readString() ?: "",
            source.readString() ?: ""
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(NAME)
        writeString(SLUG)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Team?> = object : Parcelable.Creator<Team?> {
            override fun createFromParcel(source: Parcel): Team? = Team(source)
            override fun newArray(size: Int): Array<Team?> = arrayOfNulls(size)
        }
    }
}
