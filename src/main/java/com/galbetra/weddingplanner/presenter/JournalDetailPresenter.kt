/*
 * Drives the journal entry detail screen. It reads a WeddingJournal from the launching intent,
 * fills the activity's date, text and image views, and handles date picking, camera or gallery
 * photos, photo removal, saving, deleting and cancelling. Working state lives in the activity: its
 * weddingJournal, the Date kept as the date text view's tag, and the image view's Uri and changed
 * flag. The presenter reads and writes that state and persists through DBDataSource. Saving stores
 * the model first and keeps its returned id, then writes image attachments against that entry.
 */
package com.galbetra.weddingplanner.presenter

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.JournalDetailActivity
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.generateAndStartDialogAnimation
import com.galbetra.weddingplanner.getCalendarInstance
import com.galbetra.weddingplanner.getDay
import com.galbetra.weddingplanner.getMonth
import com.galbetra.weddingplanner.getYear
import com.galbetra.weddingplanner.managers.PermissionManager
import com.galbetra.weddingplanner.managers.PhotoMgr
import com.galbetra.weddingplanner.model.WeddingJournal
import com.galbetra.weddingplanner.utils.ExtendedEditText
import com.galbetra.weddingplanner.utils.SLUtils

import java.util.Calendar
import java.util.Date

/**
 * Every view lookup and UI action goes through the activity passed in, so the presenter must not
 * outlive it.
 */
class JournalDetailPresenter(internal var journalDetailActivity: JournalDetailActivity) {

    /**
     * Holds a single label, the remove text.
     */
    var bottomSheetArray = arrayOf<String>(journalDetailActivity.getString(R.string.remove_text))
    internal var dbDataSource: DBDataSource = DBDataSource.getInstance(journalDetailActivity.applicationContext)

    /**
     * When the intent carries no entry under the key, nothing is populated and the views keep
     * their defaults.
     */
    fun notifyOnCreate() {
        val intent = journalDetailActivity.intent
        val weddingJournal = intent.getParcelableExtra<WeddingJournal>(JournalDetailActivity.JOURNAL_DIALOG_ENTRY_DATA)
        weddingJournal?.let {
            populateEntryData(it)
        }
    }

    /**
     * An empty _id is handled as an entry not yet saved, so only its date is shown and delete
     * stays hidden. Otherwise the text, the stored full-size image and the delete button are shown
     * too. The date view receives both the formatted string and the raw Date, which later handlers
     * read back from its tag.
     */
    fun populateEntryData(weddingJournal: WeddingJournal) {
        journalDetailActivity.weddingJournal = weddingJournal
        journalDetailActivity.setDetailDateText(SLUtils.journalDetailDate(weddingJournal.journalDate), weddingJournal.journalDate)
        if (weddingJournal._id != "") {
            journalDetailActivity.setDetailEditText(weddingJournal.journalText)

            // The "journalImage" key is the same full-size key that saveImageAttachmentIfNeeded
            // writes.
            val bitmap = dbDataSource.getFullSizeImageAttachment(weddingJournal._id, "journalImage")
            // The stored image (or none) is shown as unchanged, so saving skips re-storing it
            // unless the image was changed.
            journalDetailActivity.setInitialJournalDialogImageView(bitmap)
            journalDetailActivity.setDeleteVisibility(View.VISIBLE)
            journalDetailActivity.nullifyScrollViewBackground()
        } else {
            journalDetailActivity.setDeleteVisibility(View.GONE)
        }
    }

    fun notifyPresenterOfDueDateEditTextClick() {
        // This requires the date view's tag to already hold a Date, set by populateEntryData or by
        // a previous picker result.
        var existingDate = journalDetailActivity.findViewById<TextView>(R.id.journalDetailDateTextView).tag as Date
        val calendar = existingDate.getCalendarInstance()
        journalDetailActivity.openDatePickerDialog(calendar.getYear(), calendar.getMonth(), calendar.getDay())
    }

    fun notifyPresenterOfDatePickerResult(year: Int, month: Int, day: Int) {
        var calendar = Calendar.getInstance()
        var existingDate = journalDetailActivity.findViewById<TextView>(R.id.journalDetailDateTextView).tag as Date
        // The calendar is seeded from the existing Date so that set(year, month, day) replaces
        // only the date fields. An entry timed 14:30 keeps 14:30 after a new day is picked.
        calendar.setTime(existingDate)

        calendar.set(year, month, day)
        var newDate = calendar.time
        journalDetailActivity.setDetailDateText(SLUtils.journalDetailDate(newDate), newDate)

    }

    fun notifyPresenterOfImageClick() {
        journalDetailActivity.displayImageOptionsWithDeleteOption()
    }

    fun notifyPresenterOfCameraIVButtonClick() {
        journalDetailActivity.displayImageOptions()
    }

    fun notifyPresenterOfTakePhoto() {
        // When the permission is missing, this call only requests it and the camera is not opened.
        if (!PermissionManager.checkCameraPermission(journalDetailActivity.applicationContext))
        {
            PermissionManager.requestCameraPermission(journalDetailActivity, PermissionManager.PERMISSION_REQUEST_CODE_CAMERA)
        } else {
            val uriPhoto = PhotoMgr.takePictureWithCamera(journalDetailActivity, PermissionManager.REQUEST_CODE_FOR_CAMERA)
            // The Uri is kept on the activity so the captured photo can be located once the camera
            // returns.
            journalDetailActivity.tempPhotoUri = uriPhoto
        }
    }

