/*
 * A CoordinatorLayout behavior that turns unconsumed vertical nested scroll into a translation of
 * the scroll target's children, producing an over-scroll bounce. onStartNestedScroll resets both
 * offsets, onNestedScroll accumulates them and moves the children, and onStopNestedScroll animates
 * the children back to zero. An optional NestedScrollListener decides whether children move during
 * the scroll and receives each offset update.
 */
package com.galbetra.weddingplanner.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.galbetra.weddingplanner.model2.NestedScrollListener

class OverScrollBounceBehavior : CoordinatorLayout.Behavior<View> {
    private var nestedScrollListener: NestedScrollListener? = null
    /**
     * Cap in pixels: once mOverScrollY is above it, further pull with negative dyUnconsumed is
     * ignored, but the last step can carry it past, e.g. 190 with dyUnconsumed -30 gives 220.
     */
    private var maxScrollPixels = 200f
    /**
     * Raw running sum of -dyUnconsumed with no clamping, unlike mOverScrollY.
     */
    private var currentOverScrollY: Float = 0.toFloat()
    private var mOverScrollY: Float = 0.toFloat()

    constructor() : super() {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    fun setNestedScrollListener(nestedScrollListener: NestedScrollListener) {
        this.nestedScrollListener = nestedScrollListener
    }

    fun setMaxScrollPixels(newMaxScrollPixels: Float) {
        maxScrollPixels = newMaxScrollPixels
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View, target: View, nestedScrollAxes: Int): Boolean {
        if (nestedScrollListener != null && nestedScrollListener!!.isNestedScrollListenerEnabled()) {
            mOverScrollY = 0F
            currentOverScrollY = 0F
            nestedScrollListener?.onStartNestedScroll()
        }
        // True for every axis, so this behavior receives all nested scrolls even when no listener
        // is set.
        return true
    }

    override fun onNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        val nestedScrollEnabled = if (nestedScrollListener != null) nestedScrollListener!!.isNestedScrollListenerEnabled() else false
        currentOverScrollY -= dyUnconsumed
        // With mOverScrollY 10 and dyUnconsumed 15 the result would be -5, so the offset is held
        // at 0 rather than going negative.
        if (mOverScrollY - dyUnconsumed < 0) {
            // We've reached the top and can't go any further.
            if (nestedScrollEnabled) {
                setTranslationOfTarget(target, 0f)
            }
            mOverScrollY = 0f
        } else if (!(mOverScrollY > maxScrollPixels && dyUnconsumed < 0)) {
            // We're scrolling a positive value, or we're not at our max scroll value yet.
            mOverScrollY -= dyUnconsumed
            if (nestedScrollEnabled) {
                setTranslationOfTarget(target, mOverScrollY)
            }
        }
        nestedScrollListener?.onNestedScroll(mOverScrollY, currentOverScrollY, dyUnconsumed)
    }

    private fun setTranslationOfTarget(target: View, translationY: Float) {
        // The cast throws ClassCastException if the target is not a ViewGroup; its children are
        // moved, not the target itself.
        val parent = target as ViewGroup
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            child.translationY = translationY
        }
    }

    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, target: View) {
        nestedScrollListener?.onStopNestedScroll(mOverScrollY, currentOverScrollY)
        if (mOverScrollY != 0f) run {
            val parent = target as ViewGroup
            for (i in 0 until parent.childCount) {
                val childAt = parent.getChildAt(i)
                ViewCompat.animate(childAt).translationY(0f).start()
            }
        }
        // Resetting here means the next gesture starts from zero even when a disabled listener
        // made onStartNestedScroll skip its reset.
        mOverScrollY = 0f
        currentOverScrollY = 0f
    }
}
