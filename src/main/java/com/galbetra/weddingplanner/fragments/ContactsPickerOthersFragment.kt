/*
 * Shows the contacts picker's list of non-vendor contacts in a vertical RecyclerView and lets the
 * host flip a vendor/other flag held by the list's first row. onCreateView builds the view, the
 * adapter, the layout manager and a presenter tied to the host activity, and onResume then
 * notifies that presenter. updateModelListData swaps in new rows, and the two selection methods
 * change only the leading ContactButtons item before redrawing. Every public method reads lateinit
 * fields, so none may run before onCreateView.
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

class ContactsPickerOthersFragment : Fragment() {

    lateinit var contactsPresenter: ContactsPickerPresenter
    lateinit var othersRecyclerView: RecyclerView
    lateinit var othersRecyclerAdapter: ContactsPickerRecyclerAdapter
    lateinit var othersLinearLayoutManager: LinearLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_contact_others, container, false)
        othersRecyclerView = view.findViewById(R.id.contactOthersRecyclerView)
        // The cast throws if the host is not a ContactsPickerActivity or the fragment is not yet
        // attached.
        othersRecyclerAdapter = ContactsPickerRecyclerAdapter(activity as ContactsPickerActivity)

        othersLinearLayoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        othersRecyclerView.adapter = othersRecyclerAdapter
        othersRecyclerView.layoutManager = othersLinearLayoutManager
        contactsPresenter = ContactsPickerPresenter(activity as ContactsPickerActivity)

        return view
    }

    override fun onResume() {
        super.onResume()
        contactsPresenter.notifyPresenterOfOthersOnResumeComplete()
    }

    fun updateModelListData(modelList: List<ContactDataInterface>) {
        othersRecyclerAdapter.list = modelList
        // No per-item change details are passed, so every visible row is rebound.
        othersRecyclerAdapter.notifyDataSetChanged()
    }

    fun updateButtonSelectionForVendors() {
        val list = othersRecyclerAdapter.list
        // Only index 0 is inspected: for [ContactButtons, contact] the buttons row gets isVendor =
        // true, while an empty list or a first item of another type is left as is and the list is
        // still redrawn.
        if (list.isNotEmpty() && list.first() is ContactButtons) {
            (list.first() as ContactButtons).isVendor = true
        }
        othersRecyclerAdapter.notifyDataSetChanged()
    }

    fun updateButtonSelectionForOthers() {
        val list = othersRecyclerAdapter.list
        if (list.isNotEmpty() && list.first() is ContactButtons) {
            (list.first() as ContactButtons).isVendor = false
        }
        othersRecyclerAdapter.notifyDataSetChanged()
    }

}
