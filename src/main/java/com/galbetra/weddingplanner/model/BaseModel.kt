/*
 * Common base for the Parcelable document models: it holds the channel list, type string, creation
 * time and id, which every subclass also writes after its own fields. The no-argument constructor
 * stamps type from docType(). The Parcel constructor and writeToParcel set the order of these base
 * fields.
 */
package com.galbetra.weddingplanner.model

import android.os.Parcel
import android.os.Parcelable
import com.couchbase.lite.UnsavedRevision
import java.util.Date

abstract class BaseModel : Parcelable {
    var cblChannel: MutableList<String> = ArrayList()
    var type: String = ""
    var created_at: Date = Date()
    var _id: String = ""

    /**
     * Overrides run from the base constructor before any subclass field is initialised, so they
     * return a fixed literal and must not read subclass state.
     */
    abstract fun docType(): String

    constructor() {
        type = docType()
    }

    constructor(parcel: Parcel) {
        parcel.readStringList(cblChannel)
        type = parcel.readString() ?: ""
        created_at = Date(parcel.readLong())
        _id = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(cblChannel)
        parcel.writeString(type)
        parcel.writeLong(created_at.time)
        parcel.writeString(_id)
    }


    override fun describeContents(): Int {
        return 0
    }

    open fun checkForNulls(unsavedRevision: UnsavedRevision) {

    }

    companion object {
        val TAG = "WeddingBudgetItem"
        @JvmField val CREATOR: Parcelable.Creator<WeddingBudgetItem> = object : Parcelable.Creator<WeddingBudgetItem> {
            override fun createFromParcel(source: Parcel): WeddingBudgetItem = WeddingBudgetItem(source)
            override fun newArray(size: Int): Array<WeddingBudgetItem?> = arrayOfNulls(size)
        }
        val ATTACHMENT_IMAGE_NAME = "imageData"
    }
}
