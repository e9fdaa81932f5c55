/*
 * Drives the journal list screen. On each resume it loads every entry with its thumbnail, sorts
 * them newest first, interleaves month headers, hands the mixed list to the activity and toggles
 * an empty-state image. Taps open the photo viewer or the detail screen. A rate prompt may be
 * shown when the layout first settles and when going back, and in the back case finishing waits
 * until the prompt's result arrives. The data sources are fetched in init, which also resets
 * localDataSource.hasShownRate to false.
 */
package com.galbetra.weddingplanner.presenter

import android.os.Bundle
import android.view.View

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.JournalActivity
import com.galbetra.weddingplanner.auth.AuthSource
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.model.WeddingJournal
import com.galbetra.weddingplanner.model2.DataInterface
import com.galbetra.weddingplanner.model2.DateHeaderModel
import com.galbetra.weddingplanner.utils.SLUtils

import java.util.ArrayList
import java.util.Calendar

class JournalPresenter(val journalActivity: JournalActivity) {

    companion object

    fun notifyPresenterOfOnGlobalLayout() {
        processRateMessageAndDisplayIfNeeded(true)
    }

    /**
     * Returns true only when the rate prompt was launched, which lets back handling postpone
     * finishing.
     */
    private fun processRateMessageAndDisplayIfNeeded(isEnteringModule: Boolean): Boolean {
        val rateKeyName = journalActivity.getString(R.string.rate_journal_key)
        if (SLUtils.shouldDisplayRateMessageAfterCheckingAllFlags(journalActivity.applicationContext, rateKeyName, isEnteringModule)) {
            journalActivity.notifyViewStartRateAppActivity()
            return true
        }
        return false
    }

    fun notifyPresenterOfJournalImageClick(entry: WeddingJournal) {
        val bundle = Bundle()
        // The viewer receives the entry text under "title" and its id under "id".
        bundle.putString("title", entry.journalText)
        bundle.putString("id", entry._id)
        journalActivity.startPhotoViewerActivity(bundle)
    }

    fun notifyPresenterOfAddJournalClick() {
        var weddingJournal = dbDataSource.createNewWeddingJournalItem()
        journalActivity.startJournalDialogActivity(weddingJournal)
    }

    /**
     * A null entry is ignored.
     */
    fun notifyPresenterOfEditJournalClick(weddingJournal: WeddingJournal?) {
        if (weddingJournal != null) {
            journalActivity.startJournalDialogActivity(weddingJournal)
        }
    }

    fun notifyPresenterOfBackButtonClick() {
        val displayingJournalRateMessage = processRateMessageAndDisplayIfNeeded(false)
        // While the prompt is showing, the flag defers finish until
        // notifyPresenterOfRateMessageActivityResults runs.
        if (displayingJournalRateMessage) {
            journalActivity.exitActivityAfterReturningFromRateMessageActivity = true
        } else {
            journalActivity.finish()
        }
    }

    fun notifyPresenterOfRateMessageActivityResults(resultCode: Int) {
        // Finishes only if the prompt came from a back press, so a prompt shown on entering leaves
        // the screen open.
        if (journalActivity.exitActivityAfterReturningFromRateMessageActivity) {
            journalActivity.exitActivityAfterReturningFromRateMessageActivity = false
            journalActivity.finish()
        }
    }

    fun notifyPresenterOfOnResume() {
        // Reloading on every resume picks up edits and deletions made in the detail screen.
        processJournalDBAndDisplay()
    }

    fun notifyPresenterOfOnCreate() {

    }

    fun notifyPresenterOfOnDestroy() {
        dbDataSource.clearCacheWeddingJournal()
    }

    private fun processJournalDBAndDisplay() {
        val weddingJournalList = dbDataSource.getWeddingJournalListWithThumbnailBitmap()
        // Sorting before header generation matters: headers are created in first-appearance order,
        // so they also run newest first, and entries inside each month keep this order.
        weddingJournalList.sortByDescending { it.journalDate }
        var dataList = createAndMergeJournalDateDataList(weddingJournalList)
        journalActivity.displayJournalDataList(dataList)

        // An empty list is still passed to the activity, which clears any rows shown earlier.
        if (weddingJournalList.isEmpty()) {
            journalActivity.setEmptyJournalImageViewVisibility(View.VISIBLE)

        } else {
            journalActivity.setEmptyJournalImageViewVisibility(View.INVISIBLE)
        }
    }

    private fun createAndMergeJournalDateDataList(weddingJournalList: List<WeddingJournal>) : ArrayList<DataInterface> {
        val journalHeader = generateJournalDateHeader(weddingJournalList)
        return mergeHeaderAndJournalForList(journalHeader, weddingJournalList)
    }

    /**
     * For each header, all entries are scanned and those in the same month and year follow it.
     * Headers (month 4) and (month 2) of one year with entries in months 4, 4 and 2 give header 4,
     * two entries, header 2, one entry. An empty header list gives an empty result.
     */
    fun mergeHeaderAndJournalForList(dataHeaderList: List<DateHeaderModel>, weddingJournalList: List<WeddingJournal>) : ArrayList<DataInterface> {
        val dateTaskRowDataList = ArrayList<DataInterface>()

        for (i in 0..dataHeaderList.size - 1) {
            dateTaskRowDataList.add(dataHeaderList[i])
            val headerMonth = dataHeaderList[i].month
            val headerYear = dataHeaderList[i].year

            for (item in weddingJournalList) {
                val currentDate = Calendar.getInstance()
                currentDate.setTime(item.journalDate)
                // Calendar.MONTH is zero-based, which matches how the headers are built.
                val itemMonth = currentDate.get(Calendar.MONTH)
                val itemYear = currentDate.get(Calendar.YEAR)
                if (itemMonth == headerMonth && itemYear == headerYear) {
                    dateTaskRowDataList.add(item)
                }
            }
        }

        return dateTaskRowDataList
    }

    /**
     * Produces one header per distinct month and year, in the order months first appear, and
     * checks for duplicates with a linear scan.
     */
    fun generateJournalDateHeader(weddingJournalList: List<WeddingJournal>): List<DateHeaderModel> {
        val dateTaskRowHeaderList = ArrayList<DateHeaderModel>()

        for (item in weddingJournalList) {
            val currentDate = Calendar.getInstance()
            currentDate.setTime(item.journalDate)
            val month = currentDate.get(Calendar.MONTH)
            val day = currentDate.get(Calendar.DAY_OF_MONTH)
            val year = currentDate.get(Calendar.YEAR)
            // Headers group by month, so the day is always the first of the month
            var dateTaskRowHeader = DateHeaderModel(month, 1, year)
            var headerAlreadyOnList = false
            for (header in dateTaskRowHeaderList) {
                if (header.month == dateTaskRowHeader.month && header.year == dateTaskRowHeader.year) {
                    headerAlreadyOnList = true
                    break
                }
            }
            if (!headerAlreadyOnList) {
                dateTaskRowHeaderList.add(dateTaskRowHeader)
            }
        }

        return dateTaskRowHeaderList
    }

    /**
     * These are assigned in the init block below.
     */
    val dbDataSource: DBDataSource
    val localDataSource: LocalDataSource
    val authSource: AuthSource

    init {
        localDataSource = LocalDataSource.getInstance(journalActivity.getApplicationContext())
        dbDataSource = DBDataSource.getInstance(journalActivity.getApplicationContext())
        authSource = AuthSource.getInstance()
        // Reset to false each time a presenter is constructed.
        localDataSource.hasShownRate = false
    }
}
