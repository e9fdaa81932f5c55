/*
 * Backs the contacts picker's list, in which each row is either a wedding contact or a search
 * field, chosen per item by its runtime type. Every count, type lookup and bind reads
 * displayedList, so callers replace or edit that list and then notify the adapter. Binding a
 * search row writes editTextInput back into its field, and tapping a contact row hands that item
 * to the activity's contactsPresenter.
 */
package com.galbetra.weddingplanner.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.weddingplanner.inflate
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.ContactsPickerActivity
import com.galbetra.weddingplanner.model.WeddingContact
import com.galbetra.weddingplanner.model2.ContactDataInterface
import com.galbetra.weddingplanner.model2.ContactSearch
import com.galbetra.weddingplanner.utils.SLUtils

class ContactsPickerSearchRecyclerAdapter(val activity: ContactsPickerActivity) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and switched on when rows are created and bound.
     */
    companion object {
        const val VIEW_TYPE_WEDDING_CONTACT = 1
        const val VIEW_TYPE_SEARCH = 2
    }

    var searchableList : List<ContactDataInterface> = mutableListOf()
    /**
     * The list the adapter reads for size, view types, binding and click lookups; changing it
     * without notifying the adapter leaves rows out of step with their positions.
     */
    var displayedList : MutableList<ContactDataInterface> = mutableListOf()
    /**
     * Text restored into the search field on every bind of the search row, so a recycled or
     * rebound row keeps what was typed.
     */
    var editTextInput : String = ""

    override fun getItemCount(): Int {
        return displayedList.size
    }

    /**
     * An item that is neither type gets -1, which creates a contact row in onCreateViewHolder but
     * matches no branch in onBindViewHolder, so that row keeps its layout's defaults.
     */
    override fun getItemViewType(position: Int): Int {
        return if(displayedList[position] is WeddingContact) {
            VIEW_TYPE_WEDDING_CONTACT
        } else if(displayedList[position] is ContactSearch) {
            VIEW_TYPE_SEARCH
        } else -1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // itemViewType is the type the holder was created for, so each bind helper receives its
        // matching holder class.
        when(holder.itemViewType) {
            VIEW_TYPE_WEDDING_CONTACT -> {
                bindWeddingContactViewHolder(holder, position)
            }
            VIEW_TYPE_SEARCH -> {
                bindContactSearchViewHolder(holder, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder : RecyclerView.ViewHolder

        when(viewType) {
            VIEW_TYPE_WEDDING_CONTACT -> {
                val view = parent.inflate(R.layout.recycler_contacts_filled, false)
                holder = WeddingContactViewHolder(view)
            }
            VIEW_TYPE_SEARCH -> {
                val view = parent.inflate(R.layout.recycler_contacts_search, false)
                holder = ContactSearchViewHolder(view)
            }
            else -> {
                val view = parent.inflate(R.layout.recycler_contacts_filled, false)
                holder = WeddingContactViewHolder(view)
            }
        }

        return holder
    }

    private fun bindWeddingContactViewHolder(holder: RecyclerView.ViewHolder, position: Int){
        var cdi = displayedList[position]
        // Both checks guard against a holder and item whose types disagree; returning leaves the
        // row's previous content in place.
        if(holder !is WeddingContactViewHolder){ return}
        if(cdi !is WeddingContact) { return }

        var contact = cdi
        // With no role the text is cleared, so a recycled row never shows another contact's role.
        if(contact.contactRoleObject != null) {
            holder.roleName.text = contact.contactRoleObject!!.roleName
        } else {
            holder.roleName.text = ""
        }

        holder.contactName.text = contact.fullName
    }

    private fun bindContactSearchViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var cdi = displayedList[position]
        if(holder !is ContactSearchViewHolder) { return }
        if(cdi !is ContactSearch) { return }

        //focus on the search container
        holder.focusableView.requestFocus()
        // The text is set before the cursor is repositioned, since moving it first would act on
        // the old text, which setText then replaces.
        holder.contactSearchEditText.setText(editTextInput)
        SLUtils.changeEditTextCursorPosition(holder.contactSearchEditText)

    }

    /**
     * Declared inner so the click listener can reach activity and displayedList.
     */
    inner class WeddingContactViewHolder(item: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder((item)) {

        val roleName : TextView = itemView.findViewById(R.id.recyclerContactsRoleTextView)
        val contactName : TextView = itemView.findViewById(R.id.recyclerContactsNameTextView)
        val contactFilledContainer : ConstraintLayout = itemView.findViewById(R.id.contactFilledContainer)
        val textContainer : ConstraintLayout = itemView.findViewById(R.id.textContainer)
        val contactMenuContainer : ConstraintLayout = itemView.findViewById(R.id.contactMenuContainer)
        val moreButton : ImageView = itemView.findViewById(R.id.recyclerContactsMoreImageView)

        init {
            contactFilledContainer.setOnClickListener {
                // adapterPosition is read at click time, so the item clicked is the one shown now,
                // not the one first bound; a click while the list changes (NO_POSITION) is ignored.
                if (adapterPosition != RecyclerView.NO_POSITION)
                    activity.contactsPresenter.notifyPresenterOfContactItemClick(displayedList.get(adapterPosition))
            }

            // The picker only selects contacts, so the per-row menu is hidden: the button with its word.
            (moreButton.parent as View).visibility = View.GONE
        }

    }

    /**
     * Holder for the search row; its field and container are looked up once here and reused on
     * each bind.
     */
    inner class ContactSearchViewHolder(item: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(item) {

        val contactSearchEditText: EditText = itemView.findViewById(R.id.contactSearchEditText)
        val focusableView: ConstraintLayout = itemView.findViewById(R.id.searchContainer)

    }

}
