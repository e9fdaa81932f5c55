/*
 * Carries one category row for a recycler list: the category, a description and a progress count
 * against a total. The category object, colorId, overdueCount and drawableName are not parceled,
 * so a restored copy has weddingCategory null and the others at their defaults.
 */
package com.galbetra.weddingplanner.model2

import android.os.Parcel
import android.os.Parcelable
import com.galbetra.weddingplanner.model.WeddingCategory

class CategoriesRecyclerModel : android.os.Parcelable {


    var name: String = ""
    var description: String = ""
    var drawableName: String = ""
    var progress: Int = 0
    var progressTotal: Int = 0
    var colorId: Int = 0
    var overdueCount: Int = 0


    var weddingCategory: WeddingCategory? = null

    /**
     * The name is copied from the category once, so later category renames are not reflected.
     */
    constructor(weddingCategory: WeddingCategory, description: String, progress: Int, progressTotal: Int) {
        this.weddingCategory = weddingCategory

        this.name = weddingCategory.categoryName
        this.description = description
        this.progress = progress
        this.progressTotal = progressTotal

    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(description)
        dest.writeInt(progress)
        dest.writeInt(progressTotal)
    }

    /**
     * Reads name and description, mapping a null string to empty, then progress.
     */
    constructor(parcel: Parcel) {
        name = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
        progress = parcel.readInt()
    }
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The named companion doubles as the CREATOR field Android looks up to unparcel this class.
     */
    companion object CREATOR : Parcelable.Creator<CategoriesRecyclerModel> {

        override fun createFromParcel(parcel: Parcel): CategoriesRecyclerModel {
            return CategoriesRecyclerModel(parcel)
        }

        override fun newArray(size: Int): Array<CategoriesRecyclerModel?> {
            return arrayOfNulls(size)
        }

    }
}
