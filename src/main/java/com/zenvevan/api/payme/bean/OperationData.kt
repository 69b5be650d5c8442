/*
 * Holds one operation's number, amount, description and currency, and lets Android carry it
 * between components as a Parcel.
 */
package com.zenvevan.api.payme.bean

import android.os.Parcel
import android.os.Parcelable

data class OperationData(
    var operationNumber: String? = null,
    var amount: String? = null,
    var productDescription: String? = null,
    var currency: CurrencyData? = null
) : Parcelable {

    /**
     * Reads three strings and then the currency, in exactly the order writeToParcel writes them,
     * so a change to one side must be made on the other too.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelable(CurrencyData::class.java.classLoader)
    )

    /**
     * With a null destination nothing is written. The amount travels as text, so no number
     * formatting happens here.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(operationNumber)
        dest?.writeString(amount)
        dest?.writeString(productDescription)
        dest?.writeParcelable(currency, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OperationData> {
        override fun createFromParcel(parcel: Parcel): OperationData {
            return OperationData(parcel)
        }

        override fun newArray(size: Int): Array<OperationData?> {
            return arrayOfNulls(size)
        }
    }
}
