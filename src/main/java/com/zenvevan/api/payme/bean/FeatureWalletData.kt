/*
 * Wraps a single optional userCommerce string so it can travel inside a Parcel, as FeaturesData
 * does when it writes its wallet.
 */
package com.zenvevan.api.payme.bean

import android.os.Parcel
import android.os.Parcelable

data class FeatureWalletData(var userCommerce : String? = null): Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readString()
    )

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // A null userCommerce is written as a null string and read back as null by the Parcel
        // constructor.
        dest?.writeString(userCommerce)
    }

    companion object CREATOR : Parcelable.Creator<FeatureWalletData> {
        override fun createFromParcel(parcel: Parcel): FeatureWalletData {
            return FeatureWalletData(parcel)
        }

        override fun newArray(size: Int): Array<FeatureWalletData?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }


}
