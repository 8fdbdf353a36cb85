/*
 * Carries an incident service reply, either an incident number or an error, read by Gson and
 * passed between components as a Parcelable. Unlike the other parcelable models here, it packs
 * both fields into one Bundle keyed by their JSON names. writeToParcel and the init block must
 * therefore agree on those keys rather than on a field order.
 */
package com.quabero.androidclient.networking.rest.json

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class IncidentServiceResponse(source: Parcel) : Parcelable {

    @Expose
    @SerializedName("incidentNumber")
    var incidentNumber: String? = null

    @Expose
    @SerializedName("error")
    var error: String? = null

    init {
        // If the bundle read back is null, both fields stay null, and a key missing from the
        // bundle leaves only that field null.
        val receivedBundle: Bundle? = source.readBundle()
        incidentNumber = receivedBundle?.getString("incidentNumber")
        error = receivedBundle?.getString("error")
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val bundleToWrite = Bundle()
        bundleToWrite.putString("incidentNumber", incidentNumber)
        bundleToWrite.putString("error", error)
        dest.writeBundle(bundleToWrite)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IncidentServiceResponse> = object : Parcelable.Creator<IncidentServiceResponse> {
            override fun createFromParcel(data: Parcel): IncidentServiceResponse {
                val returning = IncidentServiceResponse(data)
                return returning
            }

            override fun newArray(size: Int): Array<IncidentServiceResponse?> {
                return arrayOfNulls(size)
            }
        }
    }


}
