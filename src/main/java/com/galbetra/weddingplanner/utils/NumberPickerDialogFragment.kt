/*
 * Base for dialog fragments built around number pickers: onCreate prepares start- and end-aligned
 * layout params, a horizontal row layout and an AlertDialog.Builder titled with title, while the
 * index, range and displayedValues fields are left for subclasses to fill and use.
 */
package com.galbetra.weddingplanner.utils

import android.app.AlertDialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout

abstract class NumberPickerDialogFragment : DialogFragment() {
    protected var index: Int = 0
    protected var indexTwo: Int = 0
    /**
     * title is read in onCreate, so a subclass must assign it before super.onCreate runs or an
     * UninitializedPropertyAccessException is thrown.
     */
    protected lateinit var title: String
    protected var min: Int = 0
    protected var max: Int = 0
    protected var minTwo: Int = 0
    protected var maxTwo: Int = 0
    protected lateinit var displayedValues: Array<String>
    protected lateinit var mLayoutParamsLeft: LinearLayout.LayoutParams
    protected lateinit var mLayoutParamsRight: LinearLayout.LayoutParams
    protected lateinit var mNumberPickerLayout: LinearLayout
    protected lateinit var builder: AlertDialog.Builder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The left params keep a view at the row's start and the right params at its end, and both
        // wrap content.
        mLayoutParamsLeft = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.START }
        mLayoutParamsRight = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.END }

        mNumberPickerLayout = LinearLayout(activity)
        mNumberPickerLayout.orientation = LinearLayout.HORIZONTAL
        builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
    }
}
