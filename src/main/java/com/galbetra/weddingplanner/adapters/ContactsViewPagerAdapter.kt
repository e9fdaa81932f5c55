/*
 * Supplies two pages of contact fragments, vendors at position 0 and others at position 1, and
 * keeps references to the instances actually attached. getItem builds a new fragment for each
 * position. instantiateItem records whatever the superclass returns, which may be a fragment
 * restored from saved state rather than one from getItem. Each getter returns null until
 * instantiateItem has run for its position.
 */
package com.galbetra.weddingplanner.adapters

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.galbetra.weddingplanner.fragments.ContactsOthersFragment
import com.galbetra.weddingplanner.fragments.ContactsVendorsFragment

class ContactsViewPagerAdapter(private val fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {
    private var roleVendorsFragment: ContactsVendorsFragment? = null
    private var roleOthersFragment: ContactsOthersFragment? = null

    override fun getItem(position: Int): Fragment {
        return when(position){
            0 -> {
                ContactsVendorsFragment()
            }
            1 -> {
                ContactsOthersFragment()
            }
            else -> {
                ContactsVendorsFragment()
            }
        }
    }

    fun getRoleVendorsFragment() : ContactsVendorsFragment? {
        return roleVendorsFragment
    }

    fun getRoleOthersFragment() : ContactsOthersFragment? {
        return roleOthersFragment
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The casts below rely on position 0 always producing ContactsVendorsFragment and position
        // 1 producing ContactsOthersFragment, as getItem does.
        val createdFragment = super.instantiateItem(container, position) as Fragment

        when(position){
            0 -> {
                roleVendorsFragment = createdFragment as ContactsVendorsFragment
            }
            1 -> {
                roleOthersFragment = createdFragment as ContactsOthersFragment
            }
        }
        return createdFragment
    }

    /**
     * This must match the positions getItem and instantiateItem handle.
     */
    override fun getCount(): Int {
        return 2
    }
}
