/*
 * Carries a payment result between Android components as a Parcel: a success flag, a message code
 * and text, and optional payment and feature details. The constructor and writeToParcel must agree
 * on field order.
 */
package com.zenvevan.api.payme.bean

import android.os.Parcel
import android.os.Parcelable

data class PaymentData(
    var success: Boolean = false,
    var messageCode: String? = null,
    var message: String? = null,
    var payment: PaymentResponseData? = null,
    var features: FeaturesResponseData? = null
) : Parcelable {

    /**
     * Success travels as one byte, and any nonzero byte reads back as true, so the 1 written for
     * true and the 0 for false round-trip exactly.
     */
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelable(PaymentResponseData::class.java.classLoader),
        parcel.readParcelable(FeaturesResponseData::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (success) 1 else 0)
        parcel.writeString(messageCode)
        parcel.writeString(message)
        // Unlike the merchant classes, this passes the caller's flags through to the nested
        // objects.
        parcel.writeParcelable(payment, flags)
        parcel.writeParcelable(features, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PaymentData> {
        override fun createFromParcel(parcel: Parcel): PaymentData {
            return PaymentData(parcel)
        }

        override fun newArray(size: Int): Array<PaymentData?> {
            return arrayOfNulls(size)
        }
    }
}
