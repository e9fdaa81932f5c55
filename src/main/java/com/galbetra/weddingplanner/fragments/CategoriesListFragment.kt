/*
 * Shows the categories in a vertical RecyclerView and reports lifecycle points to a
 * CategoriesListListener. Creating the view and showing the fragment again after it was hidden
 * both notify that listener. The listener can then supply the rows through setAdapterList, which
 * replaces the adapter's list.
 */
package com.galbetra.weddingplanner.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.adapters.CategoriesRecyclerAdapter
import com.galbetra.weddingplanner.interfaces.CategoriesListListener
import com.galbetra.weddingplanner.model2.CategoriesRecyclerModel

class CategoriesListFragment : Fragment() {

    companion object {
        /**
         * The listener is held in a field only, so CategoriesActivity builds this fragment afresh
         * instead of letting the system recreate it.
         */
        fun newInstance(listener: CategoriesListListener): CategoriesListFragment {
            val fragment = CategoriesListFragment()
            fragment.listener = listener
            return fragment
        }
    }
    
    /**
     * Assigned in setupRecyclerView, so setAdapterList may only be called after onViewCreated.
     */
    lateinit var adapter: CategoriesRecyclerAdapter
    lateinit var listener: CategoriesListListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_category_list, container, false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Only the change to visible matters here: the action bar is shown again when the host is
        // an AppCompatActivity, and the listener is told so it can refresh.
        if (!hidden) {
            (activity as? AppCompatActivity)?.supportActionBar?.show()
            listener.notifyViewOnHiddenChanged()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter must exist before the listener is notified, because the listener may respond
        // by calling setAdapterList.
        setupRecyclerView()
        listener.notifyViewOnViewCreated()
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.categoriesRecyclerView).layoutManager = LinearLayoutManager(
            activity,
            LinearLayoutManager.VERTICAL,
            false
        )
        adapter = CategoriesRecyclerAdapter(listener)
        requireView().findViewById<RecyclerView>(R.id.categoriesRecyclerView).adapter = adapter
        // Tells RecyclerView that changes to its items never change its own size, so it can skip
        // measuring itself again on those changes.
        requireView().findViewById<RecyclerView>(R.id.categoriesRecyclerView).setHasFixedSize(true)
    }

    /**
     * The list must really be a java.util.ArrayList, because the cast throws ClassCastException
     * for any other List implementation.
     */
    fun setAdapterList(list: List<CategoriesRecyclerModel>) {
        adapter.categoriesList = list as ArrayList<CategoriesRecyclerModel>
    }
}
