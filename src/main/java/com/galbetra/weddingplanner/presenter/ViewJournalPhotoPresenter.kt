/*
 * Drives a full-screen journal photo viewer. On resume it reads the journal id from the intent and
 * loads the journals with valid attachments in date order. It finds the chosen journal's position
 * and gives the list, the position and a one-based counter to the activity. Taps toggle the header
 * and scroll callbacks keep the counter in step. The save sheet writes the current bitmap as a
 * JPEG into a WeddingPlanner folder under the public Pictures directory once write permission is
 * held.
 */
package com.galbetra.weddingplanner.presenter

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.View

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.ViewJournalPhotoActivity
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.managers.PermissionManager
import com.galbetra.weddingplanner.model.WeddingJournal

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ViewJournalPhotoPresenter(val activity: ViewJournalPhotoActivity) {

    val dbDataSource = DBDataSource.getInstance(activity.applicationContext)
    val bottomSheetArray = arrayOf(
        this.activity.getString(R.string.save_library)
    )

    fun notifyPresenterOfOnResumeCompleted() {
        val journalId = this.activity.intent.getStringExtra("id")
        if (journalId != null) {
            loadJournalImages(journalId)
        }
    }

    private fun loadJournalImages(id: String?) {

        val weddingJournalList = dbDataSource.getAllWeddingJournalListWithValidAttachments()

        // Sorting by journalDate makes positions follow the date order the activity pages through.
        weddingJournalList.sortWith(compareBy<WeddingJournal> { it.journalDate })

        // Get position
        var index = -1
        for (i in weddingJournalList.indices) {
            val weddingJournal = weddingJournalList[i]
            if (weddingJournal._id == id) {
                index = i
                break
            }
        }

        // An empty list reports -1 rather than 0; an id not found leaves the index at -1, so the
        // header then receives 0.
        this.activity.sizeOfList = if (weddingJournalList.isEmpty()) -1 else weddingJournalList.size
        this.activity.notifyViewToUpdateRecyclerAdapterList(weddingJournalList, index)
        // Adds one to turn the zero-based position into a counter, so the third photo (index 2)
        // shows 3.
        this.activity.notifyViewToUpdateHeaderText(index + 1)
    }

    fun notifyPresenterOfImageViewClicked() {

        if (this.activity.getHeaderVisibility() == View.VISIBLE)
            this.activity.setHeaderVisibility(View.INVISIBLE)
        else
            this.activity.setHeaderVisibility(View.VISIBLE)
    }

    fun notifyPresenterOfCloseButtonClicked() {
        this.activity.finish()
    }

    fun notifyPresenterOfSaveButtonClicked() {
        this.activity.showSaveBottomSheet()
    }

    fun notifyPresenterOfSaveItemBottomSheetClick() {

        val currentBitmap = this.activity.getCurrentBitmap()

        // Without write permission this tap only requests it and saves nothing; with permission
        // but no current bitmap, nothing happens.
        if (!PermissionManager.checkWriteDataPermission(this.activity)) {
            PermissionManager.requestWriteDataPermission(
                this.activity,
                PermissionManager.PERMISSION_REQUEST_CODE_WRITE_GALLERY
            )
        } else if (currentBitmap != null) {
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
            val dir = File(path + "/" + "WeddingPlanner")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            // Names come from the current time in milliseconds, and a file already holding that
            // name is deleted first.
            val name = "wp_" + System.currentTimeMillis() + ".jpeg"
            val file = File(dir, name)
            if (file.exists()) {
                file.delete()
            }
            try {
                // use closes the stream on success and when compress fails or throws, at quality
                // 90.
                FileOutputStream(file).use { fOutputStream ->
                    // compress reports a failed write by returning false
                    if (!currentBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOutputStream)) throw IOException("compress failed")
                    fOutputStream.flush()
                }
            } catch (e: Throwable) {
                // Nothing was saved, so no scan is asked for and no success is shown.
                e.printStackTrace()
                return
            }

            // Asks the media scanner to index the new file so it shows in the gallery; this is
            // reached only after a successful write.
            val uri = Uri.fromFile(file)
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
            this.activity.sendBroadcast(intent)

            this.activity.showSuccessDialog()
        }
    }

    /**
     * Both scroll directions update the counter the same way, from the new zero-based position.
     */
    fun notifyPresenterOfOnScrolledRight(position: Int) {
        this.activity.notifyViewToUpdateHeaderText(position + 1)
    }

    fun notifyPresenterOfOnScrolledLeft(position: Int) {
        this.activity.notifyViewToUpdateHeaderText(position + 1)
    }
}
