/*
 * Builds the pager's pages from a list of MainMonthInterface items. getItemViewType gives a
 * MainMonthModel a nested to-do list and every other item a centred TextView, and onBindViewHolder
 * fills the matching holder. The list is replaced whole through its setter, which sends no
 * notification. Each month holder keeps its own MainInnerRecyclerAdapter, built with the same
 * MainActivity.
 */
package com.galbetra.weddingplanner.adapters

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.weddingplanner.activities.MainActivity
import com.galbetra.weddingplanner.model2.MainMonthEmptyModel
import com.galbetra.weddingplanner.model2.MainMonthInterface
import com.galbetra.weddingplanner.model2.MainMonthModel

/**
 * The month pages of the main screen. A month with to-dos holds its own list of them; a month
 * before the first to-do, or one without any, holds a line of text. Each page fills the pager.
 */
class MainOutterRecyclerAdapter(private val mainActivity: MainActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val VIEW_TYPE_MONTH = 0
        const val VIEW_TYPE_MESSAGE = 1
    }

    /**
     * Starts empty, so getItemCount is 0 until a list is set.
     */
    private var mMainMonthInterfaceList: List<MainMonthInterface> = ArrayList()

    fun getMMainMonthInterfaceList(): List<MainMonthInterface> {
        return mMainMonthInterfaceList
    }

    /**
     * Only swaps the list; the caller notifies the adapter.
     */
    fun setMMainMonthInterfaceList(mainMonthInterfaceList: List<MainMonthInterface>) {
        mMainMonthInterfaceList = mainMonthInterfaceList
    }

    override fun getItemCount(): Int {
        return mMainMonthInterfaceList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Any item that is not a MainMonthModel falls into the message type.
        return if (mMainMonthInterfaceList[position] is MainMonthModel) VIEW_TYPE_MONTH else VIEW_TYPE_MESSAGE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // MATCH_PARENT in both directions makes each page fill the pager.
        val pageParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (viewType == VIEW_TYPE_MONTH) {
            val recyclerView = RecyclerView(parent.context)
            recyclerView.layoutParams = pageParams
            // Each page needs its own layout manager, because one cannot be attached to two
            // RecyclerViews.
            recyclerView.layoutManager = LinearLayoutManager(parent.context)
            return ViewHolderMainMonth(recyclerView)
        }
        val textView = TextView(parent.context)
        textView.layoutParams = pageParams
        textView.gravity = Gravity.CENTER
        return ViewHolderMessage(textView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mainMonth = mMainMonthInterfaceList[position]
        // Both type checks must pass before the month branch runs; a month holder paired with a
        // non-month item binds nothing.
        if (holder is ViewHolderMainMonth && mainMonth is MainMonthModel) {
            val innerRecyclerAdapter = holder.getMainInnerRecyclerAdapter()
            innerRecyclerAdapter.mainMonthModel = mainMonth
            innerRecyclerAdapter.dataModelList = mainMonth.weddingTodoList
            // A recycled page may have shown another month, so its whole inner list is redrawn.
            innerRecyclerAdapter.notifyDataSetChanged()
        } else if (holder is ViewHolderMessage) {
            // A MainMonthEmptyModel names the month of the first to-do; any other item gets the
            // fixed no-to-dos text.
            holder.textView.text = if (mainMonth is MainMonthEmptyModel) {
                "Your first to-do is in " + mainMonth.firstTodoMonthString
            } else {
                "No to-dos this month"
            }
        }
    }

    inner class ViewHolderMainMonth(private val recyclerView: RecyclerView) : RecyclerView.ViewHolder(recyclerView) {
        /**
         * Created once per holder and reused on every bind; the holder is inner so it can reach
         * mainActivity.
         */
        private val mainInnerRecyclerAdapter = MainInnerRecyclerAdapter(mainActivity)

        init {
            recyclerView.adapter = mainInnerRecyclerAdapter
        }

        fun getRecyclerView(): RecyclerView {
            return recyclerView
        }

        fun getMainInnerRecyclerAdapter(): MainInnerRecyclerAdapter {
            return mainInnerRecyclerAdapter
        }
    }

    /**
     * Nested rather than inner, because it needs nothing from the outer adapter.
     */
    class ViewHolderMessage(val textView: TextView) : RecyclerView.ViewHolder(textView)
}
