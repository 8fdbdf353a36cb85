/*
 * Carries org_slug, hook_id and label for Gson and Android Parcels. writeToParcel writes the three
 * strings in declaration order, and the Parcel constructor reads them back in that same order.
 * Since all three are strings, a mismatch would not fail but would swap values. Null fields stay
 * null through a round trip, and CREATOR lets the framework rebuild single instances or arrays.
 */
package com.quabero.androidclient.networking.rest.json

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class WebHookEntry() : Parcelable {
    @Expose @SerializedName("org_slug") var org_slug: String? = null
    @Expose @SerializedName("hook_id") var hook_id: String? = null
    @Expose @SerializedName("label") var label: String? = null

    // Parcelable methods
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(org_slug)
        dest.writeString(hook_id)
        dest.writeString(label)
    }

    // parceable constructor
    constructor(source: Parcel) : this() {
        org_slug = source.readString()
        hook_id = source.readString()
        label = source.readString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WebHookEntry> = object : Parcelable.Creator<WebHookEntry> {
            override fun createFromParcel(data: Parcel): WebHookEntry = WebHookEntry(data)

            override fun newArray(size: Int): Array<WebHookEntry?> = arrayOfNulls(size)
        }
    }
}
