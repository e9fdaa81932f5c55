/*
 * Drives the day-of schedule, journal and photo roll screens under Robolectric. Each test checks
 * what ends up in DBDataSource, on screen and in launched intents. Tests seed records straight
 * through the database with saveEntry, saveJournal and savePhoto, launch a screen, act on its
 * views or dialogs, and call settle or advance before asserting so that work posted by the action
 * has run. Screens started from another are reached with follow. The dialog and sheet helpers act
 * on what was shown last, so their calls must follow the order in which the UI opens them.
 * Schedule times are built on the stored wedding day with weddingAt, so comparisons hold whatever
 * day that is.
 */
package com.galbetra.weddingplanner

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.weddingplanner.activities.DayOfActivity
import com.galbetra.weddingplanner.activities.DayOfDetailActivity
import com.galbetra.weddingplanner.activities.JournalActivity
import com.galbetra.weddingplanner.activities.JournalDetailActivity
import com.galbetra.weddingplanner.activities.ViewJournalPhotoActivity
import com.galbetra.weddingplanner.activities.ViewPhotoRollActivity
import com.galbetra.weddingplanner.adapters.ViewPhotoRollRecyclerAdapter
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.model.WeddingDayOfEntry
import com.galbetra.weddingplanner.model.WeddingPhoto
import com.galbetra.weddingplanner.model.WeddingPhotoData
import com.galbetra.weddingplanner.utils.SLUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Calendar
import java.util.Date

class DayOfJournalPhotosTest : AppTest() {
    /**
     * A getter, so each use asks DBDataSource.getInstance afresh.
     */
    private val db get() = DBDataSource.getInstance(app)

