/*
 * Parcelable model for a budget line holding an amount, a percentage, a name and notes, tagged
 * DOC_TYPE_WEDDING_BUDGET_ITEM. Its own fields are written before the shared base fields, and the
 * Parcel constructor reads them back in exactly that order.
 */
package com.galbetra.weddingplanner.model

import android.os.Parcel
import android.os.Parcelable
import com.galbetra.weddingplanner.model2.BudgetDataInterface
import java.util.Date

class WeddingBudgetItem : BaseModel, BudgetDataInterface {

    /**
     * Any Number is accepted, but it goes through the parcel as a double, so an Int 1500 comes
     * back as the Double 1500.0; the same holds for budgetPercentage.
     */
    var budgetAmount: Number = 0
    var budgetPercentage: Number = 0
    var itemName = ""
    var itemNotes = ""

    constructor() : super()

    constructor(parcel: Parcel) : this() {
        budgetAmount = parcel.readDouble()
        budgetPercentage = parcel.readDouble()
        itemName = parcel.readString() ?: ""
        itemNotes = parcel.readString() ?: ""
        parcel.readStringList(cblChannel)
        type = parcel.readString() ?: ""
        created_at = Date(parcel.readLong())
        _id = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Amount comes first, then percentage, matching the two readDouble calls in the Parcel
        // constructor.
        parcel.writeDouble(budgetAmount.toDouble())
        parcel.writeDouble(budgetPercentage.toDouble())
        parcel.writeString(itemName)
        parcel.writeString(itemNotes)
        parcel.writeStringList(cblChannel)
        parcel.writeString(type)
        parcel.writeLong(created_at.time)
        parcel.writeString(_id)
    }

    override fun docType(): String = "DOC_TYPE_WEDDING_BUDGET_ITEM"

    override fun describeContents(): Int {
        return 0
    }


    companion object {
        val TAG = "WeddingBudgetItem"
        @JvmField val CREATOR: Parcelable.Creator<WeddingBudgetItem> = object : Parcelable.Creator<WeddingBudgetItem> {
            override fun createFromParcel(source: Parcel): WeddingBudgetItem = WeddingBudgetItem(source)
            override fun newArray(size: Int): Array<WeddingBudgetItem?> = arrayOfNulls(size)
        }
    }

}
