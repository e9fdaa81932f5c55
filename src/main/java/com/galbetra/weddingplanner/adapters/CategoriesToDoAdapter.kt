package com.galbetra.weddingplanner.adapters

import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.galbetra.babynursingkotlin.utils.HeaderItemDecoration
import com.galbetra.weddingplanner.inflate
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.interfaces.ToDoAdapterListener
import com.galbetra.weddingplanner.model.WeddingTodo
import com.galbetra.weddingplanner.model2.DataInterface
import com.galbetra.weddingplanner.model2.DateHeaderModel

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class CategoriesToDoAdapter(private val activity: ToDoAdapterListener) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>(), HeaderItemDecoration.StickyHeaderInterface {

    /**
     * Holds header and to-do entries in display order. Assigning a new list redraws every row, but
     * changing the list's contents in place triggers no redraw.
     */
    var toDoDataList = ArrayList<DataInterface>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * This Calendar is shared by every header bind and is overwritten each time, so it holds no
     * lasting state.
     */
    private var cal = Calendar.getInstance()

    /**
     * Headers show the full month name followed by a four-digit year, so the day set on the
     * calendar never appears in the text.
     */
    val headerSimpleDateFormat = SimpleDateFormat("MMMM yyyy")

    companion object {
        val VIEW_TYPE_DATE_HEADER = 0
        val VIEW_TYPE_TODO = 1
    }

    /**
     * Walks backward from itemPosition to the nearest header. For entries [H, T, T, H, T], item 2
     * checks 2, 1 and 0 and returns 0, while item 4 checks 4 and 3 and returns 3. If no header is
     * found, it returns 0.
     */
    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        var itemPosition = itemPosition
        var headerPosition = 0
        do {
            if (this.isHeader(itemPosition)) {
                headerPosition = itemPosition
                break
            }
            itemPosition -= 1
        } while (itemPosition >= 0)
        return headerPosition
    }

    /**
     * Wraps the decoration's header view in a throwaway holder so sticky headers are bound by the
     * same code as in-list headers.
     */
    override fun bindHeaderData(header: View, headerPosition: Int) {
        bindHolderDateHeader(ViewHolderDateHeader(header), headerPosition)
    }

    override fun isHeader(itemPosition: Int): Boolean {
        return getItemViewType(itemPosition) == VIEW_TYPE_DATE_HEADER
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // Header holders are bound through their itemView, which builds a fresh
            // ViewHolderDateHeader around it rather than casting the holder.
            VIEW_TYPE_DATE_HEADER -> bindHolderDateHeader(holder.itemView, position)
            VIEW_TYPE_TODO -> bindHolderTodo(holder as ViewHolderToDo, position)
        }
    }

    private fun bindHolderDateHeader(holder: View, position: Int) {
        bindHolderDateHeader(ViewHolderDateHeader(holder), position)
    }

    private fun bindHolderDateHeader(holder: ViewHolderDateHeader, position: Int) {
        val dataInterface = toDoDataList[position]
        if (dataInterface is DateHeaderModel) {
            val dateHeader = dataInterface

            val month = dateHeader.month
            val day = dateHeader.day
            val year = dateHeader.year

            holder.itemView.tag = position.toString()
            holder.dataItem = dateHeader

            // Calendar.set takes a zero-based month, so the model's month value is passed straight
            // through.
            cal.set(year, month, day)
            holder.dateEvent.text = headerSimpleDateFormat.format(cal.time)
        }

    }

    private fun bindHolderTodo(holder: ViewHolderToDo, position: Int) {
        holder.itemView.tag = position.toString()

        val dataInterface = toDoDataList[position]
        if (dataInterface is WeddingTodo) {
            val todo = dataInterface

            holder.dataItem = todo
            holder.todoTextView.text = todo.toDoName
            // ignoreCheck stays true while the checkbox is set during binding. This stops the
            // change listener from reporting a programmatic check to the presenter as a user
            // click.
            holder.ignoreCheck = true
            val completedDate = todo.completedDate
            val isChecked = completedDate != null
            holder.todoCheckBox.isChecked = isChecked
            updateHolderOnChecked(holder, isChecked)
            holder.ignoreCheck = false
            // A row is overdue only when its due date is before the current moment and it has no
            // completion date. Completed rows never show red, however late they are.
            if (todo.dueDate < Date() && completedDate == null) {
                holder.todoTextView.setTextColor(ContextCompat.getColor(activity.getContext(), android.R.color.holo_red_light))
                holder.overdueTextView.visibility = View.VISIBLE
            } else {
                holder.todoTextView.setTextColor(Color.parseColor("#777777"))
                // INVISIBLE rather than GONE keeps the overdue view's space, so row layout does
                // not shift between overdue and on-time rows.
                holder.overdueTextView.visibility = View.INVISIBLE
            }
        }

    }

    /**
     * Checked rows get strike-through text at 30% opacity and the recyclerTodoCheckbox tint.
     * Unchecked rows return to full opacity and the gray2 tint.
     */
    private fun updateHolderOnChecked(holder: ViewHolderToDo, isChecked: Boolean) {
        val colorStateList = if (isChecked) {
            holder.todoTextView.paintFlags = holder.todoTextView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            holder.todoTextView.alpha = 0.3f
            ContextCompat.getColorStateList(activity.getContext(), R.color.recyclerTodoCheckbox)
        } else {
            holder.todoTextView.paintFlags = holder.todoTextView.paintFlags and Paint.ANTI_ALIAS_FLAG
            holder.todoTextView.alpha = 1f
            ContextCompat.getColorStateList(activity.getContext(), R.color.gray2)
        }
        holder.todoCheckBox.buttonTintList = colorStateList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_DATE_HEADER -> ViewHolderDateHeader(parent.inflate(R.layout.recycler_todo_header, false))
            VIEW_TYPE_TODO -> ViewHolderToDo(parent.inflate(R.layout.recycler_category_fragment_todo, false))
            else -> ViewHolderDateHeader(parent.inflate(R.layout.recycler_todo_header, false))
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Any entry that is neither a DateHeaderModel nor a WeddingTodo is treated as a
            // header. It then inflates as a header but binds nothing, because bindHolderDateHeader
            // checks the type again.
            toDoDataList[position] is DateHeaderModel -> VIEW_TYPE_DATE_HEADER
            toDoDataList[position] is WeddingTodo -> VIEW_TYPE_TODO
            else -> VIEW_TYPE_DATE_HEADER
        }

    }

    override fun getItemCount(): Int {
        return this.toDoDataList.size
    }


    /**
     * Every sticky header uses the same layout, whatever its position.
     */
    override fun getHeaderLayout(headerPosition: Int): Int {
        return R.layout.recycler_todo_header
    }

    inner class ViewHolderDateHeader(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        var dataItem: DateHeaderModel? = null
        val dateEvent: TextView = itemView.findViewById(R.id.recyclerCategoriesHeaderTextView)
    }

    inner class ViewHolderToDo(item: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(item) {
        var dataItem: WeddingTodo? = null
        val todoTextView: TextView = itemView.findViewById(R.id.categoriesTodoTextView)
        val todoCheckBox: CheckBox = itemView.findViewById(R.id.categoriesTodoCheckBox)
        /**
         * The overdue indicator is looked up under the overdueImageView id but is typed as a
         * TextView.
         */
        val overdueTextView = itemView.findViewById<TextView>(R.id.overdueImageView)
        var ignoreCheck: Boolean = false

        init {
            // Listeners are attached once, when the holder is created. They read the holder's
            // current dataItem and tag when they fire, so recycled holders report the to-do they
            // are bound to at that moment.
            item.findViewById<ConstraintLayout>(R.id.recyclerTodoConstraint).setOnClickListener(clickListener(this))
            todoCheckBox.setOnCheckedChangeListener(checkBoxClickListener(this))
        }
    }

    fun checkBoxClickListener(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder): CompoundButton.OnCheckedChangeListener {
        return CompoundButton.OnCheckedChangeListener { _, isChecked ->
            if (viewHolder is ViewHolderToDo) {
                val todoViewHolder = viewHolder
                if (!todoViewHolder.ignoreCheck) {
                    // The presenter is told first. The row is then rebound from its tag position,
                    // which reapplies strike-through, colour and overdue state from the model.
                    activity.notifyPresenterOfToDoCompleteClick(todoViewHolder.dataItem, isChecked)

                    val tag = viewHolder.itemView.tag
                    if (tag is String) {
                        // The tag was set to the position at the last bind, so it can be out of
                        // date if rows moved since then.
                        notifyItemChanged(tag.toInt())
                    }
                    // The tint is set here as well as during the rebind, so the checkbox changes
                    // colour immediately.
                    val colorStateList = if (isChecked) {
                        ContextCompat.getColorStateList(activity.getContext(), R.color.recyclerTodoCheckbox)
                    } else {
                        ContextCompat.getColorStateList(activity.getContext(), R.color.gray2)
                    }

                    todoViewHolder.todoCheckBox.buttonTintList = colorStateList
                }
            }
        }
    }

    fun clickListener(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder): View.OnClickListener {
        return View.OnClickListener {
            when (viewHolder) {
                is ViewHolderToDo -> activity.notifyPresenterOfEditToDoClick(viewHolder.dataItem)
            }
        }
    }
}
