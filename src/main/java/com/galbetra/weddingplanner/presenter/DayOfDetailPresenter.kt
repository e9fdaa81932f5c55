/*
 * Drives a dialog-style screen for editing one wedding-day schedule entry. It reads the entry from
 * the Intent, fills the activity's fields, and builds integer maps that configure the start and
 * end time pickers. It keeps the end time after the start time, checks the name and start before
 * saving through DBDataSource, and can delete the entry. notifyViewModelOfObserverSetup must run
 * first, because every other method that touches dayEntry needs the lateinit field it sets.
 */
package com.galbetra.weddingplanner.presenter

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.DayOfDetailActivity
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.generateAndStartDialogAnimation
import com.galbetra.weddingplanner.model.WeddingDayOfEntry
import com.galbetra.weddingplanner.utils.ExtendedEditText
import com.galbetra.weddingplanner.utils.SLUtils
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import kotlin.math.abs

class DayOfDetailPresenter(val dayOfDetailActivity: DayOfDetailActivity) {

    /**
     * The single entry being edited. Time-change callbacks mutate it in place, and the Done
     * handler saves this same object.
     */
    private lateinit var dayEntry: WeddingDayOfEntry
    private val dbDataSource: DBDataSource = DBDataSource.getInstance(dayOfDetailActivity)

    fun notifyViewModelOfObserverSetup(intent: Intent) {

        val weddingInfo = this.dbDataSource.getWeddingInfo()
        val calendar = Calendar.getInstance()

        // API 33 and up use the typed overload, and older versions use the untyped call. In both
        // cases `!!` throws if the extra is missing.
        val dayEntry: WeddingDayOfEntry = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(
                "WEDDING_DAY_ENTRY_DATA",
                WeddingDayOfEntry::class.java
            )!!
        else
            intent.getParcelableExtra("WEDDING_DAY_ENTRY_DATA")!!

        // An empty id marks a new entry, so the delete control is hidden; INVISIBLE keeps its
        // layout space.
        if (dayEntry._id.isEmpty()) {
            dayOfDetailActivity.setDeleteViewVisibility(View.INVISIBLE)
        }

        // The local and the field point to the same object, so the default dates set below also
        // land on the field.
        this.dayEntry = dayEntry

        // A non-empty id means an existing entry is being edited
        if (dayEntry._id.isNotEmpty()) {

            // Entries saved without an end date get one an hour after the start
            if (dayEntry.endDate != null) {
                dayOfDetailActivity.setEndDateText(
                    SLUtils.singleHourFormat.format(dayEntry.endDate),
                    dayEntry.endDate
                )
            } else {
                // Only the entry gets this default here; setEndDateText is not called on this
                // path.
                calendar.time = dayEntry.startDate
                calendar.add(Calendar.HOUR_OF_DAY, 1)
                dayEntry.endDate = calendar.time
            }

            dayOfDetailActivity.setStartDateText(
                SLUtils.singleHourFormat.format(dayEntry.startDate),
                dayEntry.startDate
            )

            dayOfDetailActivity.setNotesEditText(dayEntry.eventNotes)
            dayOfDetailActivity.setEventNameEditText(dayEntry.eventName)
        } else {
            // A new entry starts on the wedding day from 12:00 to 13:00. Seconds and milliseconds
            // carry over from weddingDate, and the view receives none of these values here.
            calendar.time = weddingInfo.weddingDate
            calendar[Calendar.HOUR_OF_DAY] = 12
            calendar[Calendar.MINUTE] = 0
            dayEntry.startDate = calendar.time
            calendar.add(Calendar.HOUR_OF_DAY, 1)
            dayEntry.endDate = calendar.time
        }
    }

    /**
     * The picker for the start time takes its date from the wedding day and its hour and minute
     * from the current start. It uses flag IS_START_INT=1, a day range of 0, and a minimum time of
     * 1:00.
     */
    fun notifyViewModelStartTimeClicked() {
        val calendar = Calendar.getInstance()

        // The start picker puts in nine keys. The end picker adds START_DAY as a tenth, which the
        // HashMap absorbs by growing.
        val hashMap = HashMap<String, Int>(9)
        calendar.setTime(dbDataSource.getWeddingInfo().weddingDate)
        hashMap[CAL_YEAR_INT] = calendar[Calendar.YEAR]
        hashMap[CAL_MONTH_INT] = calendar[Calendar.MONTH]
        hashMap[CAL_DAY_INT] = calendar[Calendar.DAY_OF_MONTH]
        calendar.setTime(dayEntry.startDate)
        hashMap[CAL_HOUR_INT] = calendar[Calendar.HOUR_OF_DAY]
        hashMap[CAL_MINUTE_INT] = calendar[Calendar.MINUTE]
        hashMap[CAL_NEW_DAY_RANGE_INT] = 0
        hashMap[IS_START_INT] = 1
        hashMap[MIN_HOUR_INT] = 1
        hashMap[MIN_MINUTE_INT] = 0
        dayOfDetailActivity.showDateDialog(hashMap)
    }

