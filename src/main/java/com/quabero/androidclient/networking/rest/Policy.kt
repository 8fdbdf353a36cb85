/*
 * Holds a policy's name and slug and makes it Parcelable, so Android can pass it between
 * components by writing and reading the two strings in a fixed order.
 */
package com.quabero.androidclient.networking.rest

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

data class Policy(
        @Expose
        val NAME: String,
        val SLUG: String
) : Parcelable {

    /**
     * Reads the fields in the same order writeToParcel writes them. A null string becomes an empty
     * string, so NAME and SLUG are never null after unparcelling.
     */
    constructor(source: Parcel) : this(
            source.readString() ?: "",
            source.readString() ?: ""
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(NAME)
        writeString(SLUG)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Policy> = object : Parcelable.Creator<Policy> {
            override fun createFromParcel(source: Parcel): Policy = Policy(source)
            override fun newArray(size: Int): Array<Policy?> = arrayOfNulls(size)
        }
    }
}
