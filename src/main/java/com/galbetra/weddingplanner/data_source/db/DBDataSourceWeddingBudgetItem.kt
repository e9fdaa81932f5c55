/*
 * Loads budget-item documents from Couchbase Lite and turns them into WeddingBudgetItem models. A
 * lazily created single instance builds the allWeddingBudgetQuery view, which emits every
 * DOC_TYPE_WEDDING_BUDGET_ITEM document for which couchbaseManager.markDeleted returns false,
 * keyed by itemName, so query rows come back sorted by item name. getAllWeddingBudgetItems runs
 * that query and maps each row, while getWeddingBudgetItemFromId maps one document by id with a
 * formatter the caller supplies.
 */
package com.galbetra.weddingplanner.data_source.db

import com.couchbase.lite.Document
import com.couchbase.lite.Query
import com.couchbase.lite.View
import com.galbetra.weddingplanner.model.WeddingBudgetItem
import com.galbetra.weddingplanner.utils.SLUtils
import java.text.SimpleDateFormat

class DBDataSourceWeddingBudgetItem private constructor(var dbDataSource: DBDataSource, var couchbaseManager: CouchbaseManager) {
    companion object {
        var ourInstance: DBDataSourceWeddingBudgetItem? = null
        fun getInstance(dbDataSource: DBDataSource, couchbaseManager: CouchbaseManager): DBDataSourceWeddingBudgetItem
            {
                // Later calls return the existing instance and ignore their arguments.
                if (ourInstance == null) ourInstance = DBDataSourceWeddingBudgetItem(dbDataSource, couchbaseManager)
                return ourInstance!!
            }
    }

    fun getAllWeddingBudgetListQuery():Query{
        val view: View = couchbaseManager.getView("allWeddingBudgetQuery")
        // The map is set only once per view; the version string "1" has to change whenever the map
        // body changes, or Couchbase Lite keeps the old index.
        if (view.map == null) {
            view.setMap({ document, emitter ->
                val docType: String = document["type"] as String
                if (docType == "DOC_TYPE_WEDDING_BUDGET_ITEM") {
                    if (!couchbaseManager.markDeleted(document)) {
                        // Sorting and any key range on this query apply to itemName.
                        val key = document["itemName"]
                        emitter.emit(key, document)
                    }
                }
            }, "1")
        }

        return view.createQuery()
    }

    fun getAllWeddingBudgetItems(): MutableList<WeddingBudgetItem>{
        val weddingBudgetListQuery = getAllWeddingBudgetListQuery()

        val weddingBudgetItemMutableList = mutableListOf<WeddingBudgetItem>()
        try {
            val result = weddingBudgetListQuery.run()
            if (result.count > 0) {
                // The formatter is made only when there are rows, and every row in this run shares
                // it.
                val sdf = SLUtils.newDateStringConverter
                while (result.hasNext()) {
                    val row = result.next()
                    val doc = row.document
                    val weddingBudgetItem = weddingBudgetItemMapper(sdf, doc)
                    weddingBudgetItemMutableList.add(weddingBudgetItem)
                }
            }
        }
        catch (e: Exception) {
            // On failure the exception is printed and the items mapped before it are returned.
            e.printStackTrace()
        }
        return weddingBudgetItemMutableList
    }

    fun createNewWeddingBudgetItem(): WeddingBudgetItem
    {
        return WeddingBudgetItem()
    }

    fun getWeddingBudgetItemFromId(sdf: SimpleDateFormat, id: String): WeddingBudgetItem {
        val doc = couchbaseManager.getDocumentForId(id)
        return weddingBudgetItemMapper(sdf, doc)
    }

    fun weddingBudgetItemMapper(sdf: SimpleDateFormat, document: Document): WeddingBudgetItem
    {
        val weddingBudgetItem = createNewWeddingBudgetItem()
        weddingBudgetItem.itemNotes = SLUtils.parseString(document.properties["itemNotes"])

        weddingBudgetItem.itemName = SLUtils.parseString(document.properties["itemName"])
        weddingBudgetItem.budgetPercentage = SLUtils.parseNumber(document.properties["budgetPercentage"])
        weddingBudgetItem.budgetAmount = SLUtils.parseNumber(document.properties["budgetAmount"])
        // Base model fields are filled after the budget-specific ones, by the shared DBDataSource
        // mapper.
        DBDataSource.baseModelMapper(sdf, weddingBudgetItem, document)

        return weddingBudgetItem
    }
}
