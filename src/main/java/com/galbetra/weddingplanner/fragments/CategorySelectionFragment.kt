/*
 * Shows wedding categories in a RecyclerView and relays lifecycle events and item clicks to the
 * hosting activity, but only when that activity implements the nested callback interface. The host
 * is told about creation first, and then the layout manager and adapter are built. The host pushes
 * data in later through the update methods, which must run only after onCreateView because the
 * adapter is lateinit. Clicks come back from the adapter and are forwarded with their position.
 */
package com.galbetra.weddingplanner.fragments

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.adapters.CategorySelectionRecyclerAdapter
import com.galbetra.weddingplanner.model.WeddingCategory

class CategorySelectionFragment : Fragment()
{
    lateinit var adapter: CategorySelectionRecyclerAdapter
    var primaryColor: ColorStateList? = null
    lateinit var layoutManager: LinearLayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_category, container, false)

        // This callback runs before initRecyclerView, so the host must not touch the adapter from
        // inside it.
        if (activity is CategorySelectionInterface)
        {
            (activity as CategorySelectionInterface).notifyOfCategorySelectionOnCreate()
        }

        initRecyclerView(view)

        return view
    }

    private fun initRecyclerView(rootView: View)
    {
        layoutManager = LinearLayoutManager(activity?.applicationContext)
        rootView.findViewById<RecyclerView>(R.id.categorySelectionRecyclerView).layoutManager = layoutManager
        (rootView.findViewById<RecyclerView>(R.id.categorySelectionRecyclerView).itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations =
            false;

        // The adapter gets the fragment so it can report clicks through
        // notifyFragmentOfCategoryClick.
        adapter = CategorySelectionRecyclerAdapter(this@CategorySelectionFragment)
        rootView.findViewById<RecyclerView>(R.id.categorySelectionRecyclerView).adapter = adapter
    }

    override fun onResume()
    {
        super.onResume()

        if (activity is CategorySelectionInterface)
        {
            (activity as CategorySelectionInterface).notifyOfCategorySelectionOnResume()
        }
    }

    fun notifyFragmentOfCategoryClick(weddingCategory: WeddingCategory, adapterPosition: Int)
    {
        if (activity is CategorySelectionInterface)
        {
            (activity as CategorySelectionInterface).notifyOfCategorySelection(weddingCategory, adapterPosition)
        }
    }

    fun updateModelListDataForCategoryAdapter(list: List<WeddingCategory>)
    {
        // Replaces the whole list, so every row is rebound rather than only the changed ones.
        adapter.list = list;
        adapter.notifyDataSetChanged()
    }

    fun updateModelListDataForCategoryAdapter()
    {
        // Rebinds every row of the current list without replacing it; a list of 5 refreshes
        // positions 0 to 4.
        adapter.notifyItemRangeChanged(0, adapter.list.size)
    }

    fun notifyAdapterOfItemChange(position: Int)
    {
        adapter.notifyItemChanged(position)
    }

    fun getAdapterList(): List<WeddingCategory>
    {
        return adapter.list
    }

    interface CategorySelectionInterface
    {
        fun notifyOfCategorySelection(weddingCategory: WeddingCategory, adapterPosition: Int)
        fun notifyOfCategorySelectionOnResume()
        fun notifyOfCategorySelectionOnCreate()
    }
}
