/*
 * Holds decoded bitmaps in process memory in three maps, chosen by a document-type string: one for
 * the wedding journal type, one for wedding photo data, and one shared by every other type.
 * Entries are keyed by docId followed directly by imageName, so docId "d1" with image "thumb" is
 * stored under "d1thumb".
 */
package com.galbetra.weddingplanner.data_source

import android.graphics.Bitmap

object MemoryDataSource {
    private val bitmapCache:HashMap<String, Bitmap> = hashMapOf()
    private val bitmapCacheWeddingJournal:HashMap<String, Bitmap> = hashMapOf()
    private val bitmapCacheWeddingPhotoData:HashMap<String, Bitmap> = hashMapOf()

    fun getBitmap(docType: String?, docId: String?, imageName: String):Bitmap? {
        // An empty or null docId, imageName or docType returns null without looking up any map.
        if(docId.isNullOrEmpty() || imageName.isEmpty() || docType.isNullOrEmpty()) return null
        return getBitmapCache(docType)[docId + imageName]
    }

    //return whether or not we were able to cache the bitmap
    fun setBitmap(docType: String, docId: String, imageName: String, bitmap: Bitmap?):Boolean {
        if(docId.isEmpty() || imageName.isEmpty()) return false
        @Suppress("UNCHECKED_CAST")
        (getBitmapCache(docType) as MutableMap<String, Bitmap?>)[docId + imageName] = bitmap
        return true
    }

    fun clearBitmap(docType: String) {
        getBitmapCache(docType).clear()
    }

    fun clearBitmapEntry(docType: String, id: String) {
        // Removes the exact key it is given, so dropping one image takes the joined docId plus
        // imageName key.
        getBitmapCache(docType).remove(id)
    }

    private fun getBitmapCache(docType: String): HashMap<String, Bitmap> {
        return if(docType == "DOC_TYPE_WEDDING_JOURNAL") bitmapCacheWeddingJournal
        else if(docType == "DOC_TYPE_WEDDING_PHOTO_DATA") bitmapCacheWeddingPhotoData
        else bitmapCache
    }
}
