/*
 * A bottom sheet that shows a list of strings, an optional header and a cancel row, and reports
 * the index of the tapped row. show() builds the content on each call. It inflates the layout,
 * wires the cancel row to the optional DeleteItemBottomSheetListener, fills a RecyclerView through
 * FittedBottomSheetAdapter, and forces the sheet to open expanded. onCreate dims the window behind
 * to 25% and stops outside taps from closing the sheet.
 */
package com.galbetra.weddingplanner.utils

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.galbetra.weddingplanner.R

class FittedBottomSheetDialog(context: Context) : BottomSheetDialog(context) {

    var mContext: Context = context


    interface FittedBottomSheetInterface {
        fun onClick(position: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.apply {
            val layoutParams = window!!.attributes
            // 0.25 darkens what lies behind by a quarter; dimAmount has an effect only with
            // FLAG_DIM_BEHIND, which is added next.
            layoutParams.dimAmount = 0.25f
            window!!.attributes = layoutParams
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        // Tapping outside the sheet does not dismiss it.
        setCanceledOnTouchOutside(false)
    }

    /**
     * mContext must be an AppCompatActivity; any other context makes the cast throw.
     */
    private fun getScreenHeight(): Int {
        val displayMetrics = DisplayMetrics()
        (mContext as AppCompatActivity)?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    private fun getScreenWidth(): Int {
        val displayMetrics = DisplayMetrics()
        (mContext as AppCompatActivity)?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    private fun getStatusBarHeight(): Int {
        var result = 0
        // Looks up the platform status bar dimension by name; a missing resource gives id 0, so
        // the result stays 0.
        val resourceId = mContext.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = mContext.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Call this overload rather than plain show(), because it sets the content and listeners and
     * then calls super.show(). Positions reported to fittedBottomSheetInterface are indices into
     * displayList.
     */
    fun show(
        displayList: Array<String>,
        title: String?,
        fittedBottomSheetInterface: FittedBottomSheetInterface,
        listener: DeleteItemBottomSheetListener? = null
    ) {
        // Inflated without a parent, since setContentView attaches it.
        val view = LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_dialog, null)
        view?.apply {
            val cancelItem = view.findViewById<LinearLayout>(R.id.cancel_item)
            cancelItem?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The listener runs before dismissal; with no listener the cancel row only
                    // closes the sheet.
                    listener?.onDeleteItem()
                    this@FittedBottomSheetDialog.dismiss()
                }
            })
            // With a null title, the header keeps the visibility set in the layout.
            if (title != null) {
                view.findViewById<LinearLayout>(R.id.bottomSheetHeader).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.bottomSheetHeaderText).text = title
            }
        }
        val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView!!.layoutManager = LinearLayoutManager(getContext())
        recyclerView.setHasFixedSize(true)
        val adapter = FittedBottomSheetAdapter(
            getContext(),
            displayList, object : FittedBottomSheetAdapter.ItemClickListener {
                override fun onItemClicked(position: Int) {
                    fittedBottomSheetInterface.onClick(position)
                    // Reports the tapped index, then closes the sheet, so each show() delivers at
                    // most one item click.
                    this@FittedBottomSheetDialog.dismiss()
                }
            })
        recyclerView.adapter = adapter

        setContentView(view)
        // Forces the expanded state each time the sheet appears, so a long list opens at full
        // height instead of the peek height.
        setOnShowListener { dialog ->
            val d = dialog as BottomSheetDialog
            val bottomSheet =
                d.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as FrameLayout?
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        super.show()
    }
}
