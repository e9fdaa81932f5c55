/*
 * Sends each smoothScrollToPosition through a LinearSmoothScroller with a faster speed per pixel,
 * aimed at the requested position; the state argument goes unused.
 */
package com.galbetra.weddingplanner.utils

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical LinearLayoutManager whose smooth scrolls run faster than the default (10 ms per inch
 * instead of 25).
 */
class SpeedyLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val smoothScroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // Milliseconds per pixel are 10 ms per inch over pixels per inch; at 480 dpi that
                // is about 0.021 ms, so 1,000 px take about 21 ms.
                return 10f / displayMetrics.densityDpi
            }
        }
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }
}
