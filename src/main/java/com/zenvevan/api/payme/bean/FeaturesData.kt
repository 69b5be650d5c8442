/*
 * Groups a wallet entry, an array of name/value pairs and a planQuota flag into one Parcelable;
 * the Parcel constructor reads the three fields back in the order writeToParcel writes them.
 */
package com.zenvevan.api.payme.bean

import android.os.Parcel
import android.os.Parcelable

data class FeaturesData (var wallet : FeatureWalletData? = null , var reserved: Array<FeaturedReservedData>? = null, var planQuota : Boolean? = null) : Parcelable{

    constructor(parcel: Parcel) : this(
            parcel.readParcelable(FeatureWalletData::class.java.classLoader),
            parcel.createTypedArray(FeaturedReservedData),
            parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    )

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(wallet, 0)
        dest?.writeTypedArray(reserved, 0)
        // writeValue keeps null apart from false, so an unset planQuota comes back as null rather
        // than false.
        dest?.writeValue(planQuota)

    }

    companion object CREATOR : Parcelable.Creator<FeaturesData> {
        override fun createFromParcel(parcel: Parcel): FeaturesData {
            return FeaturesData(parcel)
        }

        override fun newArray(size: Int): Array<FeaturesData?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

}
