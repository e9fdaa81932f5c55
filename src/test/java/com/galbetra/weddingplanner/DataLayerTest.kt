/*
 * Exercises the persistence layer through DBDataSource. Notes are created, saved, read back,
 * queried by category and date, deleted, given image attachments and run inside batches that must
 * roll back. Two screens are also driven to check what they store or launch. The note helper saves
 * before returning, so every read sees stored state. The first test reads its note only after
 * freshInstall, so the round trip goes through storage rather than through the object it saved.
 */
package com.galbetra.weddingplanner

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.DatePicker
import android.widget.EditText
import com.couchbase.lite.TransactionalTask
import com.galbetra.weddingplanner.activities.InitialSetupActivity
import com.galbetra.weddingplanner.activities.RateMessageActivity
import com.galbetra.weddingplanner.activities.SyncBackupActivity
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.model.WeddingNote
import com.galbetra.weddingplanner.utils.SLUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar
import java.util.Date

/** The database layer (CouchbaseManager and DBDataSource over the Couchbase Lite stand-in) and the shared rules of SLUtils. */
class DataLayerTest : AppTest() {
    /**
     * This is a getter, not a stored value, so each access calls DBDataSource.getInstance again
     * and no reference from before freshInstall is kept.
     */
    private val db get() = DBDataSource.getInstance(app)
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It places notes just before or
     * just after now.
     */
    private val day = 24 * 60 * 60 * 1000L

    /**
     * The default date is evaluated on each call, so it is one day before the moment the note is
     * made. The saved model is returned so tests can compare its _id.
     */
    private fun note(text: String, date: Date = Date(System.currentTimeMillis() - day), category: String = "Venue") =
        db.createNewWeddingNoteItem().apply { noteText = text; noteDate = date; weddingCategory = category }.also { db.saveModel(it) }

    @Test
    fun aSavedModelReadsBackWithItsStoredDateAfterTheAppRestarts() {
        // The instant carries milliseconds. Formatting the read date back to the same string shows
        // nothing below a second was lost.
        val date = SLUtils.newDateStringConverter.parse("2031-06-14T15:30:45.123Z")!!
        val saved = note("Cake tasting", date)
        freshInstall()

        // single() fails unless exactly one note survives the restart.
        val read = db.weddingNoteList.single()
        assertEquals(listOf(saved._id, "Cake tasting", "Venue", date), listOf(read._id, read.noteText, read.weddingCategory, read.noteDate))
        assertEquals("2031-06-14T15:30:45.123Z", SLUtils.newDateStringConverter.format(read.noteDate))
    }

    @Test
    fun notesOfACategoryAreQueriedByADateKeyRangeFromTheEpochToNow() {
        note("Yesterday")
        note("Epoch", Date(0))
        // Tomorrow lies past now, and Flowers is another category, so neither is returned.
        note("Tomorrow", Date(System.currentTimeMillis() + day))
        note("Other category", category = "Flowers")
        // Only the epoch note and yesterday's note fall in range, and they come back in date order
        // with the epoch first.
        assertEquals(listOf("Epoch", "Yesterday"), db.getWeddingNoteListByCategory("Venue").map { it.noteText })
    }

    @Test
    fun aDeletedModelLeavesTheListsAndCannotBeReadAgain() {
        note("Keep")
        val gone = note("Gone")
        db.deleteModel(gone)
        assertEquals(listOf("Keep"), db.weddingNoteList.map { it.noteText })
        // For a deleted id, modelForId gives null rather than throwing.
        assertNull(db.modelForId(gone._id, WeddingNote::class.java))
    }

