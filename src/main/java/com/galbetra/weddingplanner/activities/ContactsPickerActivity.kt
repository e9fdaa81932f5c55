/*
 * An Android screen for picking contacts, from two tabs in a view pager (vendors and others) or
 * from a search result list. onCreate builds the presenter, the pager adapter and the search
 * adapter, then hands button, menu and text events to ContactsPickerPresenter, which is given this
 * activity. The public methods below update lists, visibility, menu icons and the keyboard. Tab
 * fragments are reached through the pager adapter and may not exist yet, so calls to them are
 * null-safe and do nothing in that case.
 */
package com.galbetra.weddingplanner.activities

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.adapters.ContactsPickerSearchRecyclerAdapter
import com.galbetra.weddingplanner.adapters.ContactsPickerViewPagerAdapter
import com.galbetra.weddingplanner.fragments.ContactsPickerOthersFragment
import com.galbetra.weddingplanner.fragments.ContactsPickerVendorsFragment
import com.galbetra.weddingplanner.model2.ContactDataInterface
import com.galbetra.weddingplanner.presenter.ContactsPickerPresenter
import kotlinx.android.synthetic.main.activity_contacts_picker.*

class ContactsPickerActivity : AppCompatActivity() {

    // Set in onCreate; any access before that throws UninitializedPropertyAccessException.
    lateinit var contactsPresenter: ContactsPickerPresenter
    private lateinit var contactsViewPagerAdapter: ContactsPickerViewPagerAdapter
    private lateinit var searchRecyclerAdapter: ContactsPickerSearchRecyclerAdapter

    var vendorTabSelected: Boolean = true
    var weddingCategoryID: String = ""
    var usedContacts: Array<String> = arrayOf()

