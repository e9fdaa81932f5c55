/*
 * Parcelable model for a contact role with a name, a vendor flag and an optional list of category
 * strings, tagged DOC_TYPE_CONTACT_ROLE. writeToParcel writes its own fields first and then the
 * base fields. The Parcel constructor reads them back in exactly that order, so the two must
 * change together.
 */
package com.galbetra.weddingplanner.model

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnore
import com.galbetra.weddingplanner.model2.ContactDataInterface
import java.util.Date

class ContactRole : BaseModel, ContactDataInterface {

    var weddingCategories: MutableList<String>? = null
    var roleName = ""
    var vendor = false
    /**
     * JSON skips this flag and the parcel does not carry it, so a restored instance always starts
     * unchecked.
     */
    @JsonIgnore
    var isChecked = false

    constructor() : super()

    constructor(parcel: Parcel) : this() {
        roleName = parcel.readString() ?: ""
        // The flag travels as an int: 1 reads back as true and any other value as false.
        vendor = parcel.readInt() == 1
        // Always consume the list entry so the following fields stay aligned; null stays null
        weddingCategories = parcel.createStringArrayList()
        parcel.readStringList(cblChannel)
        type = parcel.readString() ?: ""
        created_at = Date(parcel.readLong())
        _id = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(roleName)
        parcel.writeInt((if (vendor) 1 else 0))
        parcel.writeStringList(weddingCategories);
        parcel.writeStringList(cblChannel)
        parcel.writeString(type)
        parcel.writeLong(created_at.time)
        parcel.writeString(_id)
    }

    override fun docType(): String = "DOC_TYPE_CONTACT_ROLE"

    override fun describeContents(): Int {
        return 0
    }


    companion object {
        val TAG = "ContactRole"
        @JvmField val CREATOR: Parcelable.Creator<ContactRole> = object : Parcelable.Creator<ContactRole> {
            override fun createFromParcel(source: Parcel): ContactRole = ContactRole(source)
            override fun newArray(size: Int): Array<ContactRole?> = arrayOfNulls(size)
        }
    }

}
