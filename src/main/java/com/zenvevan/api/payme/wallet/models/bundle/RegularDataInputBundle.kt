/*
 * Carries one input field's settings between Android components through a Parcel, so writeToParcel
 * and the Parcel constructor must handle the six fields in the same order.
 */
package com.zenvevan.api.payme.wallet.models.bundle

import android.os.Parcel
import android.os.Parcelable

data class RegularDataInputBundle(
    var fieldTag: String? = null,
    var fieldInputType: Int? = null,
    var title: String? = null,
    var status: String? = null,
    var value: String? = null,
    var maxLengthDefault: Int? = null
) : Parcelable {
    /**
     * Reads the fields in the order writeToParcel writes them; readValue keeps null for the Int
     * fields, and a non-Int value becomes null through as?.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fieldTag)
        parcel.writeValue(fieldInputType)
        parcel.writeString(title)
        parcel.writeString(status)
        parcel.writeString(value)
        parcel.writeValue(maxLengthDefault)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the companion named CREATOR to rebuild instances and arrays from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<RegularDataInputBundle> {
        override fun createFromParcel(parcel: Parcel): RegularDataInputBundle {
            return RegularDataInputBundle(parcel)
        }

        override fun newArray(size: Int): Array<RegularDataInputBundle?> {
            return arrayOfNulls(size)
        }
    }
}
