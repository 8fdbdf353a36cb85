/*
 * Names one incident target by type and slug, read from JSON by Gson. Incident uses it as a
 * Parcelable to parcel its targets list. Parcel reads and writes go type then slug, and both sides
 * must keep that order.
 */
package com.quabero.androidclient.networking.rest.json

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class IncidentTarget() : Parcelable {

    @Expose @SerializedName("type")     var type:String? = null
    @Expose @SerializedName("slug")     var slug:String? = null

    constructor(source: Parcel) : this() {
        type = source.readString()
        slug = source.readString()
    }
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(slug)
    }

    override fun describeContents(): Int = 0
    
    /**
     * Known target type values. The type property is a free string, so nothing here checks it
     * against these.
     */
    enum class TargetType(val value:String) {
        USER("User"),
        ESCALATION_POLICY("EscalationPolicy")
    }
    
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IncidentTarget> = object : Parcelable.Creator<IncidentTarget> {
            override fun createFromParcel(data: Parcel): IncidentTarget {
                return IncidentTarget(data)
            }

            override fun newArray(size: Int): Array<IncidentTarget?> {
                return arrayOfNulls(size)
            }
        }
    }
}
