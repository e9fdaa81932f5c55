/*
 * Holds the couple's names, the wedding date and a planning window, and sends them between Android
 * components as a Parcel. writeToParcel and the parcel constructor form a pair. The constructor
 * must read values in exactly the order and types that writeToParcel writes them: first the own
 * fields, then the inherited cblChannel, type, created_at and _id.
 */
package com.galbetra.weddingplanner.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class WeddingInfo : BaseModel {

    var weddingDate = Date()
    /**
     * Declared as Number but parceled as an Int, so a value of 2.7 is written as 2 and comes back
     * as the Int 2.
     */
    var weddingMonths: Number = 0
    var weddingPlanStartMonth = Date()
    var weddingPlanEndMonth = Date()
    var bride = ""
    var groom = ""

    ////////////////////////////////////////////////////
    // Parcelable Methods
    ////////////////////////////////////////////////////
    companion object {
        val TAG = "WeddingInfo"

        @JvmField
        val CREATOR: Parcelable.Creator<WeddingInfo> = object : Parcelable.Creator<WeddingInfo> {
            override fun createFromParcel(parcel: Parcel): WeddingInfo {
                return WeddingInfo(parcel)
            }

            override fun newArray(size: Int): Array<WeddingInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    constructor()

    /**
     * A null string read from the parcel becomes an empty string, so the non-null String fields
     * never hold null.
     */
    constructor(parcel: Parcel) : this() {
        weddingDate = Date(parcel.readLong())
        weddingMonths = parcel.readInt()
        weddingPlanStartMonth = Date(parcel.readLong())
        weddingPlanEndMonth = Date(parcel.readLong())
        bride = parcel.readString() ?: ""
        groom = parcel.readString() ?: ""
        parcel.readStringList(cblChannel)
        type = parcel.readString() ?: ""
        created_at = Date(parcel.readLong())
        _id = parcel.readString() ?: ""

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(weddingDate.time)
        parcel.writeInt(weddingMonths.toInt())
        parcel.writeLong(weddingPlanStartMonth.time)
        parcel.writeLong(weddingPlanEndMonth.time)
        parcel.writeString(bride)
        parcel.writeString(groom)
        parcel.writeStringList(cblChannel)
        parcel.writeString(type)
        parcel.writeLong(created_at.time)
        parcel.writeString(_id)
    }

    override fun docType(): String {
        return "DOC_TYPE_WEDDING_INFO"
    }

}
