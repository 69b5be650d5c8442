/*
 * Bundles merchant data, settings and features into one value that Android can flatten into a
 * Parcel and rebuild from one. The parcel constructor must read the three nested objects in the
 * same order that writeToParcel writes them.
 */
package com.zenvevan.api.payme.bean

import android.os.Parcel
import android.os.Parcelable

data class MerchantOperationData(
    var data: MerchantData? = null,
    var settings: SettingsData? = null,
    var features: FeaturesData? = null
) : Parcelable {

    /**
     * Each nested object is read with a class loader so its creator can be found, and it comes
     * back null if null was written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(OperationData::class.java.classLoader),
        parcel.readParcelable(SettingsData::class.java.classLoader),
        parcel.readParcelable(FeaturesData::class.java.classLoader)
    )

    /**
     * A null destination writes nothing. Nested objects are written with flags 0 rather than the
     * caller's flags.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(data, 0)
        dest?.writeParcelable(settings, 0)
        dest?.writeParcelable(features, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MerchantOperationData> {
        override fun createFromParcel(parcel: Parcel): MerchantOperationData {
            return MerchantOperationData(parcel)
        }

        override fun newArray(size: Int): Array<MerchantOperationData?> {
            return arrayOfNulls(size)
        }
    }
}
