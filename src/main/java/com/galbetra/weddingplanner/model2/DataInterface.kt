/*
 * Contract for items that supply a date through getEntryDate.
 */
package com.galbetra.weddingplanner.model2

import java.util.Date

interface DataInterface {
    fun getEntryDate(): Date
}
