/*
 * Holds a dated note with its text and a category string, plus an in-memory bitmap that Jackson
 * skips. writeToParcel flattens a note into a Parcel, and the parcel constructor rebuilds it. The
 * constructor reads the three own fields, then the inherited channel list, type, creation time and
 * _id, in the same sequence they were written. Reordering only one side corrupts every field after
 * the change.
 */
package com.galbetra.weddingplanner.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.Date

class WeddingNote  : BaseModel {

    var noteDate = Date()
    var noteText = ""
    var weddingCategory = ""

    /**
     * Not written to the parcel, so a note recreated from a parcel has a null bitmap.
     */
    @JsonIgnore
    var bitmap: Bitmap? = null

    ////////////////////////////////////////////////////
    // Parcelable Methods
    ////////////////////////////////////////////////////
    companion object {
        val TAG = "WeddingNote"
        const val THUMBNAIL_ATTACHMENT = "noteThumb"
        const val IMAGE_ATTACHMENT = "noteImage"

        @JvmField
        val CREATOR = object : Parcelable.Creator<WeddingNote> {
            override fun createFromParcel(parcel: Parcel): WeddingNote {
                return WeddingNote(parcel)
            }

            override fun newArray(size: Int): Array<WeddingNote?> {
                return arrayOfNulls(size)
            }
        }
    }

    constructor()

    constructor(parcel: Parcel) : this() {
        noteDate = Date(parcel.readLong())
        noteText = parcel.readString() ?: ""
        weddingCategory = parcel.readString() ?: ""
        // Fills the existing cblChannel list in place instead of assigning a new one.
        parcel.readStringList(cblChannel)
        type = parcel.readString() ?: ""
        created_at = Date(parcel.readLong())
        _id = parcel.readString() ?: ""

    }

    /**
     * Returns 0 because nothing parceled here is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(noteDate.time)
        parcel.writeString(noteText)
        parcel.writeString(weddingCategory)
        parcel.writeStringList(cblChannel)
        parcel.writeString(type)
        parcel.writeLong(created_at.time)
        parcel.writeString(_id)
    }

    override fun docType(): String {
        return "DOC_TYPE_WEDDING_NOTE"
    }
}
