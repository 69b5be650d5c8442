/*
 * Represents a card record that can be passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the eight fields in the same order. If the
 * order differs, values are read into the wrong fields.
 */
package com.zenvevan.api.payme.wallet.models

import android.os.Parcel
import android.os.Parcelable

data class Card(
    var bin: String? = null,
    var lastPan: String? = null,
    var token: String? = null,
    var codeRequired: Boolean? = null,
    var confirmed: Boolean? = null,
    var expired: Boolean? = null,
    var brand: String? = null,
    var securityToken: String? = null
): Parcelable {
    /**
     * The flags are read with readValue, so a null written by writeValue comes back as null; the
     * safe cast turns any value that is not a Boolean into null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Boolean,
        parcel.readValue(Int::class.java.classLoader) as? Boolean,
        parcel.readValue(Int::class.java.classLoader) as? Boolean,
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bin)
        parcel.writeString(lastPan)
        parcel.writeString(token)
        // writeValue keeps null distinct from false for each of the three nullable flags.
        parcel.writeValue(codeRequired)
        parcel.writeValue(confirmed)
        parcel.writeValue(expired)
        parcel.writeString(brand)
        parcel.writeString(securityToken)
    }

    /**
     * Returns zero because the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that the Parcelable framework can find it when rebuilding cards.
     */
    companion object CREATOR : Parcelable.Creator<Card> {
        override fun createFromParcel(parcel: Parcel): Card {
            return Card(parcel)
        }

        /**
         * Returns an array of nulls of the requested size for the framework to fill.
         */
        override fun newArray(size: Int): Array<Card?> {
            return arrayOfNulls(size)
        }
    }
}
