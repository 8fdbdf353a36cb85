/*
 * Models a team and its policies for Gson and for passing through Android Parcels. Team writes
 * slug, name, the default flag and then the policy list, and its Parcel constructor must read them
 * back in exactly that order. The nested Policy class does the same for its two strings. Reading
 * turns a null slug or name into an empty string, so a parcel round trip does not keep nulls.
 */
package com.quabero.androidclient.networking.rest.json

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Team() : Parcelable {
    @Expose @SerializedName("slug") var slug: String? = null
    @Expose @SerializedName("name") var name: String? = null
    @Expose @SerializedName("isDefaultTeam") var isDefaultTeam = false
    @Expose @SerializedName("_policies") var policies = ArrayList<Policy>()

    class Policy() : Parcelable {
        @Expose @SerializedName("slug") var slug: String? = null
        @Expose @SerializedName("name") var name: String? = null

        override fun describeContents(): Int = 0

        constructor(source: Parcel) : this() {
            slug = source.readString() ?: ""
            name = source.readString() ?: ""
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(slug)
            dest.writeString(name)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Policy> = object : Parcelable.Creator<Policy> {
                override fun createFromParcel(data: Parcel): Policy = Policy(data)

                override fun newArray(size: Int): Array<Policy?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Collects each policy name in list order; an empty policy list gives an empty list, and a
     * policy with a null name throws NullPointerException at the !! assertion.
     */
    fun getPolicyNames(): MutableList<String> {
        val names = ArrayList<String>()
        for (policy in policies) {
            names += policy.name!!
        }
        return names
    }

    // Parcelable methods
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(slug)
        dest.writeString(name)
        // The flag is stored as 1 or 0 and read back with any nonzero value meaning true.
        dest.writeInt(if (isDefaultTeam) 1 else 0)
        // Each element is written through Policy.writeToParcel, so reading it back depends on
        // Policy.CREATOR.
        dest.writeTypedList(policies)
    }

    // parceable constructor
    constructor(source: Parcel) : this() {
        slug = source.readString() ?: ""
        name = source.readString() ?: ""
        isDefaultTeam = source.readInt() != 0
        // Read back in the typed-list format used by writeToParcel
        policies = source.createTypedArrayList(Policy.CREATOR) ?: ArrayList()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Team> = object : Parcelable.Creator<Team> {
            override fun createFromParcel(data: Parcel): Team = Team(data)

            override fun newArray(size: Int): Array<Team?> = arrayOfNulls(size)
        }
    }


}
