/*
 * Runs a contact-picking screen. It reads a category id and the ids of contacts already in use
 * from the launching intent. It builds vendor and non-vendor contact lists from the database, each
 * headed by a ContactButtons item. It also runs a search mode over those lists. Tapping a contact
 * tags it with the category, saves it and closes the screen with RESULT_OK. The list builders and
 * the click handler read activity.usedContacts and weddingCategoryID, which
 * notifyPresenterOfOnCreate stores.
 */
package com.galbetra.weddingplanner.presenter

import android.app.Activity
import android.view.View
import com.galbetra.weddingplanner.activities.ContactsPickerActivity
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.model.WeddingContact
import com.galbetra.weddingplanner.model2.ContactButtons
import com.galbetra.weddingplanner.model2.ContactDataInterface

class ContactsPickerPresenter(val activity:ContactsPickerActivity) {

    val dbDataSource: DBDataSource = DBDataSource.getInstance(activity.applicationContext)

    fun notifyPresenterOfOnCreate() {
        // If the extras are missing, the defaults are an empty string and an empty array. With
        // them no category is set and no contact is filtered out.
        val categoryId = activity.intent.getStringExtra("CATEGORY_ID")?:""
        val usedContacts = activity.intent.getStringArrayExtra("CONTACT_LIST")?: arrayOf<String>()
        activity.usedContacts = usedContacts
        activity.weddingCategoryID = categoryId
    }

    fun notifyPresenterOfVendorsOnResumeComplete() {
        processAndUpdateVendorList()
    }

    fun notifyPresenterOfOthersOnResumeComplete() {
        processAndUpdateOthersList()
    }

    private fun processAndUpdateVendorList(){
        val usedContacts = activity.usedContacts
        val list = mutableListOf<ContactDataInterface>()
        // The header item always sits at index 0, ahead of every contact. It takes the current tab
        // selection.
        list.add(ContactButtons(activity.vendorTabSelected))

        var contacts = dbDataSource.weddingContactListWithContactRoleObjects
        // A contact with a null role object is dropped, because null == true is false. Names equal
        // to "" are dropped, but whitespace-only names pass the filter. The sort then moves those
        // names after real ones, so for " " and "Ana", "Ana" comes first. Within each group, a
        // null roleName orders before any non-null one.
        contacts = contacts
            .filter { contact ->
                contact.contactRoleObject?.vendor == true
                        && contact.fullName != ""
                        && !usedContacts.contains(contact._id)
            }.toMutableList()
        // blank names go last, then ordered by role name
        contacts.sortWith(compareBy<WeddingContact> { if (it.fullName.isBlank()) 1 else 0 }
            .thenBy { it.contactRoleObject?.roleName })

        list.addAll(contacts)
        activity.updateVendorAdapterList(list)
    }

    private fun processAndUpdateOthersList(){
        val usedContacts = activity.usedContacts
        val list = mutableListOf<ContactDataInterface>()
        list.add(ContactButtons(activity.vendorTabSelected))

        var contacts = dbDataSource.weddingContactListWithContactRoleObjects
        // Here vendor == false also needs a non-null role object. "Bride" and "Groom" are excluded
        // only on an exact, case-sensitive match. Apart from that, filtering and sorting match the
        // vendor list.
        contacts = contacts
            .filter { contact ->
                contact.contactRoleObject?.vendor == false
                        && contact.fullName != ""
                        && contact.contactRoleObject?.roleName != "Bride"
                        && contact.contactRoleObject?.roleName != "Groom"
                        && !usedContacts.contains(contact._id)
            }.toMutableList()
        // blank names go last, then ordered by role name
        contacts.sortWith(compareBy<WeddingContact> { if (it.fullName.isBlank()) 1 else 0 }
            .thenBy { it.contactRoleObject?.roleName })

        list.addAll(contacts)
        activity.updateOthersAdapterList(list)
    }

