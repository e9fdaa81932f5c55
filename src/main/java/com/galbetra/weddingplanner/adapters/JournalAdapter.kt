/*
 * Lists journal entries grouped under month headers and provides the callbacks that
 * HeaderItemDecoration uses to draw a sticky header. journalDateDataList is one flat list that
 * mixes DateHeaderModel and WeddingJournal items, and the class of each element decides its view
 * type. The decoration calls getHeaderPositionForItem to find the header that owns the top item,
 * then calls bindHeaderData so the floating header is filled by the same routine as the in-list
 * headers. Taps on a journal body go to the presenter as an edit request, and taps on the image go
 * to the activity.
 */
package com.galbetra.weddingplanner.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.babynursingkotlin.utils.HeaderItemDecoration
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.JournalActivity
import com.galbetra.weddingplanner.inflate
import com.galbetra.weddingplanner.model.WeddingJournal
import com.galbetra.weddingplanner.model2.DataInterface
import com.galbetra.weddingplanner.model2.DateHeaderModel
import com.galbetra.weddingplanner.utils.SLUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class JournalAdapter(private val activity: JournalActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), HeaderItemDecoration.StickyHeaderInterface {


    private val journalItems: List<DataInterface>
        get() = journalDateDataList

    private var currentFloatingHeader: JournalAdapter.ViewHolderDateHeader? = null
    /**
     * Replacing or changing this list does not notify the adapter by itself.
     */
    var journalDateDataList: ArrayList<DataInterface> = arrayListOf()
    /**
     * The pattern has no explicit locale, so the default one is used. For example, month index 5
     * of 2023 formats as "June 2023" in English.
     */
    val headerSimpleDateFormat: SimpleDateFormat = SimpleDateFormat("MMMM yyyy")
    /**
     * One Calendar is shared by every header bind, and each bind overwrites its year, month and
     * day before formatting.
     */
    private var cal = Calendar.getInstance()


    /**
     * Each call wraps the decoration's header view in a new holder and keeps it as the current
     * floating header.
     */
    override fun bindHeaderData(header: View, headerPosition: Int) {
        currentFloatingHeader =
            ViewHolderDateHeader(header)
        bindHolderDateHeader(header, headerPosition)
    }

    /**
     * The search walks backward to the nearest header. For items [H, J, J, H, J], item 2 maps to 0
     * and item 4 maps to 3; if no header is found, it returns 0.
     */
    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        var headerPosition = 0
        var i = itemPosition
        while (i >= 0) {
            if (this.isHeader(i)) {
                headerPosition = i
                break
            }
            i -= 1
        }
        return headerPosition
    }

    override fun getHeaderLayout(headerPosition: Int): Int {
        return R.layout.item_journal_header
    }

    override fun isHeader(itemPosition: Int): Boolean {
        // Positions outside the list return false instead of throwing, because the decoration may
        // ask about any index.
        if (itemPosition < 0) return false
        return if (itemPosition < journalItems.size) {
            journalItems[itemPosition] is DateHeaderModel
        } else false
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = holder.itemViewType

        if (viewType == VIEW_TYPE_DATE_HEADER) {
            bindHolderDateHeader(holder.itemView, position)
        } else if (viewType == VIEW_TYPE_JOURNAL) {
            bindHolderJournal(holder as JournalAdapter.ViewHolderJournal, position)
        }
    }

    /**
     * This overload lets the floating header view, which is not a child of the RecyclerView, reuse
     * the header binding.
     */
    private fun bindHolderDateHeader(holder: View, position: Int) {
        bindHolderDateHeader(ViewHolderDateHeader(holder), position)
    }

    private fun bindHolderDateHeader(holder: JournalAdapter.ViewHolderDateHeader, position: Int) {
        val di = journalItems[position]

        // A non-header item leaves the view's previous text untouched.
        if (di is DateHeaderModel) {
            val month = di.month
            val day = di.day
            val year = di.year
            holder.itemView.tag = position.toString()
            holder.dataItem = di
            // Calendar months are zero-based, so di.month is passed through unchanged.
            cal.set(year, month, day)
            holder.dateEvent.text = headerSimpleDateFormat.format(cal.time)
        }
    }


    /**
     * Null or empty text shows a placeholder string at 30% alpha, and real text restores full
     * alpha.
     */
    private fun bindHolderJournal(holder: JournalAdapter.ViewHolderJournal, position: Int) {
        holder.itemView.tag = position.toString()
        val di: DataInterface = journalItems[position]
        if (di is WeddingJournal) {
            val journal = di
            holder.dataItem = journal
            val text = journal.journalText
            if (text == null || text.length == 0) {
                holder.descriptionTextView.text = activity.getString(R.string.journal_nothing_written)
                holder.descriptionTextView.alpha = 0.3f
            } else {
                holder.descriptionTextView.text = text
                holder.descriptionTextView.alpha = 1f
            }
            val bitmap = journal.bitmap
            if (bitmap != null) {
                holder.journalImageView.visibility = View.VISIBLE
                holder.journalImageView.setImageBitmap(bitmap)
                // The tag is only set when a bitmap exists; otherwise the image is GONE and cannot
                // be clicked.
                holder.journalImageView.tag = di
            } else {
                holder.journalImageView.visibility = View.GONE
            }
            holder.dayTextView.text = SLUtils.getDay(journal.journalDate).toString()
            // The weekday abbreviation is uppercased using the default locale.
            holder.dotwTextView.text = SLUtils.weekdayShortStringOf(journal.journalDate).uppercase(Locale.getDefault())
        }
    }


    /**
     * Unknown view types fall back to the header layout, which matches the fallback in
     * getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (viewType) {
            VIEW_TYPE_DATE_HEADER -> ViewHolderDateHeader(
                parent.inflate(
                    R.layout.item_journal_header, false
                )
            )
            VIEW_TYPE_JOURNAL -> ViewHolderJournal(
                parent.inflate(
                    R.layout.recycler_journal, false
                )
            )
            else -> ViewHolderDateHeader(
                parent.inflate(
                    R.layout.item_journal_header, false
                )
            )
        }
    }


    override fun getItemViewType(position: Int): Int {
        if (journalItems[position] is DateHeaderModel) {
            return VIEW_TYPE_DATE_HEADER
        }
        if (journalItems[position] is WeddingJournal) {
            return VIEW_TYPE_JOURNAL
        }
        // An item that is neither class is treated as a header, and bindHolderDateHeader then
        // leaves it unbound.
        return VIEW_TYPE_DATE_HEADER
    }

    override fun getItemCount(): Int {
        return journalItems.size
    }


    /**
     * The listener reads dataItem at click time, so it follows the holder's latest bind; the value
     * is null if the holder was never bound.
     */
    fun clickListener(viewHolder: RecyclerView.ViewHolder): View.OnClickListener {
        return View.OnClickListener {
            if (viewHolder is JournalAdapter.ViewHolderJournal) {
                activity.journalPresenter.notifyPresenterOfEditJournalClick(viewHolder.dataItem)
            }
        }
    }


    inner class ViewHolderJournal(item: View) :
        RecyclerView.ViewHolder(item) {
        val dayTextView: TextView
        val dotwTextView: TextView
        val descriptionTextView: TextView
        var dataItem: WeddingJournal? = null
        val journalImageView: ImageView

        init {
            descriptionTextView = itemView.findViewById(R.id.recyclerJournalDescriptionTextView)
            dayTextView = itemView.findViewById(R.id.recyclerJournalDayTextView)
            dotwTextView = itemView.findViewById(R.id.recyclerJournalDotwTextView)
            itemView.apply {
                // The click is attached to the inner ConstraintLayout, not to itemView, so only
                // taps inside it open the editor.
                findViewById<ConstraintLayout>(R.id.recyclerJournalConstraint).setOnClickListener(clickListener(this@ViewHolderJournal))
            }

            journalImageView = itemView.findViewById(R.id.recyclerJournalImageView)
            journalImageView.setOnClickListener { v: View ->
                activity.notifyActivityOfJournalImageClicked(v.tag as? WeddingJournal)
            }

        }
    }

    inner class ViewHolderDateHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var dataItem: DateHeaderModel? = null
        val dateEvent: TextView

        init {
            dateEvent = itemView.findViewById(R.id.journalHeaderDate)

        }
    }

    companion object {
        /**
         * These values must match what getItemViewType returns and what onCreateViewHolder and
         * onBindViewHolder switch on.
         */
        val VIEW_TYPE_DATE_HEADER = 0
        val VIEW_TYPE_JOURNAL = 1
    }


}
