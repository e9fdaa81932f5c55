/*
 * Shared by month entries: selection flag, display label, month date, and month and year numbers.
 */
package com.galbetra.weddingplanner.model2

import java.util.Date

interface MainMonthInterface {
    fun getIsCurrentlySelected(): Boolean
    fun setIsCurrentlySelected(isSelected: Boolean)
    val dateString: String

    val dateObject: Date?

    val monthInt: Int

    val yearInt: Int

}
