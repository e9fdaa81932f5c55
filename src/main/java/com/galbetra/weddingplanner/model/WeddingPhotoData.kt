/*
 * Holds a photo's caption and date alongside weddingPhoto, a plain string, and is parceled field
 * by field. The parcel constructor reads the caption, the date and weddingPhoto, then the
 * inherited channel list, type, creation time and _id. This mirrors writeToParcel exactly, so any
 * change to one side must be matched on the other.
 */
package com.galbetra.weddingplanner.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class WeddingPhotoData : BaseModel {

    var photoCaption = ""
    var photoDate = Date()
    /**
     * Stored as a string, not as a WeddingPhoto object, so it is parceled with writeString like
     * the caption.
     */
    var weddingPhoto = ""

    ////////////////////////////////////////////////////
    // Parcelable Methods
    ////////////////////////////////////////////////////
    companion object {
        val TAG = "WeddingPhotoData"

        const val IMAGE_ATTACHMENT = "photoData"

        @JvmField
        val CREATOR = object : Parcelable.Creator<WeddingPhotoData> {
            override fun createFromParcel(parcel: Parcel): WeddingPhotoData {
                return WeddingPhotoData(parcel)
            }

            // The array starts filled with nulls, for the Parcel framework to populate.
            override fun newArray(size: Int): Array<WeddingPhotoData?> {
                return arrayOfNulls(size)
            }
        }
    }

    constructor()

    constructor(parcel: Parcel) : this() {
        photoCaption = parcel.readString() ?: ""
        photoDate = Date(parcel.readLong())
        weddingPhoto = parcel.readString() ?: ""
        parcel.readStringList(cblChannel)
        type = parcel.readString() ?: ""
        created_at = Date(parcel.readLong())
        _id = parcel.readString() ?: ""

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(photoCaption)
        parcel.writeLong(photoDate.time)
        parcel.writeString(weddingPhoto)
        parcel.writeStringList(cblChannel)
        parcel.writeString(type)
        parcel.writeLong(created_at.time)
        parcel.writeString(_id)
    }

    override fun docType(): String {
        return "DOC_TYPE_WEDDING_PHOTO_DATA"
    }

}
