/*
 * Carries four nullable strings between Android components as a Parcelable. writeToParcel writes
 * operationNumber, authorizationCode, resultCode and resultMessage in that order. The Parcel
 * constructor reads them back in the same order, so a new field must go in at the same position in
 * both. CREATOR is what the framework calls to rebuild instances.
 */
package com.zenvevan.api.payme.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * The payment part of the gateway's authorization answer, handed back to the merchant.
 */
data class PaymentResponseData(
    var operationNumber: String? = null,
    var authorizationCode: String? = null,
    var resultCode: String? = null,
    var resultMessage: String? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(operationNumber)
        parcel.writeString(authorizationCode)
        parcel.writeString(resultCode)
        parcel.writeString(resultMessage)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PaymentResponseData> {
        override fun createFromParcel(parcel: Parcel): PaymentResponseData {
            return PaymentResponseData(parcel)
        }

        override fun newArray(size: Int): Array<PaymentResponseData?> {
            return arrayOfNulls(size)
        }
    }
}
