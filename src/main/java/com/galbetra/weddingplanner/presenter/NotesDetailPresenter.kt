/*
 * Drives the note edit screen: on construction it reads a note and an optional category from the
 * launching intent and either fills the view for a saved note or tags a new one with its category
 * id. Each public method is a callback from NoteDetailActivity and mostly forwards to it or to
 * DBDataSource, PermissionManager and PhotoMgr. The editing state lives on the activity
 * (weddingNote, the image Uri and the image-changed flag), and the presenter reads and writes it
 * there. On Done, the note is saved first so it has an id, and only then is its image attachment
 * stored against it.
 */
package com.galbetra.weddingplanner.presenter

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.NoteDetailActivity
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.generateAndStartDialogAnimation
import com.galbetra.weddingplanner.managers.PermissionManager
import com.galbetra.weddingplanner.managers.PhotoMgr
import com.galbetra.weddingplanner.model.WeddingCategory
import com.galbetra.weddingplanner.model.WeddingNote
import com.galbetra.weddingplanner.utils.ExtendedEditText
import com.galbetra.weddingplanner.utils.SLUtils
import java.util.Date

class NotesDetailPresenter(var activity: NoteDetailActivity) {
    /**
     * Holds a single entry, the localized remove label.
     */
    var bottomSheetArray: Array<String> = arrayOf(activity.getString(R.string.remove_text))

    internal var dbDataSource: DBDataSource = DBDataSource.getInstance(activity.applicationContext)

    init {
        // Runs during construction; dbDataSource is already set here because Kotlin runs property
        // initializers and init blocks in declaration order.
        notifyOnCreate()
    }

    fun notifyPresenterOfImageClick() {
        activity.displayImageOptionsWithDeleteOption()
    }

    fun notifyOnCreate() {
        // With no NOTE_MODEL extra nothing is populated and activity.weddingNote keeps whatever
        // value it had.
        val weddingNoteModel: WeddingNote? = activity.intent.getParcelableExtra<WeddingNote>("NOTE_MODEL")
        val category: WeddingCategory? = activity.intent.getParcelableExtra("CATEGORY_MODEL")

        weddingNoteModel?.let {
            populateEntryData(it, category)
        }
    }

    fun populateEntryData(weddingNote: WeddingNote, weddingCategory: WeddingCategory?){
        activity.weddingNote = weddingNote

        // An empty _id marks a note that has not been saved yet; a saved one shows its text, its
        // stored full-size image and the delete control.
        if (weddingNote._id != "") {

            activity.notifyViewUpdateDescriptionText(weddingNote.noteText)

            val bitmap: Bitmap? = dbDataSource.getFullSizeImageAttachment(weddingNote._id, "noteImage")

            // Uri.EMPTY is passed instead of a real Uri; saveImageAttachmentIfNeeded skips storing
            // when the Uri is EMPTY, so the loaded image is not written again.
            activity.notifyViewUpdateImage(bitmap, Uri.EMPTY)

            activity.setDeleteVisibility(View.VISIBLE)

            activity.nullifyScrollViewBackground()

        } else {
            //New note and we need to hide the delete layout.
            activity.setDeleteVisibility(View.GONE)

            // With no category in the intent the new note gets an empty category id.
            val categoryId: String = weddingCategory?._id ?: ""
            weddingNote.weddingCategory = categoryId
        }

    }

    fun notifyOnRootLayoutDrawn() {
        activity.generateAndStartDialogAnimation(activity.findViewById<ConstraintLayout>(R.id.notesDetailConstraintLayout))
    }

    fun notifyPresenterOfCameraIVButtonClick() {
        activity.displayImageOptions()
    }

    fun notifyPresenterOfTakePhoto() {
        // Without camera permission this only asks for it and returns; no photo is taken in this
        // call.
        if (!PermissionManager.checkCameraPermission(activity.applicationContext)) {
            PermissionManager.requestCameraPermission(activity, PermissionManager.PERMISSION_REQUEST_CODE_CAMERA)
        }
        else {
            activity.tempPhotoUri = PhotoMgr.takePictureWithCamera(activity, PermissionManager.REQUEST_CODE_FOR_CAMERA)
        }
    }

