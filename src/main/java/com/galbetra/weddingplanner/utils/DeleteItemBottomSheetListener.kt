/*
 * Callback FittedBottomSheetDialog runs when its cancel row is tapped.
 */
package com.galbetra.weddingplanner.utils

interface DeleteItemBottomSheetListener {
    fun onDeleteItem()
}
