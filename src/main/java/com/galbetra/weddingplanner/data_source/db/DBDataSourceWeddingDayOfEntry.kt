/*
 * Reads the day-of entries of a wedding from the Couchbase Lite database and maps them to
 * WeddingDayOfEntry objects. A single shared instance from getInstance registers a view of entries
 * keyed by startDate, leaving out those that couchbaseManager.markDeleted flags.
 * getAllWeddingDayOfEntryItems runs that view and maps each row, while
 * getWeddingDayOfEntryItemFromId loads one document directly. Both go through
 * weddingDayOfEntryMapper with a date converter.
 */
package com.galbetra.weddingplanner.data_source.db

import com.couchbase.lite.Document
import com.couchbase.lite.Mapper
import com.couchbase.lite.Query
import com.galbetra.weddingplanner.model.WeddingDayOfEntry
import com.galbetra.weddingplanner.utils.SLUtils
import java.text.SimpleDateFormat

class DBDataSourceWeddingDayOfEntry private constructor(var dbDataSource: DBDataSource, var couchbaseManager: CouchbaseManager) {

    companion object {

        private var ourInstance: DBDataSourceWeddingDayOfEntry? = null

        /**
         * Creates the single instance on the first call; later calls return that instance and
         * ignore their arguments.
         */
        fun getInstance(dbDataSource: DBDataSource, couchbaseManager: CouchbaseManager): DBDataSourceWeddingDayOfEntry {
            if (ourInstance == null) {
                ourInstance = DBDataSourceWeddingDayOfEntry(dbDataSource, couchbaseManager)
            }


            return ourInstance!!
        }

    }

    private fun getAllWeddingDayOfEntryQuery(): Query {
        val view = couchbaseManager.getView("allWeddingDayOfEntryQuery")
        if (view.getMap() == null) {
            view.setMap(Mapper({ map, emitter ->
                if ("DOC_TYPE_WEDDING_DAY_OF_ENTRY" == map["type"] as String) {
                    if (!couchbaseManager.markDeleted(map)) {
                        // Keying on the stored startDate value returns the entries sorted by that
                        // raw value.
                        emitter.emit(map["startDate"], map)
                    }
                }

            }), "1")
        }
        return view.createQuery()
    }

    fun getAllWeddingDayOfEntryItems(): ArrayList<WeddingDayOfEntry> {
        val query = getAllWeddingDayOfEntryQuery()
        val returnList = ArrayList<WeddingDayOfEntry>()
        try {

            val rows = query.run()
            if (rows.count > 0) {
                val sdf = SLUtils.newDateStringConverter
                while (rows.hasNext()) {
                    val document = rows.next().document
                    val weddingDayOfEntry = weddingDayOfEntryMapper(sdf, document)
                    returnList.add(weddingDayOfEntry)
                }
            }

        } catch (e: Exception) {
            // Errors are only logged, so the caller gets the entries mapped before the failure, or
            // an empty list.
            e.printStackTrace()
        }

        return returnList
    }


    fun createNewWeddingDayOfEntryItem(): WeddingDayOfEntry {
        return WeddingDayOfEntry()
    }



    /**
     * The converter comes from the caller, which lets several lookups share one; it must read the
     * date strings in the stored format.
     */
    fun getWeddingDayOfEntryItemFromId(sdf: SimpleDateFormat, id: String): WeddingDayOfEntry {
        val document = couchbaseManager.getDocumentForId(id)
        return weddingDayOfEntryMapper(sdf, document)
    }


    fun weddingDayOfEntryMapper(sdf: SimpleDateFormat, document: Document): WeddingDayOfEntry {
        val weddingDayOfEntry = createNewWeddingDayOfEntryItem()
        // A missing date property reaches the converter as null through ?.toString(). endDate goes
        // through the WithNull variant, unlike startDate.
        weddingDayOfEntry.startDate = SLUtils.convertFromDateString(sdf, document.properties["startDate"]?.toString())
        weddingDayOfEntry.endDate = SLUtils.convertFromDateStringWithNull(sdf, document.properties["endDate"]?.toString())
        weddingDayOfEntry.eventName = SLUtils.parseString(document.properties["eventName"])
        weddingDayOfEntry.eventNotes = SLUtils.parseString(document.properties["eventNotes"])
        // The base-model fields are filled last by the shared DBDataSource.baseModelMapper, using
        // the same converter.
        DBDataSource.baseModelMapper(sdf, weddingDayOfEntry, document)
        return weddingDayOfEntry
    }



}
