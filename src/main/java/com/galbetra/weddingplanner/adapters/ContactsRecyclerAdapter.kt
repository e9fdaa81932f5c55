/*
 * Shows a contacts list in a RecyclerView with three kinds of rows: a vendor/other toggle row,
 * role rows with no contact filled in, and filled contact rows with action icons. getItemViewType
 * picks the row kind from the item's class and whether its fullName is empty. onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder hands the holder to a bind method that checks
 * the holder and item types again before writing views. Clicks go to activity.contactsPresenter,
 * most of them with the item at the holder's current position. Nothing in this class calls a
 * notify method, so whoever assigns list must do so.
 */
package com.galbetra.weddingplanner.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.ContactsActivity
import com.galbetra.weddingplanner.inflate
import com.galbetra.weddingplanner.model.WeddingContact
import com.galbetra.weddingplanner.model2.ContactButtons
import com.galbetra.weddingplanner.model2.ContactDataInterface

/**
 * The activity is used both as the Context for resolving colors and as the route to
 * contactsPresenter for every click.
 */
class ContactsRecyclerAdapter(val activity: ContactsActivity)
    : RecyclerView.Adapter<ViewHolder>(){

    /**
     * Positions from RecyclerView index straight into this list, so it must match what the adapter
     * last reported. Replacing it without notifying lets getItemCount and bound rows drift apart.
     */
    var list: List<ContactDataInterface> = mutableListOf()

    override fun getItemCount(): Int = list.size

    /**
     * These are resolved once, when the adapter is constructed, from the activity passed to the
     * constructor. Every ButtonViewHolder bind reuses them.
     */
    private val green = ContextCompat.getColorStateList(activity, R.color.colorContacts)
    private val buttonTextGrey = ContextCompat.getColorStateList(activity, R.color.colorInitialGray)
    private val white = ContextCompat.getColorStateList(activity, R.color.white)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder : ViewHolder

        // viewType is the value getItemViewType returned, so any value other than 0, 1 or 2,
        // including -1, falls back to the empty-role layout.
        when (viewType){
            VIEW_TYPE_ROLE -> holder = RoleViewHolder(parent.inflate(R.layout.recycler_contacts_empty, false))
            VIEW_TYPE_WEDDING_CONTACT -> holder = WeddingContactViewHolder (parent.inflate(R.layout.recycler_contacts_filled, false))
            VIEW_TYPE_BUTTON -> holder = ButtonViewHolder(parent.inflate(R.layout.recycler_contacts_buttons, false))
            else -> holder = RoleViewHolder(parent.inflate(R.layout.recycler_contacts_empty, false))
        }

        return holder
    }

    override fun getItemViewType(position: Int): Int {
        val model = list[position]
        // A WeddingContact named "Ana" gives 1 (filled row), a WeddingContact with an empty name
        // gives 0 (role row), and ContactButtons gives 2. Any other item gives -1: it gets the
        // role layout but is never bound.
        return if(model is WeddingContact && model.fullName != ""){
            VIEW_TYPE_WEDDING_CONTACT
        }
        else if (model is WeddingContact && model.fullName == ""){
            VIEW_TYPE_ROLE
        }
        else if (model is ContactButtons) {
            VIEW_TYPE_BUTTON
        }
        else -1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Types with no branch here, such as -1, leave the recycled view showing whatever it held
        // before.
        when (holder.itemViewType){
            VIEW_TYPE_ROLE -> bindRoleViewHolder(holder, position)
            VIEW_TYPE_WEDDING_CONTACT -> bindWeddingContactViewHolder(holder, position)
            VIEW_TYPE_BUTTON -> bindButtonViewHolder(holder, position)
        }
    }

    private fun bindRoleViewHolder(holder: ViewHolder, position: Int) {
        val dataItem = list[position]
        // The item's type is checked along with the holder's, so a mismatched pair leaves the row
        // untouched. A missing role object or role name shows an empty label.
        if(holder is RoleViewHolder && dataItem is WeddingContact){
            holder.roleName.text = dataItem.contactRoleObject?.roleName?: ""
        }
    }

    private fun bindWeddingContactViewHolder(holder: ViewHolder, position: Int) {
        val dataItem = list[position]
        if(holder is WeddingContactViewHolder && dataItem is WeddingContact){
            val viewHolder = holder

            //set roleName
            if(dataItem.contactRoleObject != null){
                viewHolder.roleName.text = dataItem.contactRoleObject!!.roleName
            } else {
                viewHolder.roleName.text = ""
            }

            //set if button is translucent or not
            if(dataItem.phone == ""){
                // Each icon's alpha is set in both branches because holders are recycled, and a
                // row would otherwise keep the dimming of an earlier contact. Dimming is only
                // visual: the listeners below still fire for dimmed icons.
                viewHolder.phoneButton.alpha = 0.3f
            }
            else{
                viewHolder.phoneButton.alpha = 1f
            }
            if(dataItem.email == ""){
                viewHolder.emailButton.alpha = 0.3f
            }
            else{
                viewHolder.emailButton.alpha = 1f
            }
            // The chat icon depends on the phone field, so it dims and brightens together with the
            // phone icon.
            if(dataItem.phone == ""){
                viewHolder.chatButton.alpha = 0.3f
            }
            else{
                viewHolder.chatButton.alpha = 1f
            }
            if(dataItem.address == ""){
                viewHolder.mapButton.alpha = 0.3f
            }
            else{
                viewHolder.mapButton.alpha = 1f
            }

            //set name
            viewHolder.contactName.text = dataItem.fullName
        }
    }

    private fun bindButtonViewHolder(holder: ViewHolder, position: Int) {
        val dataItem = list[position]
        if(holder is ButtonViewHolder && dataItem is ContactButtons){
            // When isVendor is true, the vendor button is green with white text and the other
            // button is white with grey text; otherwise the styles swap. Both buttons are styled
            // in each branch so that a recycled row never keeps a stale look.
            if(dataItem.isVendor){
                holder.contactsVendorButton.backgroundTintList = green
                holder.contactsVendorButton.setTextColor(white)
                holder.contactsOtherButton.backgroundTintList = white
                holder.contactsOtherButton.setTextColor(buttonTextGrey)
            }
            else{
                holder.contactsOtherButton.backgroundTintList = green
                holder.contactsOtherButton.setTextColor(white)
                holder.contactsVendorButton.backgroundTintList = white
                holder.contactsVendorButton.setTextColor(buttonTextGrey)
            }
        }
    }


    /**
     * Shown for a WeddingContact with an empty fullName; tapping anywhere in the role container
     * reports that item.
     */
    inner class RoleViewHolder(item: View) : RecyclerView.ViewHolder(item){
        val roleName: TextView = itemView.findViewById(R.id.contactsRoleTextView)
        val roleContainer: ConstraintLayout = itemView.findViewById(R.id.roleContainer)

        init{
            // adapterPosition is read at click time rather than captured at bind time, so the item
            // reported matches the current list even after rows move. Between a removal and the
            // next layout pass it can be NO_POSITION (-1), and such a click is ignored.
            roleContainer.setOnClickListener() {
                if (adapterPosition != RecyclerView.NO_POSITION) activity.contactsPresenter
                        .notifyPresenterOfRoleItemClick(list[adapterPosition])
            }

        }
    }

    inner class WeddingContactViewHolder(item: View) : RecyclerView.ViewHolder(item){
        val roleName: TextView = itemView.findViewById(R.id.recyclerContactsRoleTextView)
        val contactName: TextView = itemView.findViewById(R.id.recyclerContactsNameTextView)
        val contactFilledContainer: ConstraintLayout = itemView.findViewById(R.id.contactFilledContainer)
        val textContainer: ConstraintLayout = itemView.findViewById(R.id.textContainer)
        val contactMenuContainer: ConstraintLayout = itemView.findViewById(R.id.contactMenuContainer)
        val mapButton: ImageView = itemView.findViewById(R.id.mapButton)
        val emailButton: ImageView = itemView.findViewById(R.id.emailButton)
        val phoneButton: ImageView = itemView.findViewById(R.id.phoneButton)
        val chatButton: ImageView = itemView.findViewById(R.id.chatButton)
        val moreButton: ImageView = itemView.findViewById(R.id.recyclerContactsMoreImageView)
        val closeButton: ImageView = itemView.findViewById(R.id.closeContactMenuButton)

        init{
            // Uses the same NO_POSITION guard as role rows. Each of the four icon listeners
            // reports the item at the current position to its own presenter method.
            contactFilledContainer.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) activity.contactsPresenter
                        .notifyPresenterOfContactItemClick(list[adapterPosition])
            }

            mapButton.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) activity.contactsPresenter
                    .notifyPresenterOfMapButtonClick(list[adapterPosition]) }

            emailButton.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) activity.contactsPresenter
                    .notifyPresenterOfEmailButtonClick(list[adapterPosition])}
            phoneButton.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) activity.contactsPresenter
                    .notifyPresenterOfPhoneButtonClick(list[adapterPosition])}
            chatButton.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) activity.contactsPresenter
                    .notifyPresenterOfChatButtonClick(list[adapterPosition])}
            // Close and more pass the holder itself rather than a list item and skip the position
            // check. Because the holder's view fields are public, the presenter receives these
            // views directly.
            closeButton.setOnClickListener {
                activity.contactsPresenter
                    .notifyPresenterOfContactItemMenuCloseButtonClick(this)}
            moreButton.setOnClickListener {
                activity.contactsPresenter
                    .notifyPresenterOfContactItemMoreButtonClick(this)
            }
        }
    }

    inner class ButtonViewHolder(item: View) : RecyclerView.ViewHolder(item){
        val contactsVendorButton: Button = itemView.findViewById(R.id.contactsVendorButton)
        val contactsOtherButton: Button = itemView.findViewById(R.id.contactsOtherButton)


        init{
            // These listeners pass no item and do not restyle the buttons. The toggle's colors
            // change only when the row is rebound with a ContactButtons whose isVendor differs.
            contactsVendorButton.setOnClickListener {
                activity.contactsPresenter.notifyViewModelOfVendorsButtonClick()
            }
            contactsOtherButton.setOnClickListener {
                activity.contactsPresenter.notifyViewModelOfOthersButtonClick()
            }
        }

    }

    /**
     * These values must stay distinct and must not equal -1, which getItemViewType returns for
     * unknown items.
     */
    companion object {
        const val VIEW_TYPE_ROLE = 0
        const val VIEW_TYPE_WEDDING_CONTACT = 1
        const val VIEW_TYPE_BUTTON = 2
    }
}
