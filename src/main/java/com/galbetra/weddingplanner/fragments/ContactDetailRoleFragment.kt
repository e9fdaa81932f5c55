/*
 * Hosts a pager of contact-role lists inside ContactsDetailActivity and forwards every button
 * click, item click and list request to that activity instead of acting on it. The activity
 * answers by calling back into this fragment: changeAdapterPosition switches the page,
 * updateButtons recolors the two buttons, and the updateModelListData methods push new role lists
 * into the pager adapter's vendors and others recycler adapters. onCreateView must run before any
 * of these, because they use the lateinit activity and adapter fields, and every method that reads
 * view!! throws while the view is null.
 */
package com.galbetra.weddingplanner.fragments

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.ContactsDetailActivity
import com.galbetra.weddingplanner.adapters.ContactsDetailRoleRecyclerAdapter
import com.galbetra.weddingplanner.adapters.ContactsDetailRoleViewPagerAdapter
import com.galbetra.weddingplanner.model.ContactRole
import com.galbetra.weddingplanner.utils.NoSwipeViewPager

class ContactDetailRoleFragment : Fragment() {

    private lateinit var contactDetailActivity: ContactsDetailActivity
    private lateinit var contactsViewPagerAdapter: ContactsDetailRoleViewPagerAdapter
    var adapterInitialized = false
    /**
     * These stay null until onCreateView fills them from the hosting activity, and they are only
     * read by updateButtons.
     */
    private var green: ColorStateList? = null
    private var buttonTextGrey: ColorStateList? = null
    private var white: ColorStateList? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_contact_detail_role, container, false)

        //assign activity object to the contactDetailActivity
        contactDetailActivity = activity as ContactsDetailActivity
        // The pager adapter gets this fragment and the application context, not the activity, as
        // its collaborators.
        contactsViewPagerAdapter = ContactsDetailRoleViewPagerAdapter(
            this,
            contactDetailActivity.applicationContext
        )

        rootView.findViewById<NoSwipeViewPager>(R.id.roleViewPager).adapter = contactsViewPagerAdapter

        // Scrolling is turned off on the pager, and the page is set in code by
        // changeAdapterPosition.
        rootView.findViewById<NoSwipeViewPager>(R.id.roleViewPager).disableScroll(true)

        // The tints and text colors that updateButtons gives the vendor and other buttons.
        green =
            activity?.let { ContextCompat.getColorStateList(it, R.color.colorContacts) }
        buttonTextGrey = activity?.let { ContextCompat.getColorStateList(it, R.color.gray2) }
        white = activity?.let { ContextCompat.getColorStateList(it, R.color.white) }

        // rootView is passed in because the fragment's view is still null until onCreateView
        // returns.
        initListeners(rootView)

        return rootView
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, not just the first, so the activity hears of each return to the
        // foreground.
        contactDetailActivity.notifyActivityOfRoleFragmentOnResume()
    }

    /**
     * The clicks do not change the page or the button colors here; those change only when
     * changeAdapterPosition and updateButtons are called.
     */
    private fun initListeners(rootView: View) {

        rootView.findViewById<Button>(R.id.contactsVendorButton).setOnClickListener {
            contactDetailActivity.notifyActivityOfRoleVendorsButtonClick()
        }

        rootView.findViewById<Button>(R.id.contactsOtherButton).setOnClickListener {
            contactDetailActivity.notifyActivityOfRoleOthersButtonClick()
        }

    }

    fun changeAdapterPosition(index: Int) {
        // Indexes at or past the page count are ignored; with a count of 2, index 2 does nothing.
        // Negative indexes are not checked here. The false argument switches pages without a
        // smooth-scroll animation.
        if (index < contactsViewPagerAdapter.count) {
            view!!.findViewById<NoSwipeViewPager>(R.id.roleViewPager).setCurrentItem(index, false)
        }
    }

    fun updateButtons(index: Int) {
        // Index 0 gives the vendor button a green tint with white text and the other button a
        // white tint with grey text; index 1 is the mirror image. Any other index leaves both
        // buttons as they were.
        when (index) {
            0 -> {
                view!!.findViewById<Button>(R.id.contactsVendorButton).backgroundTintList = green
                view!!.findViewById<Button>(R.id.contactsVendorButton).setTextColor(white)
                view!!.findViewById<Button>(R.id.contactsOtherButton).backgroundTintList =
                    white
                view!!.findViewById<Button>(R.id.contactsOtherButton)
                    .setTextColor(buttonTextGrey)

            }
            1 -> {
                view!!.findViewById<Button>(R.id.contactsOtherButton).backgroundTintList = green
                view!!.findViewById<Button>(R.id.contactsOtherButton).setTextColor(white)
                view!!.findViewById<Button>(R.id.contactsVendorButton).backgroundTintList = white
                view!!.findViewById<Button>(R.id.contactsVendorButton)
                    .setTextColor(buttonTextGrey)
            }
        }
    }

    fun notifyFragmentOfRoleItemClick(
        list: List<ContactRole>,
        adapterPosition: Int,
        contactsDetailRoleRecyclerAdapter: ContactsDetailRoleRecyclerAdapter
    ) {
        // Passes the list, position and adapter on unchanged, so the activity can change that
        // adapter directly.
        contactDetailActivity.notifyActivityOfRoleItemClick(
            list,
            adapterPosition,
            contactsDetailRoleRecyclerAdapter
        )
    }

    fun requestListForVendorsRecycler() {
        contactDetailActivity.notifyActivityOfListRequestForVendorsRecycler()
    }

    fun requestListForOthersRecycler() {
        contactDetailActivity.notifyActivityOfListRequestForOthersRecycler()
    }

    fun updateModelListDataForVendorsAdapter(list: List<ContactRole>?) {
        // A null list is ignored, and the previous list stays on screen; otherwise the whole list
        // is replaced and fully redrawn.
        if (list != null) {
            contactsViewPagerAdapter.vendorsRecyclerAdapter.list = list
            contactsViewPagerAdapter.vendorsRecyclerAdapter.notifyDataSetChanged()
        }
    }

    fun updateModelListDataForOthersAdapter(list: List<ContactRole>?) {
        if (list != null) {
            contactsViewPagerAdapter.othersRecyclerAdapter.list = list
            contactsViewPagerAdapter.othersRecyclerAdapter.notifyDataSetChanged()
        }
    }


    /**
     * Reads the live pager page, so it follows changeAdapterPosition; it throws if called while
     * the view is null.
     */
    val adapterPosition: Int
        get() = view!!.findViewById<NoSwipeViewPager>(R.id.roleViewPager).currentItem

    /**
     * Returns the recycler adapter's current list itself, as set by
     * updateModelListDataForVendorsAdapter.
     */
    val vendorAdapterList: List<ContactRole>
        get() = contactsViewPagerAdapter.vendorsRecyclerAdapter.list

    val othersAdapterList: List<ContactRole>
        get() = contactsViewPagerAdapter.othersRecyclerAdapter.list

}
