/*
 * Drives the contacts screen by turning events reported by ContactsActivity into calls back on
 * that activity, so it keeps little view state of its own. On each resume, the vendor and other
 * lists are rebuilt from the database, each headed by a ContactButtons entry and sorted
 * named-first, then by role name. Search filters the lists the activity already holds. The rate
 * prompt is checked on first layout and on back press, and a flag on the activity delays finishing
 * until the rate screen returns. Row menus open and close through grouped property animations
 * gated by isAnimationEnabled, and a picked phone contact is read through the content resolver
 * into the activity's pending newContact.
 */
package com.galbetra.weddingplanner.presenter

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.provider.ContactsContract
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.ContactsActivity
import com.galbetra.weddingplanner.adapters.ContactsRecyclerAdapter
import com.galbetra.weddingplanner.adapters.ContactsSearchRecyclerAdapter
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.model.ContactRole
import com.galbetra.weddingplanner.model.WeddingContact
import com.galbetra.weddingplanner.model2.ContactButtons
import com.galbetra.weddingplanner.model2.ContactDataInterface
import com.galbetra.weddingplanner.utils.SLUtils

/**
 * Keeps a reference to the activity it drives for its whole lifetime, and every result is
 * delivered by calling methods on that activity rather than returned.
 */
class ContactsPresenter(val contactsActivity: ContactsActivity) {

    companion object {
        /**
         * Base duration in milliseconds for most animators here; the rotations use it plus 20, so
         * 220 ms.
         */
        const val STANDARD_ANIMATION_DURATION = 200L
        /**
         * Delay in milliseconds that staggers the second half of each menu transition; for
         * example, the closing more-icon rotation starts at 140 ms and ends at 140 + 220 = 360 ms,
         * which is when that whole set finishes.
         */
        const val START_DELAY = 140L
    }

    /**
     * Read on every resume to rebuild both tab lists, and used to create blank contacts.
     */
    val dbDataSource: DBDataSource                                  = DBDataSource.getInstance(contactsActivity.applicationContext)
    val localDataSource: LocalDataSource                            = LocalDataSource.getInstance(contactsActivity.applicationContext)
    /**
     * Gates both row-menu animations: a tap does nothing while this is false. Only the main-list
     * branches switch it off at animation start and back on at the end; the search-row listeners
     * leave it untouched.
     */
    var isAnimationEnabled: Boolean                                 = true

    init {
        // Clears the stored flag each time a presenter is built, before the first rate check runs
        // from the layout callback.
        localDataSource.hasShownRate = false
    }

    fun notifyPresenterOfOnGlobalLayout() {
        // Passing true marks this check as entering the module; the back-press path passes false.
        processRateMessageAndDisplayIfNeeded(true)
    }

    /**
     * Returns whether the rate screen was launched, which the back-press handler uses to choose
     * between finishing now and finishing later. The decision, keyed by the contacts rate string,
     * belongs to SLUtils.
     */
    private fun processRateMessageAndDisplayIfNeeded(isEnteringModule: Boolean): Boolean {
        if (SLUtils.shouldDisplayRateMessageAfterCheckingAllFlags(contactsActivity.applicationContext, contactsActivity.getString(R.string.rate_contacts_key), isEnteringModule)) {
            contactsActivity.notifyViewStartRateAppActivity()
            return true
        }
        return false
    }

    fun notifyPresenterOfVendorsOnResumeComplete() {
        // Rebuilds the vendor tab from the database each time the vendor page resumes.
        processAndUpdateVendorList()
    }

    fun notifyPresenterOfOthersOnResumeComplete() {
        processAndUpdateOthersList()
    }

    fun notifyViewModelOfVendorsButtonClick() {
        // The flag is set before the page switch so that ContactButtons headers built on later
        // rebuilds carry the selected tab; page 0 is vendors and page 1 is others.
        contactsActivity.vendorTabSelected = true
        contactsActivity.changeFragmentPosition(0)
        contactsActivity.updateButtonSelectionForVendors()
    }

    fun notifyViewModelOfOthersButtonClick() {
        contactsActivity.vendorTabSelected = false
        contactsActivity.changeFragmentPosition(1)
        contactsActivity.updateButtonSelectionForOthers()
    }

