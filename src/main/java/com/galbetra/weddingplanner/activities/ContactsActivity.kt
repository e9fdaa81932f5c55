/*
 * Hosts the contacts screen: a pager with a vendors tab and an others tab, a search list shown
 * over it, and a toolbar menu for adding and searching. Clicks, text changes, layout, permission
 * and activity results are forwarded to a ContactsPresenter, which calls back into the public
 * methods here to swap lists, toggle visibility, move the keyboard and launch other activities.
 * onCreate builds the presenter before any listener is set, so every callback finds it ready.
 * Fragments are reached only through the pager adapter and may be absent, so each call that
 * targets them is null-safe and does nothing when a tab has not been created.
 */
package com.galbetra.weddingplanner.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.adapters.ContactsSearchRecyclerAdapter
import com.galbetra.weddingplanner.adapters.ContactsViewPagerAdapter
import com.galbetra.weddingplanner.fragments.ContactOptionsBottomSheetFragment
import com.galbetra.weddingplanner.fragments.ContactsOthersFragment
import com.galbetra.weddingplanner.fragments.ContactsVendorsFragment
import com.galbetra.weddingplanner.managers.PermissionManager
import com.galbetra.weddingplanner.model.WeddingContact
import com.galbetra.weddingplanner.model2.ContactDataInterface
import com.galbetra.weddingplanner.presenter.ContactsPresenter
import com.galbetra.weddingplanner.utils.SLUtils

import kotlinx.android.synthetic.main.activity_contacts.*

class ContactsActivity : AppCompatActivity() {

    // Created in onCreate and asked later for the two tab fragments, so methods that reach a tab
    // must not run before onCreate.
    private lateinit var contactsViewPagerAdapter: ContactsViewPagerAdapter
    private lateinit var searchRecyclerAdapter: ContactsSearchRecyclerAdapter

    companion object {
        /**
         * Request code for the system contact picker, matched in onActivityResult.
         */
        const val CONTACT_PICKER_RESULT = 0
    }