    /**
     * The picker for the end time sets its minimum to five minutes after the start. For example, a
     * start of 23:58 gives a minimum of 00:03, and START_DAY becomes the next day of the month.
     */
    fun notifyViewModelEndTimeClicked() {
        val calendar = Calendar.getInstance()

        val startDateCal: Calendar = GregorianCalendar()

        val weddingInfo = dbDataSource.getWeddingInfo()
        val hashMap = HashMap<String, Int>(9)
        calendar.setTime(weddingInfo.weddingDate)
        startDateCal.setTime(dayEntry.startDate)
        startDateCal.add(Calendar.MINUTE, 5)
        // This must run while calendar still holds the wedding date, because the calendar is moved
        // to the end date a few lines below.
        val numOfDaysDiff: Int = getNumOfDaysDiffFromWeddingDate(calendar, startDateCal)

        hashMap[CAL_YEAR_INT] = calendar[Calendar.YEAR]
        hashMap[CAL_MONTH_INT] = calendar[Calendar.MONTH]
        hashMap[CAL_DAY_INT] = calendar[Calendar.DAY_OF_MONTH]
        // With no end date yet, the picker opens at the current time.
        calendar.setTime(dayEntry.endDate ?: Date())

        hashMap[CAL_HOUR_INT] = calendar[Calendar.HOUR_OF_DAY]
        hashMap[CAL_MINUTE_INT] = calendar[Calendar.MINUTE]
        hashMap[CAL_NEW_DAY_RANGE_INT] = numOfDaysDiff
        hashMap[IS_START_INT] = 0
        hashMap[MIN_HOUR_INT] = startDateCal[Calendar.HOUR_OF_DAY]
        hashMap[MIN_MINUTE_INT] = startDateCal[Calendar.MINUTE]
        hashMap[START_DAY] = startDateCal[Calendar.DAY_OF_MONTH]
        dayOfDetailActivity.showDateDialog(hashMap)
    }

    /**
     * Returns the start's day-of-year minus (wedding day-of-year − 7). For a wedding on day 150, a
     * start on day 150 gives 7, and a start on day 151 gives 8.
     */
    private fun getNumOfDaysDiffFromWeddingDate(weddingCal: Calendar, startCal: Calendar): Int {
        val weddingYearDay = weddingCal[Calendar.DAY_OF_YEAR]
        val minDayOfWeek = weddingYearDay - 7
        return startCal[Calendar.DAY_OF_YEAR] - minDayOfWeek
    }

    fun notifyEventStartTimeChanged(date: Date) {
        // The old start is kept so the gap it had to the end can be carried over to the new start.
        val oldStartDate = dayEntry.startDate
        dayEntry.startDate = date
        dayOfDetailActivity.setStartDateText(
            SLUtils.singleHourFormat.format(date),
            date
        )
        adjustEndTimeIfNeeded(oldStartDate, date, dayEntry.endDate)
    }

    /**
     * This runs only when the new start falls after the existing end. It rebuilds the old
     * start-to-end gap from hour and minute fields and adds that gap to the new start. For
     * example, with an old start of 10:30, an end of 11:15 and a new start of 12:00, it adds 0
     * hours and 60−30+15=45 minutes, giving 12:45. Within the same hour it adds the minute
     * difference, so 10:10 to 10:40 adds 30.
     */
    private fun adjustEndTimeIfNeeded(oldStartDate: Date, startDate: Date, endDate: Date?) {
        if (endDate != null && startDate.compareTo(endDate) > 0) {
            val manualCal = Calendar.getInstance()

            //The gap between the old start time and the end time is kept and added to the new
            //start date.
            val hourOfEndDate = SLUtils.hourOf(endDate)
            val hourOfStartDate = SLUtils.hourOf(oldStartDate)
            val minuteOfEndDate = SLUtils.minuteOf(endDate)
            val minuteOfStartDate = SLUtils.minuteOf(oldStartDate)
            manualCal.setTime(startDate)
            if (hourOfStartDate == hourOfEndDate) {
                manualCal.add(Calendar.MINUTE, abs(minuteOfStartDate - minuteOfEndDate))
            } else {
                manualCal.add(
                    Calendar.HOUR_OF_DAY,
                    abs(hourOfEndDate - hourOfStartDate) - 1
                )
                manualCal.add(Calendar.MINUTE, 60 - minuteOfStartDate + minuteOfEndDate)
            }
            // Routed through the public setter so both the entry and the end-time label update.
            notifyEventEndTimeChanged(manualCal.time)
        }
    }