    fun notifyViewModelOfSearchButtonClick() {
        // Hides the pager and shows the search list, field and divider, then loads the searchable
        // set; the cancel handler undoes each of these visibility changes.
        contactsActivity.hideMenuIconsForSearchActivity()
        contactsActivity.setContactViewPagerVisibility(View.GONE)
        contactsActivity.setSearchRecyclerVisibility(View.VISIBLE)
        contactsActivity.notifyViewSetSearchVisiblity(View.VISIBLE)
        contactsActivity.notifyViewSetSearchDividerVisibility(View.VISIBLE)
        contactsActivity.notifyViewShowKeyboard()
        setupSearchRecycler()
    }

    private fun setupSearchRecycler() {
        val localOthersList = contactsActivity.getOthersList()
        val localVendorList = contactsActivity.getVendorList()

        // Others go in first, then vendors; a null list is skipped, so search still opens if a tab
        // has not loaded.
        val searchList = mutableListOf<ContactDataInterface>()

        localOthersList?.let {
            searchList.addAll(it)
        }
        localVendorList?.let {
            searchList.addAll(it)
        }

        val newEmptyList = mutableListOf<ContactDataInterface>()

        contactsActivity.updateSearchAdapterSearchableList(searchList)
        // The displayed list starts empty, so no results show until a query is submitted.
        contactsActivity.updateSearchAdapterDisplayedList(newEmptyList)
    }

    fun notifyPresenterOfCancelButtonClick() {
        contactsActivity.showMenuIconsForSearchActivity()
        contactsActivity.setContactViewPagerVisibility(View.VISIBLE)
        contactsActivity.setSearchRecyclerVisibility(View.GONE)
        contactsActivity.notifyViewSetSearchVisiblity(View.GONE)
        contactsActivity.notifyViewSetSearchDividerVisibility(View.GONE)
        contactsActivity.notifyViewDismissKeyboard()
        // Clears the results so that reopening search starts blank.
        contactsActivity.clearSearchRecyclerView()
    }

    fun notifyViewModelOfAddContactButtonClick() {
        // Null asks for the new-contact options without an existing contact; role item clicks pass
        // the clicked contact instead.
        contactsActivity.notifyViewToDisplayNewContactOptions(null)
    }

    private fun processAndUpdateVendorList() {
        val newList = mutableListOf<ContactDataInterface>()
        // The first entry is always a ContactButtons header carrying the current tab selection, so
        // contacts start at index 1 of the adapter list.
        newList.add(ContactButtons(contactsActivity.vendorTabSelected))
        val roleNames = LinkedHashSet<String?>()

        val contactList = dbDataSource.weddingContactListWithContactRoleObjects
        // A contact counts as a vendor only if its role object exists and its vendor flag is true;
        // a null role or a null flag excludes it.
        val vendorList = contactList.filter { contact -> contact.contactRoleObject?.vendor ?: false }

        vendorList.forEach { contact ->
            contact.contactRoleObject?.let {
                roleNames.add(it.roleName)
            }
        }

        // compares wedding contacts by whether the full name is blank, then by contact role name
        val fullNameComparator = Comparator<WeddingContact> { contact1, contact2 ->
            // this first compare places contacts without a full name at the bottom of the list
            compareValues(contact1.fullName.isNullOrBlank(), contact2.fullName.isNullOrBlank()).takeIf { it != 0 }
                    ?: compareValues(contact1.contactRoleObject?.roleName, contact2.contactRoleObject?.roleName)
        }

        // sorts contacts by the comparator
        val sortedList = vendorList.sortedWith(fullNameComparator).toMutableList()

        // For example, named contacts with roles Florist and Baker plus an unnamed Caterer come
        // out as Baker, Florist, Caterer. A null role name sorts before non-null ones within a
        // group, and sortedWith is stable, so equal keys keep database order.
        newList.addAll(sortedList)

        contactsActivity.updateVendorAdapterList(newList)
    }

