/*
 * Bundles a display flag, a Policy and a Team and carries them through an Android Parcel: the flag
 * goes as an int, then the nested policy, then the team. The Parcel constructor that CREATOR calls
 * reads them back in the same order.
 */
package com.quabero.androidclient.networking.rest

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose as SerializedField

data class TeamPolicyPaged(
        @field:SerializedField
        val IS_DISPLAYABLE: Boolean,

        @field:SerializedField
        val POLICY: Policy,

        @field:SerializedField
        val TEAM: Team
) : Parcelable {
    /**
     * Only an int of exactly 1 reads as true; 0 or any other value gives false, matching the 1/0
     * written by writeToParcel.
     */
    constructor(source: Parcel) : this(
            1 == source.readInt(),
            source.readParcelable<Policy>(Policy::class.java.classLoader) ?: Policy(source),
            source.readParcelable<Team>(Team::class.java.classLoader) ?: Team(source)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt((if (IS_DISPLAYABLE) 1 else 0))
        writeParcelable(POLICY, 0)
        writeParcelable(TEAM, 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TeamPolicyPaged?> = object : Parcelable.Creator<TeamPolicyPaged?> {
            override fun createFromParcel(source: Parcel): TeamPolicyPaged? = TeamPolicyPaged(source)
            override fun newArray(size: Int): Array<TeamPolicyPaged?> = arrayOfNulls(size)
        }
    }
}
