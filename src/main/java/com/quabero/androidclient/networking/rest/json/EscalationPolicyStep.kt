/*
 * One escalation step: its entries and its timeout, which Gson fills from "entries" and "timeout".
 * For Parcel transport it writes timeout first and then the entries list, and the Parcel
 * constructor reads them in that same order. Each entry passes through EscalationEntry's own
 * parcel code, which needs a non-null kind.
 */
package com.quabero.androidclient.networking.rest.json

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EscalationPolicyStep() : Parcelable {

    @Expose
    @SerializedName("entries")
    var entries = ArrayList<EscalationEntry>()
    @Expose
    @SerializedName("timeout")
    var timeout: Int = 0

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(timeout)
        // writeList writes each EscalationEntry with its class name, followed by that entry's own
        // parcel data.
        dest.writeList(entries)
    }

    constructor(source: Parcel) : this() {
        timeout = source.readInt()
        // The EscalationEntry class loader is needed to find that class's CREATOR while reading
        // the list back.
        entries = source.readArrayList(EscalationEntry::class.java.classLoader) as ArrayList<EscalationEntry>
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EscalationPolicyStep> = object : Parcelable.Creator<EscalationPolicyStep> {
            override fun createFromParcel(data: Parcel): EscalationPolicyStep {
                return EscalationPolicyStep(data)
            }

            override fun newArray(size: Int): Array<EscalationPolicyStep?> {
                return arrayOfNulls(size)
            }
        }
    }
}