    private fun processAndUpdateOthersList() {
        val newList = mutableListOf<ContactDataInterface>()
        newList.add(ContactButtons(contactsActivity.vendorTabSelected))
        val roleNames = LinkedHashSet<String?>()

        val contactList = dbDataSource.weddingContactListWithContactRoleObjects
        // Keeps contacts whose role exists, is not Bride or Groom, and has a vendor flag of false.
        // A null vendor flag makes ?.not() yield null, and the elvis then returns false, so such a
        // contact appears on neither tab.
        val othersList = contactList.filter { contact ->

            val contRole = contact.contactRoleObject
            if (contRole != null) {
                // The comparison is exact and case-sensitive, so a role named bride in lower case
                // stays in the list.
                if (contRole.roleName == "Bride" || contRole.roleName == "Groom") {
                    return@filter false
                } else {
                    return@filter contact.contactRoleObject?.vendor?.not() ?: false
                }
            } else {
                return@filter false
            }
        }

        othersList.forEach { contact ->
            contact.contactRoleObject?.let {
                roleNames.add(it.roleName)
            }
        }

        // compares wedding contacts by whether the full name is blank, then by contact role name
        val fullNameComparator = Comparator<WeddingContact> { contact1, contact2 ->
            // this first compare places contacts without a full name at the bottom of the list
            compareValues(contact1.fullName.isNullOrBlank(), contact2.fullName.isNullOrBlank()).takeIf { it != 0 }
                    ?: compareValues(contact1.contactRoleObject?.roleName, contact2.contactRoleObject?.roleName)
        }

        // sorts contacts by the comparator
        val sortedList = othersList.sortedWith(fullNameComparator).toMutableList()

        newList.addAll(sortedList)

        // Same header-then-sorted layout as the vendor list, sent to the others adapter.
        contactsActivity.updateOthersAdapterList(newList)
    }

    fun notifyPresenterOfNewContactClick(weddingContact: WeddingContact?) {
        if (weddingContact == null) {
            // A null argument means a blank contact is created through the data source before the
            // detail screen opens.
            val newWeddingContact = dbDataSource.createNewWeddingContactItem()

            contactsActivity.startContactDetailActivity(newWeddingContact)
        } else {
            contactsActivity.startContactDetailActivity(weddingContact)
        }
    }

    fun notifyPresenterOfPhoneContactClick(weddingContact: WeddingContact?) {
        var newWeddingContact: WeddingContact

        if (weddingContact == null) {
            newWeddingContact = dbDataSource.createNewWeddingContactItem()
        } else {
            newWeddingContact = weddingContact
        }

        // Stored on the activity as the target that notifyPresenterOfPhoneContactResult fills once
        // the picker returns; that method clears it after use.
        contactsActivity.newContact = newWeddingContact

        contactsActivity.startContactPickerIntent()
    }

    fun notifyPresenterOfBackButtonPressed() {
        // When the rate screen opens, finishing is deferred: this flag makes the result handler
        // below close the activity once the user comes back.
        if (processRateMessageAndDisplayIfNeeded(false)) {
            contactsActivity.exitActivityAfterReturningFromRateMessageActivity = true
        } else {
            contactsActivity.finish()
        }
    }

    fun notifyPresenterOfRateMessageActivityResults(resultCode: Int) {
        if (contactsActivity.exitActivityAfterReturningFromRateMessageActivity) {
            // Cleared before finishing. When the rate screen was opened on entry instead, the flag
            // is false and the screen stays open.
            contactsActivity.exitActivityAfterReturningFromRateMessageActivity = false
            contactsActivity.finish()
        }
    }

    fun notifyPresenterOfRoleItemClick(weddingContact: ContactDataInterface) {

        // Entries that are not WeddingContact, such as headers or roles in search results, are
        // ignored; the same test guards the other item handlers below.
        if (weddingContact is WeddingContact) {
            contactsActivity.notifyViewToDisplayNewContactOptions(weddingContact)
        }
    }

    fun notifyPresenterOfContactItemClick(weddingContact: ContactDataInterface) {

        if (weddingContact is WeddingContact) {
            contactsActivity.startContactDetailActivity(weddingContact)
        }
    }

    fun notifyPresenterOfIMEDoneClickForSearchEditText(query: String, focusableView: ConstraintLayout) {
        // The query is saved on the activity before the displayed results are rebuilt from it.
        contactsActivity.updateSavedSearchQuery(query)
        processAndDisplaySearchListFromQuery(query)
    }

