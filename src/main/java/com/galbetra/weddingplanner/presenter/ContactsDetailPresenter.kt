/*
 * Drives the screen for adding, editing and deleting one wedding contact, sitting between the
 * detail activity and the database. On each main-fragment resume it fills the name, role, phone,
 * address, email and category fields from the contact carried in the intent. Done validates those
 * fields, copies them into that same contact, saves the role and then the contact, and finishes
 * with RESULT_OK. Role and category choices happen in sub-fragments: on their resume it builds
 * checked lists from the database and the current main-fragment values. When a choice is made or
 * back is pressed, it writes text and tag back into the main fragment, closes the sub-fragment and
 * restores the main header. Shared state lives in the activity, notably the pending
 * customContactRole and the main fragment's role and category values, which act as the working
 * copy until Done.
 */
package com.galbetra.weddingplanner.presenter

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.cardview.widget.CardView
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.ContactsDetailActivity
import com.galbetra.weddingplanner.adapters.ContactsDetailRoleRecyclerAdapter
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.fragments.ContactDetailMainFragment
import com.galbetra.weddingplanner.generateAndStartDialogAnimation
import com.galbetra.weddingplanner.model.ContactRole
import com.galbetra.weddingplanner.model.WeddingCategory
import com.galbetra.weddingplanner.model.WeddingContact
import com.galbetra.weddingplanner.utils.ExtendedEditText
import java.util.regex.Matcher
import java.util.regex.Pattern

class ContactsDetailPresenter(private val contactsDetailActivity: ContactsDetailActivity) {

    /**
     * The data source is obtained from the application context rather than from the activity
     * itself.
     */
    val dbDataSource: DBDataSource = DBDataSource.getInstance(contactsDetailActivity.applicationContext)
    var bottomSheetArray = arrayOf(contactsDetailActivity.getString(R.string.contacts_delete))

    /**
     * Checks run in a fixed order (name, then role, then email) and only the first failure shows
     * its dialog. Nothing is saved unless all three pass.
     */
    fun notifyPresenterOfDoneButtonClick() {
        val name: String? = contactsDetailActivity.getTextFromNameEditTextInMainFragment()
        val role: ContactRole? = contactsDetailActivity.getContactRoleFromRoleEditTextInMainFragment()
        // A missing role object becomes an empty name, so "no role chosen" is caught by the same
        // empty check as a blank role name.
        val roleName: String = role?.roleName ?: ""
        val email: String? = contactsDetailActivity.getTextFromEmailEditTextInMainFragment()

        if (name == "") {
            contactsDetailActivity.showMissingNameDialog()
        } else if (roleName == "") {
            contactsDetailActivity.showMissingRoleDialog()
        } else if (email != "" && !isValidEmailAddress(email)) {
            contactsDetailActivity.showInvalidEmailDialog()
        } else {
            gatherDataAndSaveContact(contactsDetailActivity.getContactFromIntent())
            // RESULT_OK tells the caller the contact changed.
            contactsDetailActivity.setResult(Activity.RESULT_OK)
            contactsDetailActivity.finishActivity()
        }
    }