    /**
     * Row texts come through the texts helper. Tests compare whole lists, so both order and count
     * matter.
     */
    private fun recyclerTexts(activity: Activity, id: Int) = texts(activity.findViewById<RecyclerView>(id)!!)

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, and the !! then
     * fails. Tests call scrollTo first where a row may be off screen.
     */
    private fun row(activity: Activity, recyclerId: Int, position: Int): View =
        activity.findViewById<RecyclerView>(recyclerId)!!.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Clicks, then settles, so dialogs and started activities exist before the next step.
     */
    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id)!!.performClick()
        settle()
    }

    /**
     * Takes the wedding date and sets the time of day, with seconds and milliseconds zeroed. For
     * example, weddingAt(15, 30) is 3:30:00.000 PM on that day, so assertEquals against stored
     * dates can match exactly.
     */
    private fun weddingAt(hour: Int, minute: Int): Date = Calendar.getInstance().apply {
        time = db.weddingInfo.weddingDate
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    /**
     * Encodes a date as year * 1000 + day of year. For example, 5 March 2024 gives 2024065. Day of
     * year never reaches 1000, so two dates give equal numbers only on the same calendar day.
     */
    private fun sameDay(a: Date, b: Date) = Calendar.getInstance().let { c ->
        c.time = a; val day = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR)
        c.time = b; day == c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * The end time is optional. apply returns the saved entry so tests can compare its _id later.
     */
    private fun saveEntry(name: String, start: Date, end: Date? = null) = db.createNewWeddingDayOfEntryItem().apply {
        eventName = name; startDate = start; endDate = end
        db.saveModel(this)
    }

    /** Picks the time in the time picker shown last and confirms it. */
    private fun pickTime(hour: Int, minute: Int) {
        (ShadowDialog.getLatestDialog() as TimePickerDialog).updateTime(hour, minute)
        // The picker's listener runs when the positive button is pressed, so updateTime alone does
        // not reach the screen.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
    }

    // ---------------------------------------------------------------- day-of schedule

    @Test
    fun templateFillsTheScheduleOnTheWeddingDay() {
        setUpWedding()
        val dayOf = launch(DayOfActivity::class.java)
        assertEquals(View.VISIBLE, dayOf.findViewById<View>(R.id.useTemplateTextView)!!.visibility)

        click(dayOf, R.id.useTemplateTextView)
        // advance(1500) lets the work started by the template choice run before the database and
        // the list are read.
        advance(1500)

        val entries = db.weddingDayOfEntryList
        assertEquals(9, entries.size)
        val wedding = db.weddingInfo.weddingDate
        // Each entry starts on the wedding day. An end, when there is one, falls later on that
        // same day.
        for (entry in entries) {
            assertTrue(sameDay(entry.startDate, wedding))
            entry.endDate?.let { assertTrue(sameDay(it, wedding) && it.after(entry.startDate)) }
        }
        // Each row shows start time, end time and name in that order. The first row runs from 9:00
        // AM to 11:00 AM for Hair and makeup.
        assertEquals(listOf("9:00 AM", "11:00 AM", "Hair and makeup"), recyclerTexts(dayOf, R.id.dayOfRecyclerView).take(3))
        assertEquals(View.INVISIBLE, dayOf.findViewById<View>(R.id.useTemplateTextView)!!.visibility)
    }

    @Test
    fun startFromScratchShowsTheEmptyScheduleAndTheMenu() {
        setUpWedding()
        val dayOf = launch(DayOfActivity::class.java)
        val menu = dayOf.findViewById<Toolbar>(R.id.dayOfToolbar)!!.menu
        // The add item is missing until the user chooses how to start.
        assertNull(menu.findItem(R.id.action_add_dayof))

        click(dayOf, R.id.startFromScratchTextView)
        advance(500)

        assertEquals(View.VISIBLE, dayOf.findViewById<View>(R.id.startFromScratchActivityImageView)!!.visibility)
        assertEquals(View.INVISIBLE, dayOf.findViewById<View>(R.id.useTemplateTextView)!!.visibility)
        // Starting from scratch adds the add and export items but writes no entries.
        assertNotNull(menu.findItem(R.id.action_add_dayof))
        assertNotNull(menu.findItem(R.id.action_export_dayof))
        assertTrue(db.weddingDayOfEntryList.isEmpty())
    }

    @Test
    fun addingAnEntryNeedsANameAndAStartTimeRoundedToFiveMinutes() {
        setUpWedding()
        val dayOf = launch(DayOfActivity::class.java)
        // Selects the menu item directly. follow then takes the started screen as
        // DayOfDetailActivity.
        dayOf.onOptionsItemSelected(RoboMenuItem(R.id.action_add_dayof))
        val detail = follow(dayOf) as DayOfDetailActivity
        // A new entry has nothing to delete, so the delete icon stays hidden.
        assertEquals(View.INVISIBLE, detail.findViewById<View>(R.id.dayOfDetailDeleteImageView)!!.visibility)

        // Validation checks the name before the start time. The second message appears only once a
        // name is set.
        click(detail, R.id.dayOfDetailDoneButton)
        assertEquals("Please enter a name for the event.", dialogMessage())
        detail.findViewById<EditText>(R.id.dayOfDetailEventEditText)!!.setText("Toasts")
        click(detail, R.id.dayOfDetailDoneButton)
        assertEquals("Please choose a start time.", dialogMessage())

        click(detail, R.id.dayOfDetailStartTimeContainer)
        val datePicker = (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker
        // The date dialog opens on the wedding day. set keeps the current time of day, so only the
        // day is compared.
        assertTrue(sameDay(Calendar.getInstance().apply { set(datePicker.year, datePicker.month, datePicker.dayOfMonth) }.time, weddingAt(0, 0)))
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        // 20:07 is shown as 8:05 PM. Across these tests, minute 7 becomes 5, minute 2 becomes 0
        // and minute 58 becomes 55.
        pickTime(20, 7)
        assertEquals("8:05 PM", detail.findViewById<TextView>(R.id.dayOfDetailStartTimeTextView)!!.text.toString())
        click(detail, R.id.dayOfDetailDoneButton)
        advance(1000)

        val saved = db.weddingDayOfEntryList.single()
        assertEquals("Toasts", saved.eventName)
        // sameDay and the formatted time together pin the stored start to 8:05 PM on the wedding
        // day.
        assertTrue(sameDay(weddingAt(20, 5), saved.startDate))
        assertEquals("8:05 PM", SLUtils.singleHourFormat.format(saved.startDate))
        assertTrue(detail.isFinishing)
    }

    @Test
    fun editingAnEntrySavesItsNewValues() {
        setUpWedding()
        // Ceremony runs from 3:00 PM to 3:30 PM.
        val entry = saveEntry("Ceremony", weddingAt(15, 0), weddingAt(15, 30))
        val dayOf = launch(DayOfActivity::class.java)
        row(dayOf, R.id.dayOfRecyclerView, 0).performClick()
        val detail = follow(dayOf) as DayOfDetailActivity
        assertEquals("Ceremony", detail.findViewById<EditText>(R.id.dayOfDetailEventEditText)!!.text.toString())
        assertEquals("3:30 PM", detail.findViewById<TextView>(R.id.dayOfDetailEndTimeTextView)!!.text.toString())

        detail.findViewById<EditText>(R.id.dayOfDetailEventEditText)!!.setText("Vows")
        detail.findViewById<EditText>(R.id.dayOfDetailNotesEditText)!!.setText("Garden")
        click(detail, R.id.dayOfDetailDoneButton)
        advance(1000)

        val saved = db.weddingDayOfEntryList.single()
        // The unchanged _id shows the existing entry was updated rather than a second one saved.
        // Editing the name and notes leaves both times as they were.
        assertEquals(listOf(entry._id, "Vows", "Garden", weddingAt(15, 0), weddingAt(15, 30)),
            listOf(saved._id, saved.eventName, saved.eventNotes, saved.startDate, saved.endDate))
    }

    @Test
    fun aTemplateEntryKeepsItsEndWhenTheStartMovesEarlierAndKeepsItsLengthWhenMovedPastIt() {
        setUpWedding()
        val dayOf = launch(DayOfActivity::class.java)
        click(dayOf, R.id.useTemplateTextView)
        advance(1500)
        row(dayOf, R.id.dayOfRecyclerView, 3).performClick()   // Ceremony, 3:00 PM to 3:30 PM
        val detail = follow(dayOf) as DayOfDetailActivity
        val end = detail.findViewById<TextView>(R.id.dayOfDetailEndTimeTextView)!!

        // Moving the start from 3:00 PM to 2:00 PM keeps it before the end, so the end stays at
        // 3:30 PM.
        click(detail, R.id.dayOfDetailStartTimeContainer)
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        pickTime(14, 0)
        assertEquals("3:30 PM", end.text.toString())

        // The start now moves to 4:00 PM, past the 3:30 PM end. The end keeps the length measured
        // from the current 2:00 PM start, which is 90 minutes, so it becomes 5:30 PM rather than
        // 4:30 PM.
        click(detail, R.id.dayOfDetailStartTimeContainer)
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        pickTime(16, 0)
        assertEquals("5:30 PM", end.text.toString())
    }

    @Test
    fun changingAStartTimeInTheListSavesItAndResorts() {
        setUpWedding()
        val first = saveEntry("Hair", weddingAt(9, 0))
        saveEntry("Photos", weddingAt(12, 0))
        saveEntry("Ceremony", weddingAt(15, 0))
        val dayOf = launch(DayOfActivity::class.java)

        // Tapping the start time inside a row opens the time picker directly, without the detail
        // screen.
        row(dayOf, R.id.dayOfRecyclerView, 0).findViewById<View>(R.id.dayOfStartTimeTextView)!!.performClick()
        // 13:02 is stored as 13:00. Hair then sorts between Photos at 12:00 and Ceremony at 15:00.
        pickTime(13, 2)
        advance(1000)

        assertEquals(weddingAt(13, 0), db.modelForId(first._id, WeddingDayOfEntry::class.java).startDate)
        // Drops the time texts so only the order of names is compared.
        val names = recyclerTexts(dayOf, R.id.dayOfRecyclerView).filter { it in listOf("Hair", "Photos", "Ceremony") }
        assertEquals(listOf("Photos", "Hair", "Ceremony"), names)
    }

    @Test
    fun minute58RoundsTo55AndStaysInTheHour() {
        setUpWedding()
        val hair = saveEntry("Hair", weddingAt(9, 0))
        val dayOf = launch(DayOfActivity::class.java)

        row(dayOf, R.id.dayOfRecyclerView, 0).findViewById<View>(R.id.dayOfStartTimeTextView)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(13, 58)
        // The picker already shows 55 before confirming, and the stored start stays at 13:55
        // rather than moving into the next hour.
        assertEquals(55, allViews(dialog.window!!.decorView).filterIsInstance<TimePicker>().single().minute)
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        advance(1000)

        assertEquals(weddingAt(13, 55), db.modelForId(hair._id, WeddingDayOfEntry::class.java).startDate)
    }

    @Test
    fun deletingAnEntryFromItsDetailRemovesIt() {
        setUpWedding()
        saveEntry("Hair", weddingAt(9, 0))
        saveEntry("Ceremony", weddingAt(15, 0))
        val dayOf = launch(DayOfActivity::class.java)
        // Rows are sorted by start, so position 1 is Ceremony.
        row(dayOf, R.id.dayOfRecyclerView, 1).performClick()
        val detail = follow(dayOf) as DayOfDetailActivity

        click(detail, R.id.dayOfDetailDeleteImageView)
        // Row 0 of the sheet confirms the delete.
        tapSheetRow(0)
        advance(1000)

        assertEquals(listOf("Hair"), db.weddingDayOfEntryList.map { it.eventName })
        assertTrue(detail.isFinishing)
    }

    @Test
    fun clearAllRemovesEveryEntryAndShowsTheChoicesAgain() {
        setUpWedding()
        saveEntry("Hair", weddingAt(9, 0))
        saveEntry("Ceremony", weddingAt(15, 0))
        val dayOf = launch(DayOfActivity::class.java)
        val rows = dayOf.findViewById<RecyclerView>(R.id.dayOfRecyclerView)!!

        // The last adapter item comes after the entries and is the clear-all row. Its confirmation
        // dialog clears the schedule on the positive button.
        row(dayOf, R.id.dayOfRecyclerView, rows.adapter!!.itemCount - 1).performClick()
        settle()
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        advance(1000)

        assertTrue(db.weddingDayOfEntryList.isEmpty())
        // With the schedule empty, the template choice shows again and the list is hidden.
        assertEquals(View.VISIBLE, dayOf.findViewById<View>(R.id.useTemplateTextView)!!.visibility)
        assertEquals(View.INVISIBLE, rows.visibility)
    }

    @Test
    fun exportEmailsTheScheduleWithTheCouplesNames() {
        setUpWedding()
        saveEntry("Hair and makeup", weddingAt(9, 0), weddingAt(11, 0))
        val dayOf = launch(DayOfActivity::class.java)

        dayOf.onOptionsItemSelected(RoboMenuItem(R.id.action_export_dayof))

        val chooser = shadowOf(dayOf).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)   // a device without a mail app shows the chooser's notice
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        // The email has no recipient. It is a plain mailto: with subject and body filled in.
        assertEquals(Uri.parse("mailto:"), email.data)
        // The subject is built from the couple's names.
        assertEquals("Anna & Ben's Day-Of Schedule", email.getStringExtra(Intent.EXTRA_SUBJECT))
        // Times are padded to ten characters before the name. "9:00 AM" gets three leading spaces
        // and "11:00 AM" gets two.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("   9:00 AM  Hair and makeup"))
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("  11:00 AM"))
    }

    @Test
    fun exportingAnEmptyScheduleShowsAnErrorAndSendsNothing() {
        setUpWedding()
        val dayOf = launch(DayOfActivity::class.java)
        // Starting from scratch puts the export item in the menu while the schedule has no
        // entries.
        click(dayOf, R.id.startFromScratchTextView)

        dayOf.onOptionsItemSelected(RoboMenuItem(R.id.action_export_dayof))
        settle()

        assertEquals("Add events to your schedule first.", dialogMessage())
        // No chooser or email is started.
        assertNull(shadowOf(dayOf).nextStartedActivity)
    }

    // ---------------------------------------------------------------- journal

    private fun photoFile(width: Int = 400, height: Int = 300): Uri {
        // A 400 by 300 red JPEG in the cache folder. The name uses nanoTime so each call writes
        // its own file. It is returned as a file Uri, the same form a gallery pick result carries
        // here.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val file = File(app.cacheDir, "photo${System.nanoTime()}.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    /**
     * 10:00:00 on the given day. Milliseconds are left from now, so these dates are compared only
     * by day or through formatted text.
     */
    private fun date(year: Int, month: Int, day: Int): Date = Calendar.getInstance().apply { set(year, month, day, 10, 0, 0) }.time

    private fun saveJournal(text: String, date: Date, withPhoto: Boolean = false) = db.createNewWeddingJournalItem().apply {
        journalText = text; journalDate = date
        db.saveModel(this)
        // The full image and thumbnail go under the keys journalImage and journalThumb, which the
        // journal screens read back.
        if (withPhoto) db.saveAttachmentIntoDBAndCache(this, "journalImage", "journalThumb", BitmapFactory.decodeFile(photoFile().path))
    }

    private fun openJournal(position: Int): Pair<JournalActivity, JournalDetailActivity> {
        val journal = launch(JournalActivity::class.java)
        // Position 0 is a month header, so the first entry row is 1.
        row(journal, R.id.journalRecycler, position).findViewById<View>(R.id.recyclerJournalConstraint)!!.performClick()
        return journal to follow(journal) as JournalDetailActivity
    }

    @Test
    fun journalListsEntriesUnderMonthHeadersNewestFirst() {
        saveJournal("Dress fitting", date(2024, Calendar.MARCH, 5))
        saveJournal("Venue booked", date(2024, Calendar.MARCH, 20), withPhoto = true)
        saveJournal("", date(2024, Calendar.FEBRUARY, 2))

        val journal = launch(JournalActivity::class.java)

        // Months are grouped newest first, and each entry shows its day number, weekday and text.
        // An empty text shows Nothing written. 20 March 2024 fell on a Wednesday, 5 March on a
        // Tuesday and 2 February on a Friday.
        assertEquals(listOf("March 2024", "20", "WED", "Venue booked", "5", "TUE", "Dress fitting", "February 2024", "2", "FRI", "Nothing written"),
            recyclerTexts(journal, R.id.journalRecycler))
        // Row 1 (20 March, with a photo) shows its image. Row 2 (5 March, no photo) removes the
        // image view from layout.
        assertEquals(View.VISIBLE, row(journal, R.id.journalRecycler, 1).findViewById<View>(R.id.recyclerJournalImageView)!!.visibility)
        assertEquals(View.GONE, row(journal, R.id.journalRecycler, 2).findViewById<View>(R.id.recyclerJournalImageView)!!.visibility)
        assertEquals(View.INVISIBLE, journal.findViewById<View>(R.id.emptyJournalImageView)!!.visibility)
    }

    @Test
    fun writingAnEntryWithAGalleryPhotoAndADateStoresBoth() {
        // Granting the media permission lets the gallery choice go straight to the pick intent.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val journal = launch(JournalActivity::class.java)
        journal.onOptionsItemSelected(RoboMenuItem(R.id.menu_journal))
        val detail = follow(journal) as JournalDetailActivity
        assertEquals(View.GONE, detail.findViewById<View>(R.id.journalDeleteConstraintLayout)!!.visibility)
        // Leading and trailing spaces are trimmed, so this is saved as Cake tasting.
        detail.findViewById<EditText>(R.id.journalDetailEditText)!!.setText("  Cake tasting ")

        click(detail, R.id.journalDetailDateTextView)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(2024, Calendar.MARCH, 5)
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        click(detail, R.id.journalDialogCameraIV)
        // Sheet row 1 is the gallery choice, and it starts an ACTION_PICK for a result.
        tapSheetRow(1)
        val pick = shadowOf(detail).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Hands the pick back to the screen with a fresh photo file as its data.
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photoFile()))
        settle()
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.journalDetailImageView)!!.visibility)
        click(detail, R.id.journalDoneButton)
        advance(1000)

        val saved = db.weddingJournalListWithThumbnailBitmap.single()
        assertEquals("Cake tasting", saved.journalText)
        assertTrue(sameDay(date(2024, Calendar.MARCH, 5), saved.journalDate))
        // The full image keeps the source width of 400, while the thumbnail reads back 100 wide.
        assertEquals(400, db.getFullSizeImageAttachment(saved._id, "journalImage")!!.width)
        assertEquals(100, db.getFullSizeImageAttachment(saved._id, "journalThumb")!!.width)
        assertTrue(detail.isFinishing)
    }

    @Test
    fun aBlankEntryWithoutAPhotoIsNotSaved() {
        val journal = launch(JournalActivity::class.java)
        journal.onOptionsItemSelected(RoboMenuItem(R.id.menu_journal))
        val detail = follow(journal) as JournalDetailActivity
        // Whitespace alone counts as blank.
        detail.findViewById<EditText>(R.id.journalDetailEditText)!!.setText("   ")

        click(detail, R.id.journalDoneButton)

        assertEquals("Please write something or add a photo.", dialogMessage())
        // After the error, nothing is written.
        assertTrue(db.weddingJournalListWithThumbnailBitmap.isEmpty())
    }

    @Test
    fun editingShowsTheFullPhotoAndSavesTheNewTextKeepingIt() {
        val entry = saveJournal("Venue booked", date(2024, Calendar.MARCH, 20), withPhoto = true)
        // Position 1 is the only entry, under its month header.
        val (_, detail) = openJournal(1)
        val image = detail.findViewById<ImageView>(R.id.journalDetailImageView)!!
        assertEquals(View.VISIBLE, image.visibility)
        // The detail loads the 400 wide full image, not the thumbnail.
        assertEquals(400, (image.drawable as BitmapDrawable).bitmap.width)
        assertEquals("Venue booked", detail.findViewById<EditText>(R.id.journalDetailEditText)!!.text.toString())

        detail.findViewById<EditText>(R.id.journalDetailEditText)!!.setText("Venue booked, deposit paid")
        click(detail, R.id.journalDoneButton)
        advance(1000)

        val saved = db.weddingJournalListWithThumbnailBitmap.single()
        assertEquals(listOf(entry._id, "Venue booked, deposit paid"), listOf(saved._id, saved.journalText))
        // Changing only the text keeps the stored full image.
        assertEquals(400, db.getFullSizeImageAttachment(saved._id, "journalImage")!!.width)
    }

    @Test
    fun anEntryWithoutAPhotoOpensWithTheCameraButtonAndNoFrame() {
        saveJournal("Dress fitting", date(2024, Calendar.MARCH, 5))
        val (_, detail) = openJournal(1)

        // With no photo, the frame is hidden and the camera button offers to add one.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.journalDetailImageFrameLayout)!!.visibility)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.journalDialogCameraIV)!!.visibility)
        detail.findViewById<EditText>(R.id.journalDetailEditText)!!.setText("")
        click(detail, R.id.journalDoneButton)
        // Clearing the text of an entry with no photo fails the same check as a new blank entry.
        assertEquals("Please write something or add a photo.", dialogMessage())
    }

    @Test
    fun removingThePhotoIsSaved() {
        saveJournal("Venue booked", date(2024, Calendar.MARCH, 20), withPhoto = true)
        val (_, detail) = openJournal(1)

        click(detail, R.id.journalDetailImageView)
        // Tapping the photo opens a sheet whose row 2 removes it, after which the camera button
        // returns.
        tapSheetRow(2)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.journalDialogCameraIV)!!.visibility)
        click(detail, R.id.journalDoneButton)
        advance(1000)

        val saved = db.weddingJournalListWithThumbnailBitmap.single()
        // Both the loaded thumbnail bitmap and the stored full image are gone.
        assertNull(saved.bitmap)
        assertNull(db.getFullSizeImageAttachment(saved._id, "journalImage"))
        val journal = launch(JournalActivity::class.java)
        // The image view on the reopened list row is also gone.
        assertEquals(View.GONE, row(journal, R.id.journalRecycler, 1).findViewById<View>(R.id.recyclerJournalImageView)!!.visibility)
    }

    @Test
    fun deletingAnEntryRemovesIt() {
        saveJournal("Dress fitting", date(2024, Calendar.MARCH, 5))
        saveJournal("Venue booked", date(2024, Calendar.MARCH, 20))
        val (_, detail) = openJournal(1)

        click(detail, R.id.journalDeleteConstraintLayout)
        // Row 0 of the sheet confirms the delete.
        tapSheetRow(0)
        advance(1000)

        assertEquals(listOf("Dress fitting"), db.weddingJournalListWithThumbnailBitmap.map { it.journalText })
        assertTrue(detail.isFinishing)
    }

    /**
     * Saved pictures go to a WeddingPlanner folder in the public Pictures directory. listFiles
     * gives null when that folder does not exist, hence orEmpty.
     */
    private fun savedPictures() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WeddingPlanner")
        .listFiles().orEmpty().toList()

    /**
     * A depth-first search for the first TextView whose text equals the given string. It returns
     * null when no view matches.
     */
    private fun viewWithText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { viewWithText(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun journalPhotosOpenFullScreenAndSaveToTheGallery() {
        saveJournal("Dress fitting", date(2024, Calendar.MARCH, 5), withPhoto = true)
        saveJournal("Venue booked", date(2024, Calendar.MARCH, 20), withPhoto = true)
        saveJournal("No photo", date(2024, Calendar.MARCH, 25))
        val journal = launch(JournalActivity::class.java)

        // Rows after the header run 25, 20 and 5 March, so row 2 is Venue booked.
        row(journal, R.id.journalRecycler, 2).findViewById<View>(R.id.recyclerJournalImageView)!!.performClick()
        val viewer = follow(journal) as ViewJournalPhotoActivity
        // Only the two entries with photos are paged. Venue booked comes second, after the older
        // Dress fitting.
        assertEquals("2 of 2", viewer.findViewById<TextView>(R.id.titleTextView)!!.text.toString())
        // The first tap hides the header, and the second shows it again before saving.
        row(viewer, R.id.viewPhotoRecycler, 1).performClick()
        assertEquals(View.INVISIBLE, viewer.findViewById<View>(R.id.headerContainer)!!.visibility)
        row(viewer, R.id.viewPhotoRecycler, 1).performClick()

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        viewWithText(viewer.window.decorView, "Save")!!.performClick()
        // Row 0 of the sheet saves the shown photo.
        tapSheetRow(0)

        // single() also shows that exactly one file was written, at the full 400 width.
        assertEquals(400, BitmapFactory.decodeFile(savedPictures().single().path).width)
        assertEquals("File saved", shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).title.toString())
    }

    @Test
    fun aJournalPhotoThatCannotBeWrittenIsNotReportedAsSaved() {
        saveJournal("Dress fitting", date(2024, Calendar.MARCH, 5), withPhoto = true)
        saveJournal("Venue booked", date(2024, Calendar.MARCH, 20), withPhoto = true)
        saveJournal("No photo", date(2024, Calendar.MARCH, 25))
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        File(pictures, "WeddingPlanner").writeText("")   // a file where the folder should be
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val journal = launch(JournalActivity::class.java)
        row(journal, R.id.journalRecycler, 2).findViewById<View>(R.id.recyclerJournalImageView)!!.performClick()
        // follow gives the photo viewer opened by the tap, and its Save control is found by its
        // text.
        viewWithText(follow(journal).window.decorView, "Save")!!.performClick()
        tapSheetRow(0)

        // A failed write shows no alert dialog and sends no media scan broadcast.
        assertTrue(ShadowDialog.getShownDialogs().none { it is android.app.AlertDialog })
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })
    }

    // ---------------------------------------------------------------- photo roll viewer

    private fun savePhoto(caption: String, date: Date): WeddingPhoto {
        // The data record is saved first so it has an _id for the photo's binaryData.
        val data = db.createNewWeddingPhotoDataItem().apply { photoCaption = caption; photoDate = date }
        db.saveModel(data)
        val photo = db.createNewWeddingPhotoItem().apply { photoID = date.time.toString(); binaryData = data._id }
        db.saveModel(photo)
        // It is saved again once the photo's _id is known, so each record points to the other.
        data.weddingPhoto = photo._id
        db.saveModel(data)
        // Only the full image is attached, because the thumbnail key is null.
        db.saveAttachmentIntoDBAndCache(data, WeddingPhotoData.IMAGE_ATTACHMENT, null, BitmapFactory.decodeFile(photoFile().path))
        return photo
    }

    private fun openRoll(id: String): ViewPhotoRollActivity =
        launch(ViewPhotoRollActivity::class.java, Intent(app, ViewPhotoRollActivity::class.java).putExtra("id", id))

    private fun holder(roll: ViewPhotoRollActivity, position: Int) =
        roll.findViewById<RecyclerView>(R.id.viewPhotoRollRecycler)!!.findViewHolderForAdapterPosition(position) as ViewPhotoRollRecyclerAdapter.ViewHolder

    private fun scrollTo(roll: ViewPhotoRollActivity, position: Int) {
        // Scrolls, then advances so the row is laid out before holder reads it.
        roll.findViewById<RecyclerView>(R.id.viewPhotoRollRecycler)!!.scrollToPosition(position)
        advance(500)
    }

    @Test
    fun photoRollOpensOnTheTappedPhotoAndBrowses() {
        savePhoto("Rings", date(2024, Calendar.MARCH, 5))
        val dance = savePhoto("First dance", date(2024, Calendar.MARCH, 20))

        val roll = openRoll(dance._id)

        // Rings sits at position 0 and First dance at position 1, yet the roll opens on First
        // dance.
        assertEquals(dance._id, roll.getVisibleWeddingPhoto()!!._id)
        assertEquals("First dance", holder(roll, 1).editText.text.toString())
        assertNotNull(holder(roll, 1).imageView.drawable)
        scrollTo(roll, 0)
        assertEquals("Rings", holder(roll, 0).editText.text.toString())
        assertNotNull(holder(roll, 0).imageView.drawable)
    }

    @Test
    fun tappingThePhotoHidesAndShowsTheCaptionAndHeader() {
        val rings = savePhoto("Rings", date(2024, Calendar.MARCH, 5))
        val roll = openRoll(rings._id)
        val header = roll.findViewById<View>(R.id.headerContainer)!!
        // The distance both header and caption move when hidden.
        val offset = roll.resources.getDimension(R.dimen.view_photo_positive_translation)

        holder(roll, 0).itemView.performClick()
        advance(500)
        // The header slides up by the offset and the caption down by the same amount. A second tap
        // returns both to 0.
        assertEquals(listOf(-offset, offset), listOf(header.translationY, holder(roll, 0).editText.translationY))

        holder(roll, 0).itemView.performClick()
        advance(500)
        assertEquals(listOf(0f, 0f), listOf(header.translationY, holder(roll, 0).editText.translationY))
    }

    @Test
    fun anEditedCaptionIsSavedAndStillShownAfterARedraw() {
        savePhoto("Rings", date(2024, Calendar.MARCH, 5))
        val dance = savePhoto("First dance", date(2024, Calendar.MARCH, 20))
        val roll = openRoll(dance._id)

        holder(roll, 1).editText.setText("Our first dance")
        // The Done action on the keyboard commits the caption.
        holder(roll, 1).editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        settle()
        scrollTo(roll, 0)
        holder(roll, 0).itemView.performClick()   // hiding the caption redraws every other photo
        advance(500)
        scrollTo(roll, 1)

        // The caption is stored on the data record found through the photo's binaryData.
        assertEquals("Our first dance", db.getWeddingPhotoDataFromId(dance.binaryData).photoCaption)
        // After the redraw, the holder shows the saved caption rather than the text it was first
        // bound with.
        assertEquals("Our first dance", holder(roll, 1).editText.text.toString())
    }

    @Test
    fun deletingAPhotoRemovesItAndItsData() {
        val rings = savePhoto("Rings", date(2024, Calendar.MARCH, 5))
        val dance = savePhoto("First dance", date(2024, Calendar.MARCH, 20))
        val roll = openRoll(dance._id)

        tap(roll, roll.findViewById<View>(R.id.trashImageView)!!)
        tapSheetRow(0)
        advance(500)

        // Only Rings remains, and the deleted photo's data record is gone with it.
        assertEquals(listOf(rings._id), db.weddingPhotoList.map { it._id })
        assertTrue(db.getWeddingPhotoData(dance).isEmpty())
        // The open roll's adapter drops to one item without being relaunched.
        assertEquals(1, roll.viewPhotoRollRecyclerAdapter.itemCount)
    }

    @Test
    fun aPhotoWithoutItsDataRecordDoesNotStopTheRoll() {
        db.saveModel(db.createNewWeddingPhotoItem().apply { photoID = "1" })   // no data record
        val rings = savePhoto("Rings", date(2024, Calendar.MARCH, 5))

        val roll = openRoll(rings._id)

        // The photo without data takes position 0, while Rings at position 1 is the one shown and
        // still loads its image.
        assertEquals(rings._id, roll.getVisibleWeddingPhoto()!!._id)
        assertNotNull(holder(roll, 1).imageView.drawable)
    }

    @Test
    fun savingAPhotoWritesItToTheGallery() {
        val rings = savePhoto("Rings", date(2024, Calendar.MARCH, 5))
        val roll = openRoll(rings._id)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // With write permission granted, download and then row 0 of the sheet save the photo.
        click(roll, R.id.downloadImageView)
        tapSheetRow(0)

        // A single 400 wide file lands in the WeddingPlanner pictures folder, followed by the File
        // saved dialog.
        assertEquals(400, BitmapFactory.decodeFile(savedPictures().single().path).width)
        assertEquals("File saved", shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).title.toString())
    }
}
