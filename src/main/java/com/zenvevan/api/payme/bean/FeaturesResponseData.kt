/*
 * Bundles plan quota details with the same name/value pair array that FeaturesData uses and moves
 * both through a Parcel; here planQuota is a PlanQuotaData object rather than a flag.
 */
package com.zenvevan.api.payme.bean

import android.os.Parcel
import android.os.Parcelable

data class FeaturesResponseData (var planQuota: PlanQuotaData? = null, var reserved: Array<FeaturedReservedData>? = null): Parcelable{
    constructor(parcel: Parcel) : this(
            parcel.readParcelable(PlanQuotaData::class.java.classLoader),
            parcel.createTypedArray(FeaturedReservedData))

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // planQuota is written before reserved, the order in which the Parcel constructor reads
        // them.
        parcel.writeParcelable(planQuota, 0)
        parcel.writeTypedArray(reserved, 0)
    }

    companion object CREATOR : Parcelable.Creator<FeaturesResponseData> {
        override fun createFromParcel(parcel: Parcel): FeaturesResponseData {
            return FeaturesResponseData(parcel)
        }

        override fun newArray(size: Int): Array<FeaturesResponseData?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
