/*
 * Supplies the category detail screen's ViewPager with its pages and keeps a reference to each
 * page fragment the pager actually shows. getItem only builds new fragments. instantiateItem
 * records whichever instance the pager hands back, and that instance may be one restored from
 * saved state rather than one built by getItem. So outside code should read the three fields, not
 * call getItem.
 */
package com.galbetra.weddingplanner.adapters

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.galbetra.weddingplanner.activities.CategoriesActivity
import com.galbetra.weddingplanner.fragments.CategoriesDetailContactsFragment
import com.galbetra.weddingplanner.fragments.CategoriesDetailNotesFragment
import com.galbetra.weddingplanner.fragments.CategoriesDetailTodoFragment

/**
 * Pages are fixed at three: to-do, photos/notes and contacts. The activity is handed to each page
 * as its listeners, which it implements.
 */
class CategoriesDetailPagerAdapter(fm: FragmentManager, var activity: CategoriesActivity)
    : FragmentStatePagerAdapter(fm) {

    /**
     * Stays null until instantiateItem runs for position 1, and is reassigned whenever the pager
     * recreates that page.
     */
    var notesFragment: CategoriesDetailNotesFragment? = null
    var todoFragment: CategoriesDetailTodoFragment? = null
    var contactsFragment: CategoriesDetailContactsFragment? = null

    override fun getItem(position: Int): Fragment {

        when (position) {
            0 -> return CategoriesDetailTodoFragment.newInstance("To-do",
                    position, activity,
                    activity)
            1 -> return CategoriesDetailNotesFragment.newInstance("Photos/Notes",
                    position, activity,
                    activity)
            2 -> {
                return CategoriesDetailContactsFragment.newInstance("Contacts",
                        position, activity,
                        activity)
            }
        }
        // This is only a fallback to a to-do page at position 0, since getCount keeps the pager's
        // requests within 0..2.
        return CategoriesDetailTodoFragment.newInstance("To-do",
                0, activity,
                activity)
    }

    override fun instantiateItem (container: ViewGroup, position: Int): Any {
        // The superclass returns the fragment it already holds for this position, or calls getItem
        // to make one. The casts below depend on getItem using the same position order.
        val fragment = super.instantiateItem(container, position) as Fragment
        when (position) {
            0 -> {
                todoFragment = fragment as CategoriesDetailTodoFragment
            }
            1 -> {
                notesFragment = fragment as CategoriesDetailNotesFragment
            }
            2 -> { contactsFragment = fragment as CategoriesDetailContactsFragment }
        }
        return fragment;
    }

    override fun getCount(): Int {
        // Must agree with the positions handled in getItem and instantiateItem.
        return 3
    }
}
