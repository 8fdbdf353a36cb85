/*
 * Holds one incident's details as Gson-exposed fields and lets it travel between Android
 * components as a Parcelable. writeToParcel writes every field in declaration order, and the
 * Parcel constructor, reached through CREATOR, reads them back in that same order, so the two must
 * always change together. Nullable strings written as null come back as empty strings.
 */
package com.quabero.androidclient.networking.rest

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList
import com.google.gson.annotations.Expose as a_2

/**
 * Kotlin callers may leave out the fields that have defaults; every other field must be given.
 */
data class IncidentInfo(
    @field:a_2 val incidentId: Int,
    @field:a_2 val firstAlertAt: Long,
    @field:a_2 var entityType: String? = null,
    @field:a_2 var entityState: String? = null,
    @field:a_2 val entityId: String?,
    @field:a_2 val hostName: String?,
    @field:a_2 val serviceName: String?,
    @field:a_2 val incidentPhase: String,
    @field:a_2 val annotationCount: Int,
    @field:a_2 val alertCount: Int,
    @field:a_2 var teamsPaged: ArrayList<String>? = null,
    @field:a_2 val paging: ArrayList<UserPaging>?,
    @field:a_2 var policies: ArrayList<TeamPolicyPaged>,
    @field:a_2 val monitorType: String,
    @field:a_2 val monitorName: String?,
    @field:a_2 var resolvedBy: String? = null,
    @field:a_2 var resolvedAt: Long? = null,
    @field:a_2 val ackedAt: Long?,
    @field:a_2 val ackedBy: String,
    @field:a_2 var tags: ArrayList<String> = arrayListOf(),
    @field:a_2 val ackData: AckData,
    @field:a_2 val isMultiResponder: Boolean,
    @field:a_2 val isMuted: Boolean,
    @field:a_2 val snoozedUntil: Long?,
    @field:a_2 val isSnoozed: Boolean
) : Parcelable {
    /**
     * Reads values in exactly the order writeToParcel wrote them, and a read out of step shifts
     * every later field. For example, a null hostName written with writeString reads back as null
     * and becomes an empty string here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readLong(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.createStringArrayList(),
        arrayListOf<UserPaging>().also {
            // The list is filled into a freshly made list, so the rebuilt paging field is never
            // null.
            parcel.readList(
                it,
                UserPaging::class.java.classLoader
            )
        },
        arrayListOf<TeamPolicyPaged>().also {
            // The class loader lets the parcel create the TeamPolicyPaged elements.
            parcel.readList(
                it,
                TeamPolicyPaged::class.java.classLoader
            )
        },
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readValue(Long::class.java.classLoader) as Long?,
        parcel.readValue(Long::class.java.classLoader) as Long?,
        parcel.readString() ?: "",
        parcel.createStringArrayList() ?: arrayListOf(),
        // Without a parcelled value the ack data is read straight from the parcel
        parcel.readParcelable<AckData>(AckData::class.java.classLoader) ?: AckData(parcel),
        parcel.readInt() == 1,
        parcel.readInt() == 1,
        parcel.readValue(Long::class.java.classLoader) as Long?,
        parcel.readInt() == 1
    )

    /**
     * Nullable Longs go through writeValue, which also records null. Booleans are stored as 1 or 0
     * and read back by comparing with 1.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeInt(incidentId)
            writeLong(firstAlertAt)
            writeString(entityType)
            writeString(entityState)
            writeString(entityId)
            writeString(hostName)
            writeString(serviceName)
            writeString(incidentPhase)
            writeInt(annotationCount)
            writeInt(alertCount)
            writeStringList(teamsPaged)
            writeList(paging)
            writeList(policies)
            writeString(monitorType)
            writeString(monitorName)
            writeString(resolvedBy)
            writeValue(resolvedAt)
            writeValue(ackedAt)
            writeString(ackedBy)
            writeStringList(tags)
            // writeParcelable stores the class name ahead of the data, which lets readParcelable
            // find the matching creator.
            writeParcelable(ackData, 0)
            writeInt(if (isMultiResponder) 1 else 0)
            writeInt(if (isMuted) 1 else 0)
            writeValue(snoozedUntil)
            writeInt(if (isSnoozed) 1 else 0)
        }
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which the Parcelable framework looks up by
         * that name.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<IncidentInfo> {
            override fun createFromParcel(parcel: Parcel): IncidentInfo {
                return IncidentInfo(parcel)
            }

            // Gives an array of nulls of the requested size for the framework to fill.
            override fun newArray(size: Int): Array<IncidentInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
