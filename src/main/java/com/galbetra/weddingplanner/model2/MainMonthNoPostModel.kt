package com.galbetra.weddingplanner.model2

import com.galbetra.weddingplanner.utils.SLUtils
import java.util.Date

class MainMonthNoPostModel(var month: Int, var year: Int) : MainMonthInterface {


    private val date : Date

    var isCurrentlySelected: Boolean = false

    override val dateString: String
        get() {
            if (SLUtils.areSameDay(date, SLUtils.getFirstDateOfMonth())) return "This Month"
            return SLUtils.dateString(date, "MMM yyyy")
        }

    override val dateObject: Date
        get() {
            return date
        }

    /**
     * Computed once. Later changes to month or year leave date unchanged.
     */
    init {
        this.date =  SLUtils.getDateFrom(year, month, 1)
    }

    override fun toString(): String {
        return "MainMonthModel[" + date + "]"
    }

    override val monthInt: Int
        get() {
            return this.month
        }

    override val yearInt: Int
        get() {
            return this.year
        }

    override fun getIsCurrentlySelected(): Boolean {
        return isCurrentlySelected
    }

    override fun setIsCurrentlySelected(isSelected: Boolean) {
        isCurrentlySelected = isSelected
    }


}
