/*
 * Drives the wedding day-of schedule screen. The activity forwards user events to the
 * notifyPresenter methods, which read and write WeddingDayOfEntry rows through DBDataSource and
 * report results back through activity callbacks. After loading, the activity's mixed
 * ArrayList<Any> holds the entries followed by the Int markers 0 and 1, and the sort, lookup,
 * share and clear code skip or order around those markers. Template entries come from a raw JSON
 * resource, and their times are moved onto the stored wedding date before saving. A back press
 * that launches the rate prompt is replayed when the rate activity returns.
 */
package com.galbetra.weddingplanner.presenter

import android.view.Menu
import android.view.MenuInflater
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.DayOfActivity
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.model.WeddingContact
import com.galbetra.weddingplanner.model.WeddingDayOfEntry
import com.galbetra.weddingplanner.utils.SLUtils
import org.json.JSONObject
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class DayOfPresenter(val dayOfActivity: DayOfActivity) {
    private val dbDataSource: DBDataSource = DBDataSource.getInstance(dayOfActivity)
    val localDataSource: LocalDataSource = LocalDataSource.getInstance(dayOfActivity.applicationContext)

    init {
        // Runs on every presenter construction, so the shown-rate flag starts false each time this
        // screen's presenter is created.
        localDataSource.hasShownRate = false
    }

    fun notifyPresenterOfOnGlobalLayout() {
        processRateMessageAndDisplayIfNeeded(true)
    }

    /**
     * @param isEnteringModule if this is called as the user enters the activity
     */
    private fun processRateMessageAndDisplayIfNeeded(isEnteringModule: Boolean): Boolean {
        // Returns true only when SLUtils approves the prompt for the day-of rate key, after asking
        // the activity to launch the rate screen.
        if (SLUtils.shouldDisplayRateMessageAfterCheckingAllFlags(dayOfActivity.applicationContext,
                        dayOfActivity.getString(R.string.rate_day_of_key), isEnteringModule)) {

            dayOfActivity.notifyViewStartRateAppActivity()

            return true
        }
        return false
    }

    fun notifyPresenterLoadData() {
        loadData(false)
    }

    fun notifyPresenterClearData() {
        clearData()
    }

    fun notifyPresenterOfTemplateClicked() {
        // Set before the reload so the adapter can animate. The template entries are all saved
        // first, and loadData(true) then reads them back from the database.
        dayOfActivity.adapter.willAnimateWithNewTemplate = true

        generateInitialDataDefaultDayOfEntries(generateInitialDataJObject())
        loadData(true)
    }

    fun notifyPresenterClearAllClicked() {
        dayOfActivity.showClearAllDialog()
    }

    fun notifyPresenterOfOptionsInvalidated(inflater: MenuInflater, menuId: Int, menu: Menu) {
        // A null start-from-scratch tag, as clearData sets it, counts as false here, so the menu
        // then appears only if entries are listed.
        if (!dayOfActivity.getDayOfEntries().isEmpty() || dayOfActivity.notifyViewGetStartFromScratchTag() == true) {
            dayOfActivity.inflateOptionsMenu(inflater, menuId, menu)
        }
    }

    fun notifyPresenterStartDetail(dayEntry: WeddingDayOfEntry?) : Boolean {
        // A null entry requests a new item, which dbDataSource creates before the detail screen
        // opens. The method returns true in both cases.
        val entryToSend: WeddingDayOfEntry = if (dayEntry != null) {
            dayEntry
        } else {
            dbDataSource.createNewWeddingDayOfEntryItem()
        }

        dayOfActivity.startDetailActivity(entryToSend)
        return true
    }

    fun notifyPresenterStartTimeSet(dayEntry: WeddingDayOfEntry, date: Date) {
        // Read before the date changes and the list is re-sorted, so the move can be reported from
        // the old index to the new one. Scrolling happens only if the entry is found afterwards.
        val oldPosition = findPositionOfEntry(dayEntry._id)
        dayEntry.startDate = date
        dbDataSource.saveModel(dayEntry)
        insertEntryAndSort(dayEntry)
        val newPosition = findPositionOfEntry(dayEntry._id)

        dayOfActivity.notifyRecyclerItemMoved(oldPosition, newPosition)

        if (newPosition > -1) {
            dayOfActivity.smoothScrollTo(newPosition)
        }
    }

    private fun insertEntryAndSort(entry: WeddingDayOfEntry) {

        // Sorts the activity's list in place: entries by startDate, markers numerically, and every
        // entry ahead of every marker. So [10:00 entry, 0, 1, 9:00 entry] becomes [9:00, 10:00, 0,
        // 1].
        dayOfActivity.getDayOfEntries().sortWith(Comparator { lhs, rhs ->
            when {
                // both events
                (lhs is WeddingDayOfEntry && rhs is WeddingDayOfEntry) -> lhs.startDate.compareTo(rhs.startDate)
                // both dividers
                (lhs is Int && rhs is Int) -> lhs.compareTo(rhs)
                // event before divider
                (lhs is WeddingDayOfEntry && rhs is Int) -> -1
                // divider after event
                else -> 1
            }
        })
    }

    private fun findPositionOfEntry(id: String?): Int {
        // Linear scan that skips the Int markers and returns the first matching index, or -1 if
        // nothing matches.
        dayOfActivity.getDayOfEntries().forEachIndexed { index, item ->
            if (item is WeddingDayOfEntry) {
                if (item._id == id) return index
            }
        }
        return -1
    }

    fun notifyPresenterStartTimeClicked(dayEntry: WeddingDayOfEntry) {
        dayOfActivity.showTimePicker(dayEntry)
    }

    fun notifyPresenterStartFromScratchTapped() {
        dayOfActivity.updateUIStartFromScratch()
        dayOfActivity.notifyViewSetStartFromScratchTag(true)
    }

    private fun loadData(shouldAnimate: Boolean) {
        val entries = dbDataSource.weddingDayOfEntryList
        // With three saved entries the list ends up holding five items. With none it stays empty,
        // so the UI is told there is no data.
        val copyOfEntries = ArrayList<Any>(entries.size)
        copyOfEntries.addAll(entries)

        if (!copyOfEntries.isEmpty()) {
            copyOfEntries.add(0)
            copyOfEntries.add(1)
        }

        dayOfActivity.updateUIBasedOnData(shouldAnimate, !copyOfEntries.isEmpty())

        dayOfActivity.setDayOfEntries(copyOfEntries)
        dayOfActivity.invalidateOptionsMenu()

    }

    private fun clearData() {
        // Deletes from the database every WeddingDayOfEntry currently in the activity's list, then
        // resets the tag to null and shows the empty state.
        dayOfActivity.getDayOfEntries().forEach { entry -> if (entry is WeddingDayOfEntry) {
            dbDataSource.deleteModel(entry)
        } }

        dayOfActivity.notifyViewSetStartFromScratchTag(null)
        dayOfActivity.updateUIBasedOnData(true, false)
    }

    /**
     * Read the preloaded template data from the raw resources
     *
     * @return [JSONObject] with the template data
     */
    private fun generateInitialDataJObject(): JSONObject {
        val context = dayOfActivity.applicationContext
        //read json file from raw
        val id = context.resources.getIdentifier("preloaded_todos", "raw", context.packageName)
        val inputStream = context.resources.openRawResource(id)
        val size = inputStream.available()
        val buffer = ByteArray(size)
        inputStream.read(buffer)
        inputStream.close()
        val json = String(buffer, Charset.forName("UTF-8"))

        return JSONObject(json)
    }

    /**
     * Generate day-of entries from the template data and save to database
     *
     * @param jsonObject [JSONObject] with the template data
     */
    private fun generateInitialDataDefaultDayOfEntries(jsonObject: JSONObject) {
        val dayOfList = jsonObject.getJSONArray("DefaultDayOfEntries")

        // Parses 12-hour times with an AM/PM marker. The result sits on the epoch day, so only its
        // time of day survives once the year, month and day are overwritten.
        val timeFormat = SimpleDateFormat("hh:mm aaa")
        val weddingInfo = dbDataSource.getWeddingInfo()

        val dateCalendar = GregorianCalendar()
        dateCalendar.time = weddingInfo.weddingDate
        val year = dateCalendar.get(Calendar.YEAR)
        val month = dateCalendar.get(Calendar.MONTH)
        val day = dateCalendar.get(Calendar.DAY_OF_MONTH)

        for (index in 0..dayOfList.length() - 1) {
            val dayOfEntry = dayOfList.getJSONObject(index)

            // Create new entry
            val entry = dbDataSource.createNewWeddingDayOfEntryItem()
            entry.eventName = dayOfEntry.getString("Event")

            try {
                // A StartTime of "02:30 PM" becomes 14:30 on the wedding day. A missing or
                // unparseable value makes the entry start at 08:00 on the wedding day instead.
                dateCalendar.time = timeFormat.parse(dayOfEntry.getString("StartTime"))
            } catch (ignored: Exception) {
                dateCalendar.set(Calendar.HOUR_OF_DAY, 8)
                dateCalendar.set(Calendar.MINUTE, 0)
            }

            dateCalendar.set(Calendar.YEAR, year)
            dateCalendar.set(Calendar.MONTH, month)
            dateCalendar.set(Calendar.DAY_OF_MONTH, day)

            entry.startDate = dateCalendar.time

            val endTime = dayOfEntry.getString("EndTime")

            // An empty EndTime leaves the entry with no end date.
            if (endTime == null || endTime.isEmpty()) {
                entry.endDate = null
            } else {
                try {
                    // Like the start time, the end time is moved onto the wedding day. On a parse
                    // failure endDate keeps whatever the new item had.
                    dateCalendar.time = timeFormat.parse(dayOfEntry.getString("EndTime"))
                    dateCalendar.set(year, month, day)
                    entry.endDate = dateCalendar.time
                } catch (ignored: Exception) { }
            }

            dbDataSource.saveModel(entry)
        }
    }

    fun notifyViewModelShareTapped() : Boolean {
        val dayOfEntries = dayOfActivity.getDayOfEntries()

        // With nothing listed, the error dialog's result is returned. Otherwise the email title is
        // "bride & groom" built from the contacts' full names.
        if (dayOfEntries.isEmpty()) {
            return dayOfActivity.showShareErrorDialog()
        }

        var shareSuccessful = false

        try {
            val weddingInfo = dbDataSource.weddingInfo
            val bride = dbDataSource.modelForId(weddingInfo.bride, WeddingContact::class.java).fullName
            val groom = dbDataSource.modelForId(weddingInfo.groom, WeddingContact::class.java).fullName

            val title = String.format("%s & %s", bride, groom)
            dayOfActivity.startEmailIntent(title, buildEmailBody(dayOfEntries))
            shareSuccessful = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return shareSuccessful
    }

    private fun buildEmailBody(entries: ArrayList<Any>) : String {
        val stringBuilder = StringBuilder(entries.size * 7)

        val formatter = SLUtils.singleHourFormat

        entries.forEach {
            entry ->

            if (entry is WeddingDayOfEntry) {
                // Each entry becomes a line with its start time right-aligned in ten columns and
                // its name left-aligned in twenty. A second line carries the end time and notes,
                // or just the notes under a blank time column. A blank line separates entries, and
                // the markers produce no text.
                stringBuilder.append(String.format("%10s  %-20s", formatter.format(entry.startDate), entry.eventName)).appendln()
                val endDate = entry.endDate

                if (endDate != null) {
                    stringBuilder.append(String.format("%10s  %-20s", formatter.format(endDate), entry.eventNotes)).appendln()
                } else if (entry.eventNotes.isNotEmpty()) {
                    stringBuilder.append(String.format("%10s  %-20s", "", entry.eventNotes)).appendln()
                }

                stringBuilder.appendln()
            }
        }

        return stringBuilder.toString()
    }

    fun notifyPresenterBackPressed() {
        // When the prompt is launched instead of leaving, the flag lets the rate-result callback
        // perform the back navigation later.
        if (processRateMessageAndDisplayIfNeeded(false)) {

            dayOfActivity.exitActivityAfterReturningFromRateMessageActivity = true

        } else {
            dayOfActivity.notifyViewOnBackPressed()
        }
    }

    fun notifyPresenterOfRateMessageActivityResults(resultCode: Int) {
        // The back navigation is replayed only when notifyPresenterBackPressed set the flag.
        if (dayOfActivity.exitActivityAfterReturningFromRateMessageActivity) {
            dayOfActivity.notifyViewOnBackPressed()
        }
    }

}