    private fun processAndDisplaySearchListFromQuery(query: String) {
        val searchableList = contactsActivity.getSearchableList()
        val filteredSearchList = mutableListOf<ContactDataInterface>()

        // Matching is a case-insensitive substring test. A ContactRole matches on its role name,
        // and a WeddingContact on its full name or its role's name, so the query flo finds both a
        // Florist role and every contact holding it. An empty query matches every entry whose
        // tested name is non-null.
        searchableList?.forEach { contactDataInterface ->
            if (contactDataInterface is ContactRole) {
                if (contactDataInterface.roleName?.contains(query, true) == true) {
                    filteredSearchList.add(contactDataInterface)
                }
            }

            if (contactDataInterface is WeddingContact) {
                val fullName = contactDataInterface.fullName
                val roleName = contactDataInterface.contactRoleObject?.roleName

                if (fullName?.contains(query, true) == true || roleName?.contains(query, true) == true) {
                    filteredSearchList.add(contactDataInterface)
                }
            }
        }

        // Ranks WeddingContact as 1 and everything else as 2, so contacts always come before roles
        // in the results.
        val contactComparator = Comparator<ContactDataInterface> { first, second ->
            val value1 = if (first is WeddingContact) 1 else 2
            val value2 = if (second is WeddingContact) 1 else 2
            compareValues(value1, value2)
        }

        // Within each group, entries sort by role name, with a contact using its role object's
        // name. For example, contacts Florist and Baker plus a Baker role give contact Baker,
        // contact Florist, role Baker. Anything not a WeddingContact is cast to ContactRole, which
        // holds because the filter adds only those two types.
        val weddingContactAndContactRoleComparator = Comparator<ContactDataInterface> { first, second ->
            contactComparator.compare(first, second).takeIf { it != 0 } ?: compareValues(
                    if (first is WeddingContact) first.contactRoleObject!!.roleName else (first as ContactRole).roleName,
                    if (second is WeddingContact) second.contactRoleObject!!.roleName else (second as ContactRole).roleName)
        }

        val sortedSearchList = filteredSearchList.sortedWith(weddingContactAndContactRoleComparator).toMutableList()
        contactsActivity.updateSearchAdapterDisplayedListWithResults(sortedSearchList)
    }

    fun notifyPresenterOfMapButtonClick(weddingContact: ContactDataInterface) {
        if (weddingContact is WeddingContact) {
            // An empty string skips the intent.
            if (weddingContact.address != "") {
                contactsActivity.startMapIntent(weddingContact.address)
            }
        }
    }

    fun notifyPresenterOfEmailButtonClick(weddingContact: ContactDataInterface) {
        if (weddingContact is WeddingContact) {
            // An empty string skips the intent.
            if (weddingContact.email != "") {
                contactsActivity.startEmailIntent(weddingContact.email)
            }
        }
    }

    fun notifyPresenterOfPhoneButtonClick(weddingContact: ContactDataInterface) {
        if (weddingContact is WeddingContact) {
            // An empty string skips the intent.
            if (weddingContact.phone != "") {
                contactsActivity.startPhoneIntent(weddingContact.phone)
            }
        }
    }

    fun notifyPresenterOfChatButtonClick(weddingContact: ContactDataInterface) {
        if (weddingContact is WeddingContact) {
            // Messaging reuses the phone field, so chat is skipped under the same empty-phone rule
            // as the call button.
            if (weddingContact.phone != "") {
                contactsActivity.startMessageIntent(weddingContact.phone)
            }
        }
    }

