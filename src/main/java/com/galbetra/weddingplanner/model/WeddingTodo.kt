/*
 * Holds one wedding to-do item as a stored document and passes it between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle fields in the same order,
 * because Parcel reads are positional; the companion CREATOR builds instances through that
 * constructor. Fields marked @JsonIgnore are not parceled either. Before saving, checkForNulls
 * drops null optional properties from the Couchbase revision, and getEntryDate exposes the due
 * date through DataInterface.
 */
package com.galbetra.weddingplanner.model

import android.os.Parcel
import android.os.Parcelable
import com.couchbase.lite.UnsavedRevision
import com.fasterxml.jackson.annotation.JsonIgnore
import com.galbetra.weddingplanner.model2.DataInterface
import java.util.Date

class WeddingTodo : BaseModel, DataInterface {


    var completedDate:Date? = null

    var dueDate: Date = Date()
    var toDoName: String = ""
    var toDoNotes: String = ""
    var toDoLinkURL: String = ""
    var toDoLinkTitle: String = ""
    var toDoDescription: String = ""

    var weddingCategory: String = ""
    /**
     * Resolved category object held only in memory; the weddingCategory string is what gets stored
     * and parceled, so this is null after unparceling.
     */
    @JsonIgnore
    var weddingCategoryObject: WeddingCategory? = null

    var reminderGMT: Date = Date()
    var reminderType: Number = 0
    var reminderValue: Number = 0

    @JsonIgnore
    var categoryIconId:Int? = 0

    /**
     * Kept nullable, unlike the other strings, so checkForNulls can leave it out of the saved
     * document.
     */
    var defaultToDoID: String? = null


    override fun docType(): String {
        return "DOC_TYPE_WEDDING_TODO"
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor() : super()

    constructor(source: Parcel) : this() {
        // Reads must follow writeToParcel's order exactly; completedDate comes first and goes
        // through the sentinel helper.
        completedDate = dateFromParcel(source);
        dueDate = Date(source.readLong())
        toDoName = source.readString() ?: ""
        toDoNotes = source.readString() ?: ""
        toDoLinkURL = source.readString() ?: ""
        toDoLinkTitle = source.readString() ?: ""
        toDoDescription = source.readString() ?: ""
        weddingCategory = source.readString() ?: ""
        defaultToDoID = source.readString()
        reminderGMT = Date(source.readLong())
        reminderType = source.readInt()
        reminderValue = source.readInt()

        // Fills the inherited cblChannel list in place rather than assigning a new one.
        source.readStringList(cblChannel)

        // Base-class fields come last, mirroring the tail of writeToParcel.
        type = source.readString() ?: ""
        created_at = Date(source.readLong())
        _id = source.readString() ?: ""
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {

        dateToParcel(completedDate, dest)
        dest.writeLong(dueDate.time)
        dest.writeString(toDoName)
        dest.writeString(toDoNotes)
        dest.writeString(toDoLinkURL)
        dest.writeString(toDoLinkTitle)
        dest.writeString(toDoDescription)
        dest.writeString(weddingCategory)
        dest.writeString(defaultToDoID)
        dest.writeLong(reminderGMT.time)
        // reminderType and reminderValue are Numbers but travel as Ints, so a fractional value
        // such as 2.7 is written as 2.
        dest.writeInt(reminderType.toInt())
        dest.writeInt(reminderValue.toInt())

        dest.writeStringList(cblChannel)
        dest.writeString(type)
        dest.writeLong(created_at.time)
        dest.writeString(_id)
    }

    // A stored value of -1 stands for a missing date
    private fun dateFromParcel(source: Parcel): Date? {
        val dateLong = source.readLong()
        if (dateLong == -1L) return null
        return Date(dateLong)
    }

    private fun dateToParcel(date: Date?, dest: Parcel) {
        if (date == null) {
            dest.writeLong(-1)
            return
        }
        dest.writeLong(date.time)
    }

    override fun getEntryDate(): Date {
        return dueDate
    }

    /**
     * Removes optional keys whose values are null from the revision's property map, so the stored
     * document omits them instead of holding nulls.
     */
    override fun checkForNulls(unsavedRevision: UnsavedRevision) {
        if (completedDate == null) {
            unsavedRevision.properties.remove("completedDate")
        }
        if (defaultToDoID == null) {
            unsavedRevision.properties.remove("defaultToDoID")
        }
    }


    companion object {
        val TAG = "ContactRole"

        @JvmField val CREATOR: Parcelable.Creator<WeddingTodo>

        init {
            CREATOR = object : Parcelable.Creator<WeddingTodo> {

                override fun createFromParcel(source: Parcel): WeddingTodo {
                    return WeddingTodo(source)
                }

                override fun newArray(size: Int): Array<WeddingTodo?> {
                    return arrayOfNulls(size)
                }


            }
        }
    }
}
