/*
 * Shows a mixed list of wedding contacts, role placeholder rows and a search field in a
 * RecyclerView, picking a layout for each row from the runtime type of its item. getItemViewType
 * maps each element of displayedList to one of three view-type constants. onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder passes the row to a bind helper that checks
 * the holder and item types again before writing to views. Click listeners are attached once per
 * holder and send the item at the holder's current position to activity.contactsPresenter. Because
 * of this, displayedList must match what RecyclerView was last notified of.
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
import com.galbetra.weddingplanner.activities.ContactsActivity
import com.galbetra.weddingplanner.model.ContactRole
import com.galbetra.weddingplanner.model.WeddingContact
import com.galbetra.weddingplanner.model2.ContactDataInterface
import com.galbetra.weddingplanner.model2.ContactSearch
import com.galbetra.weddingplanner.utils.SLUtils

class ContactsSearchRecyclerAdapter(val activity: ContactsActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var searchableList : List<ContactDataInterface> = ArrayList()
    /**
     * Item count, view type, binding and every click lookup all read displayedList, so it is the
     * only list the RecyclerView sees.
     */
    var displayedList : MutableList<ContactDataInterface> = ArrayList()

    /**
     * Written back into the search field each time the search row is bound, so the query survives
     * the row being recycled or rebound. This class never assigns it itself.
     */
    var editTextInput = ""

    override fun getItemCount(): Int {
        return displayedList.size
    }

    /**
     * Example: [ContactSearch, ContactRole, WeddingContact] gives types 2, 0, 1. Any other item
     * type gives -1.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            displayedList[position] is WeddingContact -> {
                VIEW_TYPE_WEDDING_CONTACT
            }
            displayedList[position] is ContactRole -> {
                VIEW_TYPE_ROLE
            }
            displayedList[position] is ContactSearch-> {
                VIEW_TYPE_SEARCH
            }
            else -> -1
        }
    }

    /**
     * A holder of type -1 matches no branch here, so its inflated view is left as it was.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType){
            VIEW_TYPE_ROLE -> {
                bindRoleViewHolder(holder, position)
            }
            VIEW_TYPE_WEDDING_CONTACT -> {
                bindWeddingContactViewHolder(holder, position)
            }
            VIEW_TYPE_SEARCH -> {
                bindContactSearchViewHolder(holder, position)
            }
        }
    }

    /**
     * Unknown view types, such as the -1 from getItemViewType, fall back to the empty-role layout
     * so that a holder is always returned.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_WEDDING_CONTACT -> {
                WeddingContactViewHolder(parent.inflate(R.layout.recycler_contacts_filled, false))
            }
            VIEW_TYPE_ROLE -> {
                RoleViewHolder(parent.inflate(R.layout.recycler_contacts_empty, false))
            }
            VIEW_TYPE_SEARCH -> {
                ContactSearchViewHolder(parent.inflate(R.layout.recycler_contacts_search, false))
            }
            else -> {
                RoleViewHolder(parent.inflate(R.layout.recycler_contacts_empty, false))
            }
        }
    }

    private fun bindRoleViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cdi = displayedList[position]
        // If the holder or item has an unexpected type, nothing is written, so a mismatch cannot
        // cause a cast failure.
        if (holder is RoleViewHolder && cdi is ContactRole) {
            holder.roleName.text = cdi.roleName
        }
    }

    private fun bindWeddingContactViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cdi = displayedList[position]
        if (holder is WeddingContactViewHolder && cdi is WeddingContact) {
            val contact = cdi
            // Both branches assign the text because holders are reused. Otherwise a contact with
            // no role would show the role of the previous contact bound to this view.
            if (contact.contactRoleObject != null) {
                holder.roleName.text = contact.contactRoleObject!!.roleName
            } else {
                holder.roleName.text = ""
            }
            // Buttons whose data is empty are dimmed to 0.3 alpha, not hidden. For example, phone
            // "" with a non-empty email dims the phone and chat buttons and leaves email at full
            // alpha.
            if (contact.phone == "") {
                holder.phoneButton.alpha = .3f
            } else {
                holder.phoneButton.alpha = 1f
            }
            if (contact.email == "") {
                holder.emailButton.alpha = .3f
            } else {
                holder.emailButton.alpha = 1f
            }
            // Chat relies on the phone number as well
            if (contact.phone == "") {
                holder.chatButton.alpha = .3f
            } else {
                holder.chatButton.alpha = 1f
            }
            if (contact.address == "") {
                holder.mapButton.alpha = .3f
            } else {
                holder.mapButton.alpha = 1f
            }
            holder.contactName.text = contact.fullName
        }
    }

    private fun bindContactSearchViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cdi = displayedList[position]
        if (holder is ContactSearchViewHolder && cdi is ContactSearch) {
            // Focus goes to the container view, and then the stored query text is set and the
            // EditText is passed to SLUtils.changeEditTextCursorPosition.
            holder.focusableView.requestFocus()
            holder.contactSearchEditText.setText(editTextInput)
            SLUtils.changeEditTextCursorPosition(holder.contactSearchEditText)
        }
    }

    /**
     * The view references are looked up once per inflated view and reused on every bind.
     */
    inner class WeddingContactViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val roleName = itemView.findViewById<TextView>(R.id.recyclerContactsRoleTextView)
        val contactName = itemView.findViewById<TextView>(R.id.recyclerContactsNameTextView)
        val contactFilledContainer = itemView.findViewById<ConstraintLayout>(R.id.contactFilledContainer)
        val textContainer = itemView.findViewById<ConstraintLayout>(R.id.textContainer)
        val contactMenuContainer = itemView.findViewById<ConstraintLayout>(R.id.contactMenuContainer)
        val mapButton = itemView.findViewById<ImageView>(R.id.mapButton)
        val emailButton = itemView.findViewById<ImageView>(R.id.emailButton)
        val phoneButton = itemView.findViewById<ImageView>(R.id.phoneButton)
        val chatButton = itemView.findViewById<ImageView>(R.id.chatButton)
        val moreButton = itemView.findViewById<ImageView>(R.id.recyclerContactsMoreImageView)
        val closeButton = itemView.findViewById<ImageView>(R.id.closeContactMenuButton)


        /**
         * The listeners read adapterPosition when the click happens, not at bind time, so they
         * follow the item if rows shift. The NO_POSITION guard skips clicks on a row that is being
         * removed or is not yet laid out.
         */
        init {
            contactFilledContainer.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) activity.contactsPresenter.notifyPresenterOfContactItemClick(displayedList[adapterPosition])
            }
            mapButton.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) activity.contactsPresenter.notifyPresenterOfMapButtonClick(displayedList[adapterPosition])
            }
            emailButton.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) activity.contactsPresenter.notifyPresenterOfEmailButtonClick(displayedList[adapterPosition])
            }
            phoneButton.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) activity.contactsPresenter.notifyPresenterOfPhoneButtonClick(displayedList[adapterPosition])
            }
            chatButton.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) activity.contactsPresenter.notifyPresenterOfChatButtonClick(displayedList[adapterPosition])
            }
            // The close and more buttons pass the holder itself to the presenter, not a list item,
            // and do not check adapterPosition.
            closeButton.setOnClickListener {
                activity.contactsPresenter.notifyPresenterOfContactItemMenuCloseButtonClick(this@WeddingContactViewHolder)

            }
            moreButton.setOnClickListener {
                activity.contactsPresenter.notifyPresenterOfContactItemMoreButtonClick(this@WeddingContactViewHolder)
            }
        }
    }

    inner class RoleViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val roleName = itemView.findViewById<TextView>(R.id.contactsRoleTextView)
        private val roleContainer = itemView.findViewById<ConstraintLayout>(R.id.roleContainer)

        init {
            roleContainer.setOnClickListener {
                // The item is passed as a ContactDataInterface, as with the contact-row clicks.
                // The presenter receives whatever sits at that position.
                if (adapterPosition != RecyclerView.NO_POSITION) activity.contactsPresenter.notifyPresenterOfRoleItemClick(displayedList[adapterPosition])
            }
        }
    }

    inner class ContactSearchViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val contactSearchEditText = itemView.findViewById<EditText>(R.id.contactSearchEditText)
        val focusableView = itemView.findViewById<ConstraintLayout>(R.id.searchContainer)
    }

    /**
     * These values are returned by getItemViewType and switched on in both the create and bind
     * steps. They must stay distinct from each other and from -1.
     */
    companion object{
        const val VIEW_TYPE_ROLE = 0
        const val VIEW_TYPE_WEDDING_CONTACT = 1
        const val VIEW_TYPE_SEARCH = 2
    }
}
