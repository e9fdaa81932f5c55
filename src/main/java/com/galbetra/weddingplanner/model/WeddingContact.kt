/*
 * Parcelable model for a wedding contact: address, email, name, phone, a people-type number, a
 * role string and a list of category strings, tagged DOC_TYPE_WEDDING_CONTACT. writeToParcel emits
 * these in a fixed order and then the base fields. The Parcel constructor reads the same order
 * back.
 */
package com.galbetra.weddingplanner.model

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnore
import com.galbetra.weddingplanner.model2.ContactDataInterface
import java.util.Date

class WeddingContact : BaseModel, ContactDataInterface {
    var address = ""
    var email = ""
    var fullName = ""
    /**
     * Parceled as an int, so a fractional value such as 2.7 is cut to 2, and any value comes back
     * as an Int.
     */
    var peopleType: Number = 0
    var phone = ""
    var weddingCategories: MutableList<String> = ArrayList()
    var contactRole = ""
    /**
     * The resolved role object is left out of JSON and out of the parcel. Only the contactRole
     * string survives, so this is null after unparceling.
     */
    @JsonIgnore
    var contactRoleObject: ContactRole? = null

    constructor() : super()

    constructor(parcel: Parcel) : this() {
        address = parcel.readString() ?: ""
        email = parcel.readString() ?: ""
        fullName = parcel.readString() ?: ""
        peopleType = parcel.readInt()
        phone = parcel.readString() ?: ""
        contactRole = parcel.readString() ?: ""
        parcel.readStringList(weddingCategories)
        parcel.readStringList(cblChannel)
        type = parcel.readString() ?: ""
        created_at = Date(parcel.readLong())
        _id = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
        parcel.writeString(email)
        parcel.writeString(fullName)
        parcel.writeInt(peopleType.toInt())
        parcel.writeString(phone)
        parcel.writeString(contactRole)
        parcel.writeStringList(weddingCategories)
        parcel.writeStringList(cblChannel)
        parcel.writeString(type)
        parcel.writeLong(created_at.time)
        parcel.writeString(_id)
    }

    override fun docType():String  = "DOC_TYPE_WEDDING_CONTACT"

    override fun describeContents(): Int {
        return 0
    }


    companion object {
        val TAG = "WeddingContact"
        @JvmField val CREATOR: Parcelable.Creator<WeddingContact> = object : Parcelable.Creator<WeddingContact> {
            override fun createFromParcel(source: Parcel): WeddingContact = WeddingContact(source)
            override fun newArray(size: Int): Array<WeddingContact?> = arrayOfNulls(size)
        }
    }

}