    fun notifyPresenterOfChooseFromLibrary() {
        if (!PermissionManager.checkReadDataPermission(activity.applicationContext)) {
            PermissionManager.requestReadDataPermission(activity, PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY)
        }
        else {
            PhotoMgr.selectPhotoFromGallery(activity, PermissionManager.REQUEST_CODE_FOR_GALLERY)
        }
    }

    fun notifyPresenterOfDeletePhoto() {
        activity.clearNotesDialogImageViewAndBitmapTagAndUriTag()
    }

    fun notifyPresenterOfRemoveBottomSheetClick() {
        // Only removes the note from the database; the activity is not finished here.
        dbDataSource.deleteModel(activity.weddingNote)
    }

    fun notifyDeleteLayoutClick() {
        activity.showDeleteBottomSheet()
    }

    fun notifyPresenterOfPhotoReceived(uri: Uri?) {
        // The view is updated only when both the Uri and the decoded bitmap are non-null, so a
        // failed decode leaves the current image in place.
        val bitmap: Bitmap? = PhotoMgr.rotateImage(activity.applicationContext, uri)
        if (bitmap != null && uri != null)
        {
            activity.notifyViewUpdateImage(bitmap, uri)
        }
    }

    fun currentContainsAnImage(): Boolean {
        // Any Uri, including the Uri.EMPTY set for a loaded note, counts as an image; with no Uri,
        // a stored thumbnail counts only while the image is unchanged, so a removed photo (null
        // Uri, changed flag true) yields false.
        return if (activity.notesDialogImageViewUri != null) {
            true
        } else {
            val attachment = dbDataSource.getThumbnailImageAttachment(activity.weddingNote, "noteImage")
            attachment != null && !activity.getNotesDialogImageViewChangedBoolean()
        }
    }

    private fun saveImageAttachmentIfNeeded(weddingNote: WeddingNote?) {
        // Nothing happens unless the image was changed and a note is given.
        if (activity.getNotesDialogImageViewChangedBoolean() && weddingNote != null) {
            val notesDialogImageViewUri = activity.notesDialogImageViewUri
            if (notesDialogImageViewUri != null && notesDialogImageViewUri != Uri.EMPTY) {
                // Old attachments are cleared before the new one is written, so the note is left
                // with one image.
                dbDataSource.removeAllAttachments(weddingNote)
                val bitmap = PhotoMgr.rotateImage(activity.applicationContext, notesDialogImageViewUri)
                if (bitmap != null) {
                    val resizedBitmap = SLUtils.rescaleBitmapIfNeeded(activity, bitmap)

                    dbDataSource.saveAttachmentIntoDBAndCache(weddingNote,
                        "noteImage",
                        "noteThumb", resizedBitmap)

                    // The changed flag is reset only after a successful store; if rotateImage
                    // returns null, the old attachments are already gone and the flag stays true.
                    activity.setNoteDialogImageViewChangedBoolean(false)
                    dbDataSource.saveModel(weddingNote)
                }
            } else if (notesDialogImageViewUri == null) {
                // The photo was removed, so its stored attachments are removed too.
                dbDataSource.removeAllAttachments(weddingNote)
            }
        }
    }

    fun notifyPresenterOfDoneTapped() {
        val weddingNote = activity.weddingNote
        // Trimming makes a whitespace-only description count as empty.
        val descriptionText = activity.findViewById<ExtendedEditText>(R.id.notesDetailEditText).text.toString().trim()

        // A note must have text or an image, e.g. "   " with no photo shows the error and stays
        // open.
        if (descriptionText == "" && !currentContainsAnImage()) {
            activity.showNameErrorDialog()
        }
        else {
            activity.weddingNote?.noteText = descriptionText

            // The title view's tag carries the chosen Date and is cast straight to Date when
            // present.
            if (activity.findViewById<TextView>(R.id.notesDetailTitleTextView).tag != null) {
                activity.weddingNote?.noteDate = activity.findViewById<TextView>(R.id.notesDetailTitleTextView).tag as Date
            }

            activity.weddingNote?.let {
                // The id returned by saveModel is stored on the note, so a new note has its id
                // before the attachment is saved against it.
                it._id = dbDataSource.saveModel(activity.weddingNote)
            }

            saveImageAttachmentIfNeeded(weddingNote)

            // RESULT_OK is set only after the note and image have been written.
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

    fun notifyPresenterCancelTapped() {
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }
}
