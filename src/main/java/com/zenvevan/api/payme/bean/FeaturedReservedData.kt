/*
 * Pairs an optional name with an optional value and makes the pair Parcelable, so FeaturesData and
 * FeaturesResponseData can write arrays of these with writeTypedArray and rebuild them through
 * CREATOR with createTypedArray.
 */
package com.zenvevan.api.payme.bean

import android.os.Parcel
import android.os.Parcelable

data class FeaturedReservedData(var name : String? = null, var value : String? = null) : Parcelable {

    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString()
    )

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // name goes before value, matching the constructor's reads.
        dest?.writeString(name)
        dest?.writeString(value)

    }

    companion object CREATOR : Parcelable.Creator<FeaturedReservedData> {
        override fun createFromParcel(parcel: Parcel): FeaturedReservedData {
            return FeaturedReservedData(parcel)
        }

        override fun newArray(size: Int): Array<FeaturedReservedData?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

}
