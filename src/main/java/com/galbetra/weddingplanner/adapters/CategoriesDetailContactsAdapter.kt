/*
 * Feeds a RecyclerView with contact entries. A WeddingContact that has a full name is shown as a
 * filled card, and one with an empty name is shown as a role-only row. The list setter triggers a
 * full rebind, and getItemViewType picks a layout from each item. onBindViewHolder then dispatches
 * on the holder's view type to the matching bind method. Each holder wires its clicks once in init
 * and forwards to the ContactsAdapterListener either the item at its current adapter position or,
 * for the menu buttons, the holder itself.
 */
package com.galbetra.weddingplanner.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.weddingplanner.inflate
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.interfaces.ContactsAdapterListener
import com.galbetra.weddingplanner.model.WeddingContact
import com.galbetra.weddingplanner.model2.ContactDataInterface

class CategoriesDetailContactsAdapter(val listener: ContactsAdapterListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Only assigning a new list notifies the adapter; changing the contents of the current list in
     * place does not trigger a rebind.
     */
    var list: List<ContactDataInterface> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type -1, which getItemViewType returns for items that are not WeddingContact, falls to
        // the else branch and also gets the role layout.
        return when (viewType) {
            VIEW_TYPE_ROLE -> RoleViewHolder(parent.inflate(R.layout.recycler_contacts_empty))
            VIEW_TYPE_WEDDING_CONTACT -> WeddingContactViewHolder(parent.inflate(R.layout.recycler_contacts_filled))
            else -> RoleViewHolder(parent.inflate(R.layout.recycler_contacts_empty))
        }
    }

    /**
     * Example: a WeddingContact with a non-empty fullName returns 1, one whose fullName is ""
     * returns 0, and any other ContactDataInterface returns -1.
     */
    override fun getItemViewType(position: Int): Int {
        val cdi = list[position]
        val isWeddingContact = cdi is WeddingContact
        if(isWeddingContact && (cdi as WeddingContact).fullName != "") {
            return VIEW_TYPE_WEDDING_CONTACT
        }
        else if(isWeddingContact && (cdi as WeddingContact).fullName == "") {
            return VIEW_TYPE_ROLE
        }
        else {
            return -1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Dispatch uses the holder's view type, not the item, so a holder created for type -1
        // matches neither branch and nothing is bound into it.
        when (holder.itemViewType) {
            VIEW_TYPE_ROLE -> bindRoleViewHolder(holder, position)
            VIEW_TYPE_WEDDING_CONTACT -> bindWeddingContactViewHolder(holder, position)
        }
    }

    private fun bindRoleViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cdi = list[position]
        if(holder is RoleViewHolder && cdi is WeddingContact) {
            // A missing role object or a null role name shows an empty string instead of null.
            holder.roleName.text = cdi.contactRoleObject?.roleName?:""
        }
    }

    private fun bindWeddingContactViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cdi = list[position]
        if(holder is WeddingContactViewHolder && cdi is WeddingContact) {
            // Without a role object the role text is cleared, so a recycled holder never keeps the
            // role text from its previous item.
            if(cdi.contactRoleObject != null) {
                holder.roleName.text = cdi.contactRoleObject!!.roleName
            } else {
                holder.roleName.text = ""
            }
            // Each action icon is dimmed to 0.3 alpha when its field is empty, and the chat button
            // follows the phone field. Only the look changes; the click listeners set in init stay
            // attached.
            holder.phoneButton.alpha = if(cdi.phone == "") 0.3f else 1.0f
            holder.emailButton.alpha = if(cdi.email == "") 0.3f else 1.0f
            holder.chatButton.alpha = if(cdi.phone == "") 0.3f else 1.0f
            holder.mapButton.alpha = if(cdi.address != "") 1.0f else 0.3f
            holder.contactName.text = cdi.fullName
        }
    }

    inner class RoleViewHolder(item: View): RecyclerView.ViewHolder(item) {
        val roleContainer = itemView.findViewById<ConstraintLayout>(R.id.roleContainer)
        val roleName = itemView.findViewById<TextView>(R.id.contactsRoleTextView)

        init {
            roleContainer.setOnClickListener {
                // adapterPosition is NO_POSITION (-1) while the item is being removed or before
                // layout, and this check keeps the list from being indexed with it.
                if (adapterPosition != RecyclerView.NO_POSITION) listener.notifyPresenterOfRoleItemClick(list[adapterPosition])
            }
        }
    }

    inner class WeddingContactViewHolder(item: View): RecyclerView.ViewHolder(item) {
        val textContainer = itemView.findViewById<ConstraintLayout>(R.id.textContainer)
        val contactMenuContainer = itemView.findViewById<ConstraintLayout>(R.id.contactMenuContainer)
        val roleName = itemView.findViewById<TextView>(R.id.recyclerContactsRoleTextView)
        val contactName = itemView.findViewById<TextView>(R.id.recyclerContactsNameTextView)
        val contactFilledContainer = itemView.findViewById<ConstraintLayout>(R.id.contactFilledContainer)
        val mapButton = itemView.findViewById<ImageView>(R.id.mapButton)
        val emailButton = itemView.findViewById<ImageView>(R.id.emailButton)
        val phoneButton = itemView.findViewById<ImageView>(R.id.phoneButton)
        val chatButton = itemView.findViewById<ImageView>(R.id.chatButton)
        val moreButton = itemView.findViewById<ImageView>(R.id.recyclerContactsMoreImageView)
        val closeButton = itemView.findViewById<ImageView>(R.id.closeContactMenuButton)

        /**
         * Listeners are set once per holder, not on every bind, and read adapterPosition at click
         * time, so a recycled holder reports the item it currently shows.
         */
        init {
            contactFilledContainer.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    listener.notifyPresenterOfContactClick(list[adapterPosition])
            }
            mapButton.setOnClickListener{
                if (adapterPosition != RecyclerView.NO_POSITION) listener.notifyPresenterOfMapButtonClick(list[adapterPosition])
            }
            emailButton.setOnClickListener{
                if (adapterPosition != RecyclerView.NO_POSITION) listener.notifyPresenterOfEmailButtonClick(list[adapterPosition])
            }
            phoneButton.setOnClickListener{
                if (adapterPosition != RecyclerView.NO_POSITION) listener.notifyPresenterOfPhoneButtonClick(list[adapterPosition])
            }
            chatButton.setOnClickListener{
                if (adapterPosition != RecyclerView.NO_POSITION) listener.notifyPresenterOfChatButtonClick(list[adapterPosition])
            }
            // The close and more buttons hand over the holder itself rather than a list item, so
            // these two need no position check.
            closeButton.setOnClickListener {
                listener.notifyPresenterOfContactItemMenuCloseButtonClick(this)
            }
            moreButton.setOnClickListener {
                listener.notifyPresenterOfContactItemMoreButtonClick(this)
            }
        }
    }

    /**
     * These are the values returned by getItemViewType, which also uses -1 for anything that is
     * not a WeddingContact.
     */
    companion object {
        const val VIEW_TYPE_ROLE = 0
        const val VIEW_TYPE_WEDDING_CONTACT = 1
    }
}
