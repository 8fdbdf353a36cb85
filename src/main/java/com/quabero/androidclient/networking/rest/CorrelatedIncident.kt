/*
 * Wraps one IncidentInfo so it can be passed through a Parcel, where it is written and read back
 * as a nested Parcelable.
 */
package com.quabero.androidclient.networking.rest

import android.os.Parcel
import android.os.Parcelable

data class CorrelatedIncident (
        val incident: IncidentInfo
        ) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(incident,0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CorrelatedIncident> = object : Parcelable.Creator<CorrelatedIncident> {
            override fun createFromParcel(source: Parcel): CorrelatedIncident = CorrelatedIncident(source)
            override fun newArray(size: Int): Array<CorrelatedIncident?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads the nested IncidentInfo with its own class loader; if that returns null, it builds an
     * IncidentInfo from the same parcel instead.
     */
    constructor(source: Parcel) : this(
            source.readParcelable<IncidentInfo>(IncidentInfo::class.java.classLoader) ?: IncidentInfo(source)
    )
}
