/*
 * Loads wedding journal entries from the Couchbase Lite database as WeddingJournal models. Three
 * list getters share one view of non-deleted journal documents keyed by journalDate. They differ
 * only in which image data they attach and which rows they keep. Each maps its rows with
 * weddingJournalMapper, using one date formatter per query. If an exception occurs, a getter
 * returns whatever it collected so far, so a failure partway through yields a shorter list rather
 * than an error.
 */
package com.galbetra.weddingplanner.data_source.db

import com.couchbase.lite.Document
import com.couchbase.lite.Query
import com.galbetra.weddingplanner.model.WeddingJournal
import com.galbetra.weddingplanner.utils.SLUtils

import java.text.SimpleDateFormat

class DBDataSourceWeddingJournal private constructor(internal var dbDataSource: DBDataSource, internal var couchbaseManager: CouchbaseManager) {


    val allWeddingJournalItems: List<WeddingJournal>
        get() {
            val query = allWeddingJournalQuery
            val docs = ArrayList<WeddingJournal>()
            try {
                val rows = query.run()
                if (rows.count > 0) {
                    val sdf = SLUtils.newDateStringConverter
                    for (row in rows) {
                        val doc = row.document
                        val wj = weddingJournalMapper(sdf, doc)
                        // The thumbnail comes from the document's journalThumb attachment, and the
                        // row is added whatever the bitmap holds.
                        wj.bitmap = dbDataSource.getThumbnailImageAttachment(doc, "journalThumb")
                        docs.add(wj)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return docs
        }


    val allWeddingJournalItemsWithFullSizeImages: List<WeddingJournal>
        get() {
            val query = allWeddingJournalQuery
            val docs = ArrayList<WeddingJournal>()
            try {
                val rows = query.run()
                if (rows.count > 0) {
                    val sdf = SLUtils.newDateStringConverter
                    for (row in rows) {
                        val doc = row.document
                        val wj = weddingJournalMapper(sdf, doc)
                        // The image is looked up by the mapped _id rather than the row's document
                        // id, under the journalImage attachment. Rows without a bitmap are
                        // dropped, so this list can be shorter than the view.
                        wj.bitmap = dbDataSource.getFullSizeImageAttachment(wj._id, "journalImage")
                        if (wj.bitmap != null) {
                            docs.add(wj)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return docs
        }


    val allWeddingJournalItemsWithValidAttachments: List<WeddingJournal>
        get() {
            val query = allWeddingJournalQuery
            val docs = ArrayList<WeddingJournal>()
            try {
                val rows = query.run()
                if (rows.count > 0) {
                    val sdf = SLUtils.newDateStringConverter
                    for (row in rows) {
                        val doc = row.document
                        // The stream is checked before mapping, so documents without a
                        // journalImage stream are skipped without building a model.
                        val inputStream = dbDataSource.getInputStreamFromDocumentId(doc.id, "journalImage")
                        if (inputStream != null) {
                            val wj = weddingJournalMapper(sdf, doc)
                            // Nothing here closes the stream; the caller that receives the list
                            // owns each open stream.
                            wj.inputStream = inputStream
                            docs.add(wj)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return docs
        }


    private val allWeddingJournalQuery: Query
        get() {
            val view = couchbaseManager.getView("allWeddingJournalQuery")
            // The map is set only on the first use of the view. Keys are journalDate values, so
            // rows come back in that key order.
            if (view.map == null) {
                view.setMap({ doc, emitter ->
                    if ("DOC_TYPE_WEDDING_JOURNAL" == doc["type"] as String) {
                        val markedDeleted = couchbaseManager.markDeleted(doc)
                        if (!markedDeleted) {
                            emitter.emit(doc["journalDate"], doc)
                        }
                    }
                }, "1")
            }
            return view.createQuery()
        }


    fun createNewWeddingJournalItem(): WeddingJournal {
        return WeddingJournal()

    }

    fun getWeddingJournalItemFromId(sdf: SimpleDateFormat, id: String): WeddingJournal {
        val doc = couchbaseManager.getDocumentForId(id)
        return weddingJournalMapper(sdf, doc)
    }

    /**
     * Dates are parsed with the caller's formatter, so a whole result set shares one instance.
     * Type-specific fields are set before the shared base fields from
     * DBDataSource.baseModelMapper.
     */
    fun weddingJournalMapper(sdf: SimpleDateFormat, document: Document): WeddingJournal {
        val item = createNewWeddingJournalItem()
        item.journalDate = SLUtils.convertFromDateString(sdf, document.properties["journalDate"]?.toString())
        item.journalText = SLUtils.parseString(document.properties["journalText"])
        item.ordering = SLUtils.parseNumber(document.properties["ordering"])
        DBDataSource.baseModelMapper(sdf, item, document)
        return item
    }

    companion object {
        private var ourInstance: DBDataSourceWeddingJournal? = null

        /**
         * This is a lazy singleton: the first call's arguments are kept and later ones are
         * ignored.
         */
        fun getInstance(dbDataSource: DBDataSource, couchbaseManager: CouchbaseManager): DBDataSourceWeddingJournal {
            if (ourInstance == null)
                ourInstance = DBDataSourceWeddingJournal(dbDataSource, couchbaseManager)
            return ourInstance!!
        }
    }
}
