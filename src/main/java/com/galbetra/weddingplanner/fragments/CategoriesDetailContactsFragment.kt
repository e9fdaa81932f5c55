/*
 * Hosts a scrolling list of contacts with a titled, tinted header, an add icon and an empty-state
 * message. The host fills the title and both listeners through newInstance before the view is
 * created. onViewCreated builds the RecyclerView and its adapter, then tells the activity the
 * contacts view is ready. The activity pushes data back with setList and shows or hides the
 * empty-state message with setNoDataVisibility; both calls need the view to exist.
 */
package com.galbetra.weddingplanner.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.adapters.CategoriesDetailContactsAdapter
import com.galbetra.weddingplanner.interfaces.CategoriesDetailFragmentStateListener
import com.galbetra.weddingplanner.interfaces.ContactsAdapterListener
import com.galbetra.weddingplanner.model2.ContactDataInterface

class CategoriesDetailContactsFragment : Fragment() {
    var position: Int = 0
    var title: String = ""
    /**
     * Passed on to the adapter in setupRecyclerView, so it must be set before onViewCreated or the
     * lateinit access throws.
     */
    lateinit var listener: ContactsAdapterListener
    lateinit var activityListener: CategoriesDetailFragmentStateListener
    /**
     * Assigned only in setupRecyclerView, so calling setList before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: CategoriesDetailContactsAdapter

    var noDataText = "No contacts"

    companion object {
        /**
         * Sets the fields straight on a new instance; all four values must be given here because
         * onViewCreated reads them.
         */
        fun newInstance(title: String, pos: Int, listener: ContactsAdapterListener, activityListener: CategoriesDetailFragmentStateListener ): CategoriesDetailContactsFragment {
            val contactsFragment = CategoriesDetailContactsFragment()
            contactsFragment.position = pos
            contactsFragment.title = title
            contactsFragment.listener = listener;
            contactsFragment.activityListener = activityListener
            return contactsFragment

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_categories_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        setupClickListener()
        requireView().findViewById<TextView>(R.id.categoriesFragmentFragmentTitleTextView).text = title
        requireView().findViewById<ConstraintLayout>(R.id.categoryHeaderConstraint).backgroundTintList =  activity?.let { ContextCompat.getColorStateList(it, R.color.colorContacts) }

        // Runs after setupRecyclerView, so the adapter already exists if the activity answers by
        // calling setList.
        activityListener.notifyActivityOnViewCreatedForContacts()

        requireView().findViewById<ProgressBar>(R.id.categoriesDetailProgressView).visibility = View.INVISIBLE

        requireView().findViewById<ProgressBar>(R.id.categoriesDetailProgressView).progressDrawable.setTintList(activity?.let {
            ContextCompat.getColorStateList(it, R.color.colorWhite) })
    }

    fun notifyViewOnShown() {
        // Before the view exists the activity is not told; onViewCreated sends the same notice
        // once the view is built.
        if (view != null) {
            activityListener.notifyActivityOnViewCreatedForContacts()
        }
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.categoriesFragmentRecyclerView).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        adapter = CategoriesDetailContactsAdapter(listener)
        requireView().findViewById<RecyclerView>(R.id.categoriesFragmentRecyclerView).adapter = adapter
    }

    private fun setupClickListener() {
        requireView().findViewById<ImageView>(R.id.categoriesPlusIconImageView).setOnClickListener { activityListener.notifyActivityAddContactsClicked() }
    }

    fun setList(list: List<ContactDataInterface>) {
        // The cast needs the caller to pass a real ArrayList; any other List type throws
        // ClassCastException.
        adapter.list = list as ArrayList<ContactDataInterface>
        adapter.notifyDataSetChanged()
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE, and rewrites the text
     * from noDataText on every call.
     */
    fun setNoDataVisibility(visibility: Int) {
        requireView().findViewById<TextView>(R.id.noDataTextView).visibility = visibility
        requireView().findViewById<TextView>(R.id.noDataTextView).text = noDataText
    }
}
