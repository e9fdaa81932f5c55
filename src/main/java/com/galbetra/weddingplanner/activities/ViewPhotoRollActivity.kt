/*
 * Full-screen, horizontally paged photo viewer that sends lifecycle events, button taps, scroll
 * positions and bottom-sheet choices to ViewPhotoRollPresenter, and offers public methods the
 * presenter calls back to change the shown list and UI. The adapter's weddingPhotoList is the data
 * on screen; the activity's own weddingPhotoList is only touched when a photo is removed. In
 * onCreate the presenter must exist before the recycler and listeners are wired, and it is told of
 * creation only after the adapter and layout manager are ready.
 */
package com.galbetra.weddingplanner.activities

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.adapters.ViewPhotoRollRecyclerAdapter
import com.galbetra.weddingplanner.managers.PermissionManager
import com.galbetra.weddingplanner.model.WeddingPhoto
import com.galbetra.weddingplanner.presenter.ViewPhotoRollPresenter
import com.galbetra.weddingplanner.utils.FittedBottomSheetDialog
import com.galbetra.weddingplanner.utils.SLUtils
import com.galbetra.weddingplanner.utils.SLViewUtils

class ViewPhotoRollActivity : AppCompatActivity() {

    lateinit var viewPhotoRollPresenter: ViewPhotoRollPresenter
    lateinit var viewPhotoRollRecyclerAdapter: ViewPhotoRollRecyclerAdapter

    var weddingPhotoList = mutableListOf<WeddingPhoto>()
    lateinit var linearLayoutManager: LinearLayoutManager

    lateinit var handler: Handler

