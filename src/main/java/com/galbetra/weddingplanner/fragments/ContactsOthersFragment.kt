/*
 * Shows the "others" contacts in a vertical RecyclerView inside ContactsActivity, and a
 * ContactsPresenter built on that activity. Each resume notifies the presenter, and the list data
 * is then pushed in from outside through updateModelListData, which replaces the adapter's list.
 * The two updateButtonSelection methods change the isVendor flag on a leading ContactButtons row
 * and redraw, so the row's vendor/others state lives in that model object rather than in this
 * fragment.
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

class ContactsOthersFragment : Fragment() {

    lateinit var othersRecyclerView: RecyclerView
    lateinit var othersRecyclerAdapter: ContactsRecyclerAdapter
    lateinit var contactsPresenter: ContactsPresenter
    lateinit var othersLinearLayoutManager : LinearLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_contact_others, container, false)
        othersRecyclerView = v.findViewById(R.id.contactOthersRecyclerView)
        //instantiate and assign adapter to recycler view object
        othersRecyclerAdapter = ContactsRecyclerAdapter(activity as ContactsActivity)
        othersLinearLayoutManager = LinearLayoutManager(
            activity, LinearLayoutManager.VERTICAL, false
        )
        othersRecyclerView.adapter = othersRecyclerAdapter
        othersRecyclerView.layoutManager = othersLinearLayoutManager
        //instantiate presenter with the hosting activity
        contactsPresenter = ContactsPresenter(activity as ContactsActivity)

        return v
    }

    override fun onResume() {
        super.onResume()
        contactsPresenter.notifyPresenterOfOthersOnResumeComplete()
    }

    fun updateModelListData(modelList: List<ContactDataInterface>) {
        // Replaces the list reference wholesale and redraws every row; no item-level change events
        // are sent.
        othersRecyclerAdapter.list = modelList
        othersRecyclerAdapter.notifyDataSetChanged()
    }

    fun updateButtonSelectionForVendors(){
        val modelList =  othersRecyclerAdapter.list
        // Acts only when the first row is a ContactButtons; that object is changed in place. For
        // example, a list starting with ContactButtons(isVendor = false) gets isVendor = true. An
        // empty list is left alone, but the adapter is still told to redraw.
        if(modelList.isNotEmpty() && modelList.first() is ContactButtons){
            (modelList.first() as ContactButtons).isVendor=true
        }
        othersRecyclerAdapter.notifyDataSetChanged()

    }
    fun updateButtonSelectionForOthers(){
        val modelList = othersRecyclerAdapter.list
        // Mirror of updateButtonSelectionForVendors: the same first-row check, but it sets
        // isVendor to false.
        if(modelList.isNotEmpty() && modelList.first() is ContactButtons){
            (modelList.first() as ContactButtons).isVendor=false
        }
        othersRecyclerAdapter.notifyDataSetChanged()

    }

}
