/*
 * A horizontal LinearLayoutManager that reports it cannot scroll horizontally, disabling sideways
 * touch scrolling while items stay in one row.
 */
package com.galbetra.weddingplanner.activities

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

internal class NoHorizontalScrollLayoutManager : LinearLayoutManager {

    constructor(context: Context?) : super(context, HORIZONTAL, false) {}

    override fun canScrollHorizontally(): Boolean {
        return false
    }
}
