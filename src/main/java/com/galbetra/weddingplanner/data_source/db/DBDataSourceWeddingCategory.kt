/*
 * Reads wedding category documents from the Couchbase Lite database and turns them into
 * WeddingCategory objects. One shared instance, made through getInstance, registers a view that
 * indexes category documents by categoryName, leaving out those that couchbaseManager.markDeleted
 * flags. The list and map getters each run a fresh query on that view and pass every returned
 * document through weddingCategoryMapper. The ID lookups skip the view, load one document directly
 * and then use the same mapper.
 */
package com.galbetra.weddingplanner.data_source.db

import com.couchbase.lite.Document
import com.couchbase.lite.Mapper
import com.couchbase.lite.Query
import com.galbetra.weddingplanner.model.WeddingCategory
import com.galbetra.weddingplanner.utils.SLUtils
import java.text.SimpleDateFormat

class DBDataSourceWeddingCategory private constructor(var dbDataSource: DBDataSource, var couchbaseManager: CouchbaseManager) {

    companion object {

        var ourInstance: DBDataSourceWeddingCategory? = null

        /**
         * Creates the single instance on the first call; later calls return that instance and
         * ignore the arguments they pass.
         */
        fun getInstance(dbDataSource: DBDataSource, couchbaseManager: CouchbaseManager): DBDataSourceWeddingCategory {
            if (ourInstance == null) {
                ourInstance = DBDataSourceWeddingCategory(dbDataSource, couchbaseManager)
            }


            return ourInstance!!
        }

    }

    /**
     * Each read sets the map function only if the view has none yet, then returns a new query. The
     * version string "1" tells Couchbase Lite when to rebuild the stored index, so it must change
     * whenever the map logic changes.
     */
    private val allWeddingCategoryListQuery: Query
        get() {
            val view = couchbaseManager.getView("allWeddingCategoryListQuery")
            if (view.getMap() == null) {
                view.setMap(Mapper({ map, emitter ->
                    if ("DOC_TYPE_WEDDING_CATEGORY" == map["type"] as String) {
                        if (!couchbaseManager.markDeleted(map)) {
                            // Emitting categoryName as the key makes the query return rows sorted
                            // by category name, and allWeddingCategoryItems keeps that order.
                            emitter.emit(map["categoryName"], map)
                        }
                    }

                }), "1")
            }
            return view.createQuery()
        }

    val allWeddingCategoryItems: List<WeddingCategory>
        get() {
            val query = allWeddingCategoryListQuery
            val returnList = ArrayList<WeddingCategory>()
            try {

                val rows = query.run()
                if (rows.count > 0) {
                    // One date converter is built per query run and shared by all rows, and only
                    // when there is at least one row.
                    val sdf = SLUtils.newDateStringConverter
                    while (rows.hasNext()) {
                        val document = rows.next().document
                        val weddingCategory = weddingCategoryMapper(sdf, document)
                        returnList.add(weddingCategory)
                    }
                }

            } catch (e: Exception) {
                // A failing query is only logged, so the caller gets the categories mapped before
                // the failure, or an empty list.
                e.printStackTrace()
            }

            return returnList
        }

    val allWeddingCategoryItemsNameHashMap: Map<String, WeddingCategory>
        get() {
            val query = allWeddingCategoryListQuery
            val returnList = HashMap<String, WeddingCategory>()
            try {

                val rows = query.run()
                if (rows.count > 0) {
                    val sdf = SLUtils.newDateStringConverter
                    while (rows.hasNext()) {
                        val document = rows.next().document
                        val weddingCategory = weddingCategoryMapper(sdf, document)
                        // Categories that share a name collapse into one entry, and the row read
                        // last wins.
                        returnList[weddingCategory.categoryName] = weddingCategory
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return returnList
        }

    val allWeddingCategoryItemsIDHashMap: Map<String, WeddingCategory>
        get() {
            val query = allWeddingCategoryListQuery
            val returnList = HashMap<String, WeddingCategory>()
            try {

                val rows = query.run()
                if (rows.count > 0) {
                    val sdf = SLUtils.newDateStringConverter
                    while (rows.hasNext()) {
                        val document = rows.next().document
                        val weddingCategory = weddingCategoryMapper(sdf, document)
                        returnList[weddingCategory._id] = weddingCategory
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return returnList
        }


    fun createNewWeddingCategoryItem(): WeddingCategory {
        return WeddingCategory()
    }

    /**
     * This overload takes the caller's converter, so a batch of lookups can share one; the other
     * overload builds a new one on every call.
     */
    fun getWeddingCategoryItemFromId(sdf: SimpleDateFormat, id: String): WeddingCategory {
        val document = couchbaseManager.getDocumentForId(id)
        return weddingCategoryMapper(sdf, document)
    }

    fun getWeddingCategoryItemFromId(id: String): WeddingCategory {
        val sdf = SLUtils.newDateStringConverter
        val document = couchbaseManager.getDocumentForId(id)
        return weddingCategoryMapper(sdf, document)
    }


    fun weddingCategoryMapper(sdf: SimpleDateFormat, document: Document): WeddingCategory {
        val weddingCategory = createNewWeddingCategoryItem()
        weddingCategory.categoryName = SLUtils.parseString(document.properties["categoryName"])
        // Only categoryName is set here. The remaining fields come from the shared
        // DBDataSource.baseModelMapper, which uses the same converter.
        DBDataSource.baseModelMapper(sdf, weddingCategory, document)
        return weddingCategory
    }

}