    lateinit var contactsPresenter: ContactsPresenter
    var vendorTabSelected = true
    var newContact: WeddingContact? = null
    // Null until onCreateOptionsMenu runs, so the menu show and hide methods use safe calls and
    // only change the cancel text when the menu is not inflated yet.
    var menu: Menu? = null
    var exitActivityAfterReturningFromRateMessageActivity = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts)
        setSupportActionBar(contactsToolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        contactsTitleTextView.text = title

        // Built before the pager, search list and listeners, because each of them calls into the
        // presenter.
        this.contactsPresenter = ContactsPresenter(this)

        contactsViewPagerAdapter = ContactsViewPagerAdapter(supportFragmentManager)
        contactsViewPager.adapter = contactsViewPagerAdapter
        // Turns off swiping, so the tab changes only through changeFragmentPosition.
        contactsViewPager.disableScroll(true)
        initSearchRecycler()
        initListeners()
        // Slides this screen in from the right; finish plays the matching slide out.
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_hold)

        // The listener removes itself on its first call, so the presenter is told once, after the
        // first layout pass, when view sizes are known.
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                this@ContactsActivity.contactsPresenter.notifyPresenterOfOnGlobalLayout()
                window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    fun notifyViewStartRateAppActivity() {
        val intent = Intent(this, RateMessageActivity::class.java)
        startActivityForResult(intent, AppConstants.RATE_MESSAGE_ACTIVITY_RESULTS)
    }

    private fun initSearchRecycler() {
        searchRecyclerAdapter = ContactsSearchRecyclerAdapter(this)
        contactsSearchRecyclerView.adapter = searchRecyclerAdapter
        contactsSearchRecyclerView.layoutManager = LinearLayoutManager(this)
        // Every edit to the search text is handed to the presenter through the watcher built
        // below.
        contactSearchEditText.addTextChangedListener(getContactsSearchActionListener())
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the exit animation replaces the default one for every way
        // the screen closes.
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_right)
    }

    private fun initListeners() {
        contactsBackButtonImageView.setOnClickListener {
            this@ContactsActivity.contactsPresenter.notifyPresenterOfBackButtonPressed()
        }
        contactsMenuCancelTextView.setOnClickListener {
            this@ContactsActivity.contactsPresenter.notifyPresenterOfCancelButtonClick()
        }
    }

    fun changeFragmentPosition(position: Int) {
        // Passing false jumps straight to the page without a scroll animation.
        contactsViewPager.setCurrentItem(position, false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.menu_contacts, menu)
        this.menu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Both menu actions go to the presenter and return true, so the item is marked
            // handled; other ids fall through to the base class.
            R.id.menu_contacts_add_action -> {
                this.contactsPresenter.notifyViewModelOfAddContactButtonClick()
                true
            }
            R.id.menu_contacts_search_action -> {
                this.contactsPresenter.notifyViewModelOfSearchButtonClick()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun notifyViewShowKeyboard() {
        val imm: InputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // When nothing has focus a new View is used, so requestFocus and windowToken below are
        // called on a non-null view.
        var view = this.currentFocus
        if (view == null) {
            view = View(this)
        }
        view.requestFocus()
        imm.showSoftInputFromInputMethod(view.windowToken, InputMethodManager.SHOW_IMPLICIT)
        // Focus is moved to the search field, and the keyboard is shown for it, so typed input
        // lands in the search box.
        this.contactSearchEditText.requestFocus()
        imm.showSoftInput(this.contactSearchEditText, InputMethodManager.SHOW_IMPLICIT)
    }

    fun notifyViewDismissKeyboard() {
        val imm: InputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var view = this.currentFocus
        if (view == null) {
            view = View(this)
        }
        view.requestFocus()
        // A flag of 0 hides the keyboard whatever way it was shown.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun updateVendorAdapterList(list: List<ContactDataInterface>) {
        // Skipped without error when the vendors fragment does not exist yet.
        this.getVendorFragment()?.updateModelListData(list)
    }

    fun updateOthersAdapterList(list: List<ContactDataInterface>) {
        this.getOthersFragment()?.updateModelListData(list)
    }

    fun updateButtonSelectionForVendors() {
        // Both fragments get the same call, so the selection state of each tab stays the same
        // whichever page is showing.
        this.getOthersFragment()?.updateButtonSelectionForVendors()
        this.getVendorFragment()?.updateButtonSelectionForVendors()
    }

    fun updateButtonSelectionForOthers() {
        this.getOthersFragment()?.updateButtonSelectionForOthers()
        this.getVendorFragment()?.updateButtonSelectionForOthers()
    }

    fun startContactDetailActivity(contact: WeddingContact) {
        val intent = Intent(this, ContactsDetailActivity::class.java)
        intent.putExtra("base model item", contact)
        startActivity(intent)
    }

    fun updateSearchAdapterSearchableList(list: List<ContactDataInterface>) {
        // Unlike the displayed-list setters, this one requests no redraw.
        searchRecyclerAdapter.searchableList = list
    }

    fun updateSearchAdapterDisplayedList(list: MutableList<ContactDataInterface>) {
        searchRecyclerAdapter.displayedList = list
        // Assigning the list alone does not refresh the rows; notifyDataSetChanged makes the list
        // show the new contents.
        searchRecyclerAdapter.notifyDataSetChanged()
    }

    private fun getVendorFragment(): ContactsVendorsFragment? {
        return contactsViewPagerAdapter.getRoleVendorsFragment()
    }

    private fun getOthersFragment(): ContactsOthersFragment? {
        return contactsViewPagerAdapter.getRoleOthersFragment()
    }

    fun hideMenuIconsForSearchActivity() {
        // findItem returns null for both items when the menu has not been inflated, and the safe
        // calls then skip them.
        val searchItem = this.menu?.findItem(R.id.menu_contacts_search_action)
        val addItem = this.menu?.findItem(R.id.menu_contacts_add_action)
        searchItem?.isVisible = false
        addItem?.isVisible = false
        contactsMenuCancelTextView.visibility = View.VISIBLE
    }

    fun showMenuIconsForSearchActivity() {
        // The reverse of hideMenuIconsForSearchActivity: the cancel text goes away and the search
        // and add icons come back.
        contactsMenuCancelTextView.visibility = View.GONE
        val searchItem = this.menu?.findItem(R.id.menu_contacts_search_action)
        val addItem = this.menu?.findItem(R.id.menu_contacts_add_action)
        searchItem?.isVisible = true
        addItem?.isVisible = true
    }

    fun setContactViewPagerVisibility(visibility: Int) {
        contactsViewPager.visibility = visibility
    }

    fun setSearchRecyclerVisibility(visibility: Int) {
        contactsSearchRecyclerView.visibility = visibility
    }

    fun notifyViewSetSearchVisiblity(visibility: Int) {
        searchRelativeLayout.visibility = visibility
    }

    fun notifyViewSetSearchDividerVisibility(visibility: Int) {
        searchDivider.visibility = visibility
    }

    fun clearSearchRecyclerView() {
        // Empties the list object the adapter holds in place, without asking the list to redraw.
        searchRecyclerAdapter.displayedList.clear()
    }

    fun getVendorList(): List<ContactDataInterface>? {
        // Null when the fragment or its adapter does not exist yet.
        return this.getVendorFragment()?.vendorsRecyclerAdapter?.list
    }

    fun getOthersList(): List<ContactDataInterface>? {
        return this.getOthersFragment()?.othersRecyclerAdapter?.list
    }

    fun getSearchableList(): List<ContactDataInterface>? {
        return searchRecyclerAdapter.searchableList
    }

    fun updateSavedSearchQuery(searchQuery: String) {
        // Stores the query on the adapter; nothing is filtered or redrawn here.
        searchRecyclerAdapter.editTextInput = searchQuery
    }

    fun updateSearchAdapterDisplayedListWithResults(resultList: MutableList<ContactDataInterface>) {
        searchRecyclerAdapter.displayedList = resultList
        searchRecyclerAdapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker result goes on only when the user chose a contact; a cancel returns a
        // different result code and is dropped.
        if (requestCode == CONTACT_PICKER_RESULT && resultCode == Activity.RESULT_OK) {
            contactsPresenter.notifyPresenterOfPhoneContactResult(data)
        }
        // Unlike the picker, every result code from the rate screen is forwarded, so the presenter
        // can act on a cancel too.
        if (requestCode == AppConstants.RATE_MESSAGE_ACTIVITY_RESULTS) {
            contactsPresenter.notifyPresenterOfRateMessageActivityResults(resultCode)
        }
    }

    fun startMapIntent(query: String) {
        // The query is encoded into the geo URI, with 0,0 as the coordinates so the maps app
        // searches by text instead.
        val gmmIntentUri: Uri = Uri.parse("geo:0,0?q=${Uri.encode(query)}")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        mapIntent.setPackage("com.google.android.apps.maps")
        // When the maps package is not installed, resolveActivity returns null and a toast
        // explains the feature instead of crashing on startActivity.
        if (mapIntent.resolveActivity(packageManager) != null) {
            startActivity(mapIntent)
        } else {
            Toast.makeText(this, "Please install Google Maps to use this feature.", Toast.LENGTH_SHORT).show()
        }
    }

    fun startEmailIntent(emailAddress: String) {
        // ACTION_SENDTO with a mailto: URI limits the choice to email apps; the address goes in
        // EXTRA_EMAIL, and the chooser lets the user pick the app.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailAddress))
        startActivity(Intent.createChooser(intent, "Send mail..."))
    }

    fun startPhoneIntent(phoneNumber: String) {
        // ACTION_DIAL only fills in the dialer, so no call permission is required. Without a
        // dialer app the tap does nothing.
        val intent = Intent(Intent.ACTION_DIAL)
        // Example: a number 5551234 gives the URI tel:5551234, which the dialer opens with that
        // number filled in.
        intent.data = Uri.parse("tel:" + phoneNumber)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    fun startMessageIntent(phoneNumber: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The sms: URI opens a messaging app addressed to the number; as with the dialer, nothing
        // happens when no app can take it.
        intent.data = Uri.parse("sms:" + phoneNumber)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    fun startContactPickerIntent() {
        // Without the permission the request is made and this method ends;
        // onRequestPermissionsResult calls it again after a grant, and the picker opens then.
        var hasContactPermission = PermissionManager.checkContactPermission(applicationContext)
        if (!hasContactPermission) {
            PermissionManager.requestContactPermission(this, PermissionManager.CONTACT_PERMISSION_RESULT_CODE)
        } else {
            val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
            startActivityForResult(intent, CONTACT_PICKER_RESULT)
        }
    }

    fun notifyViewToDisplayNewContactOptions(weddingContact: WeddingContact?) {
        val fragment = ContactOptionsBottomSheetFragment()
        // The listener keeps the contact, which may be null, and both options hand that same value
        // back to the presenter.
        fragment.show(supportFragmentManager, ContactOptionsBottomSheetFragment.TAG, getNewContactBottomSheetListener(weddingContact))
    }

    private fun getNewContactBottomSheetListener(weddingContact: WeddingContact?): ContactOptionsBottomSheetFragment.ClickListener {
        return object : ContactOptionsBottomSheetFragment.ClickListener {
            override fun newContactClick() {
                contactsPresenter.notifyPresenterOfNewContactClick(weddingContact)
            }

            override fun phoneContactClick() {
                contactsPresenter.notifyPresenterOfPhoneContactClick(weddingContact)
            }
        }
    }

    private fun getContactsSearchActionListener(): TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Runs on each keystroke, not only when the user finishes, passing the whole
                // current text and the root layout to the presenter.
                contactsPresenter.notifyPresenterOfIMEDoneClickForSearchEditText(s.toString(), contactsConstraintLayout)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val wasAllPermissionsGranted = SLUtils.wasAllPermissionsGranted(grantResults)
        // A cancelled request can return an empty results array; the isNotEmpty check keeps that
        // case from opening the picker, and the request code check ignores permission requests
        // made for anything else.
        if (requestCode == PermissionManager.CONTACT_PERMISSION_RESULT_CODE && grantResults.isNotEmpty() && wasAllPermissionsGranted) {
            startContactPickerIntent()
        }
    }
}
