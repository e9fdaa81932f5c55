/*
 * Shows a row of indicators, one per MainMonthInterface item in list, where the item whose
 * dateObject equals the activity's weddingDate gets a heart layout and every other item gets a dot
 * layout. getItemViewType picks the layout, onCreateViewHolder inflates it, and each holder sets
 * its container width from MainActivity.getDotViewWidth once, when it is created. onBindViewHolder
 * tints the indicator with the presenter's white tint when the item reports itself as selected,
 * and with blackTint otherwise.
 */
package com.galbetra.weddingplanner.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.MainActivity
import com.galbetra.weddingplanner.inflate
import com.galbetra.weddingplanner.model2.MainMonthInterface

/**
 * The activity is shared by the adapter and both inner holders; they read weddingDate,
 * getDotViewWidth and the mainPresenter tints from it.
 */
class MainDotRecyclerAdapter (val activity: MainActivity) : RecyclerView.Adapter<ViewHolder>() {

    companion object {
        const val VIEW_TYPE_WEDDING = 0
        const val VIEW_TYPE_DOT = 1
    }

    /**
     * Replaced wholesale by callers; positions index straight into it. Nothing here notifies the
     * RecyclerView, so the caller has to do that after assigning a new list.
     */
    var list: List<MainMonthInterface> = ArrayList()

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Kotlin == calls equals and handles null, so an item with a null dateObject gets the heart
     * layout when weddingDate is also null.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            list[position].dateObject == activity.weddingDate -> {
                VIEW_TYPE_WEDDING
            }
            list[position].dateObject != activity.weddingDate -> {
                VIEW_TYPE_DOT
            }
            else -> -1
        }
    }

    /**
     * Any view type other than the two constants falls back to the dot layout.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            VIEW_TYPE_WEDDING -> {
                WeddingViewHolder(
                        viewGroup.inflate(R.layout.recycler_main_heart_indicator, false))
            }
            VIEW_TYPE_DOT -> {
                DotViewHolder(
                        viewGroup.inflate(R.layout.recycler_main_dot_indicator, false))
            }
            else -> DotViewHolder(
                    viewGroup.inflate(R.layout.recycler_main_dot_indicator, false))
        }
    }

    /**
     * Binding goes by the holder's own itemViewType, and each bind method checks the holder class
     * again before it touches the views.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        when (viewHolder.itemViewType) {
            VIEW_TYPE_WEDDING -> {
                onBindWeddingViewHolder(viewHolder, position)
            }
            VIEW_TYPE_DOT -> {
                onBindDotViewHolder(viewHolder, position)
            }
        }
    }

    fun onBindDotViewHolder(viewHolder: ViewHolder, position: Int) {
        if (viewHolder is DotViewHolder) {
            if (list[position].getIsCurrentlySelected()) {
                viewHolder.dotIndicator.backgroundTintList = activity.mainPresenter.white
            } else {
                viewHolder.dotIndicator.backgroundTintList = activity.mainPresenter.blackTint
            }
        }
    }

    fun onBindWeddingViewHolder(viewHolder: ViewHolder, position: Int) {
        if (viewHolder is WeddingViewHolder) {
            if (list[position].getIsCurrentlySelected()) {
                viewHolder.dotIndicator.backgroundTintList = activity.mainPresenter.white
            } else {
                viewHolder.dotIndicator.backgroundTintList = activity.mainPresenter.blackTint
            }
        }
    }

    inner class DotViewHolder(item: View) : ViewHolder(item) {
        val dotIndicator: ImageView = itemView.findViewById(R.id.dotIndicatorImageView)
        val dotContainer: ConstraintLayout = itemView.findViewById(R.id.dotContainer)

        init {
            setDotWidth()
        }

        /**
         * The cast throws ClassCastException if the inflated container does not carry
         * RecyclerView.LayoutParams. Because this runs only in init, a recycled holder keeps the
         * width it was created with.
         */
        private fun setDotWidth() {
            val params = dotContainer.layoutParams as RecyclerView.LayoutParams
            params.width = activity.getDotViewWidth()
            dotContainer.layoutParams = params
        }
    }

    inner class WeddingViewHolder(item: View) : ViewHolder(item) {
        val dotIndicator: ImageView = itemView.findViewById(R.id.dotIndicatorImageView)
        val dotContainer: ConstraintLayout = itemView.findViewById(R.id.dotContainer)

        init {
            setDotWidth()
        }

        private fun setDotWidth() {
            val params = dotContainer.layoutParams as RecyclerView.LayoutParams
            params.width = activity.getDotViewWidth()
            dotContainer.layoutParams = params
        }
    }
}
