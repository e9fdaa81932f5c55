/*
 * Feeds a RecyclerView from budgetDataList, turning BudgetHeaderModel entries into total-header
 * rows and WeddingBudgetItem entries into budget rows, each with its own layout. Binding reads
 * state kept on the activity: willAnimate drives a slide-up entrance, while insertedBudgetId and
 * bindingAnimationNeeded mark one newly inserted item to grow open, and both are cleared once it
 * plays. Amount text is formatted by the activity. Row clicks pass the holder's bound model to
 * activity.budgetPresenter.
 */
package com.galbetra.weddingplanner.adapters

import android.animation.AnimatorSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.BudgetActivity
import com.galbetra.weddingplanner.inflate
import com.galbetra.weddingplanner.model.WeddingBudgetItem
import com.galbetra.weddingplanner.model2.BudgetDataInterface
import com.galbetra.weddingplanner.model2.BudgetHeaderModel
import com.galbetra.weddingplanner.utils.SLUtils
import com.galbetra.weddingplanner.utils.SLViewUtils

class BudgetAdapter(private val activity: BudgetActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	/**
	 * The adapter sends no change notifications itself, so code that replaces or edits this list
	 * must notify the adapter.
	 */
	var budgetDataList: ArrayList<BudgetDataInterface> = ArrayList()
	/**
	 * Set true by outside code to play the entrance; once a row past position 6 is bound it turns
	 * false, so later binds, including after scrolling, skip the slide.
	 */
	var willAnimate = false
	/**
	 * Read once at construction, in pixels, and used to restore full height on rows that were
	 * collapsed for an insertion.
	 */
	val budgetItemHeight =  activity.resources.getDimension(R.dimen.budget_item_height).toInt()

	private val dataList: List<BudgetDataInterface>
		get() = budgetDataList

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		// bind in the basic data
		if (willAnimate){
			// the entrance animation stops after the item at position 7
			if (position > 6){
				willAnimate = false
			}
			// Each row starts 300dp below its slot; the duration grows with position, so position
			// 3 takes 450 + 3 * 50 = 600 ms, which staggers the rows.
			holder.itemView.translationY = SLUtils.convertDpiToPx(300f, activity)
			holder.itemView.animate().translationY(0f).setInterpolator(OvershootInterpolator(0.5f)).setDuration((450 + (position * 50)).toLong()).start()
		} else {
			// A recycled holder may still carry an offset from an earlier animation, so it is
			// reset here.
			holder.itemView.translationY = 0f
		}

		when (holder.itemViewType) {
			VIEW_TYPE_TOTAL_HEADER -> bindHolderTotalHeader(holder.itemView, position)
			VIEW_TYPE_BUDGET -> bindHolderBudget(holder as ViewHolderBudget, position)
		}


		// Runs after the type-specific bind so its height and alpha override those set in
		// bindHolderBudget.
		startInsertAnimationIfNeeded(holder.itemView, position)
	}

	private fun bindHolderTotalHeader(holder: View, position: Int) {
		// A new ViewHolderTotalHeader is built around the view on every bind, which also sets a
		// new click listener on it; that listener reports the dataItem set on this new holder.
		bindHolderTotalHeader(ViewHolderTotalHeader(holder), position)
	}

	private fun bindHolderTotalHeader(holder: ViewHolderTotalHeader, position: Int) {
		val bdi = dataList[position]
		if (bdi is BudgetHeaderModel) {

			holder.dataItem = bdi
			// The formatted total gets a "$ " prefix, so a formatter result of "500" shows as "$
			// 500".
			holder.totalAmountTextView.text = String.format("\$ %s", activity.notifyActivityToFormatBudget(bdi.totalBudget))
		}

	}

	private fun bindHolderBudget(holder: ViewHolderBudget, position: Int) {
		val bdi = dataList[position]
		if (bdi is WeddingBudgetItem) {

			val budgetItem = bdi

			// a freshly inserted item starts collapsed until its insert animation runs
			if (activity.insertedBudgetId == bdi._id) {
				holder.itemView.layoutParams.height = 0
				holder.itemView.alpha = 0f
			} else {
				// A recycled row may still have height 0 and alpha 0 from an insertion, so both
				// are restored here.
				holder.itemView.layoutParams.height = budgetItemHeight
				holder.itemView.alpha = 1f
			}

			holder.dataItem = budgetItem
			holder.budgetAmountTextView.text = activity.notifyActivityToFormatBudgetForAdapter(budgetItem.budgetAmount)
			holder.budgetNameTextView.text = budgetItem.itemName
		}
	}

	private fun startInsertAnimationIfNeeded(view: View, position: Int) {
		val bdi = budgetDataList[position]
		
		if (bdi is WeddingBudgetItem && activity.bindingAnimationNeeded) {
			// An empty id means no insertion is pending.
			if (activity.insertedBudgetId != "") {
				if ( bdi._id == activity.insertedBudgetId) {
					// Both markers are cleared before animating, so rebinding this item later does
					// not replay the expansion.
					activity.insertedBudgetId = ""
					activity.bindingAnimationNeeded = false
					view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
					val targetHeight = activity.resources.getDimension(R.dimen.budget_item_height).toInt()
					view.layoutParams.height = 0
					view.alpha = 0f
					val alphaIn = SLViewUtils.generateAlphaAnimator(view, 200, 1f)
					val heightIn = SLViewUtils.generateHeightChangeAnimator(view, 200, 0, targetHeight)
					val animatorSet = AnimatorSet()
					// The row first grows from 0 to full height over 200 ms, then fades in over
					// 200 ms, 400 ms in total.
					animatorSet.playSequentially(heightIn, alphaIn)
					animatorSet.start()
				}
			}
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return when (viewType) {
			VIEW_TYPE_TOTAL_HEADER -> ViewHolderTotalHeader(parent.inflate(R.layout.recycler_total_budget, false))
			VIEW_TYPE_BUDGET -> ViewHolderBudget(parent.inflate(R.layout.recycler_budget, false))
			else -> ViewHolderTotalHeader(parent.inflate(R.layout.recycler_total_budget, false))
		}
	}

	override fun getItemViewType(position: Int): Int {
		// The header check comes first. Any type that is neither model falls back to the header
		// view type, and binding then does nothing because the type check in bindHolderTotalHeader
		// fails.
		return if (dataList[position] is BudgetHeaderModel) {
			VIEW_TYPE_TOTAL_HEADER
		} else if (dataList[position] is WeddingBudgetItem) {
			VIEW_TYPE_BUDGET
		} else {
			VIEW_TYPE_TOTAL_HEADER
		}
	}

	override fun getItemCount(): Int {
		return dataList.size
	}

	inner class ViewHolderTotalHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val totalAmountTextView: TextView = itemView.findViewById(R.id.recyclerBudgetTotalAmountTextView)
		var dataItem: BudgetHeaderModel? = null

		init {
			// The listener is tied to this holder and reads its dataItem only when clicked.
			itemView.findViewById<ConstraintLayout>(R.id.recyclerBudgetTotalConstraint).setOnClickListener(clickListener(this))
		}
	}

	inner class ViewHolderBudget(item: View) : RecyclerView.ViewHolder(item) {
		val budgetNameTextView: TextView
		val budgetAmountTextView: TextView
		var dataItem: WeddingBudgetItem? = null

		init {
			budgetNameTextView = item.findViewById(R.id.recyclerBudgetItemTextView)
			budgetAmountTextView = item.findViewById(R.id.recyclerBudgetAmountTextView)
			item.findViewById<ConstraintLayout>(R.id.recyclerBudgetItemConstraint).setOnClickListener(clickListener(this))
		}
	}

	/**
	 * The check uses the holder's runtime type; dataItem may still be null if the holder was never
	 * bound to a matching model.
	 */
	fun clickListener(viewHolder: RecyclerView.ViewHolder): View.OnClickListener = View.OnClickListener {

		if (viewHolder is ViewHolderBudget) {
			activity.budgetPresenter.notifyPresenterOfEditBudgetClick(viewHolder.dataItem)
		} else if (viewHolder is ViewHolderTotalHeader){
			activity.budgetPresenter.notifyPresenterOfTotalBudgettClick(viewHolder.dataItem)
		}

	}

	companion object {

		/**
		 * These ids are matched by getItemViewType, onCreateViewHolder and onBindViewHolder.
		 */
		val VIEW_TYPE_TOTAL_HEADER = 0
		val VIEW_TYPE_BUDGET = 1
	}

}
