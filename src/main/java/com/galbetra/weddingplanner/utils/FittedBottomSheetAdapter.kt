/*
 * Turns an array of strings into clickable rows for a bottom-sheet list. Each bound row stores its
 * position in its view tag and uses the adapter itself as click listener. onClick reads that tag
 * back and passes the index to the ItemClickListener, so indices follow the order of mListItems.
 */
package com.galbetra.weddingplanner.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.weddingplanner.R

class FittedBottomSheetAdapter constructor(
    context: Context,
    private val mListItems: Array<String>,
    private val mListener: ItemClickListener
) : RecyclerView.Adapter<FittedBottomSheetAdapter.FittedBottomSheetViewHolder>(), View.OnClickListener {

    var mContext: Context = context

    interface ItemClickListener {
        fun onItemClicked(position: Int)
    }

    private fun setMListItems(listItems: Array<String>) {
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FittedBottomSheetViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.camera_bottom_sheet_item_layout, parent, false)
        return FittedBottomSheetViewHolder(view)
    }

    override fun onBindViewHolder(holder: FittedBottomSheetViewHolder, position: Int) {
        holder.bottomSheetItemTextView.text = mListItems[position]
        // The tag is set again on every bind, so a recycled row reports its current position
        // rather than an old one.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(this)
    }

    /**
     * Returns the number of items in the list
     * @return - items count
     */
    override fun getItemCount(): Int {
        return mListItems.size
    }

    override fun onClick(v: View?) {
        // onBindViewHolder is the only place this listener is attached, and it always sets an Int
        // tag first.
        mListener.onItemClicked(v!!.tag as Int)
    }

    /**
     * Sub class extending ViewHolder
     */
    class FittedBottomSheetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var bottomSheetItemTextView: TextView = itemView.findViewById(R.id.txt_item)
    }
}
