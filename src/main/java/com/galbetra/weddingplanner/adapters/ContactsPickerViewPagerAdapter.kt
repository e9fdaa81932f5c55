/*
 * Supplies the contacts picker's two fixed pages: vendors at position 0 and others at position 1.
 * instantiateItem records whichever fragment the pager actually shows, new or restored, so the
 * getters return that instance rather than a fresh one from getItem.
 */
package com.galbetra.weddingplanner.adapters

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.galbetra.weddingplanner.fragments.ContactsPickerOthersFragment
import com.galbetra.weddingplanner.fragments.ContactsPickerVendorsFragment

class ContactsPickerViewPagerAdapter(private val fragmentManager: FragmentManager) : androidx.fragment.app.FragmentStatePagerAdapter(fragmentManager) {

    private var roleVendorsFragment: ContactsPickerVendorsFragment? = null
    private var roleOthersFragment: ContactsPickerOthersFragment? = null

    /**
     * Called only when the pager needs a fresh fragment; positions past 1 fall back to vendors,
     * although getCount keeps positions to 0 and 1.
     */
    override fun getItem(position: Int): androidx.fragment.app.Fragment {
        return when (position) {
            0 -> ContactsPickerVendorsFragment()
            1 -> ContactsPickerOthersFragment()
            else -> ContactsPickerVendorsFragment()
        }
    }

    override fun getCount(): Int {
        return 2
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The casts below rely on getItem's position-to-class mapping; changing one without the
        // other makes them throw.
        val fragment = super.instantiateItem(container, position) as Fragment
        when (position) {
            0 -> {
                roleVendorsFragment = fragment as ContactsPickerVendorsFragment
            }
            1 -> {
                roleOthersFragment = fragment as ContactsPickerOthersFragment
            }
        }
        return fragment
    }

    /**
     * Returns null until page 0 has been instantiated.
     */
    fun getVendorsFragment(): ContactsPickerVendorsFragment? {
        return roleVendorsFragment
    }

    fun getOthersFragment() : ContactsPickerOthersFragment? {
        return roleOthersFragment
    }
}
