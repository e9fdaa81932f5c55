/*
 * Parcelable model for one event on the wedding day, with a start time, an optional end time, a
 * name and notes, tagged DOC_TYPE_WEDDING_DAY_OF_ENTRY. Dates travel as epoch milliseconds. The
 * nullable end date goes through a private pair of helpers that write a marker for null. Reads
 * mirror writes field for field.
 */
package com.galbetra.weddingplanner.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class WeddingDayOfEntry : BaseModel {
    var startDate = Date()
    var endDate: Date? = null
    var eventName = ""
    var eventNotes = ""

    constructor() : super()

    constructor(parcel: Parcel) : this() {
        // startDate is never null, so its milliseconds are read directly without the marker check.
        startDate = Date(parcel.readLong())
        endDate = dateFromParcel(parcel)
        eventName = parcel.readString() ?: ""
        eventNotes = parcel.readString() ?: ""
        parcel.readStringList(cblChannel)
        type = parcel.readString() ?: ""
        created_at = Date(parcel.readLong())
        _id = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(startDate.time)
        dateToParcel(endDate, parcel)
        parcel.writeString(eventName)
        parcel.writeString(eventNotes)
        parcel.writeStringList(cblChannel)
        parcel.writeString(type)
        parcel.writeLong(created_at.time)
        parcel.writeString(_id)
    }

    override fun docType(): String = "DOC_TYPE_WEDDING_DAY_OF_ENTRY"

    // -1 marks a missing date
    private fun dateFromParcel(parcel: Parcel): Date? {
        val date = parcel.readLong()
        return if (date == -1L) null else Date(date)
    }

    /**
     * Writes exactly one long in both cases so the reader stays aligned: null becomes -1 and any
     * date becomes its time value.
     */
    private fun dateToParcel(date: Date?, parcel: Parcel) {
        if (date == null) {
            parcel.writeLong(-1L)
        } else {
            parcel.writeLong(date.time)
        }
    }

    override fun describeContents(): Int {
        return 0
    }


    companion object {
        val TAG = "WeddingDayOfEntry"
        @JvmField val CREATOR: Parcelable.Creator<WeddingDayOfEntry> = object : Parcelable.Creator<WeddingDayOfEntry> {
            override fun createFromParcel(source: Parcel): WeddingDayOfEntry = WeddingDayOfEntry(source)
            override fun newArray(size: Int): Array<WeddingDayOfEntry?> = arrayOfNulls(size)
        }
    }

}