    fun notifyPresenterOfContactItemClick(weddingContact: ContactDataInterface) {
        if (weddingContact is WeddingContact) {
            val weddingCategoryID = activity.weddingCategoryID
            // Nothing happens if the category id is empty. Nothing happens if the contact already
            // holds it either, so the screen stays open.
            if (weddingCategoryID.isNotEmpty()) {
                if (!weddingContact.weddingCategories.contains(weddingCategoryID)) {
                    weddingContact.weddingCategories.add(weddingCategoryID)
                    dbDataSource.saveModel(weddingContact)
                    // The result is set before finish() so that RESULT_OK goes back to the caller.
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
            }
        }
    }

    fun notifyPresenterOfDoneButtonPressed() {
        activity.finish()
    }

    fun notifyPresenterOfIMEDoneClickForSearchEditText(searchQuery: String) {
        activity.updateSavedSearchQuery(searchQuery)
        processAndDisplaySearchListFromQuery(searchQuery)
    }

    private fun processAndDisplaySearchListFromQuery(query: String) {
        val searchableList = activity.getSearchableList()
        val list = mutableListOf<ContactDataInterface>()
        // Only WeddingContact items can match, so any header items drop out. Matching is a
        // case-insensitive substring test on the name or the role name. An empty query matches
        // every contact, since contains("") is true.
        searchableList?.forEach {
            if (it is WeddingContact) {
                if (it.fullName.contains(query, true)
                    || it.contactRoleObject?.roleName?.contains(query, true) == true) {
                    list.add(it)
                }
            }
        }
        // Results are ordered by role name, and contacts with no role name come first.
        list.sortBy { if (it is WeddingContact) it.contactRoleObject?.roleName else "" }

        activity.updateSearchAdapterDisplayedListWithResults(list)
    }

    fun notifyPresenterOfCancelButtonClick() {
        activity.showMenuIconsForSearchActivity()
        activity.setContactViewPagerVisibility(View.VISIBLE)
        activity.setSearchRecyclerVisibility(View.GONE)
        activity.notifyViewSetSearchVisiblity(View.GONE)
        activity.notifyViewSetSearchDividerVisibility(View.GONE)
        activity.notifyViewDismissKeyboard()
        // This reverses notifyViewModelOfSearchButtonClick: the pager comes back, the search views
        // are hidden and the keyboard is dismissed.
        activity.clearSearchRecyclerView()
    }

    fun notifyViewModelOfSearchButtonClick() {
        activity.hideMenuIconsForSearchActivity()
        activity.setContactViewPagerVisibility(View.GONE)
        activity.setSearchRecyclerVisibility(View.VISIBLE)
        activity.notifyViewSetSearchVisiblity(View.VISIBLE)
        activity.notifyViewSetSearchDividerVisibility(View.VISIBLE)
        activity.notifyViewShowKeyboard()
        // The searchable list is rebuilt from the current tab lists each time search opens.
        setupSearchRecycler()
    }

    private fun setupSearchRecycler() {
        val othersList = activity.getOthersList()
        val vendorList = activity.getVendorList()
        val searchableList:MutableList<ContactDataInterface> = mutableListOf()
        // Others entries are added before vendor entries, and a null list is skipped. The
        // displayed list starts empty, so no results show until a query is submitted.
        othersList?.let {
            searchableList.addAll(it)
        }
        vendorList?.let {
            searchableList.addAll(it)
        }

        val searchableDisplayList:MutableList<ContactDataInterface> = mutableListOf()

        activity.updateSearchAdapterSearchableList(searchableList)
        activity.updateSearchAdapterDisplayedList(searchableDisplayList)
    }

    fun notifyViewModelOfVendorsButtonClick() {
        // The flag is set before the switch. Any later list rebuild then gives its header the new
        // selection. Position 0 is the vendor page and position 1 is the others page.
        activity.vendorTabSelected = true
        activity.changeFragmentPosition(0)
        activity.updateButtonSelectionForVendors()
    }

    fun notifyViewModelOfOthersButtonClick() {
        activity.vendorTabSelected = false
        activity.changeFragmentPosition(1)
        activity.updateButtonSelectionForOthers()
    }
}
