/*
 * Shows wedding photos in a horizontally scrolling roll, loading them in small windows around the
 * photo the user opened. notifyPresenterOfOnResumeCompleted reads every photo and its data record
 * from DBDataSource, sorts them by photo date and stores the list on the activity, which every
 * loader then reads. The loaders run on a background executor through three Runnable classes that
 * hold the presenter weakly; loadingAtomicBoolean lets one load run at a time, and the runnable
 * clears it when done. Finished windows, with full-size bitmaps attached, go back to the activity
 * through posts to its handler. The other methods handle caption edits, hiding and showing the
 * header and caption, deleting the visible photo and saving it to the Pictures folder.
 */
package com.galbetra.weddingplanner.presenter

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.ViewPhotoRollActivity
import com.galbetra.weddingplanner.adapters.ViewPhotoRollRecyclerAdapter
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.executor.DefaultExecutorSupplier
import com.galbetra.weddingplanner.managers.PermissionManager
import com.galbetra.weddingplanner.model.WeddingPhoto
import com.galbetra.weddingplanner.utils.ExtendedEditText
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds the activity strongly and works on its views, its photo list, its adapter and its handler
 * directly.
 */
class ViewPhotoRollPresenter(val viewPhotoRollActivity: ViewPhotoRollActivity) {
    /**
     * Set by compareAndSet before any load is queued and cleared by the runnable that did the
     * load, so scroll callbacks that arrive mid-load start nothing new.
     */
    val loadingAtomicBoolean = AtomicBoolean(false)
    /**
     * Single-entry option lists for the save and delete bottom sheets.
     */
    val bottomSheetArray = arrayOf(
        viewPhotoRollActivity.getString(R.string.save_library)
    )
    val bottomSheetDeleteArray = arrayOf(
        viewPhotoRollActivity.getString(R.string.delete)
    )
    /**
     * Obtained with the application context rather than the activity itself.
     */
    val dbDataSource: DBDataSource = DBDataSource.getInstance(viewPhotoRollActivity.applicationContext)

    /**
     * Moves focus to the root layout and hides the loading overlay and both of its status texts.
     */
    fun notifyPresenterOfOnCreateComplete() {
        val constraintLayout = viewPhotoRollActivity.findViewById<ConstraintLayout>(R.id.viewRollRootLayout)
        constraintLayout.requestFocus()
        viewPhotoRollActivity.findViewById<ConstraintLayout>(R.id.loadingLayout).visibility = View.GONE
        viewPhotoRollActivity.findViewById<TextView>(R.id.LoadingTextView).visibility = View.GONE
        viewPhotoRollActivity.findViewById<TextView>(R.id.DeletingTextView).visibility = View.GONE

    }

    fun notifyPresenterOfOnResumeCompleted() {
        // The "id" extra names the photo to open first; without it the list is stored but nothing
        // is loaded.
        val id = viewPhotoRollActivity.intent.getStringExtra("id")
        val weddingPhotoList = dbDataSource.getWeddingPhotoList()
        weddingPhotoList.forEach {
            // A photo without a data record keeps a null data object.
            if (it.binaryData.isNotEmpty()) it.weddingPhotoDataObject = dbDataSource.getWeddingPhotoDataFromId(it.binaryData)
        }
        // sortBy with a nullable key puts photos without a data record, or without a date, ahead
        // of all dated ones.
        weddingPhotoList.sortBy { it.weddingPhotoDataObject?.photoDate }
        // Must be set before loading starts, because each runnable is given this activity list as
        // its source.
        viewPhotoRollActivity.weddingPhotoList = weddingPhotoList
        if(id != null) {
            loadInitialPhotoBackgroundData(id)
        }
    }

