/*
 * Shows wedding journal photos one page at a time in a horizontal, snapping list, and passes every
 * user action to a ViewJournalPhotoPresenter created with this activity. The presenter calls back
 * through the public notifyView and show methods to replace the list, set the "x of y" header,
 * toggle the header and show the save sheet or success dialog. Scroll events and onResume reach
 * the presenter only after onCreate has built it.
 */
package com.galbetra.weddingplanner.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.adapters.ViewPhotoJournalRecyclerAdapter
import com.galbetra.weddingplanner.model.WeddingJournal
import com.galbetra.weddingplanner.presenter.ViewJournalPhotoPresenter
import com.galbetra.weddingplanner.utils.FittedBottomSheetDialog
import kotlinx.android.synthetic.main.activity_view_photo.*

class ViewJournalPhotoActivity : AppCompatActivity() {

    lateinit var viewPhotoRecyclerAdapter: ViewPhotoJournalRecyclerAdapter
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var presenter: ViewJournalPhotoPresenter
    // -1 means the total is unknown, and the header text is left untouched. With 10 entries, index
    // 3 shows "3 of 10".
    var sizeOfList = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_photo)
        // Must come before setupRecycler, because the scroll listener added there calls into the
        // presenter.
        presenter = ViewJournalPhotoPresenter(this)
        setupRecycler()
        // Plays the slide-up entry animation while the previous screen holds still. finish plays
        // the reverse.
        overridePendingTransition(R.anim.animator_slide_up, R.anim.animator_hold)
    }

    override fun onResume() {
        super.onResume()
        presenter.notifyPresenterOfOnResumeCompleted()
    }

    fun setupRecycler() {
        viewPhotoRecyclerAdapter = ViewPhotoJournalRecyclerAdapter(this)
        viewPhotoRecycler.adapter = viewPhotoRecyclerAdapter
        linearLayoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)
        viewPhotoRecycler.layoutManager = linearLayoutManager
        viewPhotoRecycler.addOnScrollListener(recyclerScrollListener())

        PagerSnapHelper().attachToRecyclerView(viewPhotoRecycler) // Snap a single Photo to screen

    }

    private fun recyclerScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // While a swipe sits between two pages, no item is fully visible. The result is
                // then NO_POSITION, and nothing is reported.
                var currentIndex: Int = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                if (currentIndex != RecyclerView.NO_POSITION) {
                    when {
                        // A positive dx means content moved toward later items. Zero or negative
                        // dx, including layout passes that report dx 0, counts as left.
                        dx > 0 -> presenter.notifyPresenterOfOnScrolledRight(currentIndex)
                        else -> presenter.notifyPresenterOfOnScrolledLeft(currentIndex)
                    }

                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Not implementing here
            }
        }
    }

    // Replaces the whole list and rebinds every item. A position of -1 keeps the current scroll
    // offset.
    fun notifyViewToUpdateRecyclerAdapterList(weddingJournalList: List<WeddingJournal>, position: Int) {
        viewPhotoRecyclerAdapter.weddingJournalList = weddingJournalList
        viewPhotoRecyclerAdapter.notifyDataSetChanged()
        if(position != -1) {
            viewPhotoRecycler.scrollToPosition(position)
        }
    }

    fun notifyViewToUpdateHeaderText(position: Int) {
        updateHeaderText(position)
    }

    fun closeButton(v: View) {
        presenter.notifyPresenterOfCloseButtonClicked()
    }

    private fun updateHeaderText(currentIndex: Int) {
        if (sizeOfList != -1) {
            titleTextView.text = "$currentIndex of $sizeOfList"
        }
    }

    fun saveButton(v: View) {
        presenter.notifyPresenterOfSaveButtonClicked()
    }

    // Returns a View visibility constant, such as View.VISIBLE or View.GONE, so the presenter can
    // toggle the header.
    fun getHeaderVisibility(): Int {
        return headerContainer.visibility
    }

    fun setHeaderVisibility(visibility: Int) {
        headerContainer.visibility = visibility
    }

    fun showSaveBottomSheet() {
        FittedBottomSheetDialog(this).show(presenter.bottomSheetArray, null, bottomSheetClickListener)
    }

    // Only the first sheet row (index 0) triggers a save. Taps on other rows are ignored.
    val bottomSheetClickListener: FittedBottomSheetDialog.FittedBottomSheetInterface = object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        override fun onClick(position: Int) {
            if (position == 0) {
                presenter.notifyPresenterOfSaveItemBottomSheetClick()
            }
        }
    }

    // Reads the bitmap from the adapter's list at the holder's adapter position. Returns null if
    // no holder is found or the holder has no position (-1).
    fun getCurrentBitmap(): Bitmap? {
        val holder: ViewPhotoJournalRecyclerAdapter.ViewHolder? = findCurrentViewHolder()
        if (holder != null) {
            if (holder.adapterPosition != -1) {
                return viewPhotoRecyclerAdapter.weddingJournalList[holder.adapterPosition].bitmap
            }
        }
        return null
    }

    fun findCurrentViewHolder(): ViewPhotoJournalRecyclerAdapter.ViewHolder? {
        // Uses the first partially visible item, so in mid-swipe this is the left page rather than
        // NO_POSITION.
        var currentIndex: Int = linearLayoutManager.findFirstVisibleItemPosition()
        if (currentIndex != -1) {
            val viewHolder = viewPhotoRecycler.findViewHolderForAdapterPosition(currentIndex)
            if (viewHolder is ViewPhotoJournalRecyclerAdapter.ViewHolder) {
                return viewHolder
            }
        }
        return null
    }

    fun showSuccessDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.file_saved))

        val dialog: AlertDialog = builder.create()
        // The OK button only cancels the dialog and leaves the activity open.
        dialog.setButton(getString(R.string.ok), DialogInterface.OnClickListener { dialog, which ->
            run {
                dialog.cancel()
            }
        })

        dialog.show()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_down)
    }

}
