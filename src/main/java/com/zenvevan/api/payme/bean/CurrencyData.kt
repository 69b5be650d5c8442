/*
 * Carries a currency code and symbol between Android components by flattening both strings into a
 * Parcel and rebuilding them through CREATOR.
 */
package com.zenvevan.api.payme.bean

import android.os.Parcel
import android.os.Parcelable

data class CurrencyData(var code: String? = null,
                        var symbol: String? = null) : Parcelable {

    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString()) {
    }

    /**
     * The write order must match the Parcel constructor's read order; swapping these lines would
     * give code the symbol's value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(symbol)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CurrencyData> {
        override fun createFromParcel(parcel: Parcel): CurrencyData {
            return CurrencyData(parcel)
        }

        override fun newArray(size: Int): Array<CurrencyData?> {
            return arrayOfNulls(size)
        }
    }

}
