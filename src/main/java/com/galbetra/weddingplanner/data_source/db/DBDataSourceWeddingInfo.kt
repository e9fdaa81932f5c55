/*
 * Reads the one wedding-info record from the Couchbase Lite database and turns it into a
 * WeddingInfo model. The public getter runs a lazily defined view over wedding-info documents and
 * maps the first row with weddingInfoMapper. If there is no row, it returns an empty WeddingInfo
 * instead, so callers never receive null. The mapper fills the type-specific fields first and then
 * the shared base fields through DBDataSource.baseModelMapper.
 */
package com.galbetra.weddingplanner.data_source.db

import com.couchbase.lite.Document
import com.couchbase.lite.Query
import com.galbetra.weddingplanner.model.WeddingInfo
import com.galbetra.weddingplanner.utils.SLUtils

import java.text.SimpleDateFormat

class DBDataSourceWeddingInfo private constructor(var dbDataSource: DBDataSource, var couchbaseManager: CouchbaseManager) {

    val weddingInfo: WeddingInfo
        get() {
            val query = allWeddingInfoQuery
            try {
                val rows = query.run()
                // Only the first row is used; when there are several wedding-info documents, the
                // view's key order on weddingDate decides which one is returned.
                if (rows.hasNext()) {

                    val sdf = SLUtils.newDateStringConverter
                    val doc = rows.next().document
                    return weddingInfoMapper(sdf, doc)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // This is reached both when the view has no rows and when the query throws, so a
            // failure looks the same to callers as an empty database.
            return createNewWeddingInfoItem()
        }

    private val allWeddingInfoQuery: Query
        get() {
            val view = couchbaseManager.getView("allWeddingInfoQuery")
            // The map function is attached only once per view. The version string passed with it
            // must change whenever the map body changes, or the stored index keeps returning the
            // old results.
            if (view.map == null) {
                view.setMap({ doc, emitter ->
                    if ("DOC_TYPE_WEDDING_INFO" == doc["type"] as String) {
                        val markedDeleted = couchbaseManager.markDeleted(doc)
                        if (!markedDeleted) {
                            emitter.emit(doc["weddingDate"], doc)
                        }
                    }
                }, "1")
            }
            return view.createQuery()
        }

    fun createNewWeddingInfoItem(): WeddingInfo {
        return WeddingInfo()

    }

    fun getWeddingInfoItemFromId(sdf: SimpleDateFormat, id: String): WeddingInfo {
        val doc = couchbaseManager.getDocumentForId(id)
        return weddingInfoMapper(sdf, doc)
    }

    fun weddingInfoMapper(sdf: SimpleDateFormat, document: Document): WeddingInfo {
        val item = WeddingInfo()
        item.weddingDate = SLUtils.convertFromDateString(sdf, document.properties["weddingDate"]?.toString())
        item.weddingMonths = SLUtils.parseNumber(document.properties["weddingMonths"])
        item.weddingPlanStartMonth = SLUtils.convertFromDateString(sdf, document.properties["weddingPlanStartMonth"]?.toString())
        item.weddingPlanEndMonth = SLUtils.convertFromDateString(sdf, document.properties["weddingPlanEndMonth"]?.toString())
        item.bride = SLUtils.parseString(document.properties["bride"])
        item.groom = SLUtils.parseString(document.properties["groom"])
        DBDataSource.baseModelMapper(sdf, item, document)
        return item
    }

    companion object {
        private var ourInstance: DBDataSourceWeddingInfo? = null

        /**
         * The arguments of the first call are kept; later calls return that same instance and
         * ignore their own arguments.
         */
        fun getInstance(dbDataSource: DBDataSource, couchbaseManager: CouchbaseManager): DBDataSourceWeddingInfo {
            if (ourInstance == null)
                ourInstance = DBDataSourceWeddingInfo(dbDataSource, couchbaseManager)
            return ourInstance!!
        }
    }
}
