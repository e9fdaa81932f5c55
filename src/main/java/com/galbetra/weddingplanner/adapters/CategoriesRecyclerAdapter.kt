/*
 * Binds category summary models to rows of a RecyclerView, showing each category's name, next
 * item, progress fraction, icon, colour, completion state and overdue count. Assigning
 * categoriesList replaces the data and redraws every row. Each bind stores the row's model in its
 * view tag, and the click handler reads that tag back to pass the model, with the row's blurred
 * image view, to the listener. The listener also provides the Context used for inflation, colours
 * and resource lookup.
 */
package com.galbetra.weddingplanner.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.interfaces.CategoriesListListener
import com.galbetra.weddingplanner.model2.CategoriesRecyclerModel

class CategoriesRecyclerAdapter(var listener : CategoriesListListener) : RecyclerView.Adapter<CategoriesRecyclerAdapter.CategoriesViewHolder>() {

    /**
     * Only assigning a new list runs the setter and refreshes the view. Changing the current list
     * in place does not notify the RecyclerView.
     */
    var categoriesList: ArrayList<CategoriesRecyclerModel> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Declared inner so the click handler can reach the adapter's listener.
     */
    inner class CategoriesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView
        val nextDescriptionTextView: TextView
        val progressBar: ProgressBar
        val categoryIcon: ImageView
        val progressTextView: TextView
        val overdueTextView: TextView
        val checkImageView: ImageView
        val progressBackgroundImageView: ImageView

        init {
            nameTextView = itemView.findViewById(R.id.categoryNameTextView)
            nextDescriptionTextView = itemView.findViewById(R.id.categoryNextItemTextView)
            progressBar = itemView.findViewById(R.id.categoriesRecyclerProgressView)
            categoryIcon = itemView.findViewById(R.id.categoriesRecyclerImageView)
            progressTextView = itemView.findViewById(R.id.categoryRecyclerProgressTextView)
            overdueTextView = itemView.findViewById(R.id.categoriesOverdueTextView)
            checkImageView = itemView.findViewById(R.id.categoryRecyclerCheckImageView)
            progressBackgroundImageView = itemView.findViewById(R.id.categoryRecyclerCircleImageView)
            // The tag is read when the click happens, so a recycled row reports the model bound to
            // it most recently.
            itemView.setOnClickListener {
                listener.notifyViewListItemClicked (
                    itemView.findViewById(R.id.categoryRecyclerBlurredImageView),
                    itemView.tag as CategoriesRecyclerModel
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoriesViewHolder {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        val inflater = LayoutInflater.from(listener.getContext())
        return CategoriesViewHolder(inflater.inflate(R.layout.recycler_categories, parent,
                false))
    }

    override fun getItemCount(): Int {
        return categoriesList.size
    }

    override fun onBindViewHolder(holder: CategoriesViewHolder, position: Int) {
        val recyclerModel = categoriesList[position]
        val context = listener.getContext()
        // The percentage is worked out in float and then truncated: 3/4 gives 75, and 2/3 gives
        // 66.6… then 66. If progressTotal is 0, 0/0 gives NaN, which converts to 0. Any positive
        // progress over 0 gives Infinity, which becomes Int.MAX_VALUE and counts as complete
        // below.
        val progressInt : Int = (recyclerModel.progress.toFloat() / recyclerModel.progressTotal.toFloat() * 100.0f).toInt()
        // Default color for accessories
        @ColorInt
        var color : Int = ContextCompat.getColor(context,
                if (recyclerModel.colorId == 0) R.color.categoryAccessories else recyclerModel.colorId)
        // Default icon
        var icon = if (recyclerModel.drawableName.isEmpty())
            "accessories" else
            recyclerModel.drawableName

        // This must be set on every bind, because the click handler casts this tag back to the
        // model.
        holder.itemView . tag = recyclerModel
        holder.nameTextView.text = recyclerModel.name
        // Completed rows overwrite this text further down.
        holder.nextDescriptionTextView.text = String.format("Next: %s", recyclerModel.description)
        holder.progressTextView.text = String.format("%d/%d", recyclerModel.progress, recyclerModel.progressTotal)
        holder.progressBar.progress = progressInt
        holder.progressTextView.setTextColor(color)
        holder.nameTextView.setTextColor(color)
        // Like the text colours, the tint falls back to the accessories colour for a zero colorId.
        holder.progressBar.progressDrawable.setTintList(
                ContextCompat.getColorStateList(listener.getContext(),
                        if (recyclerModel.colorId == 0) R.color.categoryAccessories else recyclerModel.colorId))

        // The drawable name is the icon name with "task_1" appended, so the default icon name
        // "accessories" looks up "accessoriestask_1" in this package's drawables.
        holder.categoryIcon.setImageDrawable(ContextCompat.getDrawable(context, context.resources.getIdentifier(
                String.format("%stask_1", icon),
                "drawable",
                context.packageName)))

        // A row counts as complete from 100 percent upward, for example 4/4. A progress value
        // above the total also counts as complete.
        if (progressInt >= 100) {
            // TODO (Enhancement) make check, circle, etc color specific also
            holder.progressTextView.visibility = View.INVISIBLE
            holder.checkImageView.visibility = View.VISIBLE
            holder.progressBackgroundImageView.visibility = View.VISIBLE
            // This replaces the "Next:" line with a summary, so 4/4 shows "4/4 tasks complete".
            holder.nextDescriptionTextView.text = String.format(
                    "%d/%d tasks complete",
                    recyclerModel.progress, recyclerModel.progressTotal)
        } else {
            // All three views are reset here because rows are recycled. Without this, a row reused
            // from a completed category would keep its check mark and hide its fraction.
            holder.progressTextView.visibility = View.VISIBLE
            holder.checkImageView.visibility = View.INVISIBLE
            holder.progressBackgroundImageView.visibility = View.INVISIBLE
        }
        
        // Visibility is set on every bind for the same recycling reason. The count text changes
        // only when it is positive, so a hidden view may still hold an old number.
        holder.overdueTextView.visibility = if (recyclerModel.overdueCount > 0) View.VISIBLE else View.INVISIBLE
        if (recyclerModel.overdueCount > 0)
            holder.overdueTextView.text = Integer.toString(recyclerModel.overdueCount)
    }
}
