/*
 * Receives nested scroll start, progress and stop events with overscroll amounts, and reports
 * whether it is enabled.
 */
package com.galbetra.weddingplanner.model2

interface NestedScrollListener {
    fun onNestedScroll(overScrollAmount: Float, currentScrollAmount: Float, dyUnconsumed: Int)
    fun onStartNestedScroll()
    fun onStopNestedScroll(overScrollAmount: Float, currentScrollAmount: Float)
    fun isNestedScrollListenerEnabled(): Boolean
}
