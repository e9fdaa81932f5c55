package com.galbetra.weddingplanner.adapters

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

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.TodoActivity
import com.galbetra.weddingplanner.inflate
import com.galbetra.weddingplanner.model.WeddingTodo

import java.util.Date

class ToDoSearchAdapter(private val activity: TodoActivity): RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    var toDoDataList = ArrayList<WeddingTodo>()
    var hashMapOfCategoryBitmap = HashMap<String, Bitmap>()

    inner class ViewHolderToDo (item: View): RecyclerView.ViewHolder(item){
        val todoTextView = itemView.findViewById<TextView>(R.id.categoriesTodoTextView)
        val todoImageView = itemView.findViewById<ImageView>(R.id.categoriesTodoImageView)
        val todoCheckBox = itemView.findViewById<CheckBox>(R.id.categoriesTodoCheckBox)
        val overdueTextView = itemView.findViewById<TextView>(R.id.overdueTodoTextView)
        var dataItem: WeddingTodo? = null
        // Set to true only while bindHolderTodo assigns isChecked, so that setting the checkbox in
        // code is not reported to the activity as a user click.
        var ignoreCheck = false

        init {
            itemView.findViewById<ConstraintLayout>(R.id.recyclerTodoConstraint).setOnClickListener(clickListener(this))
            todoCheckBox.setOnCheckedChangeListener(checkBoxClickListener(this))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolderTodo(holder as ViewHolderToDo, position)
    }

    private fun bindHolderTodo( holder: ViewHolderToDo, position: Int){
        // Stores the bind-time position as a string so checkBoxClickListener can call
        // notifyItemChanged for this row.
        holder.itemView.tag = position.toString()
        val data = toDoDataList[position]
        holder.dataItem = data
        holder.todoTextView.text = data.toDoName

        holder.ignoreCheck = true
        holder.todoCheckBox.isChecked = data.completedDate != null
        holder.ignoreCheck = false
        // A null categoryIconId falls back to the accessories task drawable.
        holder.todoImageView.setImageDrawable(ContextCompat.getDrawable(activity.getContext(), data.categoryIconId ?: R.drawable.accessoriestask_1))

        // If item is overdue and not completed
        if (data.dueDate < Date() && data.completedDate == null) {
            // A row counts as overdue only when its due date is before now and it has no
            // completedDate, so completed items never show the overdue label.
            holder.todoTextView.setTextColor(ContextCompat.getColor(activity.getContext(), android.R.color.holo_red_light))
            holder.overdueTextView.visibility = View.VISIBLE
        } else {
            holder.todoTextView.setTextColor(Color.parseColor("#777777"))
            holder.overdueTextView.visibility = View.INVISIBLE
        }

        // This runs on every bind, not only on clicks, because recycled holders keep the previous
        // row's strike-through, alpha and tint.
        updateHolderOnChecked(holder, data.completedDate != null)
    }

    private fun updateHolderOnChecked(holder: ViewHolderToDo, isChecked: Boolean) {
        // Checked rows get strike-through text, 0.3 alpha on text and icon, gray text and the
        // recyclerTodoCheckbox tint; unchecked rows reset to full alpha and the gray2 tint.
        val stateList = if (isChecked) {
            holder.todoTextView.paintFlags = holder.todoTextView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            holder.todoTextView.alpha = .3f
            holder.todoImageView.alpha = .3f
            holder.todoTextView.setTextColor(Color.parseColor("#777777"))
            ContextCompat.getColorStateList(activity.getContext(), R.color.recyclerTodoCheckbox) // This colors already checked items
        } else {
            // Keeps only the anti-alias flag, which also drops the strike-through
            holder.todoTextView.paintFlags = holder.todoTextView.paintFlags and Paint.ANTI_ALIAS_FLAG
            holder.todoTextView.alpha = 1f
            holder.todoImageView.alpha = 1f
            ContextCompat.getColorStateList(activity.getContext(), R.color.gray2)
        }

        holder.todoCheckBox.buttonTintList = stateList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolderToDo(parent.inflate(R.layout.recycler_todo_body, false))
    }

        override fun getItemCount() = toDoDataList.size

    /**
     * Each holder gets one listener at construction, and it reads dataItem at click time, so it
     * always refers to the item most recently bound to that holder.
     */
    fun clickListener(viewHolder: RecyclerView.ViewHolder): View.OnClickListener {
        return View.OnClickListener {
            if (viewHolder is ViewHolderToDo) {
                activity.toDoPresenter.notifyPresenterOfEditToDoClick(viewHolder.dataItem) }
        }
    }
    /**
     * Clicks are skipped while ignoreCheck is true, which means during binding; otherwise the
     * activity is told first and then the row is rebound.
     */
    fun checkBoxClickListener(viewHolder: RecyclerView.ViewHolder): CompoundButton.OnCheckedChangeListener {
        return CompoundButton.OnCheckedChangeListener { _, isChecked ->
            if (viewHolder is ViewHolderToDo && !viewHolder.ignoreCheck) {
                activity.notifyPresenterOfToDoCompleteClick(viewHolder.dataItem, isChecked)
                val tag = viewHolder.itemView.tag
                if (tag is String) {
                    // Notify changes so that the strike-through line is applied immediately
                    notifyItemChanged(tag.toInt())
                }
                // Picks the same two colour lists that updateHolderOnChecked uses, so the tint
                // changes right away on this holder.
                val colorStateList = if (isChecked) {
                    ContextCompat.getColorStateList(activity.getContext(), R.color.recyclerTodoCheckbox)
                } else {
                    ContextCompat.getColorStateList(activity.getContext(), R.color.gray2)
                }

                viewHolder.todoCheckBox.buttonTintList = colorStateList
            }
        }
    }
}
