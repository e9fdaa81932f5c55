/*
 * Shows a mixed list in which WeddingDayOfEntry objects become schedule rows, and Int items supply
 * their own view type (1 is a "clear all" row; other values fall through to an icon row).
 * Assigning a new list to items refreshes the whole adapter. While willAnimateWithNewTemplate is
 * set, entry rows slide up into place as they are bound, and the flag clears itself once a row at
 * or past the visible area is bound. Clicks go to DayOfActivity's notifyPresenter methods, and
 * listeners recover the current entry from view tags that each bind rewrites.
 */
package com.galbetra.weddingplanner.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.DayOfActivity
import com.galbetra.weddingplanner.model.WeddingDayOfEntry
import com.galbetra.weddingplanner.utils.SLUtils

class DayOfRecyclerAdapter(var activity: DayOfActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set from outside to animate the next binds; onBindWeddingEntryHolder turns it back off by
     * itself.
     */
    var willAnimateWithNewTemplate = false
    /**
     * Only assigning a whole new list runs this setter, so changing the list in place does not
     * notify the adapter.
     */
    var items = ArrayList<Any>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Stays 0 until an entry row has been laid out, and is then overwritten by every
     * DayOfViewHolder that gets measured.
     */
    var itemHeight = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(activity)
        // 1 = "clear all" row, 2 = day-of entry, anything else = icon row
        return when (viewType) {
            1 -> ClearAllViewHolder(inflater.inflate(R.layout.recycler_day_of_clear_all, parent, false))
            2 -> DayOfViewHolder(inflater.inflate(R.layout.recycler_day_of, parent, false))
            else -> DayOfIconViewHolder(inflater.inflate(R.layout.recycler_day_of_icon, parent, false))
        }
    }

    /**
     * A non-entry, non-Int item gets the default view type (0), which onCreateViewHolder builds as
     * an icon row.
     */
    override fun getItemViewType(position: Int): Int {
        return when (val item = items[position]) {
            is WeddingDayOfEntry -> 2
            is Int -> item
            else -> super.getItemViewType(position)
        }
    }

    override fun getItemCount() = items.size

    /**
     * Clear-all and icon rows carry no per-item data, so only entry rows are bound here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (item is WeddingDayOfEntry) {
            if (holder is DayOfViewHolder) {
                onBindWeddingEntryHolder(holder, item, position)
            }
        }
    }

    private fun onBindWeddingEntryHolder(holder: DayOfViewHolder, item: WeddingDayOfEntry, position: Int) {
        if (willAnimateWithNewTemplate) {
            // The cutoff is the last visible row but never below 7. For example, if row 4 is the
            // last visible one, rows bound at positions below 7 keep the flag, and binding row 7
            // clears it while still animating that row.
            var relevantPosition = activity.layoutManager.findLastVisibleItemPosition()
            if (relevantPosition < 7) {
                relevantPosition = 7
            }
            if (position >= relevantPosition) {
                willAnimateWithNewTemplate = false
            }

            // Setting the start offset before animate() makes the row start 200dp below its slot
            // and move back up to 0.
            holder.itemView.translationY = SLUtils.convertDpiToPx(200f, activity)
            holder.itemView
                .animate()
                .translationY(0f)
                .setInterpolator(OvershootInterpolator(0.5f))
                .setDuration(450 + position * 50L)
                .start()

        } else {
            // Holders are recycled, so any offset left over from an earlier animated bind has to
            // be reset here.
            holder.itemView.translationY = 0f
        }

        holder.startTimeTextView.text = SLUtils.singleHourFormat.format(item.startDate)
        holder.eventTextView.text = item.eventName
        // The notes text is only assigned when it is shown, and empty notes hide the view
        // entirely.
        holder.eventNotesTextView.visibility = if (item.eventNotes.isEmpty()) View.GONE else {
            holder.eventNotesTextView.text = item.eventNotes
            View.VISIBLE
        }
        holder.endTimeTextView.visibility = if (item.endDate == null) View.GONE else {
            holder.endTimeTextView.text = SLUtils.singleHourFormat.format(item.endDate)
            View.VISIBLE
        }

        // The listeners are created once per holder, so they read the bound entry from these tags
        // rather than capturing it.
        holder.itemView.tag = item
        holder.startTimeTextView.tag = item
    }

    inner class DayOfViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val startTimeTextView: TextView = itemView.findViewById(R.id.dayOfStartTimeTextView)
        val endTimeTextView: TextView = itemView.findViewById(R.id.dayOfEndTimeTextView)
        val eventTextView: TextView = itemView.findViewById(R.id.dayOfEventTextView)
        val eventNotesTextView: TextView = itemView.findViewById(R.id.dayOfEventNotesTextView)

        init {
            itemView.setOnClickListener {
                itemView.tag.let {
                    if (it is WeddingDayOfEntry) {
                        activity.notifyPresenterDayEntryClicked(it)
                    }
                }
            }
            startTimeTextView.setOnClickListener {
                it.tag.let {
                    if (it is WeddingDayOfEntry) {
                        activity.notifyPresenterStartTimeClicked(it)
                    }
                }
            }
            // Posting defers the read until after the view has been measured; read right after
            // inflation, measuredHeight would still be 0.
            itemView.post {
                itemHeight = itemView.measuredHeight
            }
        }
    }

    /**
     * This row carries no data, so a click only signals the activity.
     */
    inner class ClearAllViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                activity.notifyPresenterClearAllClicked()
            }
        }
    }

    /**
     * The icon row has a static layout with no binding and no listeners.
     */
    inner class DayOfIconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
