/*
 * Parcels two nullable ids, idQuota then idPlan. The Parcel constructor must read them in that
 * same order, because swapping either side would silently exchange quota and plan. CREATOR
 * rebuilds instances from a parcel.
 */
package com.zenvevan.api.payme.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * The plan and quota the payment was made with, as the gateway echoes them back.
 */
data class PlanQuotaData(
    var idQuota: String? = null,
    var idPlan: String? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(idQuota)
        parcel.writeString(idPlan)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PlanQuotaData> {
        override fun createFromParcel(parcel: Parcel): PlanQuotaData {
            return PlanQuotaData(parcel)
        }

        override fun newArray(size: Int): Array<PlanQuotaData?> {
            return arrayOfNulls(size)
        }
    }
}
