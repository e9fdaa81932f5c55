package com.galbetra.weddingplanner.model2

import com.galbetra.weddingplanner.model.WeddingTodo
import com.galbetra.weddingplanner.utils.SLUtils
import java.util.Date

class MainMonthModel(var month:Int, var year: Int) : MainMonthInterface {


    private val date : Date

    var weddingTodoList: ArrayList<WeddingTodo>

    var isCurrentlySelected: Boolean = false

    override val dateString: String
        get() {
            // Shows "This Month" for the current month, otherwise e.g. "Jun 2024".
            if (SLUtils.areSameDay(date, SLUtils.getFirstDateOfMonth())) return "This Month"
            return SLUtils.dateString(date, "MMM yyyy")
        }

    override val dateObject: Date?
        get() {
            return date
        }

    /**
     * date is computed once from the constructor month and year, on day 1.
     */
    init {
        this.date =  SLUtils.getDateFrom(year, month, 1)
        this.weddingTodoList = ArrayList()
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
