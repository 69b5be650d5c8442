/*
 * Carries a cardholder's nine nullable contact strings as a Parcelable. The Parcel constructor
 * reads the strings in exactly the order writeToParcel writes them, from firstName to phone. A
 * field added, removed or moved in one must be changed the same way in the other, or every later
 * value shifts into the wrong property. A null written for any field reads back as null. CREATOR
 * rebuilds instances through that constructor.
 */
package com.zenvevan.api.payme.bean

import android.os.Parcel
import android.os.Parcelable

data class PersonaData(
    var firstName: String? = null,
    var lastName: String? = null,
    var email: String? = null,
    var address: String? = null,
    var zip: String? = null,
    var city: String? = null,
    var state: String? = null,
    var country: String? = null,
    var phone: String? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(email)
        parcel.writeString(address)
        parcel.writeString(zip)
        parcel.writeString(city)
        parcel.writeString(state)
        parcel.writeString(country)
        parcel.writeString(phone)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PersonaData> {
        override fun createFromParcel(parcel: Parcel): PersonaData {
            return PersonaData(parcel)
        }

        override fun newArray(size: Int): Array<PersonaData?> {
            return arrayOfNulls(size)
        }
    }
}
