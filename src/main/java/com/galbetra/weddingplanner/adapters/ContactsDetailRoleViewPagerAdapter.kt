/*
 * Supplies a ViewPager with two pages: position 0 for vendors and 1 for others. Each page is built
 * from the same recycler layout and gets its own ContactsDetailRoleRecyclerAdapter and vertical
 * LinearLayoutManager. Once a page's recycler is wired and added to the container, the fragment is
 * asked to supply that page's list. The lateinit fields are set only when the matching page is
 * instantiated, so reading one earlier throws.
 */
package com.galbetra.weddingplanner.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.fragments.ContactDetailRoleFragment

class ContactsDetailRoleViewPagerAdapter(val fragment: ContactDetailRoleFragment, val context: Context) :
    PagerAdapter() {

    lateinit var vendorsRecyclerView: RecyclerView
    lateinit var othersRecyclerView: RecyclerView

    lateinit var vendorsRecyclerAdapter: ContactsDetailRoleRecyclerAdapter
    lateinit var othersRecyclerAdapter: ContactsDetailRoleRecyclerAdapter

    lateinit var vendorsLinearLayoutManager: LinearLayoutManager
    lateinit var othersLinearLayoutManager: LinearLayoutManager

    override fun getCount() = 2

    /**
     * instantiateItem returns the page view itself as its key, so an identity comparison matches a
     * page to its view.
     */
    override fun isViewFromObject(view: View, `object`: Any) = (view === `object`)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(context)
        // The layout is inflated without attaching it. The page is added by hand below so that
        // destroyItem can remove the same view.
        val viewGroup = inflater.inflate(
            R.layout.fragment_contact_detail_role_viewpager_recycler,
            container,
            false
        ) as ViewGroup

        when (position) {
            0 -> {
                vendorsRecyclerView = viewGroup.findViewById(R.id.contactRoleRecyclerView)
                vendorsRecyclerView.background = null
                vendorsRecyclerAdapter = ContactsDetailRoleRecyclerAdapter(fragment)
                vendorsLinearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                vendorsRecyclerView.adapter = vendorsRecyclerAdapter
                vendorsRecyclerView.layoutManager = vendorsLinearLayoutManager

                container.addView(viewGroup)

                // The request comes after the adapter field is assigned, so a fragment callback
                // that reaches vendorsRecyclerAdapter finds it set.
                fragment.requestListForVendorsRecycler()
            }
            1 -> {
                othersRecyclerView = viewGroup.findViewById(R.id.contactRoleRecyclerView)
                othersRecyclerView.background = null
                othersRecyclerAdapter = ContactsDetailRoleRecyclerAdapter(fragment)
                othersLinearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                othersRecyclerView.adapter = othersRecyclerAdapter
                othersRecyclerView.layoutManager = othersLinearLayoutManager

                container.addView(viewGroup)

                fragment.requestListForOthersRecycler()
                // This flag is set only when page 1 is built, not page 0.
                fragment.adapterInitialized = true
            }
        }

        // This view is the key that the pager later passes to isViewFromObject and destroyItem.
        return viewGroup
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast holds because instantiateItem always returns the inflated View.
        container.removeView(`object` as View)
    }
}
