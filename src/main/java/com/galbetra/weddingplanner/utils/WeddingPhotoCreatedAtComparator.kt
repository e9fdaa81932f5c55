package com.galbetra.weddingplanner.utils

import com.galbetra.weddingplanner.model.WeddingPhoto
import java.util.Comparator

// Orders wedding photos by creation date; a missing date sorts first.
class WeddingPhotoCreatedAtComparator : Comparator<Any?> {
    /**
     * Throws if either argument is null or not a WeddingPhoto.
     */
    override fun compare(photo1: Any?, photo2: Any?): Int {
        return compareValues((photo1 as WeddingPhoto).created_at, (photo2 as WeddingPhoto).created_at)
    }
}
