package com.galbetra.weddingplanner.model2

import com.galbetra.weddingplanner.utils.SLUtils
import java.util.Date

class MainMonthEmptyModel(var month: Int, var year: Int, var firstTodoDate: Date) : MainMonthInterface {


    private val date : Date

    var isCurrentlySelected: Boolean = false

    override val dateString: String
        get() {
            // Compared against the first day of the current month, because date is always day 1.
            if (SLUtils.areSameDay(date, SLUtils.getFirstDateOfMonth())) return "This Month"
            return SLUtils.dateString(date, "MMM yyyy")
        }

    override val dateObject: Date
        get() {
            return date
        }

    val firstTodoMonthString: String
        get() {
            return SLUtils.dateString(firstTodoDate, "MMMM")
        }

    /**
     * date is fixed here. Changing month or year afterwards does not move it.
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
