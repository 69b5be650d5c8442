/*
 * Parcels an identifier, a brand list and a locale, in that order.
 */
package com.zenvevan.api.payme.bean

import android.os.Parcel
import android.os.Parcelable

data class SettingsData(
    var identifier: String? = null,
    var brands: Array<String>? = null,
    var locale: String? = null
) : Parcelable {

    /**
     * createStringArray reads back what writeStringArray wrote, including a null array, and it
     * must sit between the two plain strings just as in writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.createStringArray(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(identifier)
        parcel.writeStringArray(brands)
        parcel.writeString(locale)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SettingsData> {
        override fun createFromParcel(parcel: Parcel): SettingsData {
            return SettingsData(parcel)
        }

        override fun newArray(size: Int): Array<SettingsData?> {
            return arrayOfNulls(size)
        }
    }
}
