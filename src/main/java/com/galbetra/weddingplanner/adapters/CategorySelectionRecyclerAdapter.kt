/*
 * Lists wedding categories for selection, showing each category's icon and name. Checked rows get
 * a visible check mark and text in the fragment's primaryColor. Unchecked rows hide the check and
 * use gray2. Each row tap passes the category and its adapter position back to
 * CategorySelectionFragment, which owns the selection state.
 */
package com.galbetra.weddingplanner.adapters

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.galbetra.weddingplanner.inflate
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.fragments.CategorySelectionFragment
import com.galbetra.weddingplanner.model.WeddingCategory
import com.galbetra.weddingplanner.utils.SLUtils

import java.util.ArrayList

class CategorySelectionRecyclerAdapter(val fragment: CategorySelectionFragment)
    : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    /**
     * This is null when the fragment has no context at construction time. Unchecked rows then get
     * a null text colour.
     */
    var defaultTextColor: ColorStateList? = fragment.context?.let { ContextCompat.getColorStateList(it, R.color.gray2) }

    /**
     * Replacing the list triggers no notify call from the adapter itself.
     */
    var list: List<WeddingCategory> = ArrayList()

    override fun getItemCount(): Int {
        return this.list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val view = parent.inflate(R.layout.recycler_category_selection_row, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        val item = list[position]

        when (holder) {
            is CategoryViewHolder -> {
                holder.dataItem = item
                holder.categoryName.text = item.categoryName

                if (item.isChecked) {
                    holder.categoryCheckImageView.visibility = View.VISIBLE
                    holder.categoryName.setTextColor(fragment.primaryColor)
                } else {
                    holder.categoryCheckImageView.visibility = View.INVISIBLE
                    holder.categoryName.setTextColor(defaultTextColor)
                }

                // The icon id is looked up from the category name. If the fragment has no context
                // at bind time, a null drawable is set and the row shows no icon.
                holder.categoryIconImageView.setImageDrawable(fragment.context?.let { ContextCompat.getDrawable(it, SLUtils.getCategoryIconIdWith(item.categoryName)) })
            }
        }
    }

    // Holders
    inner class CategoryViewHolder(item: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(item) {
        var dataItem: WeddingCategory? = null

        val categoryName: TextView = itemView.findViewById(R.id.categoryTextView)
        val categoryCheckImageView: ImageView = itemView.findViewById(R.id.categoryCheckImageView)
        val categoryIconImageView: ImageView = itemView.findViewById(R.id.categoryIconImageView)
        private val categoryContainer: ConstraintLayout = itemView.findViewById(R.id.categorySelectionContainer)

        init {
            categoryContainer.setOnClickListener(clickListener(this))
            // The check mark is tinted once per holder, so later changes to primaryColor reach
            // only newly created holders.
            categoryCheckImageView.imageTintList = fragment.primaryColor
        }
    }

    fun clickListener(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder): View.OnClickListener {
        return View.OnClickListener {
            when (viewHolder) {
                is CategoryViewHolder -> viewHolder.dataItem?.let {
                    // adapterPosition is read at tap time, not at bind time. It can be
                    // RecyclerView.NO_POSITION (-1) if the row is being removed while the tap is
                    // handled.
                    fragment.notifyFragmentOfCategoryClick(it, viewHolder.adapterPosition)
                }
            }
        }
    }
}
