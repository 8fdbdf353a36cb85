/*
 * Holds an incident exchanged as JSON through Gson's exposed, serialized-name fields and passed
 * between Android components as a Parcelable. The Parcel constructor and writeToParcel must keep
 * the same order: summary, details, userName, the targets list, the multi-responder flag as an
 * int, then the conference bridge as a generic value. CREATOR is what Android calls to rebuild an
 * instance from a parcel.
 */
package com.quabero.androidclient.networking.rest.json

import android.os.Parcel
import android.os.Parcelable
import com.quabero.androidclient.networking.rest.IncidentConferenceBridgeInfo
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class Incident() : Parcelable {

    @Expose
    @SerializedName("summary")
    var summary: String? = null
    @Expose
    @SerializedName("details")
    var details: String? = null
    @Expose
    @SerializedName("userName")
    var userName: String? = null
    @Expose
    @SerializedName("targets")
    var targets: ArrayList<IncidentTarget> = ArrayList()
    @Expose
    @SerializedName("name")
    private var name: String? = null
    @Expose
    @SerializedName("isMultiResponder")
    var isMultiResponder: Boolean? = null
    @Expose
    @SerializedName("conferenceBridge")
    var conferenceBridge: IncidentConferenceBridgeInfo? = null


    constructor(source: Parcel) : this() {
        summary = source.readString()
        details = source.readString()
        userName = source.readString()
        source.readTypedList(targets, IncidentTarget.CREATOR)
        isMultiResponder = source.readInt() == 1
        // readValue needs the bridge class's loader to rebuild the object, and any result that is
        // not an IncidentConferenceBridgeInfo becomes null through the safe cast.
        conferenceBridge = source.readValue(IncidentConferenceBridgeInfo::class.java.classLoader) as? IncidentConferenceBridgeInfo
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(summary)
        dest.writeString(details)
        dest.writeString(userName)
        dest.writeTypedList(targets)
        // The flag travels as 1 or 0, so a null flag is written as 0 and comes back as false, not
        // null.
        dest.writeInt((if (isMultiResponder == true) 1 else 0))
        dest.writeValue(conferenceBridge)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Incident> = object : Parcelable.Creator<Incident> {
            override fun createFromParcel(data: Parcel): Incident {
                return Incident(data)
            }

            override fun newArray(size: Int): Array<Incident?> {
                return arrayOfNulls(size)
            }
        }
    }
}
