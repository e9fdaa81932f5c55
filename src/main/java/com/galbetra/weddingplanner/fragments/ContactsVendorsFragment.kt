/*
 * Lists vendor contacts for the plain contacts screen, not the picker, reusing the picker's vendor
 * layout but with ContactsRecyclerAdapter and ContactsPresenter bound to a ContactsActivity host.
 * onCreateView wires the RecyclerView, adapter and layout manager and creates the presenter.
 * onResume then tells the presenter the vendors tab is showing. Rows come in through
 * updateModelListData. The selection methods edit a leading ContactButtons row in place and
 * redraw.
 */
package com.galbetra.weddingplanner.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.ContactsActivity
import com.galbetra.weddingplanner.adapters.ContactsRecyclerAdapter
import com.galbetra.weddingplanner.model2.ContactButtons
import com.galbetra.weddingplanner.model2.ContactDataInterface
import com.galbetra.weddingplanner.presenter.ContactsPresenter

class ContactsVendorsFragment : Fragment() {

    lateinit var contactsPresenter: ContactsPresenter
    lateinit var vendorsRecyclerView: RecyclerView
    lateinit var vendorsRecyclerAdapter: ContactsRecyclerAdapter
    lateinit var vendorsLinearLayoutManager: LinearLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_contacts_vendors, container, false)
        vendorsRecyclerView = view.findViewById(R.id.contactVendorsRecyclerView)
        // The host must be a ContactsActivity, or this cast throws.
        vendorsRecyclerAdapter = ContactsRecyclerAdapter(activity as ContactsActivity)

        vendorsLinearLayoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        vendorsRecyclerView.adapter = vendorsRecyclerAdapter
        vendorsRecyclerView.layoutManager = vendorsLinearLayoutManager
        contactsPresenter = ContactsPresenter(activity as ContactsActivity)

        return view
    }

    override fun onResume() {
        super.onResume()
        contactsPresenter.notifyPresenterOfVendorsOnResumeComplete()
    }

    fun updateModelListData(list: List<ContactDataInterface>) {
        vendorsRecyclerAdapter.list = list
        // The new list replaces the old reference wholesale, and notifyDataSetChanged redraws all
        // rows.
        vendorsRecyclerAdapter.notifyDataSetChanged()
    }

    fun updateButtonSelectionForVendors() {
        val list = vendorsRecyclerAdapter.list
        // The first-item type check guards the cast. A list whose first entry is a plain contact,
        // or an empty list, is not modified but still refreshed.
        if (list.isNotEmpty() && list.first() is ContactButtons) {
            (list.first() as ContactButtons).isVendor = true
        }
        vendorsRecyclerAdapter.notifyDataSetChanged()
    }

    fun updateButtonSelectionForOthers() {
        val list = vendorsRecyclerAdapter.list
        if (list.isNotEmpty() && list.first() is ContactButtons) {
            (list.first() as ContactButtons).isVendor = false
        }
        vendorsRecyclerAdapter.notifyDataSetChanged()
    }

}
