package com.galbetra.weddingplanner.adapters

import android.content.res.ColorStateList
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
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.MainActivity
import com.galbetra.weddingplanner.inflate
import com.galbetra.weddingplanner.model.WeddingTodo
import com.galbetra.weddingplanner.model2.MainMonthModel
import com.galbetra.weddingplanner.utils.SLUtils

import java.util.Date

class MainInnerRecyclerAdapter(private val mainActivity: MainActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Handed unchanged, even when null, to the presenter on every user check-box change.
     */
    var mainMonthModel: MainMonthModel? = null
    var dataModelList: MutableList<WeddingTodo> = ArrayList()
    /**
     * Both tints are resolved once at construction and reused for every row.
     */
    private val todoRed: ColorStateList? = ContextCompat.getColorStateList(mainActivity, R.color.colorPrimaryMain)
    private val todoGray: ColorStateList? = ContextCompat.getColorStateList(mainActivity, R.color.gray2)
    /**
     * Starts true and goes back to false at the end of each bind; the check-change listener
     * ignores events while it is true.
     */
    private var todoOnBind = true

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolderTodo(viewGroup.inflate(R.layout.recycler_todo_larger, false))
    }

    override fun getItemCount(): Int {
        return dataModelList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        bindTodoViewHolder(viewHolder, position)
    }

    private fun bindTodoViewHolder(viewHolder: ViewHolder, position: Int) {
        val todo = dataModelList[position]
        if (viewHolder is ViewHolderTodo) {
            val vh = viewHolder
            vh.dataItem = todo
            vh.todoName.text = todo.toDoName
            val todoCategory = todo.weddingCategoryObject
            if (todoCategory != null) {
                // The icon comes from the category name through SLUtils; with no category, the
                // drawable is cleared so a recycled row shows no stale icon.
                vh.todoImageView.setImageDrawable(ContextCompat.getDrawable(mainActivity.applicationContext, SLUtils.getCategoryIconIdWith(todoCategory.categoryName)))
            } else {
                vh.todoImageView.setImageDrawable(null)
            }
            if (todo.completedDate == null) {
                vh.todoName.paintFlags = vh.todoName.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                vh.todoName.alpha = 1.0f
                vh.todoImageView.alpha = 1.0f
                if (todo.dueDate.before(Date())) {
                    vh.overdueTextView.visibility = View.VISIBLE
                    vh.todoName.setTextColor(todoRed)
                } else {
                    vh.overdueTextView.visibility = View.GONE
                    vh.todoName.setTextColor(todoGray)
                }
            } else {
                vh.todoName.paintFlags = vh.todoName.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                vh.todoName.alpha = .3f
                vh.todoImageView.alpha = .3f
                vh.overdueTextView.visibility = View.GONE
                vh.todoName.setTextColor(todoGray)
            }
            // Setting isChecked fires the listener synchronously, so the flag must be raised
            // around this assignment.
            todoOnBind = true
            vh.todoCheckBox.isChecked = todo.completedDate != null
            todoOnBind = false
        }
    }

    private fun dataModelClickListener(viewHolder: ViewHolderTodo): View.OnClickListener {
        return View.OnClickListener { mainActivity.mainPresenter.notifyPresenterOfTodoClick(viewHolder.dataItem) }
    }

    private fun checkChangedListener(holder: ViewHolderTodo): CompoundButton.OnCheckedChangeListener {
        return CompoundButton.OnCheckedChangeListener { _, isChecked ->
            if (!todoOnBind && holder.adapterPosition != RecyclerView.NO_POSITION) {
                mainActivity.mainPresenter.notifyPresenterOfCheckBoxClick(mainMonthModel, isChecked, holder.adapterPosition)
            }
        }
    }

    inner class ViewHolderTodo(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val todoName: TextView = itemView.findViewById(R.id.categoriesTodoTextView)
        val todoCheckBox: CheckBox = itemView.findViewById(R.id.categoriesTodoCheckBox)
        val todoImageView: ImageView = itemView.findViewById(R.id.categoriesTodoImageView)
        val overdueTextView: TextView = itemView.findViewById(R.id.overdueImageView)
        private val todoContainer: ConstraintLayout = itemView.findViewById(R.id.recyclerTodoConstraint)

        /**
         * Null until the first bind.
         */
        var dataItem: WeddingTodo? = null
        init {
            // The tag gives code holding only the item view a way back to this holder.
            itemView.tag = this
            todoContainer.setOnClickListener(dataModelClickListener(this))
            todoCheckBox.setOnCheckedChangeListener(checkChangedListener(this))
        }
    }
}
