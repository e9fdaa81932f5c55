/*
 * Parcelable model for a wedding category that adds only a name to the base fields and is tagged
 * DOC_TYPE_WEDDING_CATEGORY. The name is parceled first, followed by the base fields in the base
 * order, and the Parcel constructor mirrors writeToParcel step for step.
 */
package com.galbetra.weddingplanner.model

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.Date

class WeddingCategory : BaseModel {
    var categoryName = ""
    /**
     * JSON mapping skips this flag and the parcel does not carry it, so after a round trip it is
     * false.
     */
    @JsonIgnore
    var isChecked = false

    constructor() : super()

    constructor(parcel: Parcel) : this() {
        categoryName = parcel.readString() ?: ""
        parcel.readStringList(cblChannel)
        type = parcel.readString() ?: ""
        created_at = Date(parcel.readLong())
        _id = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(categoryName)
        parcel.writeStringList(cblChannel)
        parcel.writeString(type)
        parcel.writeLong(created_at.time)
        parcel.writeString(_id)
    }

    override fun docType(): String = "DOC_TYPE_WEDDING_CATEGORY"

    override fun describeContents(): Int {
        return 0
    }


    companion object {
        val TAG = "WeddingCategory"
        @JvmField val CREATOR: Parcelable.Creator<WeddingCategory> = object : Parcelable.Creator<WeddingCategory> {
            override fun createFromParcel(source: Parcel): WeddingCategory = WeddingCategory(source)
            override fun newArray(size: Int): Array<WeddingCategory?> = arrayOfNulls(size)
        }
    }

}
