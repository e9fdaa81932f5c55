/*
 * Reads wedding photo documents from the Couchbase Lite database and turns them into WeddingPhoto
 * models. A view, registered the first time it is needed, indexes each photo-type document under
 * its photoID. allWeddingPhotoItems runs that view and maps each row through weddingPhotoMapper,
 * and lookups by id use the same mapper. getInstance hands out one shared instance.
 */
package com.galbetra.weddingplanner.data_source.db

import com.couchbase.lite.Document
import com.couchbase.lite.Mapper
import com.couchbase.lite.Query
import com.galbetra.weddingplanner.model.WeddingPhoto
import com.galbetra.weddingplanner.utils.SLUtils
import java.text.SimpleDateFormat

internal class DBDataSourceWeddingPhoto private constructor(
    internal var dbDataSource: DBDataSource,
    internal var couchbaseManager: CouchbaseManager
) {

    private val allWeddingPhotoQuery: Query
        get() {
            // The map function is set only when this view has none yet in the running process. The
            // version string passed with it must change whenever the emit logic changes, so that
            // the stored index is rebuilt.
            val view = couchbaseManager.getView("allWeddingPhotoQuery")
            if (view.map == null) {
                val mapper = Mapper { document, emitter ->
                    if ("DOC_TYPE_WEDDING_PHOTO" == document["type"] as String) {
                        // Documents for which markDeleted returns true are left out of the index.
                        if (couchbaseManager.markDeleted(document) == false) emitter.emit(document["photoID"], document)
                    }
                }
                view.setMap(mapper, "1")
            }
            return view.createQuery()
        }

    val allWeddingPhotoItems: List<WeddingPhoto>
        get() {
            val query = allWeddingPhotoQuery
            val weddingPhotoList = ArrayList<WeddingPhoto>()

            try {
                val rowsEnum = query.run()
                if (rowsEnum.count > 0) {
                    // One formatter is created per run and reused for the dates of every row.
                    val sdf = SLUtils.newDateStringConverter
                    while (rowsEnum.hasNext()) {
                        val row = rowsEnum.next()
                        weddingPhotoList.add(weddingPhotoMapper(sdf, row.document))
                    }
                }
            } catch (e: Exception) {
                // A failing query or mapping is only printed, and rows mapped before the failure
                // stay in the returned list.
                e.printStackTrace()
            }

            return weddingPhotoList
        }

    fun createNewWeddingPhotoItem(): WeddingPhoto {
        return WeddingPhoto()
    }

    fun getWeddingPhotoItemFromId(sdf: SimpleDateFormat, id: String): WeddingPhoto {
        val doc = couchbaseManager.getDocumentForId(id)
        return weddingPhotoMapper(sdf, doc)
    }

    fun weddingPhotoMapper(sdf: SimpleDateFormat, doc: Document): WeddingPhoto {
        val wedPhoto = createNewWeddingPhotoItem()
        wedPhoto.photoID = SLUtils.parseString(doc.properties.get("photoID")?.toString())
        wedPhoto.binaryData = SLUtils.parseString(doc.properties.get("binaryData"))
        wedPhoto.thumbnailPath = SLUtils.parseString(doc.properties.get("thumbnailPath"))
        wedPhoto.fullThumbnailPath = SLUtils.parseString(doc.properties.get("fullThumbnailPath"))

        DBDataSource.baseModelMapper(sdf, wedPhoto, doc)
        return wedPhoto
    }

    companion object {
        private var ourInstance: DBDataSourceWeddingPhoto? = null

        fun getInstance(
            dbDataSource: DBDataSource,
            couchbaseManager: CouchbaseManager
        ): DBDataSourceWeddingPhoto {
            // Only the first call's arguments are used; later calls return the existing instance
            // unchanged.
            if (ourInstance == null) {
                ourInstance = DBDataSourceWeddingPhoto(dbDataSource, couchbaseManager)
            }
            return ourInstance!!
        }
    }
}
