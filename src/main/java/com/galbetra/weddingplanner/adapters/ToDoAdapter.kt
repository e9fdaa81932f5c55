package com.galbetra.weddingplanner.adapters

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.babynursingkotlin.utils.HeaderItemDecoration
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.inflate
import com.galbetra.weddingplanner.interfaces.ToDoAdapterListener
import com.galbetra.weddingplanner.model.WeddingTodo
import com.galbetra.weddingplanner.model2.DataInterface
import com.galbetra.weddingplanner.model2.DateHeaderModel

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

class ToDoAdapter(private val activity: ToDoAdapterListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), HeaderItemDecoration.StickyHeaderInterface {
    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        var itemPosition = itemPosition
        while (!isHeader(itemPosition)) {
            if (--itemPosition < 0) {
                itemPosition = 0
                break
            }
        }
        return itemPosition
    }

    /**
     * Wraps the decoration's header view in a new holder on each call, so the text view lookup
     * runs every time.
     */
    override fun bindHeaderData(header: View, headerPosition: Int) {
        bindHolderDateHeader(ViewHolderDateHeader(header), headerPosition)    }

    override fun isHeader(itemPosition: Int): Boolean {
        return getItemViewType(itemPosition) == VIEW_TYPE_DATE_HEADER    }

    /**
     * Entries appear in list order, so each to-do shows under the closest DateHeaderModel before
     * it.
     */
    var toDoDataList =
        ArrayList<DataInterface>()
    /**
     * Formats the header as the full month name and a four-digit year in the default locale.
     */
    val headerSimpleDateFormat = SimpleDateFormat("MMMM yyyy")
    var hashMapOfCategoryBitmap = HashMap<String, Bitmap>()
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val viewType = holder.itemViewType
        // The view type, not the entry, decides the binder; each binder then ignores entries of
        // the wrong model type.
        if (viewType == VIEW_TYPE_DATE_HEADER) {
            bindHolderDateHeader(holder.itemView, position)
        } else if (viewType == VIEW_TYPE_TODO) {
            bindHolderTodo(holder as ViewHolderToDo, position)
        }
    }

    private fun bindHolderDateHeader(holder: View, position: Int) {
        bindHolderDateHeader(
            ViewHolderDateHeader(holder),
            position
        )
    }

    private fun bindHolderDateHeader(
        holder: ViewHolderDateHeader,
        position: Int
    ) {
        // Entries that are not DateHeaderModel leave the header view as it was.
        val di = toDoDataList[position]
        if (di is DateHeaderModel) {
            val dateHeader = di
            val month = dateHeader.month
            val day = dateHeader.day
            val year = dateHeader.year
            holder.itemView.tag = position.toString()
            holder.dataItem = dateHeader
            // Reuses the shared cal. The stored month goes straight to Calendar.set, so it is read
            // as zero-based (0 is January).
            cal.set(year, month, day)
            holder.dateEvent.text = headerSimpleDateFormat.format(cal.time)
        }
    }

    private fun bindHolderTodo(
        holder: ViewHolderToDo,
        position: Int
    ) {
        holder.itemView.tag = position.toString()
        val di = toDoDataList[position]
        if (di is WeddingTodo) {
            val todo = di
            holder.dataItem = todo
            holder.todoTextView.text = todo.toDoName
            // Blocks the checkbox listener while isChecked is set from the model, so binding is
            // not reported as a user tap; it must be cleared after.
            holder.ignoreCheck = true
            holder.todoCheckBox.isChecked = todo.completedDate != null
            updateHolderOnChecked(holder, todo.completedDate != null)
            holder.ignoreCheck = false
            // A to-do with no categoryIconId gets the default accessories icon.
            holder.todoImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    activity.getContext(),
                    todo.categoryIconId ?: R.drawable.accessoriestask_1
                )
            )

            // Overdue means the due date is before now and the to-do is not completed. This
            // replaces the text colour chosen just above, turning the text red and showing the
            // overdue label.
            if (todo.dueDate.compareTo(Date()) < 0 && todo.completedDate == null) {
                holder.todoTextView.setTextColor(
                    ContextCompat.getColor(
                        activity.getContext(),
                        android.R.color.holo_red_light
                    )
                )
                holder.overdueTextView.visibility = View.VISIBLE
            } else {
                holder.todoTextView.setTextColor(Color.parseColor("#777777"))
                holder.overdueTextView.visibility = View.INVISIBLE
            }

        }
    }

    /**
     * Styles a row as done (struck-through, faded to 30% alpha, checkbox tinted) or as open (full
     * alpha, gray tint).
     */
    private fun updateHolderOnChecked(
        holder: ViewHolderToDo,
        isChecked: Boolean
    ) {
        var colorStateList: ColorStateList? = null
        if (isChecked) {
            holder.todoTextView.paintFlags =
                holder.todoTextView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            holder.todoTextView.alpha = .3f
            holder.todoImageView.alpha = .3f
            holder.todoTextView.setTextColor(Color.parseColor("#777777"))
            colorStateList = ContextCompat.getColorStateList(activity.getContext(), R.color.recyclerTodoCheckbox)
        } else {
            // keeps only anti-aliasing, which drops the strike-through
            holder.todoTextView.paintFlags =
                holder.todoTextView.paintFlags and Paint.ANTI_ALIAS_FLAG
            holder.todoTextView.alpha = 1f
            holder.todoImageView.alpha = 1f
            colorStateList = ContextCompat.getColorStateList(activity.getContext(), R.color.gray2)
        }
        // The tint is chosen per state, so a recycled row never keeps the previous item's tint.
        holder.todoCheckBox.buttonTintList = colorStateList
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Unknown view types fall back to the header layout, the same as in getItemViewType.
        return if (viewType == VIEW_TYPE_DATE_HEADER) ViewHolderDateHeader(
            parent.inflate(
                R.layout.recycler_todo_header,
                false
            )
        ) else if (viewType == VIEW_TYPE_TODO) ViewHolderToDo(
            parent.inflate(R.layout.recycler_todo_body, false)
        ) else ViewHolderDateHeader(
            parent.inflate(R.layout.recycler_todo_header, false)
        )
    }

    override fun getItemViewType(position: Int): Int {
        // Any entry that is neither model is treated as a header.
        return if (toDoDataList[position] is DateHeaderModel) VIEW_TYPE_DATE_HEADER else if (toDoDataList[position] is WeddingTodo) VIEW_TYPE_TODO else VIEW_TYPE_DATE_HEADER
    }

    override fun getItemCount(): Int {
        return toDoDataList.size
    }

    /**
     * Builds the checkbox listener once per to-do holder. On a real user change it sends the
     * holder's current dataItem and new state to the listener. It then asks for that row to be
     * rebound, using the position saved in the tag, and sets the tint at once.
     */
    fun checkBoxClickListener(viewHolder: RecyclerView.ViewHolder):
            CompoundButton.OnCheckedChangeListener {
        return CompoundButton.OnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            if (viewHolder is ViewHolderToDo) {
                val todoViewHolder: ViewHolderToDo = viewHolder
                if (!todoViewHolder.ignoreCheck) {
                    activity.
                    notifyPresenterOfToDoCompleteClick(
                        todoViewHolder.dataItem, isChecked
                    )
                    // A holder that has never been bound has no tag, so no row is refreshed.
                    if (viewHolder.itemView.tag is String) {
                        val position = viewHolder.itemView.tag as String
                        this.notifyItemChanged(position.toInt())
                    }
                    val colorStateList: ColorStateList?
                    if (isChecked) {
                        colorStateList = ContextCompat.getColorStateList(
                            activity.getContext(),
                            R.color.recyclerTodoCheckbox
                        )
                    } else {
                        colorStateList = ContextCompat.getColorStateList(
                            activity.getContext(),
                            R.color.gray2
                        )
                    }
                    todoViewHolder.todoCheckBox.buttonTintList = colorStateList

                }
            }
        }
    }

    /**
     * Tapping anywhere on the row's constraint layout requests an edit of the bound to-do.
     * dataItem is read at tap time, so the request follows whatever the holder last bound.
     */
    fun clickListener(
        viewHolder: RecyclerView.ViewHolder
    ): View.OnClickListener {
        return View.OnClickListener {
            if (viewHolder is ViewHolderToDo) {
                activity.notifyPresenterOfEditToDoClick(
                    viewHolder.dataItem
                )
            }
        }
    }

    /**
     * Every section uses the same header layout, whatever its position.
     */
    override fun getHeaderLayout(headerPosition: Int): Int {
        return R.layout.recycler_todo_header
    }

    /**
     * One Calendar is shared by all header binds, so that binds do not allocate a new one; it is
     * set up in the init block at the bottom.
     */
    private var cal: Calendar

    /**
     * Wraps both adapter-created header rows and the decoration's floating header view.
     */
    inner class ViewHolderDateHeader(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var dataItem: DateHeaderModel? =
            null
        val dateEvent: TextView = itemView
            .findViewById(R.id.recyclerCategoriesHeaderTextView)

    }

    /**
     * Listeners are attached once, when the holder is created, and capture this holder. Each event
     * therefore acts on the data bound most recently, not on the data present at creation.
     */
    inner class ViewHolderToDo(item: View) : RecyclerView.ViewHolder(item) {
        val todoTextView: TextView = itemView
            .findViewById(R.id.categoriesTodoTextView)
        val todoImageView: ImageView = itemView
            .findViewById(R.id.categoriesTodoImageView)
        val todoCheckBox: CheckBox = itemView
            .findViewById(R.id.categoriesTodoCheckBox)
        val overdueTextView: TextView = itemView
            .findViewById(R.id.overdueTodoTextView)
        var dataItem: WeddingTodo? = null
        /**
         * True only while bindHolderTodo sets the checkbox from the model.
         */
        var ignoreCheck = false

        init {
            val layout : ConstraintLayout = item.findViewById(R.id.recyclerTodoConstraint)
            layout.setOnClickListener(clickListener(this))
            todoCheckBox.setOnCheckedChangeListener(
                checkBoxClickListener(this)
            )
        }
    }

    companion object {
        /**
         * Values returned by getItemViewType and matched in onCreateViewHolder and
         * onBindViewHolder.
         */
        val VIEW_TYPE_DATE_HEADER = 0
        val VIEW_TYPE_TODO = 1
    }

    init {
        // Gives cal the current time in the default time zone and locale; each header bind then
        // overwrites its year, month and day.
        cal = Calendar.getInstance()
    }
}
