/*
 * Reads wedding to-do documents from Couchbase Lite and maps them to WeddingTodo models with their
 * dates, texts, category and reminder settings. Its view keys each to-do for which markDeleted is
 * false by dueDate, so every listing comes back in the view's key order of due dates.
 * allWeddingTodoItems returns all of them, and weddingTodoItemsWithFilter keeps only those whose
 * category text contains a given name. getWeddingTodoItemFromId maps a single document, and all
 * three paths go through weddingTodoMapper.
 */
package com.galbetra.weddingplanner.data_source.db

import com.couchbase.lite.Document
import com.couchbase.lite.Mapper
import com.couchbase.lite.Query
import com.galbetra.weddingplanner.model.WeddingCategory
import com.galbetra.weddingplanner.model.WeddingTodo
import com.galbetra.weddingplanner.utils.SLUtils
import java.text.SimpleDateFormat

internal class DBDataSourceWeddingTodo private constructor(
    var dbDataSource: DBDataSource,
    var couchbaseManager: CouchbaseManager
) {

    private val allWeddingTodoQuery: Query
        get() {


            val view = couchbaseManager.getView("allWeddingTodoQuery")
            if (view.map == null) {
                val mapper = Mapper { document, emitter ->
                    if ("DOC_TYPE_WEDDING_TODO" == document["type"] as String) {

                        // Keying on dueDate makes the query return rows sorted by the stored
                        // dueDate value rather than by document id.
                        if (couchbaseManager.markDeleted(document) == false) emitter.emit(document["dueDate"], document)
                    }
                }
                view.setMap(mapper, "1")
            }

            return view.createQuery()
        }

    val allWeddingTodoItems: List<WeddingTodo>
        get() {
            val query = allWeddingTodoQuery
            val weddingTodoList = ArrayList<WeddingTodo>()

            try {
                val rowsEnum = query.run()
                if (rowsEnum.count > 0) {
                    val sdf = SLUtils.newDateStringConverter
                    while (rowsEnum.hasNext()) {
                        val row = rowsEnum.next()
                        weddingTodoList.add(weddingTodoMapper(sdf, row.document))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return weddingTodoList
        }

    /**
     * Delegates with the category's categoryName, so matching follows the rules of the string
     * overload.
     */
    fun weddingTodoItemsWithFilter(category: WeddingCategory): List<WeddingTodo> {
        return weddingTodoItemsWithFilter(
            category.categoryName
        )
    }

    fun weddingTodoItemsWithFilter(category: String): List<WeddingTodo> {
        val query = allWeddingTodoQuery
        val weddingTodoList = ArrayList<WeddingTodo>()

        try {
            // The whole view is read and then filtered in memory, because its key is dueDate and
            // cannot select by category.
            val rowsEnum = query.run()
            if (rowsEnum.count > 0) {
                val sdf = SLUtils.newDateStringConverter
                while (rowsEnum.hasNext()) {
                    val row = rowsEnum.next()
                    val item = weddingTodoMapper(sdf, row.document)
                    // This is a case-sensitive substring test. A filter of "Venue" also keeps a
                    // category of "Venue Decor", and an empty filter keeps every item.
                    if (item.weddingCategory.contains(category)) {
                        weddingTodoList.add(item)
                    }
                }
            }
        } catch (e: Exception) {
            // Errors are printed, not thrown, and items matched before the failure are still
            // returned.
            e.printStackTrace()
        }

        return weddingTodoList
    }

    fun createNewWeddingTodoItem(): WeddingTodo {
        return WeddingTodo()
    }

    fun getWeddingTodoItemFromId(id: String): WeddingTodo {
        val sdf = SLUtils.newDateStringConverter
        val doc = couchbaseManager.getDocumentForId(id)
        return weddingTodoMapper(sdf, doc)
    }

    fun weddingTodoMapper(sdf: SimpleDateFormat, doc: Document): WeddingTodo {
        val wedTodo = createNewWeddingTodoItem()

        // completedDate goes through the WithNull date helper and defaultToDoID through the
        // nullable string helper, while the other dates and texts use the plain helpers.
        wedTodo.completedDate = SLUtils.convertFromDateStringWithNull(sdf,doc.properties.get("completedDate")?.toString())
        wedTodo.dueDate = SLUtils.convertFromDateString(sdf,doc.properties.get("dueDate")?.toString())
        wedTodo.reminderGMT = SLUtils.convertFromDateString(sdf,doc.properties.get("reminderGMT")?.toString())
        wedTodo.toDoName = SLUtils.parseString(doc.properties.get("toDoName"))
        wedTodo.toDoNotes = SLUtils.parseString(doc.properties.get("toDoNotes"))
        wedTodo.toDoLinkURL = SLUtils.parseString(doc.properties.get("toDoLinkURL"))
        wedTodo.toDoLinkTitle = SLUtils.parseString(doc.properties.get("toDoLinkTitle"))
        wedTodo.toDoDescription = SLUtils.parseString(doc.properties.get("toDoDescription"))
        wedTodo.weddingCategory = SLUtils.parseString(doc.properties.get("weddingCategory"))
        wedTodo.defaultToDoID = SLUtils.parseNullableString(doc.properties.get("defaultToDoID"))
        wedTodo.reminderType = SLUtils.parseNumber(doc.properties.get("reminderType"))
        wedTodo.reminderValue = SLUtils.parseNumber(doc.properties.get("reminderValue"))

        // Base fields are filled last, from the same document and formatter.
        DBDataSource.baseModelMapper(sdf, wedTodo, doc)
        return wedTodo
    }

    companion object {
        private var ourInstance: DBDataSourceWeddingTodo? = null

        fun getInstance(
            dbDataSource: DBDataSource,
            couchbaseManager: CouchbaseManager
        ): DBDataSourceWeddingTodo {
            // The instance is created once, and arguments given on later calls are ignored.
            if (ourInstance == null) {
                ourInstance = DBDataSourceWeddingTodo(dbDataSource, couchbaseManager)
            }
            return ourInstance!!
        }
    }
}
