/*
 * Reads contact-role documents from a Couchbase Lite database and maps each one into a ContactRole
 * model. A lazily created single instance uses one view, allContactRoleQuery, whose map emits
 * every DOC_TYPE_CONTACT_ROLE document for which couchbaseManager.markDeleted returns false, keyed
 * by its vendor value. The three list methods run that view's query over all keys, only the key
 * true, or only the key false. Each row's document goes through weddingContactRoleMapper, which
 * sets the role fields and then passes the model to DBDataSource.baseModelMapper. If a query
 * fails, the exception is printed and the rows mapped up to that point are returned.
 */
package com.galbetra.weddingplanner.data_source.db

import com.couchbase.lite.Document
import com.couchbase.lite.Query
import com.couchbase.lite.QueryEnumerator
import com.couchbase.lite.QueryRow
import com.couchbase.lite.View
import com.galbetra.weddingplanner.model.ContactRole
import com.galbetra.weddingplanner.utils.SLUtils
import java.text.SimpleDateFormat

class DBDataSourceContactRole private constructor(var dbDataSource: DBDataSource, var couchbaseManager: CouchbaseManager) {
    companion object {
        private var ourInstance: DBDataSourceContactRole? = null
        fun getInstance(dbDataSource: DBDataSource, couchbaseManager: CouchbaseManager): DBDataSourceContactRole
        {
            // Arguments from later calls are ignored once the instance exists.
            if(ourInstance == null) ourInstance = DBDataSourceContactRole(dbDataSource, couchbaseManager)
            return ourInstance!!
        }
    }

    private fun getAllContactRoleQuery(): Query {
        val view: View = couchbaseManager.getView("allContactRoleQuery")
        // The map is set only when the view has none yet; Couchbase Lite uses the version string
        // "1" to judge whether a stored index still fits the map, so a changed map body keeps the
        // old index until that string changes.
        if (view.map == null) {
            view.setMap({ document, emitter ->
                val docType: String = document["type"] as String
                if (docType == "DOC_TYPE_CONTACT_ROLE") {
                    if (!couchbaseManager.markDeleted(document)) {
                        // The raw vendor value is the key, so the true and false key ranges below
                        // match only documents that store vendor as a Boolean.
                        val key = document["vendor"]
                        emitter.emit(key, document)
                    }
                }
            }, "1")
        }

        // A new query is made on every call, so a key range set by one method stays out of the
        // next query.
        return view.createQuery()
    }

    fun getAllContactRoleItems():List<ContactRole> {
        val contactSelectRoleQuery: Query = getAllContactRoleQuery()

        val weddingContactRoleList: MutableList<ContactRole> = mutableListOf()
        try {
            val result: QueryEnumerator = contactSelectRoleQuery.run()
            // The formatter is made only when there are rows to map.
            if (result.count > 0) {
                val sdf: SimpleDateFormat = SLUtils.newDateStringConverter
                while (result.hasNext()) {
                    val row: QueryRow = result.next()
                    val doc: Document = row.document
                    val weddingContactRole = weddingContactRoleMapper(sdf, doc)
                    weddingContactRoleList.add(weddingContactRole)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return weddingContactRoleList
    }

    fun getAllVendorRoleItems():List<ContactRole> {
        val contactSelectRoleQuery: Query = getAllContactRoleQuery()
        // With start and end key both true, only rows whose key is true come back, which are the
        // vendor roles.
        contactSelectRoleQuery.setStartKey(true)
        contactSelectRoleQuery.setEndKey(true)

        val weddingContactRoleList: MutableList<ContactRole> = mutableListOf()
        try {
            val result: QueryEnumerator = contactSelectRoleQuery.run()
            if (result.count > 0) {
                val sdf: SimpleDateFormat = SLUtils.newDateStringConverter
                while (result.hasNext()) {
                    val row: QueryRow = result.next()
                    val doc: Document = row.document
                    val weddingContactRole = weddingContactRoleMapper(sdf, doc)
                    weddingContactRoleList.add(weddingContactRole)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return weddingContactRoleList
    }

    fun getAllOtherRoleItems():List<ContactRole> {
        val contactSelectRoleQuery: Query = getAllContactRoleQuery()
        // With start and end key both false, only rows whose key is false come back, which are the
        // non-vendor roles.
        contactSelectRoleQuery.setStartKey(false)
        contactSelectRoleQuery.setEndKey(false)

        val weddingContactRoleList: MutableList<ContactRole> = mutableListOf()
        try {
            val result: QueryEnumerator = contactSelectRoleQuery.run()
            if (result.count > 0) {
                val sdf: SimpleDateFormat = SLUtils.newDateStringConverter
                while (result.hasNext()) {
                    val row: QueryRow = result.next()
                    val doc: Document = row.document
                    val weddingContactRole = weddingContactRoleMapper(sdf, doc)
                    weddingContactRoleList.add(weddingContactRole)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return weddingContactRoleList
    }

    fun createNewContactRoleItem(): ContactRole
    {
        return ContactRole()
    }

    /**
     * Maps whatever document getDocumentForId returns for the id, using a new date formatter on
     * each call.
     */
    fun getContactRoleItemFromId(id: String): ContactRole? {
        val sdf = SLUtils.newDateStringConverter
        val doc = couchbaseManager.getDocumentForId(id)

        return weddingContactRoleMapper(sdf, doc)
    }

    private fun weddingContactRoleMapper(sdf: SimpleDateFormat, document: Document): ContactRole
    {
        val contactRole = createNewContactRoleItem()
        contactRole.roleName = SLUtils.parseString(document.properties["roleName"])
        contactRole.vendor = SLUtils.parseBoolean(document.properties["vendor"])
        // A null from parseNullableStringList leaves weddingCategories null; any other result is
        // copied into a mutable list.
        contactRole.weddingCategories = SLUtils.parseNullableStringList(document.properties["weddingCategories"])?.toMutableList()
        // Shared base fields are filled last, with the same formatter that the caller supplied.
        DBDataSource.baseModelMapper(sdf, contactRole, document)

        return contactRole
    }
}