    // Stays null until onCreateOptionsMenu runs, so the search icon toggles below do nothing
    // before the menu is inflated.
    var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts_picker)
        setSupportActionBar(contactsToolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        contactsTitleTextView.text = title

        // Created before the adapters and listeners, because those listeners and later setup steps
        // call into it.
        contactsPresenter = ContactsPickerPresenter(this)

        contactsViewPagerAdapter = ContactsPickerViewPagerAdapter(supportFragmentManager)
        contactsViewPager.adapter = contactsViewPagerAdapter

        contactsViewPager.disableScroll(true)

        // Both adapters must exist before the presenter is told of onCreate, since it is given
        // this activity and could call update methods that use them.
        initSearchRecycler()
        initListeners()

        contactsPresenter.notifyPresenterOfOnCreate()

        // Slides this screen up over a held previous screen; finish plays the matching slide down.
        overridePendingTransition(R.anim.animator_slide_up, R.anim.animator_hold)
    }

    private fun initSearchRecycler() {
        searchRecyclerAdapter = ContactsPickerSearchRecyclerAdapter(this)
        contactsSearchRecyclerView.adapter = searchRecyclerAdapter
        contactsSearchRecyclerView.layoutManager = LinearLayoutManager(this)

        // The getter builds a new TextWatcher on each read, and it is read only here, so exactly
        // one watcher is attached.
        contactSearchEditText.addTextChangedListener(contactsSearchActionListener)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_down)
    }

    private fun initListeners() {
        contactsDoneTextView.setOnClickListener {
            contactsPresenter.notifyPresenterOfDoneButtonPressed()
        }

        contactsMenuCancelTextView.setOnClickListener {
            contactsPresenter.notifyPresenterOfCancelButtonClick()
        }
    }

    // Passing false switches pages at once, with no scroll animation.
    fun changeFragmentPosition(position: Int) {
        contactsViewPager.setCurrentItem(position, false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_contacts_picker, menu)
        this.menu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true consumes the search item, so the superclass never sees it.
        if (item.itemId == R.id.menu_contacts_search_action) {
            contactsPresenter.notifyViewModelOfSearchButtonClick()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    fun notifyViewShowKeyboard() {
        val imm = (getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
        // With nothing focused, a new unattached View is used just so the following calls have a
        // view to act on.
        var view = this.currentFocus
        if (view == null) {
            view = View(this)
        }
        view.requestFocus()
        imm.showSoftInputFromInputMethod(view.windowToken, InputMethodManager.SHOW_IMPLICIT)
        // Focus moves to the search field, and the keyboard is shown for it, so that typing goes
        // into it.
        contactSearchEditText.requestFocus()
        imm.showSoftInput(contactSearchEditText, InputMethodManager.SHOW_IMPLICIT)
    }

    // Only the vendors tab gets this list; if its fragment is absent the list is dropped.
    fun updateVendorAdapterList (list : List<ContactDataInterface>) {
        getVendorFragment()?.updateModelListData(list)
    }

    fun updateOthersAdapterList(list: List<ContactDataInterface>) {
        getOthersFragment()?.updateModelListData(list)
    }

    // Both fragments get the same call, so the two tabs show the same vendor-side selection state.
    fun updateButtonSelectionForVendors() {
        getOthersFragment()?.updateButtonSelectionForVendors()

        getVendorFragment()?.updateButtonSelectionForVendors()
    }

    // Mirrors updateButtonSelectionForVendors for the others side, again updating both tabs.
    fun updateButtonSelectionForOthers() {
        getOthersFragment()?.updateButtonSelectionForOthers()

        getVendorFragment()?.updateButtonSelectionForOthers()
    }

    fun updateSearchAdapterSearchableList(list: List<ContactDataInterface>) {
        // Only the source for searching is replaced; no notify is sent, because the shown rows
        // come from displayedList.
        searchRecyclerAdapter.searchableList = list
    }

    fun updateSearchAdapterDisplayedList(list: MutableList<ContactDataInterface>) {
        // notifyDataSetChanged redraws every row after the whole list has been swapped.
        searchRecyclerAdapter.displayedList = list
        searchRecyclerAdapter.notifyDataSetChanged()
    }

    private fun getVendorFragment(): ContactsPickerVendorsFragment? {
        return contactsViewPagerAdapter.getVendorsFragment()
    }

    private fun getOthersFragment(): ContactsPickerOthersFragment? {
        return contactsViewPagerAdapter.getOthersFragment()
    }

    fun hideMenuIconsForSearchActivity() {
        menu?.findItem(R.id.menu_contacts_search_action)?.setVisible(false)
        contactsMenuCancelTextView.visibility = View.VISIBLE
    }

    fun showMenuIconsForSearchActivity() {
        contactsMenuCancelTextView.visibility = View.GONE
        menu?.findItem(R.id.menu_contacts_search_action)?.setVisible(true)
    }

    fun notifyViewDismissKeyboard() {
        val imm = (getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
        // Same fallback as in notifyViewShowKeyboard when no view has focus.
        var view = this.currentFocus
        if (view == null) {
            view = View(this)
        }
        view.requestFocus()
        // No flags, so the keyboard is hidden even when the user opened it explicitly.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun clearSearchRecyclerView() {
        // Empties the adapter's current displayed list in place instead of assigning a new one.
        searchRecyclerAdapter.displayedList.clear()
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

    // Returns null when the vendors fragment does not exist yet or its adapter is null.
    fun getVendorList(): List<ContactDataInterface>? {
        val vendorFragment = getVendorFragment() ?: return null
        return vendorFragment.vendorsRecyclerAdapter?.list
    }

    fun getOthersList(): List<ContactDataInterface>? {
        val othersFragment = getOthersFragment() ?: return null
        return othersFragment.othersRecyclerAdapter?.list
    }

    fun getSearchableList(): List<ContactDataInterface> {
        return searchRecyclerAdapter.searchableList
    }

    fun updateSavedSearchQuery(searchQuery : String) {
        // Keeps the latest query on the search adapter alongside its lists.
        searchRecyclerAdapter.editTextInput = searchQuery
    }

    fun updateSearchAdapterDisplayedListWithResults(resultList: MutableList<ContactDataInterface>) {
        // Does the same as updateSearchAdapterDisplayedList: it replaces the shown rows and
        // redraws them all.
        searchRecyclerAdapter.displayedList = resultList
        searchRecyclerAdapter.notifyDataSetChanged()
    }

    private val contactsSearchActionListener: TextWatcher
        get() = object : TextWatcher {
            // Empty, as is beforeTextChanged; only onTextChanged acts.
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Runs on every edit with the full current text, not on an IME action; typing "ab"
                // sends "a", then "ab".
                contactsPresenter.notifyPresenterOfIMEDoneClickForSearchEditText(s.toString())
            }
        }
}