    /**
     * Native graphics keep real pixel data in Bitmap, so the colour check after the round trip is
     * meaningful.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imagesAreStoredAsAttachmentsOfTheirModelAndCanBeRemoved() {
        val saved = note("Dress")
        // A 400 by 300 solid red image. After storage, the centre pixel at (200, 150) must still
        // read red above 240 and green below 16.
        val image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        db.saveAttachmentIntoDBAndCache(saved, WeddingNote.IMAGE_ATTACHMENT, WeddingNote.THUMBNAIL_ATTACHMENT, image)

        val full = db.getFullSizeImageAttachment(saved._id, WeddingNote.IMAGE_ATTACHMENT)!!
        assertEquals(listOf(400, 300), listOf(full.width, full.height))
        assertTrue(Color.red(full.getPixel(200, 150)) > 240 && Color.green(full.getPixel(200, 150)) < 16)
        assertTrue(db.getThumbnailImageAttachment(saved._id, WeddingNote.THUMBNAIL_ATTACHMENT) != null)
        assertEquals("Dress", db.weddingNoteList.single().noteText)

        // Removing the attachments leaves the note itself in the list, as the last assertion
        // checks.
        db.removeAllAttachments(saved)
        assertNull(db.getFullSizeImageAttachment(saved._id, WeddingNote.IMAGE_ATTACHMENT))
        assertNull(db.getThumbnailImageAttachment(saved, WeddingNote.IMAGE_ATTACHMENT))
        assertEquals("Dress", db.weddingNoteList.single().noteText)
    }

    @Test
    fun aBatchThatFailsLeavesTheDatabaseAsItWas() {
        val old = note("Old")
        // This task returns false. runAsBatch hands that false back and undoes both the delete and
        // the save, so only Old remains.
        val replace = TransactionalTask {
            db.deleteModel(old)
            db.saveModel(db.createNewWeddingNoteItem().apply { noteText = "New" })
            false
        }
        assertEquals(false, db.runAsBatch(replace))
        assertEquals(listOf("Old"), db.weddingNoteList.map { it.noteText })

        // A throw inside the batch also undoes the delete. assertThrows accepts subclasses, so the
        // IllegalStateException passes as a RuntimeException.
        assertThrows(RuntimeException::class.java) {
            db.runAsBatch {
                db.deleteModel(old)
                throw IllegalStateException("disk full")
            }
        }
        assertEquals(listOf("Old"), db.weddingNoteList.map { it.noteText })

        // Only a task that returns true keeps its changes.
        assertEquals(true, db.runAsBatch { db.deleteModel(old); true })
        assertTrue(db.weddingNoteList.isEmpty())
    }

    /** Opens the sync backup screen and returns the rate screen it asked for, if any. */
    private fun visitBackup(): String? {
        val backup = launch(SyncBackupActivity::class.java)
        // Reports the started activity as its class name and request code, such as
        // RateMessageActivity's name followed by 100, or null when nothing was started for a
        // result.
        return shadowOf(backup).nextStartedActivityForResult?.let { "${it.intent.component!!.className} ${it.requestCode}" }
    }

    @Test
    fun theBackupScreenAsksForARatingOnItsThirdVisit() {
        // Of four launches in a row, only the third asks for a rating.
        assertEquals(listOf(null, null, "${RateMessageActivity::class.java.name} 100", null),
            List(4) { visitBackup() })
    }

    @Test
    fun noRatingIsAskedForOnceTheUserHasRated() {
        // The flag is set before any launch, so no visit asks.
        LocalDataSource.getInstance(app).hasRated = true
        assertEquals(listOf<String?>(null, null, null), List(3) { visitBackup() })
    }

    @Test
    fun aWeddingEightMonthsAwayGetsTheSixMonthPlanDueDates() {
        // Eight months from today. Setup should record 8 as weddingMonths and place the band due
        // date four months before the wedding, for example 20 July for a wedding on 20 November.
        val wedding = Calendar.getInstance().apply { add(Calendar.MONTH, 8) }
        val setup = launch(InitialSetupActivity::class.java)
        setup.findViewById<EditText>(R.id.yourNameEditText)!!.setText("Anna")
        setup.findViewById<EditText>(R.id.fianceNameEditText)!!.setText("Ben")
        setup.findViewById<DatePicker>(R.id.datePicker)!!
            .updateDate(wedding.get(Calendar.YEAR), wedding.get(Calendar.MONTH), wedding.get(Calendar.DAY_OF_MONTH))
        // The presenter is told directly that setup is done, and settle lets its work finish
        // before the database is read.
        setup.initialSetupPresenter.notifyPresenterOfSetUpCompleted()
        settle()

        val info = db.weddingInfo
        assertEquals(8, info.weddingMonths.toInt())
        val band = db.weddingTodoList.single { it.toDoName == "Book the band or DJ" }
        val due = Calendar.getInstance().apply { time = info.weddingDate; add(Calendar.MONTH, -4) }
        assertEquals(due.time, band.dueDate)
    }
}