    fun notifyPresenterOfChooseFromLibrary() {
        if (!PermissionManager.checkReadDataPermission(journalDetailActivity.applicationContext))
        {
            PermissionManager.requestReadDataPermission(journalDetailActivity, PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY)
        } else {
            PhotoMgr.selectPhotoFromGallery(journalDetailActivity, PermissionManager.REQUEST_CODE_FOR_GALLERY)
        }
    }
    /**
     * The photo is shown only when both the Uri and the rotated bitmap are non-null, and other
     * results are ignored.
     */
    fun notifyPresenterOfPhotoReceived(photoUri: Uri?) {
        val bitmap = PhotoMgr.rotateImage(journalDetailActivity.applicationContext, photoUri)
        if (bitmap != null && photoUri != null) {
            journalDetailActivity.setJournalDialogImageViewAndTag(bitmap, photoUri)
        }
    }

    /**
     * If the trimmed text is empty and there is no image, an error dialog is shown and the screen
     * stays open. Otherwise the text and the tagged date are copied into the entry, the model and
     * attachments are saved, and the activity finishes.
     */
    fun notifyPresenterOfPosButtonTap() {
        val currentWeddingJournal = journalDetailActivity.weddingJournal
        var journalEntryTitle = journalDetailActivity.findViewById<ExtendedEditText>(R.id.journalDetailEditText).text.toString().trim()
        // Text of only spaces trims to "" and so counts as blank.
        val blankTitleAndBlankDescriptionAndBlankImageView =  journalEntryTitle == "" && !currentContainsAnImage()

        if (blankTitleAndBlankDescriptionAndBlankImageView) {
            journalDetailActivity.showNameErrorDialog()
        } else {
            journalDetailActivity.weddingJournal.journalText = journalEntryTitle

            if (journalDetailActivity.findViewById<TextView>(R.id.journalDetailDateTextView).tag != null) {
                journalDetailActivity.weddingJournal.journalDate = (journalDetailActivity.findViewById<TextView>(R.id.journalDetailDateTextView).tag as Date)
            }

            // The id returned by saveModel is written back so the attachments saved next belong to
            // a stored record.
            journalDetailActivity.weddingJournal._id = dbDataSource.saveModel(journalDetailActivity.weddingJournal)
            saveImageAttachmentIfNeeded(currentWeddingJournal)

            journalDetailActivity.finishActivityWithAnimation()
        }
    }

    fun notifyPresenterOfCancelButtonTap() {
        journalDetailActivity.finishActivityWithAnimation()
    }

    /**
     * Any Uri on the image view counts, including Uri.EMPTY for the already stored image. Without
     * a Uri, a stored thumbnail counts only while the image is unchanged, because a change with no
     * Uri means the photo was removed.
     */
    fun currentContainsAnImage() : Boolean {
        var containsImage = false
        if (journalDetailActivity.getJournalDialogImageViewUri() != null) {
            containsImage = true
        } else {
            if (dbDataSource.getThumbnailImageAttachment(journalDetailActivity.weddingJournal, "journalThumb") != null
                && !journalDetailActivity.getJournalDialogImageViewChangedBoolean()) {
                containsImage = true
            }
        }

        return containsImage
    }

    /**
     * Does nothing unless the image changed. A changed image with any Uri other than Uri.EMPTY,
     * null included, first removes the existing attachments. A real Uri is then loaded, rotated
     * and rescaled, stored as full image plus thumbnail, and the entry is saved again. If rotation
     * yields null, the old attachments are already gone and nothing new is stored.
     */
    private fun saveImageAttachmentIfNeeded(weddingJournal: WeddingJournal) {
        if (journalDetailActivity.getJournalDialogImageViewChangedBoolean()) {
            val imageUri = journalDetailActivity.getJournalDialogImageViewUri()
            // Uri.EMPTY marks the stored image, which needs no re-saving; no Uri means the photo
            // was removed.
            if (imageUri != Uri.EMPTY) {
                dbDataSource.removeAllAttachments(weddingJournal)
            }
            if (imageUri != null && imageUri != Uri.EMPTY) {
                val bitmapImage = PhotoMgr.rotateImage(journalDetailActivity.applicationContext, imageUri)
                if (bitmapImage != null) {
                    val cachedImage = SLUtils.rescaleBitmapIfNeeded(journalDetailActivity, bitmapImage)
                    dbDataSource.saveAttachmentIntoDBAndCache(weddingJournal, "journalImage", "journalThumb", cachedImage)
                    // Clearing the flag keeps a later save from storing the same image a second
                    // time.
                    journalDetailActivity.setJournalDialogImageViewChangedBoolean(false)
                    dbDataSource.saveModel(weddingJournal)
                }
            }
        }
    }

    /**
     * Only deletes the entry, and this call does not close the screen.
     */
    fun notifyPresenterOfRemoveBottomSheetClick() {
        var weddingJournal = journalDetailActivity.weddingJournal
        dbDataSource.deleteModel(weddingJournal)
    }

    fun notifyPresenterOfTrashButtonClick() {
        journalDetailActivity.showDeleteBottomSheet()
    }

    fun notifyPresenterOfDeletePhoto() {
        // Clearing the Uri tag makes a later save treat the photo as removed.
        journalDetailActivity.clearJournalDialogImageViewAndBitmapTagAndUriTag()
    }

    fun notifyPresenterOfBackPressedForEditText(editText: ExtendedEditText, focusedView: View) {
        // Moving focus to focusedView takes it off the edit text.
        focusedView.requestFocus()
    }

    fun notifyPresenterOfIMEDoneClickForEditText(editText: ExtendedEditText, focusedView: View) {
        journalDetailActivity.hideKeyboard(editText)
        focusedView.requestFocus()
    }

    /**
     * Starts the entry animation on the root layout once it has been laid out.
     */
    fun notifyOnRootLayoutDrawn() {
        journalDetailActivity.generateAndStartDialogAnimation(journalDetailActivity.findViewById<ConstraintLayout>(R.id.journalDetailConstraintLayout))
    }
}
