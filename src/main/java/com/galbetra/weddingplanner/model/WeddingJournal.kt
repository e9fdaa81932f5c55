/*
 * Holds a dated journal entry with its text and an ordering value, and reports its date through
 * DataInterface. writeToParcel and the parcel constructor must agree field by field on order and
 * type, or later reads pick up the wrong values. The bitmap and input stream exist only in memory.
 * They are neither parceled nor serialized by Jackson, so a copy rebuilt from a parcel has both
 * set to null.
 */
package com.galbetra.weddingplanner.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnore
import com.galbetra.weddingplanner.model2.DataInterface
import java.io.InputStream
import java.util.Date

class WeddingJournal : BaseModel, DataInterface{

    var journalDate = Date()
    var journalText = ""
    /**
     * Parceled through toInt, so a fractional value, or one outside the Int range, does not
     * survive a round trip unchanged.
     */
    var ordering: Number = 0

    @JsonIgnore
    var bitmap: Bitmap? = null

    @JsonIgnore
    var inputStream: InputStream? = null

    /**
     * A journal entry reports journalDate as its entry date, so anything sorting or grouping by
     * entry date follows this field.
     */
    override fun getEntryDate(): Date {
        return journalDate
    }

    ////////////////////////////////////////////////////
    // Parcelable Methods
    ////////////////////////////////////////////////////
    companion object {
        val TAG = "WeddingJournal"
        const val THUMBNAIL_ATTACHMENT = "journalThumb"
        const val IMAGE_ATTACHMENT = "journalImage"

        @JvmField
        val CREATOR = object : Parcelable.Creator<WeddingJournal> {
            override fun createFromParcel(parcel: Parcel): WeddingJournal {
                return WeddingJournal(parcel)
            }

            override fun newArray(size: Int): Array<WeddingJournal?> {
                return arrayOfNulls(size)
            }
        }
    }

    constructor()

    constructor(parcel: Parcel) : this() {
        journalDate = Date(parcel.readLong())
        journalText = parcel.readString() ?: ""
        ordering = parcel.readInt()
        parcel.readStringList(cblChannel)
        type = parcel.readString() ?: ""
        created_at = Date(parcel.readLong())
        _id = parcel.readString() ?: ""

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(journalDate.time)
        parcel.writeString(journalText)
        parcel.writeInt(ordering.toInt())
        parcel.writeStringList(cblChannel)
        parcel.writeString(type)
        parcel.writeLong(created_at.time)
        parcel.writeString(_id)
    }

    override fun docType(): String {
        return "DOC_TYPE_WEDDING_JOURNAL"
    }
}
