/*
 * Pairs an IncidentInfo with a Float score and carries the pair through an Android Parcel.
 * writeToParcel writes the nested incident and then the score. The Parcel constructor reads them
 * back in that order, and CREATOR hands each Parcel to that constructor.
 */
package com.quabero.androidclient.networking.rest

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose as SerializedField

/*
Data class representing IncidentInfo with Score as part of SimilarIncidentsResponse
*/
data class SimilarIncidentWithScore(
    @field:SerializedField
    val incident: IncidentInfo,

    @field:SerializedField
    val score: Float
) : Parcelable {
    /**
     * The read order must match writeToParcel, incident before score, because Parcel fields are
     * positional and have no names.
     */
    constructor(source: Parcel) : this(
     source.readParcelable(IncidentInfo::class.java.classLoader) ?: IncidentInfo(source),
            source.readFloat()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(incident, 0)
        writeFloat(score)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField @Suppress("unused")
        val CREATOR: Parcelable.Creator<SimilarIncidentWithScore> = object : Parcelable.Creator<SimilarIncidentWithScore> {
            override fun createFromParcel(source: Parcel): SimilarIncidentWithScore = SimilarIncidentWithScore(source)
            override fun newArray(size: Int): Array<SimilarIncidentWithScore?> = arrayOfNulls(size)
        }
    }
}
