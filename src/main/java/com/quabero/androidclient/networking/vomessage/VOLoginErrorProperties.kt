/*
 * Carries a login error's type, texts and which buttons to show in Parcelable form, so it can be
 * passed between Android components.
 */
package com.quabero.androidclient.networking.vomessage

import android.os.Parcel
import android.os.Parcelable
import app.session.SocketManager

data class VOLoginErrorProperties(
    val loginError: SocketManager.LoginErrorType,
    val title: String?,
    val message: String?,
    val extraDetails: String?,
    val showOK: Boolean,
    val showUpdate: Boolean
) : Parcelable {
    /**
     * Fields are read back in the exact order writeToParcel writes them; changing one side alone
     * shifts every later field. valueOf throws if the stored name matches no LoginErrorType.
     */
    constructor(parcel: Parcel) : this(
            SocketManager.LoginErrorType.valueOf(parcel.readString() ?: ""),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(loginError.name)
        parcel.writeString(title)
        parcel.writeString(message)
        parcel.writeString(extraDetails)
        // Each boolean is one byte, 1 or 0; the constructor reads any nonzero byte as true.
        parcel.writeByte(if (showOK) 1 else 0)
        parcel.writeByte(if (showUpdate) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR because Android's Parcelable protocol looks up the factory by that name.
     */
    companion object CREATOR : Parcelable.Creator<VOLoginErrorProperties> {
        override fun createFromParcel(parcel: Parcel): VOLoginErrorProperties {
            return VOLoginErrorProperties(parcel)
        }

        override fun newArray(size: Int): Array<VOLoginErrorProperties?> {
            return arrayOfNulls(size)
        }
    }

}
