/*
 * Loads wedding notes from the Couchbase Lite database as WeddingNote models, either all at once
 * or filtered by category. Two views cover non-deleted note documents: one is keyed by noteDate,
 * and the other by a [noteDate, weddingCategory] pair for the category lookup. Both list methods
 * map rows with weddingNoteMapper and attach a thumbnail from the noteImage attachment. If an
 * exception occurs, they return what they collected so far.
 */
package com.galbetra.weddingplanner.data_source.db

import com.couchbase.lite.Document
import com.couchbase.lite.Query
import com.galbetra.weddingplanner.model.WeddingNote
import com.galbetra.weddingplanner.utils.SLUtils

import java.text.SimpleDateFormat
import java.util.Date

class DBDataSourceWeddingNote private constructor(var dbDataSource: DBDataSource, var couchbaseManager: CouchbaseManager) {

    val allWeddingNoteItems: List<WeddingNote>
        get() {
            val query = allWeddingNoteQuery
            val docs = ArrayList<WeddingNote>()
            try {
                val rows = query.run()
                if (rows.count > 0) {
                    val sdf = SLUtils.newDateStringConverter
                    for (row in rows) {
                        val doc = row.document
                        val wn = weddingNoteMapper(sdf, doc)
                        // The thumbnail is looked up through the mapped model under the noteImage
                        // attachment name, and every row is added whatever the bitmap holds.
                        wn.bitmap = dbDataSource.getThumbnailImageAttachment(wn, "noteImage")
                        docs.add(wn)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return docs
        }


    private val allWeddingNoteQuery: Query
        get() {
            val view = couchbaseManager.getView("allWeddingNoteQuery")
            if (view.map == null) {
                view.setMap({ doc, emitter ->
                    if ("DOC_TYPE_WEDDING_NOTE" == doc["type"] as String) {
                        val markedDeleted = couchbaseManager.markDeleted(doc)
                        if (!markedDeleted) {
                            emitter.emit(doc["noteDate"], doc)
                        }
                    }
                }, "1")
            }
            return view.createQuery()
        }


    private val weddingNoteByCategoryQuery: Query
        get() {
            val view = couchbaseManager.getView("weddingNoteByCategoryQuery")
            if (view.map == null) {
                view.setMap({ doc, emitter ->
                    if ("DOC_TYPE_WEDDING_NOTE" == doc["type"] as String) {
                        val markedDeleted = couchbaseManager.markDeleted(doc)
                        if (!markedDeleted) {
                            // The key is compound with the date first, so rows sort and
                            // range-match by noteDate before category. Version "3" identifies this
                            // map body for the index.
                            emitter.emit(arrayOf(doc["noteDate"], doc["weddingCategory"]), doc)
                        }
                    }
                }, "3")
            }
            return view.createQuery()
        }

    fun weddingNoteByCategory(category: String): List<WeddingNote> {
        val query = weddingNoteByCategoryQuery
        val docs = ArrayList<WeddingNote>()
        try {
            val sdf = SLUtils.newDateStringConverter
            // Key range covers note dates from the epoch up to now
            query.startKey = arrayOf(sdf.format(Date(0)), category)
            query.endKey = arrayOf(sdf.format(Date()), category)
            // Only rows whose noteDate string sorts between the formatted epoch and the formatted
            // current time are returned, so notes with a later date string are left out.
            val rows = query.run()
            if (rows.count > 0) {
                for (row in rows) {
                    val doc = row.document
                    val wn = weddingNoteMapper(sdf, doc)
                    wn.bitmap = dbDataSource.getThumbnailImageAttachment(wn, "noteImage")
                    // The key range is decided mostly by the date element. For example, a note in
                    // category "Flowers" whose noteDate string sorts strictly between the two
                    // bounds still matches a query for "Music". This equality check is what
                    // actually limits the result to the requested category.
                    if (wn.weddingCategory == category)
                        docs.add(wn)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return docs
    }

    fun createNewWeddingNoteItem(): WeddingNote {
        return WeddingNote()

    }

    fun getWeddingNoteItemFromId(sdf: SimpleDateFormat, id: String): WeddingNote {
        val doc = couchbaseManager.getDocumentForId(id)
        return weddingNoteMapper(sdf, doc)
    }

    /**
     * This mapper is shared by both list methods and the id lookup. It sets the note fields first,
     * then the base fields through DBDataSource.baseModelMapper.
     */
    fun weddingNoteMapper(sdf: SimpleDateFormat, document: Document): WeddingNote {
        val item = createNewWeddingNoteItem()
        item.noteDate = SLUtils.convertFromDateString(sdf, document.properties["noteDate"]?.toString())
        item.noteText = SLUtils.parseString(document.properties["noteText"])
        item.weddingCategory = SLUtils.parseString(document.properties["weddingCategory"])
        DBDataSource.baseModelMapper(sdf, item, document)
        return item
    }

    companion object {
        private var ourInstance: DBDataSourceWeddingNote? = null

        /**
         * The first call's arguments are kept; later calls return the same instance.
         */
        fun getInstance(dbDataSource: DBDataSource, couchbaseManager: CouchbaseManager): DBDataSourceWeddingNote {
            if (ourInstance == null)
                ourInstance = DBDataSourceWeddingNote(dbDataSource, couchbaseManager)
            return ourInstance!!
        }
    }
}
