/*
 * Shows a picker list that mixes contact rows with a row of two buttons, vendor and other. The
 * view type comes from the item's class and, for a WeddingContact, from whether its fullName is
 * filled. onBindViewHolder then sends each holder to the binder for that type. Button rows are
 * tinted from the item's isVendor flag, using three color lists loaded once from the activity. Row
 * and button clicks are not handled here but passed to activity.contactsPresenter, and the adapter
 * changes what it shows only when rows are bound again from list.
 */
package com.galbetra.weddingplanner.adapters

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.ContactsPickerActivity
import com.galbetra.weddingplanner.inflate
import com.galbetra.weddingplanner.model.WeddingContact
import com.galbetra.weddingplanner.model2.ContactButtons
import com.galbetra.weddingplanner.model2.ContactDataInterface

class ContactsPickerRecyclerAdapter(val activity: ContactsPickerActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The list is replaced from outside, and the adapter itself never notifies the RecyclerView of
     * changes.
     */
    var list: List<ContactDataInterface> = ArrayList()

    /**
     * ContextCompat.getColorStateList can return null, which is why these types are nullable. The
     * colors are resolved once, when the adapter is constructed.
     */
    private var green: ColorStateList? = ContextCompat.getColorStateList(activity, R.color.colorContacts)
    private var buttonTextGrey: ColorStateList? = ContextCompat.getColorStateList(activity, R.color.colorInitialGray)
    private var white: ColorStateList? = ContextCompat.getColorStateList(activity, R.color.white)

    companion object {
        const val VIEW_TYPE_WEDDING_CONTACT = 1
        const val VIEW_TYPE_BUTTON = 2
    }

    override fun getItemCount() = list.size

    /**
     * Type -1 falls into the else branch and gets a contact row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_BUTTON -> {
                val view = parent.inflate(R.layout.recycler_contacts_buttons, false)
                ButtonViewHolder(view)
            }
            VIEW_TYPE_WEDDING_CONTACT -> {
                val view = parent.inflate(R.layout.recycler_contacts_filled, false)
                WeddingContactViewHolder(view)
            }
            else -> {
                val view = parent.inflate(R.layout.recycler_contacts_filled, false)
                WeddingContactViewHolder(view)
            }
        }
    }

    /**
     * For example, a WeddingContact with an empty fullName yields -1. It is inflated as a contact
     * row but never bound, because onBindViewHolder handles only types 1 and 2, so it shows the
     * layout's own text.
     */
    override fun getItemViewType(position: Int): Int {
        val item = list[position]

        return when {
            item is WeddingContact && item.fullName != "" -> VIEW_TYPE_WEDDING_CONTACT
            item is ContactButtons -> VIEW_TYPE_BUTTON
            else -> -1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder.itemViewType) {
            VIEW_TYPE_WEDDING_CONTACT -> bindWeddingContactViewHolder(holder, position)
            VIEW_TYPE_BUTTON -> bindButtonViewHolder(holder, position)
        }
    }

    /**
     * The type checks guard the casts. If the holder and item are of different kinds, the row is
     * left unchanged.
     */
    private fun bindWeddingContactViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val weddingContactItem = list[position]

        if (holder is WeddingContactViewHolder && weddingContactItem is WeddingContact) {

            // When the role is null the role text is cleared, so a recycled row shows no old role.
            if (weddingContactItem.contactRoleObject != null) {
                holder.roleName.text = weddingContactItem.contactRoleObject!!.roleName
            } else {
                holder.roleName.text = ""
            }
            holder.contactName.text = weddingContactItem.fullName
        }
    }

    private fun bindButtonViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val buttonItem = list[position]

        if (holder is ButtonViewHolder && buttonItem is ContactButtons) {
            // Both buttons are set in each branch because holders are recycled. The selected side
            // gets a green background with white text, and the other side a white background with
            // grey text.
            if (buttonItem.isVendor) {
                holder.contactsVendorButton.backgroundTintList = green
                holder.contactsVendorButton.setTextColor(white)
                holder.contactsOtherButton.backgroundTintList = white
                holder.contactsOtherButton.setTextColor(buttonTextGrey)
            } else {
                holder.contactsOtherButton.backgroundTintList = green
                holder.contactsOtherButton.setTextColor(white)
                holder.contactsVendorButton.backgroundTintList = white
                holder.contactsVendorButton.setTextColor(buttonTextGrey)
            }
        }
    }

    inner class ButtonViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val contactsVendorButton: Button = itemView.findViewById(R.id.contactsVendorButton)
        val contactsOtherButton: Button = itemView.findViewById(R.id.contactsOtherButton)

        init {
            // A click only informs the presenter. The tints change when the list is updated and
            // this row is bound again with the new isVendor.
            contactsVendorButton.setOnClickListener { activity.contactsPresenter.notifyViewModelOfVendorsButtonClick() }
            contactsOtherButton.setOnClickListener { activity.contactsPresenter.notifyViewModelOfOthersButtonClick() }
        }
    }

    inner class WeddingContactViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val roleName: TextView = itemView.findViewById(R.id.recyclerContactsRoleTextView)
        val contactName: TextView = itemView.findViewById(R.id.recyclerContactsNameTextView)
        val contactFilledContainer: ConstraintLayout = itemView.findViewById(R.id.contactFilledContainer)
        val textContainer: ConstraintLayout = itemView.findViewById(R.id.textContainer)
        val contactMenuContainer: ConstraintLayout = itemView.findViewById(R.id.contactMenuContainer)
        val moreButton: ImageView = itemView.findViewById(R.id.recyclerContactsMoreImageView)

        init {
            // adapterPosition is read at click time; a click during removal or a list update gives
            // NO_POSITION, and that click is ignored.
            contactFilledContainer.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) activity.contactsPresenter.notifyPresenterOfContactItemClick(list[adapterPosition]) }
            // The more menu, the button with its word, is always hidden in this picker list.
            (moreButton.parent as View).visibility = View.GONE

        }
    }
}
