/*
 * Shows the contacts picker's vendor contacts in a vertical RecyclerView and mirrors the others
 * tab, using a different layout and a different presenter callback. onCreateView must run first
 * because it assigns every lateinit field. After that, onResume notifies a presenter built from
 * the host activity. updateModelListData replaces the adapter's rows. The selection methods then
 * set or clear isVendor on a leading ContactButtons row so the adapter can redraw the toggle.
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
import com.galbetra.weddingplanner.activities.ContactsPickerActivity
import com.galbetra.weddingplanner.adapters.ContactsPickerRecyclerAdapter
import com.galbetra.weddingplanner.model2.ContactButtons
import com.galbetra.weddingplanner.model2.ContactDataInterface
import com.galbetra.weddingplanner.presenter.ContactsPickerPresenter

class ContactsPickerVendorsFragment : Fragment() {

    lateinit var contactsPresenter: ContactsPickerPresenter
    lateinit var vendorsRecyclerView: RecyclerView
    lateinit var vendorsRecyclerAdapter: ContactsPickerRecyclerAdapter
    lateinit var vendorsLinearLayoutManager: LinearLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_contacts_vendors, container, false)
        vendorsRecyclerView = view.findViewById(R.id.contactVendorsRecyclerView)
        // Requires a ContactsPickerActivity host. Any other host, or none, makes this cast throw
        // before the adapter exists.
        vendorsRecyclerAdapter = ContactsPickerRecyclerAdapter(activity as ContactsPickerActivity)

        vendorsLinearLayoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        vendorsRecyclerView.adapter = vendorsRecyclerAdapter
        vendorsRecyclerView.layoutManager = vendorsLinearLayoutManager
        // The presenter is rebuilt on each view creation, so it is always set before onResume
        // calls it.
        contactsPresenter = ContactsPickerPresenter(activity as ContactsPickerActivity)

        return view
    }

    override fun onResume() {
        super.onResume()
        contactsPresenter.notifyPresenterOfVendorsOnResumeComplete()
    }

    fun updateModelListData(list: List<ContactDataInterface>) {
        vendorsRecyclerAdapter.list = list
        vendorsRecyclerAdapter.notifyDataSetChanged()
    }

    fun updateButtonSelectionForVendors() {
        val list = vendorsRecyclerAdapter.list
        // Only the first item can hold the toggle. For example, after
        // updateButtonSelectionForOthers on [ContactButtons(isVendor = true), ...] it reads false.
        // An empty list skips the change but still triggers a full refresh.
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
