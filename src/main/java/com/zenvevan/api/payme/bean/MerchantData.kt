/*
 * Groups an OperationData, three PersonaData entries named shipping, billing and customer, and a
 * signatureKey string into one Parcelable. Fields are written in declaration order and read back
 * in that order, with each nested type's class loader used to locate its CREATOR.
 */
package com.zenvevan.api.payme.bean

import android.os.Parcel
import android.os.Parcelable

data class MerchantData (
            var operation: OperationData? = null,
            var shipping: PersonaData? = null,
            var billing: PersonaData? = null,
            var customer: PersonaData? = null,
            var signatureKey: String? = null) : Parcelable {

    constructor(parcel: Parcel) : this(
            parcel.readParcelable(OperationData::class.java.classLoader),
            parcel.readParcelable(PersonaData::class.java.classLoader),
            parcel.readParcelable(PersonaData::class.java.classLoader),
            parcel.readParcelable(PersonaData::class.java.classLoader),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(operation, flags)
        // These three share a type, so a mismatch with the constructor's order would silently swap
        // shipping, billing and customer instead of failing.
        parcel.writeParcelable(shipping, flags)
        parcel.writeParcelable(billing, flags)
        parcel.writeParcelable(customer, flags)
        parcel.writeString(signatureKey)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MerchantData> {
        override fun createFromParcel(parcel: Parcel): MerchantData {
            return MerchantData(parcel)
        }

        override fun newArray(size: Int): Array<MerchantData?> {
            return arrayOfNulls(size)
        }
    }
}
