/*
 * Renders a list of ContactRole entries as rows that show the role name and a check mark whose
 * visibility follows isChecked. A tap on a row is not handled here. It is passed to
 * ContactDetailRoleFragment along with the current list, the tapped position and this adapter, so
 * the fragment can change the data and refresh this adapter. The list is a public var, and the
 * adapter never notifies the RecyclerView of changes by itself.
 */
package com.galbetra.weddingplanner.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.fragments.ContactDetailRoleFragment
import com.galbetra.weddingplanner.inflate
import com.galbetra.weddingplanner.model.ContactRole

class ContactsDetailRoleRecyclerAdapter(val fragment: ContactDetailRoleFragment) :
    RecyclerView.Adapter<ContactsDetailRoleRecyclerAdapter.RoleViewHolder>() {

    /**
     * Starts empty, so getItemCount is 0 and no rows appear until a list is assigned.
     */
    var list: List<ContactRole> = ArrayList()

    companion object {
        const val VIEW_TYPE_ROLE = 0
    }

    override fun getItemCount() = list.size

    /**
     * Both branches inflate the same layout, so any view type yields a RoleViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoleViewHolder {
        return when (viewType) {
            VIEW_TYPE_ROLE -> {
                val view = parent.inflate(R.layout.recycler_contacts_detail_role, false)
                RoleViewHolder(view)
            }
            else -> {
                val view = parent.inflate(R.layout.recycler_contacts_detail_role, false)
                RoleViewHolder(view)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Every element is a ContactRole, so each position reports VIEW_TYPE_ROLE.
        return when (list[position]) {
            is ContactRole -> VIEW_TYPE_ROLE
            else -> -1
        }
    }

    override fun onBindViewHolder(holder: RoleViewHolder, position: Int) {
        when (holder.itemViewType) {
            VIEW_TYPE_ROLE -> bindRoleViewHolder(holder, position)
        }
    }

    private fun bindRoleViewHolder(holder: RoleViewHolder, position: Int) {
        val contactRole = list[position]

        holder.roleName.text = contactRole.roleName

        // Both branches set visibility because holders are recycled and would otherwise keep an
        // earlier row's state. INVISIBLE keeps the check mark's space in the layout.
        if (contactRole.isChecked) {
            holder.roleCheckImageView.visibility = View.VISIBLE
        } else {
            holder.roleCheckImageView.visibility = View.INVISIBLE
        }
    }

    inner class RoleViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val roleName: TextView = itemView.findViewById(R.id.contactsRoleTextView)
        val roleCheckImageView: ImageView = itemView.findViewById(R.id.roleCheckImageView)
        private val roleContainer: ConstraintLayout = itemView.findViewById(R.id.roleContainer)

        init {
            // adapterPosition is read when the click happens, not when the holder is created, so
            // it follows the row as it moves.
            roleContainer.setOnClickListener { fragment.notifyFragmentOfRoleItemClick(list, adapterPosition, this@ContactsDetailRoleRecyclerAdapter) }
        }
    }
}