    fun notifyPresenterOfContactItemMenuCloseButtonClick(viewHolder: RecyclerView.ViewHolder) {
        // Reverses the menu opened by the more button. The menu fades out and the action buttons
        // and close icon move back with no delay, while the text, filled content and more icon
        // wait START_DELAY so the menu clears first.
        if (isAnimationEnabled) {
            // The two branches repeat the same animation for the main-list and search-list holder
            // types, which are separate classes.
            if (viewHolder is ContactsRecyclerAdapter.WeddingContactViewHolder) {
                val contactViewHolder = viewHolder
                val contactFilledAnimator: ObjectAnimator
                val contactMenuAnimator: ObjectAnimator
                val mapAnimator: ObjectAnimator
                val moreAnimator: ObjectAnimator
                val phoneAnimator: ObjectAnimator
                val chatAnimator: ObjectAnimator
                val emailAnimator: ObjectAnimator
                val closeAnimator: ObjectAnimator
                val contactPerTextAnimator: ObjectAnimator

                // With only an end value, ofFloat animates from the view's current value, so the
                // text returns to 0 from the -10 offset the open animation left.
                contactPerTextAnimator = ObjectAnimator.ofFloat(contactViewHolder.textContainer, "translationX", 0F)
                contactPerTextAnimator.duration = STANDARD_ANIMATION_DURATION
                contactPerTextAnimator.startDelay = START_DELAY

                // Fades the filled content back to full opacity from the 0 it reached when the
                // menu opened.
                contactFilledAnimator = ObjectAnimator.ofFloat(contactViewHolder.contactFilledContainer, "alpha", 1F)
                contactFilledAnimator.duration = STANDARD_ANIMATION_DURATION
                contactFilledAnimator.startDelay = START_DELAY

                // Runs from -22.5 to 0 degrees over 220 ms after the 140 ms delay; it is the last
                // animator to finish, at 360 ms.
                moreAnimator = ObjectAnimator.ofFloat(contactViewHolder.moreButton, "rotation", -22.5F, 0F)
                moreAnimator.duration = STANDARD_ANIMATION_DURATION + 20
                moreAnimator.startDelay = START_DELAY

                // Explicit 1 to 0 with no delay, so the menu starts fading at once.
                contactMenuAnimator = ObjectAnimator.ofFloat(contactViewHolder.contactMenuContainer, "alpha", 1F, 0F)
                contactMenuAnimator.duration = STANDARD_ANIMATION_DURATION
                mapAnimator = getTranslateXAnimation(contactViewHolder.mapButton, 0F)
                chatAnimator = getTranslateXAnimation(contactViewHolder.chatButton, 0F)
                phoneAnimator = getTranslateXAnimation(contactViewHolder.phoneButton, 0F)
                emailAnimator = getTranslateXAnimation(contactViewHolder.emailButton, 0F)
                // Turns the close icon from -45 back to 0 degrees, mirroring the opening turn,
                // over 220 ms.
                closeAnimator = ObjectAnimator.ofFloat(contactViewHolder.closeButton, "rotation", -45F, 0F)
                closeAnimator.duration = STANDARD_ANIMATION_DURATION + 20

                val animatorSet = AnimatorSet()
                animatorSet.playTogether(mapAnimator, chatAnimator, phoneAnimator, emailAnimator, contactFilledAnimator, moreAnimator, closeAnimator, contactPerTextAnimator, contactMenuAnimator)
                animatorSet.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animatorSetObj: Animator) {
                        // Made visible at set start because the open path left it GONE; its
                        // fade-in only begins after the delay.
                        contactViewHolder.contactFilledContainer.visibility = View.VISIBLE
                        // Blocks further open or close taps on main-list rows while this set runs.
                        isAnimationEnabled = false
                    }

                    override fun onAnimationEnd(animatorSetObj: Animator) {
                        // The menu is removed from layout only after every animator has finished.
                        contactViewHolder.contactMenuContainer.visibility = View.GONE
                        isAnimationEnabled = true
                    }

                    override fun onAnimationCancel(animatorSetObj: Animator) {}

                    override fun onAnimationRepeat(animatorSetObj: Animator) {}
                })
                animatorSet.start()
            } else if (viewHolder is ContactsSearchRecyclerAdapter.WeddingContactViewHolder) {
                val contactViewHolder = viewHolder
                val contactFilledAnimator: ObjectAnimator
                val contactMenuAnimator: ObjectAnimator
                val mapAnimator: ObjectAnimator
                val moreAnimator: ObjectAnimator
                val phoneAnimator: ObjectAnimator
                val chatAnimator: ObjectAnimator
                val emailAnimator: ObjectAnimator
                val closeAnimator: ObjectAnimator
                val contactPerTextAnimator: ObjectAnimator

                contactPerTextAnimator = ObjectAnimator.ofFloat(contactViewHolder.textContainer, "translationX", 0F)
                contactPerTextAnimator.duration = STANDARD_ANIMATION_DURATION
                contactPerTextAnimator.startDelay = START_DELAY

                contactFilledAnimator = ObjectAnimator.ofFloat(contactViewHolder.contactFilledContainer, "alpha", 1F)
                contactFilledAnimator.duration = STANDARD_ANIMATION_DURATION
                contactFilledAnimator.startDelay = START_DELAY

                moreAnimator = ObjectAnimator.ofFloat(contactViewHolder.moreButton, "rotation", -22.5F, 0F)
                moreAnimator.duration = STANDARD_ANIMATION_DURATION + 20
                moreAnimator.startDelay = START_DELAY

                contactMenuAnimator = ObjectAnimator.ofFloat(contactViewHolder.contactMenuContainer, "alpha", 1F, 0F)
                contactMenuAnimator.duration = STANDARD_ANIMATION_DURATION
                mapAnimator = getTranslateXAnimation(contactViewHolder.mapButton, 0F)
                chatAnimator = getTranslateXAnimation(contactViewHolder.chatButton, 0F)
                phoneAnimator = getTranslateXAnimation(contactViewHolder.phoneButton, 0F)
                emailAnimator = getTranslateXAnimation(contactViewHolder.emailButton, 0F)
                closeAnimator = ObjectAnimator.ofFloat(contactViewHolder.closeButton, "rotation", -45F, 0F)
                closeAnimator.duration = STANDARD_ANIMATION_DURATION + 20

                val animatorSet = AnimatorSet()
                animatorSet.playTogether(mapAnimator, chatAnimator, phoneAnimator, emailAnimator, contactFilledAnimator, moreAnimator, closeAnimator, contactPerTextAnimator, contactMenuAnimator)
                animatorSet.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animatorSetObj: Animator) {
                        contactViewHolder.contactFilledContainer.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animatorSetObj: Animator) {
                        contactViewHolder.contactMenuContainer.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animatorSetObj: Animator) {}

                    override fun onAnimationRepeat(animatorSetObj: Animator) {}
                })
                animatorSet.start()
            }
        }
    }

    fun notifyPresenterOfContactItemMoreButtonClick(viewHolder: RecyclerView.ViewHolder) {
        // Opens the row menu. The text slides 10 px left and the filled content fades out at once;
        // after START_DELAY, the menu fades in over 200 ms, the action buttons slide to -10, and
        // the close icon turns to -45 degrees, ending at 360 ms.
        if (isAnimationEnabled) {
            if (viewHolder is ContactsRecyclerAdapter.WeddingContactViewHolder) {
                val contactViewHolder = viewHolder
                val contactFilledAnimator: ObjectAnimator
                val contactMenuAnimator: ObjectAnimator
                val mapAnimator: ObjectAnimator
                val phoneAnimator: ObjectAnimator
                val chatAnimator: ObjectAnimator
                val emailAnimator: ObjectAnimator
                val closeAnimator: ObjectAnimator
                val contactPerTextAnimator: ObjectAnimator

                contactPerTextAnimator = ObjectAnimator.ofFloat(contactViewHolder.textContainer, "translationX", -10F)
                contactPerTextAnimator.duration = STANDARD_ANIMATION_DURATION

                contactFilledAnimator = ObjectAnimator.ofFloat(contactViewHolder.contactFilledContainer, "alpha", 0F)
                contactFilledAnimator.duration = STANDARD_ANIMATION_DURATION

                contactMenuAnimator = ObjectAnimator.ofFloat(contactViewHolder.contactMenuContainer, "alpha", 0F, 1F)
                contactMenuAnimator.duration = STANDARD_ANIMATION_DURATION
                contactMenuAnimator.startDelay = START_DELAY

                mapAnimator = getTranslateXAnimation(contactViewHolder.mapButton, -10F)
                mapAnimator.startDelay = START_DELAY

                chatAnimator = getTranslateXAnimation(contactViewHolder.chatButton, -10F)
                chatAnimator.startDelay = START_DELAY

                phoneAnimator = getTranslateXAnimation(contactViewHolder.phoneButton, -10F)
                phoneAnimator.startDelay = START_DELAY

                emailAnimator = getTranslateXAnimation(contactViewHolder.emailButton, -10F)
                emailAnimator.startDelay = START_DELAY

                closeAnimator = ObjectAnimator.ofFloat(contactViewHolder.closeButton, "rotation", 0F, -45F)
                closeAnimator.duration = STANDARD_ANIMATION_DURATION + 20
                closeAnimator.startDelay = START_DELAY

                val animatorSet = AnimatorSet()
                animatorSet.playTogether(mapAnimator, chatAnimator, phoneAnimator, emailAnimator, contactMenuAnimator,
                        closeAnimator, contactPerTextAnimator, contactFilledAnimator)
                animatorSet.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animatorSetObj: Animator) {
                        // The menu is shown at set start so its fade-in is visible; the filled
                        // content is hidden only at the end, after its fade to 0.
                        contactViewHolder.contactMenuContainer.visibility = View.VISIBLE
                        // Ignores further menu taps on main-list rows until onAnimationEnd turns
                        // this back on.
                        isAnimationEnabled = false
                    }

                    override fun onAnimationEnd(animatorSetObj: Animator) {
                        contactViewHolder.contactFilledContainer.visibility = View.GONE
                        isAnimationEnabled = true
                    }

                    override fun onAnimationCancel(animatorSetObj: Animator) {}

                    override fun onAnimationRepeat(animatorSetObj: Animator) {}
                })
                animatorSet.start()
            } else if (viewHolder is ContactsSearchRecyclerAdapter.WeddingContactViewHolder) {
                val contactViewHolder = viewHolder
                val contactFilledAnimator: ObjectAnimator
                val contactMenuAnimator: ObjectAnimator
                val mapAnimator: ObjectAnimator
                val phoneAnimator: ObjectAnimator
                val chatAnimator: ObjectAnimator
                val emailAnimator: ObjectAnimator
                val closeAnimator: ObjectAnimator
                val contactPerTextAnimator: ObjectAnimator

                contactPerTextAnimator = ObjectAnimator.ofFloat(contactViewHolder.textContainer, "translationX", -10F)
                contactPerTextAnimator.duration = STANDARD_ANIMATION_DURATION

                contactFilledAnimator = ObjectAnimator.ofFloat(contactViewHolder.contactFilledContainer, "alpha", 0F)
                contactFilledAnimator.duration = STANDARD_ANIMATION_DURATION

                contactMenuAnimator = ObjectAnimator.ofFloat(contactViewHolder.contactMenuContainer, "alpha", 0F, 1F)
                contactMenuAnimator.duration = STANDARD_ANIMATION_DURATION
                contactMenuAnimator.startDelay = START_DELAY

                mapAnimator = getTranslateXAnimation(contactViewHolder.mapButton, -10F)
                mapAnimator.startDelay = START_DELAY

                chatAnimator = getTranslateXAnimation(contactViewHolder.chatButton, -10F)
                chatAnimator.startDelay = START_DELAY

                phoneAnimator = getTranslateXAnimation(contactViewHolder.phoneButton, -10F)
                phoneAnimator.startDelay = START_DELAY

                emailAnimator = getTranslateXAnimation(contactViewHolder.emailButton, -10F)
                emailAnimator.startDelay = START_DELAY

                closeAnimator = ObjectAnimator.ofFloat(contactViewHolder.closeButton, "rotation", 0F, -45F)
                closeAnimator.duration = STANDARD_ANIMATION_DURATION + 20
                closeAnimator.startDelay = START_DELAY

                val animatorSet = AnimatorSet()
                animatorSet.playTogether(mapAnimator, chatAnimator, phoneAnimator, emailAnimator, contactMenuAnimator,
                        closeAnimator, contactPerTextAnimator, contactFilledAnimator)
                animatorSet.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animatorSetObj: Animator) {
                        contactViewHolder.contactMenuContainer.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animatorSetObj: Animator) {
                        contactViewHolder.contactFilledContainer.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animatorSetObj: Animator) {}

                    override fun onAnimationRepeat(animatorSetObj: Animator) {}
                })
                animatorSet.start()
            }
        }
    }

    /**
     * Only the end value is given, so translation starts from the view's current offset.
     */
    private fun getTranslateXAnimation(view: View, xCoordinate: Float): ObjectAnimator {
        val translateAnimation = ObjectAnimator.ofFloat(view, "translationX", xCoordinate)
        // Callers set START_DELAY themselves where the slide must wait for other animators.
        translateAnimation.duration = STANDARD_ANIMATION_DURATION
        return translateAnimation
    }

    /**
     * Fills the pending newContact from the contact returned by the picker, then opens its detail
     * screen. Absent values become empty strings. Any exception is printed and skips the remaining
     * steps.
     */
    fun notifyPresenterOfPhoneContactResult(data: Intent?) {

        val results: Cursor?
        var name = ""
        var phone = ""
        var email = ""
        var address = ""
        var cityStZip = ""
        var id: String? = null
        var addressCursor: Cursor? = null

        val resolver: ContentResolver = contactsActivity.contentResolver

        try {
            // A null intent or URI leaves results null, so id stays null and name becomes empty.
            results = data?.data?.let { resolver.query(it, null, null, null, null) }

            // Only the first row of the picked contact is read.
            results?.moveToFirst()

            id = results?.getString(results.getColumnIndex(ContactsContract.Contacts._ID))

            name = if (results != null) results.getString(results.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)) else ""
            results?.close()

            // START PHONE

            val phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", if (id != null) arrayOf(id) else null, null)

            // Only the first phone row is used. If the query returns null, the !! throws and the
            // catch below ends the method.
            val unstripped =
                if (phoneCursor?.moveToNext()!!) {
                    phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                } else ""

            phoneCursor.close()

            // Every non-digit is dropped before formatting, so (123) 456-7890 becomes 1234567890.
            val stripped = unstripped.replace("[^\\d]".toRegex(), "")

            // Ten digits become 3-3-4 groups, giving 123-456-7890; eleven become 1-3-3-4, so
            // 11234567890 gives 1-123-456-7890; any other length, including zero, stays as bare
            // digits.
            phone = if (stripped.length == 10) {
                String.format("%s-%s-%s", stripped.substring(0, 3), stripped.substring(3, 6), stripped.substring(6, 10))
            } else if (stripped.length == 11) {
                String.format("%s-%s-%s-%s", stripped.substring(0, 1), stripped.substring(1, 4), stripped.substring(4, 7), stripped.substring(7, 11))
            } else stripped

            // END PHONE

            // START EMAIL

            val emailCursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", if (id != null) arrayOf(id) else null, null)

            // Only the first email row is taken; for this data kind, DATA1 holds the email
            // address.
            email =
                if (emailCursor?.moveToNext()!!) {
                    emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1))
                } else ""
            emailCursor.close()

            // END EMAIL

            // START ADDRESS

            addressCursor = resolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", if (id != null) arrayOf(id) else null, null)

            // Each postal row overwrites address, so the last row wins; with no rows, address
            // stays empty.
            while (addressCursor?.moveToNext()!!) {
                // The street falls back to empty, while city, state and zip stay nullable for the
                // completeness test below.
                val street: String = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)) ?: ""
                val city = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY))
                val state = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION))
                val zip = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE))

                // street on the first line, then city, state and zip on the next
                cityStZip =
                    if (city != null && state != null && zip != null) {
                        " \n$city,$state $zip"
                    } else ""

                // A missing street reads as empty. With a complete city line, the street is followed
                // by a newline and "city,state zip"; without one, the street alone is kept.
                address = if (cityStZip != "") street + cityStZip else street
            }
            addressCursor.close()

            // END ADDRESS

            contactsActivity.newContact?.apply {
                // Fields are copied only when a pending contact exists; with none, the gathered
                // data is dropped and no screen opens.
                fullName = name
                this.phone = phone
                this.address = address
                this.email = email
                contactsActivity.startContactDetailActivity(this)
                // Cleared after the detail screen starts, so a later picker result cannot refill
                // the same object.
                contactsActivity.newContact = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Also closes the address cursor on the exception path, where an exception earlier in
            // the method would skip the close above.
            addressCursor?.close()
        }
    }
}