    var captionAndToolbarAreHidden = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_photo_roll)

        // Built first because every click lambda and the scroll listener read this lateinit
        // property.
        viewPhotoRollPresenter = ViewPhotoRollPresenter(this)

        setupRecycler()
        initListeners()

        setFullscreen()

        handler = Handler(Looper.getMainLooper())

        // The viewer slides up over a held previous screen; finish plays the reverse.
        overridePendingTransition(R.anim.animator_slide_up, R.anim.animator_hold)

        viewPhotoRollPresenter.notifyPresenterOfOnCreateComplete()
    }

    private fun setFullscreen() {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onResume() {
        super.onResume()

        viewPhotoRollPresenter.notifyPresenterOfOnResumeCompleted()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the gallery-write request is handled: if every permission was granted, the save is
        // retried as if the sheet's save item had been chosen again, and a denial does nothing.
        if (requestCode == PermissionManager.PERMISSION_REQUEST_CODE_WRITE_GALLERY) {
            if (SLUtils.wasAllPermissionsGranted(grantResults)) {
                viewPhotoRollPresenter.notifyPresenterOfSaveItemBottomSheetClick()
            }
        }
    }

    //region Private methods
    private fun initListeners() {
        findViewById<ImageView>(R.id.downloadImageView).setOnClickListener { viewPhotoRollPresenter.notifyPresenterOfSaveButtonClicked() }
        findViewById<ImageView>(R.id.closeImageView).setOnClickListener { viewPhotoRollPresenter.notifyPresenterOfCloseButtonClicked() }
        findViewById<ImageView>(R.id.trashImageView).setOnClickListener { viewPhotoRollPresenter.notifyPresenterOfTrashButtonClicked() }
    }

    private fun setupRecycler() {
        viewPhotoRollRecyclerAdapter = ViewPhotoRollRecyclerAdapter(this)
        findViewById<RecyclerView>(R.id.viewPhotoRollRecycler).adapter = viewPhotoRollRecyclerAdapter
        findViewById<RecyclerView>(R.id.viewPhotoRollRecycler).addOnScrollListener(recyclerScrollListener())

        // A horizontal layout with PagerSnapHelper settles each swipe on a single photo, so the
        // first completely visible position names the photo on screen.
        linearLayoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.viewPhotoRollRecycler).layoutManager = linearLayoutManager
        PagerSnapHelper().attachToRecyclerView(findViewById<RecyclerView>(R.id.viewPhotoRollRecycler))
    }

    private fun recyclerScrollListener() : RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Mid-swipe no item may be fully visible and -1 comes back, so those frames are
                // skipped. Any dx of zero or less is reported as a left scroll. Example: swiping
                // from photo 3 toward 4 gives dx > 0 and reports 3 until photo 4 is fully in view,
                // then reports 4.
                val currentIndex = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                if (currentIndex != -1) {
                    if (dx > 0) {
                        viewPhotoRollPresenter.notifyPresenterOfOnScrolledRight(currentIndex)
                    } else {
                        viewPhotoRollPresenter.notifyPresenterOfOnScrolledLeft(currentIndex)
                    }
                }
            }
        }
    }
    //endregion

    //region Interface methods

    fun notifyViewToDisplayNewWeddingPhotoList(list: MutableList<WeddingPhoto>, index: Int) {
        viewPhotoRollRecyclerAdapter.weddingPhotoList = list
        viewPhotoRollRecyclerAdapter.notifyDataSetChanged()

        // An index of -1 keeps the current scroll position.
        if (index != -1) {
            findViewById<RecyclerView>(R.id.viewPhotoRollRecycler).scrollToPosition(index)
        }
    }

    fun notifyViewToDisplayNewWeddingPhotosAfter(list: List<WeddingPhoto>) {
        // Appended items start at the old size: with 10 photos and 5 new ones, rows 10 to 14 are
        // announced as inserted.
        val positionStart = viewPhotoRollRecyclerAdapter.weddingPhotoList.size
        viewPhotoRollRecyclerAdapter.weddingPhotoList.addAll(list)
        viewPhotoRollRecyclerAdapter.notifyItemRangeInserted(positionStart, list.size)
    }

    fun notifyViewToDisplayNewWeddingPhotosBefore(list: List<WeddingPhoto>) {
        // Prepended items take rows 0 to list.size - 1, and every existing row shifts up by
        // list.size.
        viewPhotoRollRecyclerAdapter.weddingPhotoList.addAll(0, list)
        viewPhotoRollRecyclerAdapter.notifyItemRangeInserted(0, list.size)
    }

    fun notifyViewToNotifySetChangeExcluding(adapterPosition: Int) {
        // Refreshes every row except adapterPosition, as one range before it and one after.
        // Example: size 5, position 2 gives rows 0–1 and rows 3–4; position 0 skips the first
        // range, the last row skips the second, and -1 refreshes nothing.
        if (adapterPosition != -1) {
            val size = viewPhotoRollRecyclerAdapter.weddingPhotoList.size

            if (adapterPosition > 0) {
                viewPhotoRollRecyclerAdapter.notifyItemRangeChanged(0, adapterPosition)
            }

            if (adapterPosition < (size - 1)) {
                viewPhotoRollRecyclerAdapter.notifyItemRangeChanged(adapterPosition + 1, size - adapterPosition - 1)
            }

        }
    }

    fun getVisibleWeddingPhoto(): WeddingPhoto? {
        val position = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
        // Returns null when no photo is fully visible or the position falls outside the adapter
        // list.
        return if (position != -1 && position >= 0 && position < viewPhotoRollRecyclerAdapter.weddingPhotoList.size) {
            viewPhotoRollRecyclerAdapter.weddingPhotoList[position]
        } else {
            null
        }
    }

    fun getHeaderVisibility(): Int {
        // Returns a View visibility constant such as VISIBLE or GONE, the same kind
        // setHeaderVisibility takes.
        return findViewById<ConstraintLayout>(R.id.headerContainer).visibility
    }

    fun setHeaderVisibility(visibility: Int) {
        findViewById<ConstraintLayout>(R.id.headerContainer).visibility = visibility
    }

    fun showDeleteBottomSheet() {
        // The presenter supplies the item labels; only item 0 acts, via
        // deleteBottomSheetClickListener.
        FittedBottomSheetDialog(this).show(viewPhotoRollPresenter.bottomSheetDeleteArray, null, deleteBottomSheetClickListener)
    }

    fun showSaveBottomSheet() {
        FittedBottomSheetDialog(this).show(viewPhotoRollPresenter.bottomSheetArray, null, bottomSheetClickListener)
    }

    fun showSuccessDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.file_saved))
        val dialog = builder.create()
        // The OK button only cancels the dialog.
        dialog.setButton(getString(R.string.ok)) { dialogInterface, _ -> dialogInterface.cancel() }
        dialog.show()
    }

    override fun finish() {
        super.finish()

        // Set after super.finish so the exit animation replaces the default one.
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_down)
    }

    fun notifyViewToRemoveWeddingPhoto(weddingPhoto: WeddingPhoto, position: Int) {
        // Removes by equality from the activity's list but by index from the adapter's list, so
        // position must be a valid adapter index or removeAt throws.
        weddingPhotoList.remove(weddingPhoto)
        viewPhotoRollRecyclerAdapter.weddingPhotoList.removeAt(position)
        viewPhotoRollRecyclerAdapter.notifyItemRemoved(position)
    }

    fun notifyViewToClearFocusOfEditText(editText: EditText) {
        // The keyboard is hidden while the field still has focus, then focus is dropped.
        SLViewUtils.hideKeyboard(editText, applicationContext)
        editText.clearFocus()
    }

    //endregion

    //region Bottom sheet listeners
    private val deleteBottomSheetClickListener = object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        override fun onClick(position: Int) {
            // Only the first sheet item triggers deletion; any other position is ignored.
            if (position == 0) {
                viewPhotoRollPresenter.notifyPresenterOfDeleteBottomSheetClicked()
            }
        }
    }

    val bottomSheetClickListener: FittedBottomSheetDialog.FittedBottomSheetInterface = object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        override fun onClick(position: Int) {
            // Only the first sheet item saves; this same path is reused after a write permission
            // is granted.
            if (position == 0) {
                viewPhotoRollPresenter.notifyPresenterOfSaveItemBottomSheetClick()
            }
        }
    }
    //endregion

}
