/*
 * Declares a callback that decides whether a given document may be pushed.
 */
package com.galbetra.weddingplanner.data_source.db

import com.couchbase.lite.Document

interface FilterListener {
    fun canDocumentBePushed(document: Document): Boolean
}
