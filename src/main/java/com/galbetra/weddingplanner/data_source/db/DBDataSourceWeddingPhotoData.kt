/*
 * Loads WeddingPhotoData documents, which hold a photo's date and caption, from Couchbase Lite and
 * maps them to models. Its view indexes each photo-data document for which markDeleted is false,
 * keyed by its weddingPhoto value. That key lets one photo's records be fetched by key range, and
 * the same view also lists every record. Every read path ends in weddingPhotoDataMapper, which
 * fills this model's own fields and then hands the document to the shared base mapper.
 */
package com.galbetra.weddingplanner.data_source.db

import com.couchbase.lite.Document
import com.couchbase.lite.Mapper
import com.couchbase.lite.Query
import com.galbetra.weddingplanner.model.WeddingPhoto
import com.galbetra.weddingplanner.model.WeddingPhotoData
import com.galbetra.weddingplanner.utils.SLUtils
import java.text.SimpleDateFormat

internal class DBDataSourceWeddingPhotoData private constructor(
    var dbDataSource: DBDataSource,
    var couchbaseManager: CouchbaseManager
) {

    private val allWeddingPhotoDataQuery: Query
        get() {


            // Emitting weddingPhoto as the key is what lets weddingPhotoDataItems select the
            // records of a single photo. The version string "2" must change again if this map
            // function changes.
            val view = couchbaseManager.getView("allWeddingPhotoDataQuery")
            if (view.map == null) {
                val mapper = Mapper { document, emitter ->
                    if ("DOC_TYPE_WEDDING_PHOTO_DATA" == document["type"] as String) {

                        if (couchbaseManager.markDeleted(document) == false) emitter.emit(document["weddingPhoto"], document)
                    }
                }
                view.setMap(mapper, "2")
            }

            return view.createQuery()
        }

    fun weddingPhotoDataItems(weddingPhoto: WeddingPhoto): List<WeddingPhotoData> {
        val query = allWeddingPhotoDataQuery
        val weddingPhotoDataItemList = ArrayList<WeddingPhotoData>()
        try {
            // Start and end key are both the photo's _id, so only rows whose key equals it match.
            // For _id "p1", records whose weddingPhoto is "p1" are returned and all others are
            // skipped.
            query.setStartKey(weddingPhoto._id)
            query.endKey = weddingPhoto._id

            val rowsEnum = query.run()
            // Unlike the full listing, this path has no count check, so the formatter is built
            // even when the result is empty.
            val sdf = SLUtils.newDateStringConverter
            while (rowsEnum.hasNext()) {
                val row = rowsEnum.next()
                weddingPhotoDataItemList.add(weddingPhotoDataMapper(sdf, row.document))
            }
        } catch (e: Exception) {
            // Errors are printed and swallowed, so callers get an empty or partial list instead of
            // an exception.
            e.printStackTrace()
        }

        return weddingPhotoDataItemList
    }

    val allWeddingPhotoDataItems: List<WeddingPhotoData>
        get() {
            val query = allWeddingPhotoDataQuery
            val weddingPhotoDataItemList = ArrayList<WeddingPhotoData>()

            try {
                val rowsEnum = query.run()
                if (rowsEnum.count > 0) {
                    val sdf = SLUtils.newDateStringConverter
                    while (rowsEnum.hasNext()) {
                        val row = rowsEnum.next()
                        weddingPhotoDataItemList.add(weddingPhotoDataMapper(sdf, row.document))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return weddingPhotoDataItemList
        }

    fun createNewWeddingPhotoDataItem(): WeddingPhotoData {
        return WeddingPhotoData()
    }

    /**
     * Builds its own formatter, unlike the photo lookup, which takes one from the caller.
     */
    fun getWeddingPhotoDataFromId(id: String): WeddingPhotoData {
        val sdf = SLUtils.newDateStringConverter
        val doc = couchbaseManager.getDocumentForId(id)
        return weddingPhotoDataMapper(sdf, doc)
    }

    fun weddingPhotoDataMapper(sdf: SimpleDateFormat, doc: Document): WeddingPhotoData {
        val wedPhotoData = createNewWeddingPhotoDataItem()

        wedPhotoData.photoDate = SLUtils.convertFromDateString(sdf, doc.properties.get("photoDate")?.toString())
        wedPhotoData.photoCaption = SLUtils.parseString(doc.properties.get("photoCaption"))
        wedPhotoData.weddingPhoto = SLUtils.parseString(doc.properties.get("weddingPhoto"))

        DBDataSource.baseModelMapper(sdf, wedPhotoData, doc)
        return wedPhotoData
    }

    companion object {
        private var ourInstance: DBDataSourceWeddingPhotoData? = null

        fun getInstance(
            dbDataSource: DBDataSource,
            couchbaseManager: CouchbaseManager
        ): DBDataSourceWeddingPhotoData {
            if (ourInstance == null) {
                ourInstance = DBDataSourceWeddingPhotoData(dbDataSource, couchbaseManager)
            }
            return ourInstance!!
        }
    }
}
