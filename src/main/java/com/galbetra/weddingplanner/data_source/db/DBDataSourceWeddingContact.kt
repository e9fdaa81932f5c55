/*
 * Loads wedding contact documents from the Couchbase Lite database and maps them to WeddingContact
 * objects, and can attach each contact's role object. One shared instance, obtained through
 * getInstance, owns a view of contact documents keyed by _id, leaving out those that
 * couchbaseManager.markDeleted flags. Every list method and the count run a fresh query on that
 * view, while getWeddingContactItemFromId reads one document directly. All paths convert documents
 * through weddingContactMapper, and role objects are fetched from dbDataSource using the
 * contactRole id stored on each contact.
 */
package com.galbetra.weddingplanner.data_source.db

import com.couchbase.lite.Document
import com.couchbase.lite.Mapper
import com.couchbase.lite.Query
import com.galbetra.weddingplanner.model.WeddingContact
import com.galbetra.weddingplanner.utils.SLUtils
import java.text.SimpleDateFormat

class DBDataSourceWeddingContact private constructor(var dbDataSource: DBDataSource, var couchbaseManager: CouchbaseManager) {

    companion object {

        private var ourInstance: DBDataSourceWeddingContact? = null

        /**
         * Creates the single instance on the first call; later calls return that instance and
         * ignore the arguments they pass.
         */
        fun getInstance(dbDataSource: DBDataSource, couchbaseManager: CouchbaseManager): DBDataSourceWeddingContact {
            if (ourInstance == null) {
                ourInstance = DBDataSourceWeddingContact(dbDataSource, couchbaseManager)
            }


            return ourInstance!!
        }

    }

    /**
     * Sets the map function the first time the view has none. The version "2" must change whenever
     * the map logic changes, so that Couchbase Lite rebuilds the stored index.
     */
    private fun getAllWeddingContactQuery(): Query {
        val view = couchbaseManager.getView("allWeddingContactQuery")
        if (view.getMap() == null) {
            view.setMap(Mapper({ map, emitter ->
                if ("DOC_TYPE_WEDDING_CONTACT" == map["type"] as String) {
                    if (!couchbaseManager.markDeleted(map)) {
                        // Keying by _id returns rows in document-id order, not by name.
                        emitter.emit(map["_id"], map)
                    }
                }

            }), "2")
        }
        return view.createQuery()
    }

    fun getAllWeddingContactItems(): List<WeddingContact> {
        val query = getAllWeddingContactQuery()
        val returnList = ArrayList<WeddingContact>()
        try {

            val rows = query.run()
            if (rows.count > 0) {
                val sdf = SLUtils.newDateStringConverter
                while (rows.hasNext()) {
                    val document = rows.next().document
                    val weddingContact = weddingContactMapper(sdf, document)
                    returnList.add(weddingContact)
                }
            }

        } catch (e: Exception) {
            // Errors are only logged, and the method returns whatever contacts were mapped before
            // the failure.
            e.printStackTrace()
        }

        return returnList
    }


    fun createNewWeddingContactItem(): WeddingContact {
        return WeddingContact()
    }


    fun getAllWeddingContactItemsWithContactRoleObjects(): List<WeddingContact> {
        val query = getAllWeddingContactQuery()
        val returnList = ArrayList<WeddingContact>()
        try {

            val rows = query.run()
            if (rows.count > 0) {
                val sdf = SLUtils.newDateStringConverter
                while (rows.hasNext()) {
                    val document = rows.next().document
                    val weddingContact = weddingContactMapper(sdf, document)
                    // Makes one dbDataSource.getContactRoleFromId call per contact, with the role
                    // id read from the document.
                    weddingContact.contactRoleObject = dbDataSource.getContactRoleFromId(weddingContact.contactRole)
                    returnList.add(weddingContact)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return returnList
    }


    fun getWeddingContactRoleByCategory(category: String): List<WeddingContact> {

        val query = getAllWeddingContactQuery()
        val returnList = ArrayList<WeddingContact>()
        try {

            val rows = query.run()
            if (rows.count > 0) {
                val sdf = SLUtils.newDateStringConverter
                while (rows.hasNext()) {
                    val document = rows.next().document
                    val weddingContact = weddingContactMapper(sdf, document)
                    // A contact matches only if its weddingCategories list holds this exact
                    // string. Contacts that don't match are skipped without a role lookup.
                    if (weddingContact.weddingCategories.contains(category)) {
                        returnList.add(weddingContact)
                        weddingContact.contactRoleObject = dbDataSource.getContactRoleFromId(weddingContact.contactRole)
                    }
                }
                // Contacts without a role object come after those with one.
                returnList.sortWith(Comparator { contact1, contact2 ->
                    if (contact1.contactRoleObject != null && contact2.contactRoleObject != null) {
                        // Two contacts that both have roles are ordered by roleName, for example
                        // "Baker" before "Florist".
                        return@Comparator contact1.contactRoleObject!!.roleName.compareTo(contact2.contactRoleObject!!.roleName)
                    }
                    // Otherwise the null flags are compared. Because false sorts before true,
                    // (false).compareTo(true) is -1 and the contact with a role comes first. Two
                    // contacts without roles compare as 0, and because sortWith is stable they
                    // keep their query order.
                    return@Comparator (contact1.contactRoleObject == null).compareTo(contact2.contactRoleObject == null)
                })
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return returnList
    }


    fun getWeddingContactCount(): Int {
        var count = 0
        val query = getAllWeddingContactQuery()
        try {
            val rows = query.run()
            if (rows.count > 0) {
                // Holds the number of matching rows, and stays 0 if the query throws.
                count = rows.count
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return count
    }

    fun getWeddingContactItemFromId(id: String): WeddingContact {
        val sdf = SLUtils.newDateStringConverter
        val document = couchbaseManager.getDocumentForId(id)
        return weddingContactMapper(sdf, document)
    }


    private fun weddingContactMapper(sdf: SimpleDateFormat, row: Document): WeddingContact {
        val weddingContact = createNewWeddingContactItem()
        weddingContact.address = SLUtils.parseString(row.properties["address"])
        weddingContact.contactRole = SLUtils.parseString(row.properties["contactRole"])
        weddingContact.email = SLUtils.parseString(row.properties["email"])
        weddingContact.fullName = SLUtils.parseString(row.properties["fullName"])
        weddingContact.phone = SLUtils.parseString(row.properties["phone"])
        // Copied into a mutable list so that callers can add or remove categories on the contact.
        weddingContact.weddingCategories = SLUtils.parseStringList(row.properties["weddingCategories"]).toMutableList()
        weddingContact.peopleType = SLUtils.parseNumber(row.properties["peopleType"])
        // The shared base fields come last, filled by DBDataSource.baseModelMapper with the same
        // converter.
        DBDataSource.baseModelMapper(sdf, weddingContact, row)
        return weddingContact
    }

}