    /**
     * A null end date is ignored, and the entry and label stay as they were.
     */
    fun notifyEventEndTimeChanged(endDate: Date?) {
        if (endDate != null) {
            dayEntry.endDate = endDate
            dayOfDetailActivity.setEndDateText(
                SLUtils.singleHourFormat.format(endDate),
                endDate
            )
        }
    }

    /**
     * Closes without saving. Picker changes exist only on the in-memory entry, so they are lost.
     */
    fun notifyViewModelCancelClicked() {
        dayOfDetailActivity.finish()
    }

    /**
     * Finds the dialog container and starts its entry animation through the shared activity
     * extension.
     */
    fun notifyOnRootLayoutDrawn() {
        val dialogConstraintLayout =
            dayOfDetailActivity.findViewById<ConstraintLayout>(R.id.dayofDetailConstraintLayout)

        dayOfDetailActivity.generateAndStartDialogAnimation(dialogConstraintLayout)
    }
    fun notifyViewModelDoneClicked() {

        val startDate = dayOfDetailActivity.getStartDateFromView()
        val eventName = dayOfDetailActivity.getEventNameFromView()

        // The name is checked before the start date, so when both are missing only the name alert
        // is shown.
        if (eventName.isEmpty()) {
            val alertTitle =
                dayOfDetailActivity.getString(R.string.day_of_detail_missing_name_title)
                val alertMessage =
                    dayOfDetailActivity.getString(R.string.day_of_detail_missing_name_msg)
            dayOfDetailActivity.showAlertDialog(alertTitle, alertMessage)
        } else if (startDate == null) {
            val alertTitle =
                dayOfDetailActivity.getString(R.string.day_of_detail_missing_start_title)
            val alertMessage =
                dayOfDetailActivity.getString(R.string.day_of_detail_missing_start_msg)
            dayOfDetailActivity.showAlertDialog(alertTitle, alertMessage)
        } else {
            // Each field is copied from the view rather than from the picker callbacks. The save
            // and finish happen only after both checks pass.
            dayEntry.eventName = eventName
            dayEntry.startDate = startDate
            dayEntry.eventNotes = dayOfDetailActivity.getNotesFromView()
            dayEntry.endDate = dayOfDetailActivity.getEndDateFromView()
            dbDataSource.saveModel(dayEntry)
            dayOfDetailActivity.finish()
        }

    }

    /**
     * Deletes the entry as loaded from the Intent. The delete control is hidden for new entries,
     * whose id is empty.
     */
    fun notifyDelete() {
        dbDataSource.deleteModel(dayEntry)
    }

    /**
     * A tap anywhere on the event row focuses the name field and raises the keyboard.
     */
    fun notifyPresenterOfEventContainerClick() {
        val eventNameEditText = dayOfDetailActivity
            .findViewById<ExtendedEditText>(R.id.dayOfDetailEventEditText)
            dayOfDetailActivity.notifyViewToShowKeyboard(eventNameEditText)
    }

    fun notifyPresenterOfStartTimeContainerClick() {
        notifyViewModelStartTimeClicked()
    }

    fun notifyPresenterOfEndTimeContainerClick() {
        notifyViewModelEndTimeClicked()
    }

    fun notifyPresenterOfNotesContainerClick() {
        val notesEditText = dayOfDetailActivity
            .findViewById<ExtendedEditText>(R.id.dayOfDetailNotesEditText)
        dayOfDetailActivity.notifyViewToShowKeyboard(notesEditText)
    }


    /**
     * The activity handles the back key inside an edit field, dismissing that field.
     */
    fun notifyPresenterOfEditTextBackPressed(editText: EditText) {
        dayOfDetailActivity.notifyViewToDismissEditText(editText)
    }

    /**
     * These are the keys of the Int map passed to showDateDialog. IS_START_INT holds 1 for the
     * start picker and 0 for the end picker.
     */
    companion object {
        const val CAL_YEAR_INT = "cal_year_int"
        const val CAL_MONTH_INT = "cal_month_int"
        const val CAL_DAY_INT = "cal_day_int"
        const val CAL_HOUR_INT = "cal_hour_int"
        const val CAL_MINUTE_INT = "cal_minute_int"
        const val CAL_NEW_DAY_RANGE_INT = "CAL_NEW_DAY_RANGE"
        const val IS_START_INT = "is_start_int"
        const val MIN_HOUR_INT = "MIN_HOUR_INT"
        const val MIN_MINUTE_INT = "MIN_MINUTE_INT"
        const val START_DAY = "START_DAY"
    }
}