    /**
     * Does nothing for a null photo or one with no data record; in those cases focus also stays on
     * the EditText.
     */
    fun notifyPresenterOfCaptionInput(weddingPhoto: WeddingPhoto?, newCaption: String, editText: EditText) {
        if(weddingPhoto != null) {
            val weddingPhotoData = dbDataSource.getWeddingPhotoData(weddingPhoto)
            // Only the first returned record is updated and saved.
            weddingPhotoData.firstOrNull()?.let { appropriatePhotoData ->
                appropriatePhotoData.photoCaption = newCaption
                dbDataSource.saveModel(appropriatePhotoData)
                // The shown photo's data object gets the caption too, so a redraw keeps it.
                weddingPhoto.weddingPhotoDataObject?.photoCaption = newCaption
                viewPhotoRollActivity.notifyViewToClearFocusOfEditText(editText)
            }
        }
    }

    fun notifyPresenterOfImageViewClicked(viewHolder: ViewPhotoRollRecyclerAdapter.ViewHolder) {
        // Hiding slides the header by the negative dimension and the caption by the positive one;
        // showing returns both to 0.
        val noTranslation = 0f
        val positiveTranslation = viewPhotoRollActivity.resources.getDimension(R.dimen.view_photo_positive_translation)
        val negativeTranslation = viewPhotoRollActivity.resources.getDimension(R.dimen.view_photo_negative_translation)
        // The flag is flipped as soon as the animations start, so a second tap during the 400 ms
        // animation reverses them from wherever they are.
        if(!viewPhotoRollActivity.captionAndToolbarAreHidden) {
            val headerAnimator = ObjectAnimator.ofFloat(viewPhotoRollActivity.findViewById<ConstraintLayout>(R.id.headerContainer), "translationY", negativeTranslation)
            headerAnimator.duration = 400
            headerAnimator.start()
            val captionAnimator = ObjectAnimator.ofFloat(viewHolder.editText, "translationY", positiveTranslation)
            // On hide the listener sits on the caption animator, and on show on the header
            // animator; either way it fires once that animation stops.
            captionAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                // End and cancel both call the activity with this holder's adapter position, so
                // the call happens whether or not the animation is interrupted.
                override fun onAnimationEnd(animation: Animator) {
                    viewPhotoRollActivity.notifyViewToNotifySetChangeExcluding(viewHolder.adapterPosition)
                }

                override fun onAnimationCancel(animation: Animator) {
                    viewPhotoRollActivity.notifyViewToNotifySetChangeExcluding(viewHolder.adapterPosition)
                }

                override fun onAnimationStart(animation: Animator) {
                }

            })
            captionAnimator.duration = 400
            captionAnimator.start()
            viewPhotoRollActivity.captionAndToolbarAreHidden = true
        } else {
            val headerAnimator = ObjectAnimator.ofFloat(viewPhotoRollActivity.findViewById<ConstraintLayout>(R.id.headerContainer), "translationY", noTranslation)
            headerAnimator.duration = 400
            headerAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    viewPhotoRollActivity.notifyViewToNotifySetChangeExcluding(viewHolder.adapterPosition)
                }

                override fun onAnimationCancel(animation: Animator) {
                    viewPhotoRollActivity.notifyViewToNotifySetChangeExcluding(viewHolder.adapterPosition)
                }

                override fun onAnimationStart(animation: Animator) {
                }

            })
            headerAnimator.start()
            val captionAnimator = ObjectAnimator.ofFloat(viewHolder.editText, "translationY", noTranslation)
            captionAnimator.duration = 400
            captionAnimator.start()
            viewPhotoRollActivity.captionAndToolbarAreHidden = false
        }
    }

    fun notifyPresenterOfCloseButtonClicked() {
        viewPhotoRollActivity.finish()
    }

    fun notifyPresenterOfSaveButtonClicked() {
        viewPhotoRollActivity.showSaveBottomSheet()
    }


    fun notifyPresenterOfTrashButtonClicked() {
        viewPhotoRollActivity.showDeleteBottomSheet()
    }

    fun notifyPresenterOfDeleteBottomSheetClicked() {
        // The target is the first fully visible item; the layout manager returns -1 when none is
        // fully visible, and then nothing is deleted.
        val currentPosition = viewPhotoRollActivity.linearLayoutManager.findFirstCompletelyVisibleItemPosition()
        if(currentPosition != -1) {
            val weddingPhoto = viewPhotoRollActivity.viewPhotoRollRecyclerAdapter.weddingPhotoList[currentPosition]
            val weddingPhotoData = dbDataSource.getWeddingPhotoData(weddingPhoto)
            // Deletion happens only when a data record exists: that record is removed first, then
            // the photo, and then the activity is told which position to drop.
            weddingPhotoData.firstOrNull()?.let { appropriatePhotoData ->
                dbDataSource.deleteModel(appropriatePhotoData)
                dbDataSource.deleteModel(weddingPhoto)
                viewPhotoRollActivity.notifyViewToRemoveWeddingPhoto(weddingPhoto, currentPosition)
            }
        }
    }

    private fun loadInitialPhotoBackgroundData(id: String) {
        // If another load is running the request is dropped, not queued.
        if(loadingAtomicBoolean.compareAndSet(false, true)) {
            val runnable = ViewPhotoRollPresenter.InitialDataLoaderPhotoRunnable(
                WeakReference(this),
                viewPhotoRollActivity.weddingPhotoList,
                id
            )
            DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(runnable)
        }
    }

    /**
     * Runs on the background thread. With SIDE_LOADING_AMOUNT 3 and the id found at index 5, the
     * first window is indices 2 to 5 and scrollToIndex is 3. Indices 6 to 8, as far as they exist,
     * follow in a second post. If the id is not found, nothing is posted.
     */
    fun processDataLoaderInitial(photoModelList: List<WeddingPhoto>, id: String) {
        val photoModelListSize = photoModelList.size
        for(currentIndex in 0 until photoModelListSize) {
            if(photoModelList[currentIndex]._id == id) {
                val currentPhoto = photoModelList[currentIndex]
                // Holds only the earlier photos; the requested one is appended after it so that
                // the window ends on it.
                val weddingPhotoList = generatePhotoListBeforePosition(currentIndex, photoModelList)
                weddingPhotoList.add(currentPhoto)
                addDrawablesToWeddingPhotoList(weddingPhotoList)
                // Position of the requested photo within the loaded window
                val scrollToIndex = weddingPhotoList.indices.firstOrNull { weddingPhotoList[it]._id == id }
                // Both updates go through the same handler, so the window that ends on the
                // requested photo reaches the activity before the photos after it.
                updateViewWithNewWeddingPhotoList(weddingPhotoList, scrollToIndex ?: 0)
                val followingPhotoList = generatePhotoListAfterPosition(currentIndex, photoModelList)
                addDrawablesToWeddingPhotoList(followingPhotoList)
                updateViewWithWeddingPhotosAfterIndex(followingPhotoList)
                return
            }
        }
    }
    /**
     * Posts to the activity's handler so the view is touched off the loader thread; the
     * isFinishing check drops results that arrive after the activity has begun closing.
     */
    private fun updateViewWithNewWeddingPhotoList(weddingPhotoList: MutableList<WeddingPhoto>, index: Int) {
        viewPhotoRollActivity.handler.post {
            if (!viewPhotoRollActivity.isFinishing) {
                viewPhotoRollActivity.notifyViewToDisplayNewWeddingPhotoList(weddingPhotoList, index)
            }
        }
    }

    private fun updateViewWithWeddingPhotosAfterIndex(weddingPhotoList: List<WeddingPhoto>) {
        viewPhotoRollActivity.handler.post {
            if (!viewPhotoRollActivity.isFinishing) {
                viewPhotoRollActivity.notifyViewToDisplayNewWeddingPhotosAfter(weddingPhotoList)
            }
        }
    }

    private fun updateViewWithWeddingPhotosBeforeIndex(weddingPhotoList: List<WeddingPhoto>) {
        viewPhotoRollActivity.handler.post {
            if (!viewPhotoRollActivity.isFinishing) {
                viewPhotoRollActivity.notifyViewToDisplayNewWeddingPhotosBefore(weddingPhotoList)
            }
        }
    }

    private fun loadLeftOfIndexPhotoBackgroundData(leftVisibleItemPosition: Int) {
        // The adapter's first photo marks the left edge of what is shown; the runnable looks up
        // its index in the full list.
        val currentWeddingPhoto = viewPhotoRollActivity.viewPhotoRollRecyclerAdapter.weddingPhotoList.first()
        val runnable = ViewPhotoRollPresenter.LeftDataLoaderPhotoRunnable(
            WeakReference(this),
            viewPhotoRollActivity.weddingPhotoList,
            currentWeddingPhoto
        )
        DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(runnable)
    }

    /**
     * Called by LeftDataLoaderPhotoRunnable on the background thread with the index of the
     * adapter's first photo.
     */
    private fun processDataLoaderLeft(
        photoModelList: List<WeddingPhoto>,
        currentIndex: Int
    ) {
        val weddingPhotoList = generatePhotoListBeforePosition(currentIndex, photoModelList)
        addDrawablesToWeddingPhotoList(weddingPhotoList)
        updateViewWithWeddingPhotosBeforeIndex(weddingPhotoList)
    }

    private fun loadRightOfIndexPhotoBackgroundData(rightVisibleItemPosition: Int) {
        // The adapter's last photo marks the right edge; loading continues from its index in the
        // full list.
        val currentWeddingPhoto = viewPhotoRollActivity.viewPhotoRollRecyclerAdapter.weddingPhotoList.last()
        val runnable = ViewPhotoRollPresenter.RightDataLoaderPhotoRunnable(
            WeakReference(this),
            viewPhotoRollActivity.weddingPhotoList,
            currentWeddingPhoto
        )
        DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(runnable)
    }

    private fun processDataLoaderRight(
        photoModelList: List<WeddingPhoto>,
        currentIndex: Int
    ) {
        val weddingPhotoList = generatePhotoListAfterPosition(currentIndex, photoModelList)
        addDrawablesToWeddingPhotoList(weddingPhotoList)
        updateViewWithWeddingPhotosAfterIndex(weddingPhotoList)
    }

    /**
     * The weddingPhotoDataObject is attached in notifyPresenterOfOnResumeCompleted. A photo without
     * one, or whose attachment is missing, keeps whatever drawable it had.
     */
    private fun addDrawablesToWeddingPhotoList(weddingPhotoList: List<WeddingPhoto>) {
        weddingPhotoList.forEach {
            val fullSizePhoto = it.weddingPhotoDataObject?.let { data -> dbDataSource.getFullSizeImageAttachment(data._id, "photoData") }
            if(fullSizePhoto != null) {
                it.drawable = BitmapDrawable(viewPhotoRollActivity.resources, fullSizePhoto)
            }
        }
    }

    /**
     * Returns up to SIDE_LOADING_AMOUNT photos just before the index, oldest first and not
     * including the index itself. Index 5 gives 2, 3 and 4; index 1 starts at -2, which is clamped
     * to 0, giving only 0; index 0 gives an empty list.
     */
    private fun generatePhotoListBeforePosition(
        currentWeddingPhotoIndex: Int,
        weddingPhotoList: List<WeddingPhoto>
    ): MutableList<WeddingPhoto> {
        val weddingPhotos = arrayListOf<WeddingPhoto>()
        var currentIndex = currentWeddingPhotoIndex - SIDE_LOADING_AMOUNT
        if(currentIndex < 0) {
            currentIndex = 0
        }
        while(currentIndex < currentWeddingPhotoIndex) {
            weddingPhotos.add(weddingPhotoList[currentIndex])
            currentIndex++
        }
        return weddingPhotos
    }

    /**
     * Returns up to SIDE_LOADING_AMOUNT photos just after the index. For index 5 in a list of 7,
     * endIndex is min(8, 6) = 6, so only 6 is added; when the index is the last one, topBound is
     * past endIndex and the list is empty.
     */
    private fun generatePhotoListAfterPosition(
        currentWeddingPhotoIndex: Int,
        weddingPhotoList: List<WeddingPhoto>
    ): MutableList<WeddingPhoto> {
        val weddingPhotos = arrayListOf<WeddingPhoto>()
        val endIndexIntermediate = currentWeddingPhotoIndex + SIDE_LOADING_AMOUNT
        val endIndex =  if(endIndexIntermediate > weddingPhotoList.lastIndex) {
            weddingPhotoList.lastIndex
        } else {
            endIndexIntermediate
        }
        val topBound = currentWeddingPhotoIndex + 1
        for(i in topBound..endIndex) {
            weddingPhotos.add(weddingPhotoList[i])
        }
        return weddingPhotos
    }

    private fun findScrollToIndex(weddingPhotoList: List<WeddingPhoto>): Int {
        val id = viewPhotoRollActivity.intent.getStringExtra("id")
        if(id != null) {
            val size = weddingPhotoList.size
            for(i in 0 until size){
                if(weddingPhotoList[i]._id == id) {
                    return i
                }
            }
        }
        return -1
    }

    fun notifyPresenterOfSaveItemBottomSheetClick() {
        // Without write permission the request is made instead, and nothing is saved on this call.
        if (PermissionManager.checkWriteDataPermission(viewPhotoRollActivity)) {
            // Only a BitmapDrawable yields a bitmap; any other drawable, or no visible photo, ends
            // the method silently.
            val weddingPhotoDrawable = viewPhotoRollActivity.getVisibleWeddingPhoto()?.drawable as? BitmapDrawable
            val weddingPhotoBitmap = weddingPhotoDrawable?.bitmap
            if(weddingPhotoBitmap != null) {
                // The file goes into a WeddingPlanner folder under the public Pictures directory,
                // which is created first if it is missing.
                val sdCardDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
                val imageDir = File(sdCardDirectory + "/WeddingPlanner")
                if (!imageDir.exists()) imageDir.mkdirs()
                // The name is built from the current time in milliseconds, and any file already at
                // that path is removed before writing.
                val imageFileName = "wp_" + System.currentTimeMillis() + ".jpeg"
                val image = File(imageDir, imageFileName)
                if (image.exists()) image.delete()
                try {
                    // If writing fails, the error is printed and neither the scan broadcast nor
                    // the success dialog follows.
                    FileOutputStream(image).use { out ->
                        // The bitmap is saved as JPEG at quality 90; compress reports a failed
                        // write by returning false.
                        if (!weddingPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw IOException("compress failed")
                        out.flush()
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    return
                }
                val uri = Uri.fromFile(image)
                // Asks the media scanner to index the new file, so that gallery apps can list it;
                // this runs only after a successful write.
                val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
                viewPhotoRollActivity.sendBroadcast(mediaScanIntent)
                viewPhotoRollActivity.showSuccessDialog()
            }
        } else {
            PermissionManager.requestWriteDataPermission(viewPhotoRollActivity, PermissionManager.PERMISSION_REQUEST_CODE_WRITE_GALLERY)
        }
    }

    fun notifyPresenterOfIMEDoneClickForEditText(editText: EditText) {
        editText.text.toString()
    }

    /**
     * Starts a right-side load only when the position is near the end and no other load holds the
     * flag.
     */
    fun notifyPresenterOfOnScrolledRight(rightVisibleItemPosition: Int) {
        if(isRightSideDataLoadNeeded(rightVisibleItemPosition)) {
            if(loadingAtomicBoolean.compareAndSet(false, true)) {
                loadRightOfIndexPhotoBackgroundData(rightVisibleItemPosition)
            }
        }
    }

    fun notifyPresenterOfOnScrolledLeft(leftVisibleItemPosition: Int) {
        if(isLeftSideDataLoadNeeded(leftVisibleItemPosition)) {
            if(loadingAtomicBoolean.compareAndSet(false, true)) {
                loadLeftOfIndexPhotoBackgroundData(leftVisibleItemPosition)
            }
        }
    }

    /**
     * True when the right visible position plus 3 reaches the item count minus the attached child
     * count. With 10 items and 1 child, position 6 gives 9 <= 9, which is true, while position 5
     * gives 9 <= 8, which is false.
     */
    fun isRightSideDataLoadNeeded(rightVisibleItemPosition: Int): Boolean {
        val childCount = viewPhotoRollActivity.findViewById<RecyclerView>(R.id.viewPhotoRollRecycler).childCount
        val itemCount = viewPhotoRollActivity.linearLayoutManager.itemCount
        return itemCount - childCount <= rightVisibleItemPosition + NUM_ITEMS_ON_SIDE_BEFORE_RELOAD
    }

    fun notifyPresenterOfEditTextBackPressed(editText: ExtendedEditText) {
        editText.clearFocus()
    }

    fun isLeftSideDataLoadNeeded(leftVisibleItemPosition: Int): Boolean {
        // True for positions 0 to 3, because position - 3 is then at most 0.
        return leftVisibleItemPosition - NUM_ITEMS_ON_SIDE_BEFORE_RELOAD <= 0
    }

    /**
     * Runs on the executor and finds the anchor photo with indexOf, so a match depends on
     * WeddingPhoto equality.
     */
    class LeftDataLoaderPhotoRunnable(
        val viewPhotoRollPresenterWeakReference: WeakReference<ViewPhotoRollPresenter>,
        val photoModelList: List<WeddingPhoto>,
        val currentWeddingPhoto: WeddingPhoto
    ): Runnable {
        override fun run() {
            val presenter = viewPhotoRollPresenterWeakReference.get()
            if(presenter != null) {
                // If the anchor is no longer in the list, nothing is loaded, but the flag is still
                // cleared below.
                val currentIndex = photoModelList.indexOf(currentWeddingPhoto)
                if(currentIndex != -1) {
                    presenter.processDataLoaderLeft(photoModelList, currentIndex)
                }
                // Clearing the flag here, after the view update has been posted, lets the next
                // scroll trigger another load.
                presenter.loadingAtomicBoolean.set(false)
            }
        }
    }

    class RightDataLoaderPhotoRunnable(
        val viewPhotoRollPresenterWeakReference: WeakReference<ViewPhotoRollPresenter>,
        val photoModelList: List<WeddingPhoto>,
        val currentWeddingPhoto: WeddingPhoto
    ): Runnable {
        override fun run() {
            // A collected presenter means the run does nothing at all, including leaving the flag
            // untouched.
            val presenter = viewPhotoRollPresenterWeakReference.get()
            if(presenter != null) {
                val currentIndex = photoModelList.indexOf(currentWeddingPhoto)
                if(currentIndex != -1) {
                    presenter.processDataLoaderRight(photoModelList, currentIndex)
                }
                presenter.loadingAtomicBoolean.set(false)
            }
        }
    }

    /**
     * Loads the first window around the photo whose _id equals id, then clears the flag.
     */
    class InitialDataLoaderPhotoRunnable(
        val viewPhotoRollPresenterWeakReference: WeakReference<ViewPhotoRollPresenter>,
        val photoModelList: List<WeddingPhoto>,
        val id: String
    ): Runnable {
        override fun run() {
            val presenter = viewPhotoRollPresenterWeakReference.get()
            if(presenter != null) {
                presenter.processDataLoaderInitial(photoModelList, id)
                presenter.loadingAtomicBoolean.set(false)
            }
        }
    }

    companion object {
        /**
         * The largest number of photos loaded on one side in one batch.
         */
        const val SIDE_LOADING_AMOUNT = 3
        /**
         * How close, in items, the visible position must come to either edge of the loaded window
         * before another batch is requested.
         */
        const val NUM_ITEMS_ON_SIDE_BEFORE_RELOAD = 3
    }
}
