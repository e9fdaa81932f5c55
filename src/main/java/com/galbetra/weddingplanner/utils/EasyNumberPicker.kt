/*
 * NumberPicker configured entirely in code. Each constructor sets the range before the current
 * value, because NumberPicker clamps the value to the range. It then stops the wheel from wrapping
 * and always shows overscroll. The second constructor also installs labels, which need one entry
 * per value from minVal to maxVal.
 */
package com.galbetra.weddingplanner.utils

import android.content.Context
import android.view.View
import android.widget.NumberPicker

class EasyNumberPicker : NumberPicker {

    constructor(context: Context, minVal: Int, maxVal: Int, currVal : Int) : super(context) {
        minValue = minVal
        maxValue = maxVal
        value = currVal
        overScrollMode = View.OVER_SCROLL_ALWAYS
        wrapSelectorWheel = false

    }

    constructor(context: Context, minVal: Int, maxVal: Int, currVal: Int, displayedValues: Array<String>) : super(context) {
        minValue = minVal
        maxValue = maxVal
        value = currVal
        this.displayedValues = displayedValues
        overScrollMode = View.OVER_SCROLL_ALWAYS
        wrapSelectorWheel = false
    }
}