    private fun isValidEmailAddress(email: String?): Boolean {
        var returnValue = false
        val pattern: Pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE)
        val matcher: Matcher = pattern.matcher(email!!)
        if (matcher.matches()) {
            returnValue = true
        }
        return returnValue
    }

    /**
     * Does nothing when the intent carries no contact. The role is saved before the contact, and
     * whatever saveModel returns for it replaces the role id that getDataFromUIForContact stored.
     * This lets a role created on this screen be stored together with the contact; with no role
     * object, the contact's role becomes empty.
     */
    private fun gatherDataAndSaveContact(contactToEdit: WeddingContact?) {
        contactToEdit?.let {
            val compiledWeddingContact: WeddingContact = getDataFromUIForContact(it)
            compiledWeddingContact.contactRole = if (compiledWeddingContact.contactRoleObject != null) {
                dbDataSource.saveModel(compiledWeddingContact.contactRoleObject!!)
            } else {
                ""
            }
            dbDataSource.saveModel(compiledWeddingContact)
        }
    }

    fun notifyPresenterOfCancelButtonClick() {
        contactsDetailActivity.finishActivity()
    }

    /**
     * Mutates and returns the very object passed in. contactRoleObject is kept alongside the id so
     * gatherDataAndSaveContact can save the role itself.
     */
    private fun getDataFromUIForContact(contact: WeddingContact): WeddingContact {
        contact.fullName = contactsDetailActivity.getTextFromNameEditTextInMainFragment()
        val role: ContactRole? = contactsDetailActivity.getContactRoleFromRoleEditTextInMainFragment()
        val roleId: String = role?._id ?: ""
        contact.contactRole = roleId
        contact.contactRoleObject = role
        contact.phone = contactsDetailActivity.getTextFromPhoneEditTextInMainFragment()
        contact.address = contactsDetailActivity.getTextFromAddressEditTextInMainFragment()
        contact.email = contactsDetailActivity.getTextFromEmailEditTextInMainFragment()
        contact.weddingCategories = contactsDetailActivity.getCategoryIdListFromCategoriesEditTextInMainFragment()
        return contact
    }

    fun notifyPresenterOfMainFragmentOnResume() {
        populateContactDetailViews()
    }

    /**
     * Reads everything from the intent contact, so any values already in the main fragment are
     * replaced on each call.
     */
    private fun populateContactDetailViews() {
        val contactFromIntent: WeddingContact? = contactsDetailActivity.getContactFromIntent()
        contactFromIntent?.let { contact ->
            contactsDetailActivity.setTextAndTagForNameEditTextInMainFragment(contact.fullName)
            // An empty role id skips the database lookup and shows no role.
            val role: ContactRole? = if (contact.contactRole != "") {
                dbDataSource.getContactRoleFromId(contact.contactRole)
            } else null
            contactsDetailActivity.setTextAndTagForRoleTextViewInMainFragment(role)
            contactsDetailActivity.setTextAndTagForPhoneEditTextInMainFragment(contact.phone)
            contactsDetailActivity.setTextAndTagForAddressEditTextInMainFragment(contact.address)
            contactsDetailActivity.setTextAndTagForEmailEditTextInMainFragment(contact.email)

            // Builds the display text by following the contact's id order, taking the first
            // category with a matching id and skipping ids with no match. With ids [a, c] naming
            // "Music" and "Venue", the builder reaches "Music, Venue, " before the trim.
            val categories: List<WeddingCategory> = dbDataSource.getWeddingCategoryList()
            val stringBuilder = StringBuilder()
            contact.weddingCategories.forEach { id ->
                for (category: WeddingCategory in categories) {
                    if (category._id == id) {
                        stringBuilder.append(category.categoryName)
                        stringBuilder.append(", ")
                        break
                    }
                }
            }
            // Removes the final two-character ", " separator; with no matches the text stays
            // empty.
            if (stringBuilder.isNotEmpty()) {
                stringBuilder.delete(stringBuilder.length - 2, stringBuilder.length)
            }
            val categoriesText: String = stringBuilder.toString()
            // The id list is passed with the joined names, so the field carries the selection as
            // ids and not just its display text.
            contactsDetailActivity.setTextAndTagForCategoriesEditTextInMainFragment(categoriesText, contact.weddingCategories)
            // Only a contact whose id is empty loses the delete button.
            if (contact._id == "") {
                contactsDetailActivity.hideDeleteButtonInMainFragment()
            }
        }
    }

    fun notifyPresenterOfDeleteButtonClick() {
        contactsDetailActivity.showDeleteBottomSheet()
    }

    /**
     * Focuses the name field and opens the keyboard for it. It does nothing while the main
     * fragment is absent and requires that fragment's view to exist.
     */
    fun notifyPresenterOfNameContainerClick() {
        val mainFragment: ContactDetailMainFragment? = contactsDetailActivity.getDetailMainFragment()
        if (mainFragment != null) {
            mainFragment.getView()!!.findViewById<ExtendedEditText>(R.id.contactsDetailNameEditText).requestFocus()
            val hiddenEditText: ExtendedEditText = mainFragment.getView()!!.findViewById(R.id.contactsDetailNameEditText)
            contactsDetailActivity.showKeyboardForEditText(hiddenEditText)
        }
    }

    /**
     * The header switches to the role title even when no main fragment is found, but the role
     * fragment is only started when one is.
     */
    fun notifyPresenterOfRoleContainerClick() {
        updateHeaderForRoleFragment()
        val mainFragment: ContactDetailMainFragment? = contactsDetailActivity.getDetailMainFragment()
        if (mainFragment != null) {
            contactsDetailActivity.startRoleFragment()
        }
    }

    /**
     * Same focus-and-keyboard pattern as the name container, for the phone field.
     */
    fun notifyPresenterOfPhoneContainerClick() {
        val mainFragment: ContactDetailMainFragment? = contactsDetailActivity.getDetailMainFragment()
        if (mainFragment != null) {
            mainFragment.getView()!!.findViewById<ExtendedEditText>(R.id.contactsDetailPhoneEditText).requestFocus()
            val hiddenEditText: ExtendedEditText = mainFragment.getView()!!.findViewById(R.id.contactsDetailPhoneEditText)
            contactsDetailActivity.showKeyboardForEditText(hiddenEditText)
        }
    }

    /**
     * Same focus-and-keyboard pattern, for the address field.
     */
    fun notifyPresenterOfAddressContainerClick() {
        val mainFragment: ContactDetailMainFragment? = contactsDetailActivity.getDetailMainFragment()
        if (mainFragment != null) {
            mainFragment.getView()!!.findViewById<ExtendedEditText>(R.id.contactsDetailAddressEditText).requestFocus()
            val hiddenEditText: ExtendedEditText = mainFragment.getView()!!.findViewById(R.id.contactsDetailAddressEditText)
            contactsDetailActivity.showKeyboardForEditText(hiddenEditText)
        }
    }

    /**
     * Same focus-and-keyboard pattern, for the email field.
     */
    fun notifyPresenterOfEmailContainerClick() {
        val mainFragment: ContactDetailMainFragment? = contactsDetailActivity.getDetailMainFragment()
        if (mainFragment != null) {
            mainFragment.getView()!!.findViewById<ExtendedEditText>(R.id.contactsDetailEmailEditText).requestFocus()
            val hiddenEditText: ExtendedEditText = mainFragment.getView()!!.findViewById(R.id.contactsDetailEmailEditText)
            contactsDetailActivity.showKeyboardForEditText(hiddenEditText)
        }
    }

    /**
     * Unlike the role container, this path starts its fragment without checking for the main
     * fragment.
     */
    fun notifyPresenterOfCategoriesContainerClick() {
        updateHeaderForCategoryFragment()
        contactsDetailActivity.startCategorySelectionFragment()
    }

    /**
     * Giving focus to another view is what takes it away from the edit text being closed.
     */
    fun notifyPresenterOfBackPressedToCloseEditText(focusedView: View) {
        focusedView.requestFocus()
    }

    /**
     * The keyboard is hidden before focus moves away from the edit text.
     */
    fun notifyPresenterOfIMEDoneClickToCloseEditText(editText: ExtendedEditText, focusedView: View) {
        contactsDetailActivity.hideKeyboardForEditText(editText)
        focusedView.requestFocus()
    }

    private fun updateHeaderForMainFragment() {
        contactsDetailActivity.changeVisibilityAndAnimateForMainFragmentAndSetTitleText()
    }

    fun notifyPresenterOfRoleFragmentOnResume() {
        // Both lists are rebuilt only when the activity reports this flag as true.
        if (contactsDetailActivity.getIsInitializedFromRoleFragment() == true) {
            processAndUpdateVendorList()
            processAndUpdateOthersList()
        }
    }

    fun notifyPresenterOfRoleVendorsListRequest() {
        processAndUpdateVendorList()
    }

    fun notifyPresenterOfRoleOthersListRequest() {
        processAndUpdateOthersList()
    }

    /**
     * Builds the vendor page from stored vendor roles, the role shown in the main fragment and any
     * pending custom role. Example: stored Caterer (id1) and Florist (id2), a shown vendor Florist
     * with id2, and a pending vendor "DJ" give Caterer, DJ, Florist with only Florist checked.
     * Because the shown role is a vendor, the pager then turns to the vendor page.
     */
    private fun processAndUpdateVendorList() {
        val vendorReturnList: ArrayList<ContactRole> = ArrayList()
        val vendorList: MutableList<ContactRole> = dbDataSource.getContactRolesVendors()
        val customContactRole: ContactRole? = contactsDetailActivity.customContactRole

        var fromRoleEditText = false
        val roleFromUIInMainFragment: ContactRole? = contactsDetailActivity.getContactRoleFromRoleEditTextInMainFragment()
        if (roleFromUIInMainFragment != null && roleFromUIInMainFragment.vendor) {
            fromRoleEditText = true
            // A shown role with an empty id is not among the stored rows, so it is added itself,
            // already checked.
            if (roleFromUIInMainFragment._id == "") {
                roleFromUIInMainFragment.isChecked = true
                vendorList.add(roleFromUIInMainFragment)
            } else {
                for (currRole: ContactRole in vendorList) {
                    if (currRole._id == roleFromUIInMainFragment._id) {
                        currRole.isChecked = true
                    }
                }
            }
        }

        if (customContactRole != null) {
            // The pending custom role is appended unchecked unless the shown role is a vendor with
            // the same name. This keeps the same custom role from appearing twice when it is also
            // the current selection.
            if (customContactRole.vendor && (!fromRoleEditText || customContactRole.roleName != roleFromUIInMainFragment?.roleName)) {
                customContactRole.isChecked = false
                vendorList.add(customContactRole)
            }
        }
        // Sorted by plain string order of roleName, so the comparison is case-sensitive.
        vendorList.sortBy {
            it.roleName
        }
        vendorReturnList.addAll(vendorList)
        contactsDetailActivity.updateVendorsListInRoleFragment(vendorReturnList)

        if (fromRoleEditText) {
            notifyPresenterOfRoleVendorsButtonClick()
        }
    }

    /**
     * Mirrors the vendor list for roles whose vendor flag is false, and turns to page 1 when the
     * shown role belongs here.
     */
    private fun processAndUpdateOthersList() {
        val othersReturnList: ArrayList<ContactRole> = ArrayList()
        // Bride and Groom are not offered as selectable roles
        val othersList: MutableList<ContactRole> = dbDataSource.getContactRolesOthers().filter {
            it.roleName != "Bride" && it.roleName != "Groom"
        }.toMutableList()
        val customContactRole: ContactRole? = contactsDetailActivity.customContactRole

        var fromRoleEditText = false
        val roleFromUIInMainFragment: ContactRole? = contactsDetailActivity.getContactRoleFromRoleEditTextInMainFragment()
        if (roleFromUIInMainFragment != null && !roleFromUIInMainFragment.vendor) {
            fromRoleEditText = true
            if (roleFromUIInMainFragment._id == "") {
                roleFromUIInMainFragment.isChecked = true
                othersList.add(roleFromUIInMainFragment)
            } else {
                for (currRole: ContactRole in othersList) {
                    if (currRole._id == roleFromUIInMainFragment._id) {
                        currRole.isChecked = true
                    }
                }
            }
        }

        if (customContactRole != null) {
            // Same duplicate rule as the vendor list, applied to non-vendor custom roles.
            if (!customContactRole.vendor && (!fromRoleEditText || customContactRole.roleName != roleFromUIInMainFragment?.roleName)) {
                customContactRole.isChecked = false
                othersList.add(customContactRole)
            }
        }
        othersList.sortBy {
            it.roleName
        }
        othersReturnList.addAll(othersList)
        contactsDetailActivity.updateOthersListInRoleFragment(othersReturnList)

        if (fromRoleEditText) {
            notifyPresenterOfRoleOthersButtonClick()
        }
    }

    /**
     * Page 0 is the vendor page; the pager and the segment buttons are moved together so they stay
     * in step.
     */
    fun notifyPresenterOfRoleVendorsButtonClick() {
        contactsDetailActivity.changeRoleViewPagerAdapterPositionInRoleFragment(0)
        contactsDetailActivity.updateRoleButtonsInRoleFragment(0)
    }

    /**
     * Page 1 is the others page, kept in step with the buttons the same way.
     */
    fun notifyPresenterOfRoleOthersButtonClick() {
        contactsDetailActivity.changeRoleViewPagerAdapterPositionInRoleFragment(1)
        contactsDetailActivity.updateRoleButtonsInRoleFragment(1)
    }

    /**
     * Toggles the tapped role and redraws its row, then closes the role fragment and shows that
     * role in the main fragment. When the role has a category list, that list and its names
     * replace whatever categories the field held. For example, ids [x, q], where only x exists as
     * "Flowers", give the text "Flowers" while both ids go into the tag. A role whose categories
     * are null leaves the field unchanged.
     */
    fun notifyPresenterOfRoleItemClick(list: List<ContactRole>, adapterPosition: Int, contactsDetailRoleRecyclerAdapter: ContactsDetailRoleRecyclerAdapter) {
        val currentItem: ContactRole = list.get(adapterPosition)
        val wasChecked: Boolean = currentItem.isChecked
        currentItem.isChecked = !wasChecked
        contactsDetailRoleRecyclerAdapter.notifyItemChanged(adapterPosition)

        contactsDetailActivity.finishRoleFragment()

        updateHeaderForMainFragment()

        contactsDetailActivity.setTextAndTagForRoleTextViewInMainFragment(currentItem)

        val categories: List<String>? = currentItem.weddingCategories
        if (categories != null) {
            val categoryHashMap: Map<String, WeddingCategory> = dbDataSource.getWeddingCategoryIdHashMap()
            val stringBuilder = StringBuilder()
            categories.forEach { id ->
                if (categoryHashMap.containsKey(id)) {
                    stringBuilder.append(categoryHashMap[id]!!.categoryName)
                    stringBuilder.append(", ")
                }
            }
            if (stringBuilder.isNotEmpty()) {
                stringBuilder.delete(stringBuilder.length - 2, stringBuilder.length)
            }
            val categoriesText: String = stringBuilder.toString()
            contactsDetailActivity.setTextAndTagForCategoriesEditTextInMainFragment(categoriesText, categories)
        }
    }

    fun notifyPresenterOfRoleBackButtonClick() {
        notifyPresenterOfBackPressedInRoleFragment()
    }

    /**
     * Closes without touching the role field, so the role shown before opening stays in place.
     */
    fun notifyPresenterOfBackPressedInRoleFragment() {
        contactsDetailActivity.finishRoleFragment()
        updateHeaderForMainFragment()
    }

    fun notifyPresenterOfCategoryBackButtonClick() {
        notifyPresenterOfBackPressedInCategorySelectionFragment()
    }

    /**
     * Back commits the selection: checked items, in adapter order, become both the text and the id
     * list. Checked "Cake" and "Music" give "Cake, Music" with their two ids; with nothing checked
     * both are empty. The fragment is closed only after the field is updated.
     */
    fun notifyPresenterOfBackPressedInCategorySelectionFragment() {
        val weddingCategoryList: List<WeddingCategory> = contactsDetailActivity.getCategoryAdapterListFromCategoryFragment()
        val categoryList: MutableList<String> = ArrayList()
        val stringBuilder = StringBuilder()
        weddingCategoryList.filter { item: WeddingCategory ->
            item.isChecked
        }.forEach { currCategory: WeddingCategory ->
            stringBuilder.append(currCategory.categoryName)
            stringBuilder.append(", ")
            categoryList.add(currCategory._id)
        }

        if (stringBuilder.isNotEmpty()) {
            stringBuilder.delete(stringBuilder.length - 2, stringBuilder.length)
        }
        val categoriesText: String = stringBuilder.toString()
        contactsDetailActivity.setTextAndTagForCategoriesEditTextInMainFragment(categoriesText, categoryList)

        contactsDetailActivity.finishCategoryFragment()

        updateHeaderForMainFragment()
    }

    /**
     * The current pager position decides whether the new role is a vendor (0) or not (1); any
     * other position opens nothing.
     */
    fun notifyPresenterOfRoleAddButtonClick() {
        val selectedRoleSegment = contactsDetailActivity.getRoleAdapterPosition()
        if (selectedRoleSegment == 0) {
            contactsDetailActivity.showNewRoleFragment(true)
        } else if (selectedRoleSegment == 1) {
            contactsDetailActivity.showNewRoleFragment(false)
        }
    }

    private fun updateHeaderForRoleFragment() {
        contactsDetailActivity.changeVisibilityAndAnimateForRoleFragmentAndSetTitleText()
    }

    /**
     * Looks for an exact, case-sensitive name match across both adapter lists. The first match is
     * shown as the role without recording a custom role, and in that case vendorType is not
     * applied to it. Otherwise a new role is created, checked, kept as the activity's
     * customContactRole and shown; it is only saved through the Done path. The role fragment
     * closes 500 ms later, posted on the edit text.
     */
    fun notifyPresenterOfNewRoleTitleSubmitted(editText: EditText, text: String, vendorType: Boolean) {
        contactsDetailActivity.hideKeyboardForEditText(editText)
        var newRoleAlreadyExist = false
        val roleList: MutableList<ContactRole> = ArrayList()
        roleList.addAll(contactsDetailActivity.getRoleVendorAdapterList())
        roleList.addAll(contactsDetailActivity.getRoleOthersAdapterList())
        for (role: ContactRole in roleList) {
            if (role.roleName == text) {
                contactsDetailActivity.setTextAndTagForRoleTextViewInMainFragment(role)
                newRoleAlreadyExist = true
                break
            }
        }

        if (!newRoleAlreadyExist) {
            val currRole: ContactRole = dbDataSource.createNewContactRoleItem()
            currRole.roleName = text
            currRole.vendor = vendorType
            currRole.isChecked = true
            contactsDetailActivity.customContactRole = currRole
            contactsDetailActivity.setTextAndTagForRoleTextViewInMainFragment(currRole)
        }
        editText.postDelayed({
            contactsDetailActivity.finishRoleFragment()
            updateHeaderForMainFragment()
        }, 500)
    }

    private fun updateHeaderForCategoryFragment() {
        contactsDetailActivity.changeVisibilityAndAnimateForCategoryFragmentAndSetTitleText()
    }

    fun notifyOnRootLayoutDrawn() {
        // The card with this id is animated once the root layout has been drawn.
        val cardView: CardView = contactsDetailActivity.findViewById(R.id.contactsDetailConstraintLayout)
        contactsDetailActivity.generateAndStartDialogAnimation(cardView)
    }

    /**
     * Deletes the intent contact and reports RESULT_OK before finishing, the same result code that
     * Done uses.
     */
    fun notifyPresenterOfRemoveBottomSheetClick() {
        val contactToRemove: WeddingContact? = contactsDetailActivity.getContactFromIntent()
        dbDataSource.deleteModel(contactToRemove)
        contactsDetailActivity.setResult(Activity.RESULT_OK)
        contactsDetailActivity.finishActivity()
    }

    /**
     * Marks as checked each category whose id appears in the main fragment's id list; ids with no
     * match are ignored. The resulting list is handed to the activity.
     */
    fun notifyPresenterOfCategorySelectionOnResume() {
        val weddingCategories: MutableList<WeddingCategory> = dbDataSource.getWeddingCategoryList()
        contactsDetailActivity.getCategoryIdListFromCategoriesEditTextInMainFragment().forEach { targetId: String ->
            for (category: WeddingCategory in weddingCategories) {
                if (category._id == targetId) {
                    category.isChecked = true
                    break
                }
            }
        }
        contactsDetailActivity.setCategoryList(weddingCategories)
    }

    /**
     * Toggles the category in place and has the activity refresh only that adapter row.
     */
    fun notifyPresenterOfCategorySelection(weddingCategory: WeddingCategory, adapterPosition: Int) {
        weddingCategory.isChecked = !weddingCategory.isChecked
        contactsDetailActivity.notifyActivityOfCategoryFragmentAdapterChange(adapterPosition)
    }

}
