/*
 * Describes a wedding photo by an ID, two thumbnail paths and a binaryData string, and implements
 * WeddingPhotoInterface. Only these four strings and the inherited fields cross a Parcel, written
 * and read in one fixed order that both methods must keep in step. The drawable and the attached
 * WeddingPhotoData object exist only in memory. Jackson ignores them and the parcel omits them, so
 * they are null on a recreated photo until set again.
 */
package com.galbetra.weddingplanner.model

import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnore
import com.galbetra.weddingplanner.model2.WeddingPhotoInterface
import java.util.Date

class WeddingPhoto : BaseModel, WeddingPhotoInterface{

    @JsonIgnore
    var drawable: Drawable? = null
    @JsonIgnore
    var weddingPhotoDataObject: WeddingPhotoData? = null

    var photoID: String = ""
    var thumbnailPath: String = ""
    var fullThumbnailPath: String = ""
    /**
     * Carried as a single string in the parcel, so its whole length adds directly to the parcel's
     * size.
     */
    var binaryData = ""

    ////////////////////////////////////////////////////
    // Parcelable Methods
    ////////////////////////////////////////////////////
    companion object {
        val TAG = "WeddingPhoto"

        @JvmField
        val CREATOR = object : Parcelable.Creator<WeddingPhoto> {
            override fun createFromParcel(parcel: Parcel): WeddingPhoto {
                return WeddingPhoto(parcel)
            }

            override fun newArray(size: Int): Array<WeddingPhoto?> {
                return arrayOfNulls(size)
            }
        }
    }

    constructor()

    constructor(parcel: Parcel) : this() {
        photoID = parcel.readString() ?: ""
        thumbnailPath = parcel.readString() ?: ""
        fullThumbnailPath = parcel.readString() ?: ""
        binaryData = parcel.readString() ?: ""
        parcel.readStringList(cblChannel)
        type = parcel.readString() ?: ""
        // created_at travels as epoch milliseconds, so the rebuilt Date matches the original to
        // the millisecond.
        created_at = Date(parcel.readLong())
        _id = parcel.readString() ?: ""

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(photoID)
        parcel.writeString(thumbnailPath)
        parcel.writeString(fullThumbnailPath)
        parcel.writeString(binaryData)
        parcel.writeStringList(cblChannel)
        parcel.writeString(type)
        parcel.writeLong(created_at.time)
        parcel.writeString(_id)
    }

    override fun docType(): String {
        return "DOC_TYPE_WEDDING_PHOTO"
    }
}
