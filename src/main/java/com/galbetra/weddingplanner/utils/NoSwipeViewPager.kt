/*
 * A ViewPager whose swiping can be switched off with disableScroll(true). Both touch callbacks
 * then return false, so the pager neither intercepts touches from its children nor consumes its
 * own. Page changes made from code are unaffected.
 */
package com.galbetra.weddingplanner.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class NoSwipeViewPager: ViewPager {

    private var disable: Boolean = false
    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (disable) {
            false
        } else super.onInterceptTouchEvent(ev)

    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (disable) {
            false
        } else super.onTouchEvent(ev)

    }

    fun disableScroll(disable: Boolean) {
        this.disable = disable
    }
}
