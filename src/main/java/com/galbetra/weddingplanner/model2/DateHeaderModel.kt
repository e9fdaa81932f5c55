package com.galbetra.weddingplanner.model2

import java.util.Calendar
import java.util.Date

/**
 * Section header of a date-grouped list. The month is 0-based, as in Calendar.
 */
class DateHeaderModel(val month: Int, val day: Int, val year: Int) : DataInterface {

    override fun getEntryDate(): Date {
        val calendar = Calendar.getInstance()
        // Clearing zeroes the time fields, so the date is local midnight and equal headers give
        // equal dates.
        calendar.clear()
        calendar.set(year, month, day)
        return calendar.time
    }
}
