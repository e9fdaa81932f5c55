/*
 * Shows a category's to-dos in a vertical list, with an animated completion percentage on a
 * progress bar, using the layout it shares with the notes screen. As on the notes screen,
 * onViewCreated creates the adapter before telling the activity that the view exists, so the
 * activity can answer by calling setList. setList replaces the adapter's list, resets the bar to
 * zero and posts refreshProgress. refreshProgress counts the completed to-dos and animates the bar
 * from its current value to the new percentage. When the animation ends, it swaps the percentage
 * text for a checkmark at 100%.
 */
package com.galbetra.weddingplanner.fragments

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.adapters.CategoriesToDoAdapter
import com.galbetra.weddingplanner.interfaces.CategoriesDetailFragmentStateListener
import com.galbetra.weddingplanner.interfaces.ToDoAdapterListener
import com.galbetra.weddingplanner.model.WeddingTodo
import com.galbetra.weddingplanner.model2.DataInterface

class CategoriesDetailTodoFragment: Fragment() {
    
    companion object {
        fun newInstance(
            title: String,
            pos: Int,
            listener: ToDoAdapterListener,
            activityListener: CategoriesDetailFragmentStateListener
        ): CategoriesDetailTodoFragment {
            val fragment = CategoriesDetailTodoFragment()
            fragment.position = pos
            fragment.title = title
            fragment.listener = listener
            fragment.activityListener = activityListener
            return fragment
        }
    }

    var position = 0
    var title: String = ""
    /**
     * Written into the no-data text view every time setNoDataVisibility runs.
     */
    var noDataText = "No to-dos"
    /**
     * Assigned in setupRecyclerView, and read by setList and refreshProgress, so neither may run
     * before onViewCreated.
     */
    lateinit var adapter: CategoriesToDoAdapter
    lateinit var listener: ToDoAdapterListener
    lateinit var activityListener: CategoriesDetailFragmentStateListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_categories_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView()

        requireView().findViewById<TextView>(R.id.categoriesFragmentFragmentTitleTextView).text = title

        setupClickListener()
        // Comes after setupRecyclerView so that a setList call made in response finds the adapter
        // ready.
        activityListener.notifyActivityOnViewCreatedForTodo()

        // Unlike the notes screen, this screen keeps the progress bar visible and only tints its
        // drawable white.
        requireView().findViewById<ProgressBar>(R.id.categoriesDetailProgressView).progressDrawable.setTintList(activity?.let { ContextCompat.getColorStateList(it, R.color.colorWhite) })
    }

    /**
     * Sends nothing while the view is null, because onViewCreated sends the same notice once the
     * view exists.
     */
    fun notifyViewOnShown() {
        if (view != null) {
            activityListener.notifyActivityOnViewCreatedForTodo()
        }
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.categoriesFragmentRecyclerView).layoutManager = LinearLayoutManager(
            activity,
            LinearLayoutManager.VERTICAL,
            false
        )
        adapter = CategoriesToDoAdapter(listener)
        // The next statement turns off change animations, so rows updated in place are redrawn
        // without the item animator's default cross-fade.
        requireView().findViewById<RecyclerView>(R.id.categoriesFragmentRecyclerView).adapter = adapter
        (requireView().findViewById<RecyclerView>(R.id.categoriesFragmentRecyclerView).itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
    }

    private fun setupClickListener() {
        requireView().findViewById<ImageView>(R.id.categoriesPlusIconImageView).setOnClickListener {
            activityListener.notifyActivityAddTodoClicked()
        }
    }

    /**
     * The list must really be a java.util.ArrayList, because otherwise the cast throws
     * ClassCastException, and its elements may be null.
     */
    fun setList(list: List<DataInterface?>) {
        adapter.toDoDataList = list as ArrayList<DataInterface>

        // Starting from zero makes the posted animation fill the bar from empty for every newly
        // set list.
        requireView().findViewById<ProgressBar>(R.id.categoriesDetailProgressView).progress = 0
        // Posting defers the refresh to a later pass of the main thread's queue, and the check
        // skips it while the activity is finishing.
        view?.post {
            if (activity != null && !activity!!.isFinishing) {
                //new list loaded. now we refresh progress bar based on this list

                //show animated progress bar filling and text showing out of 100
                refreshProgress()
            }
        }
    }

    /**
     * Calls requireView, so it needs a live view. Only WeddingTodo entries are counted, and any
     * other DataInterface item or null is skipped by the safe cast.
     */
    fun refreshProgress() {
        var numOfWeddingToDos = 0
        var numWeddingToDosCompleted = 0

        val iterator: Iterator<DataInterface?> = adapter.toDoDataList.iterator()
        while (iterator.hasNext()) {
            val weddingTodo = iterator.next() as? WeddingTodo ?: continue

            if (weddingTodo.completedDate != null) {
                numWeddingToDosCompleted++
            }
            numOfWeddingToDos++
        }
        // The result is truncated toward zero, so 2 of 3 completed gives 66.67, which shows as
        // 66%. With no to-dos, 0 / 0f is NaN and NaN.toInt() is 0, so an empty list shows 0%.
        val progressPercentage = (numWeddingToDosCompleted / numOfWeddingToDos.toFloat() * 100).toInt()

        requireView().findViewById<TextView>(R.id.categoriesFragmentProgressTextView)?.text = String.format("%d%s", progressPercentage, "%")
        // Animates the bar's progress property over 350 ms, from whatever value it holds now to
        // the new percentage.
        val animation = ObjectAnimator.ofInt(
            requireView().findViewById<ProgressBar>(R.id.categoriesDetailProgressView),
            "progress",
            requireView().findViewById<ProgressBar>(R.id.categoriesDetailProgressView).progress,
            progressPercentage
        ).setDuration(350)

        // the view may already be destroyed while the animation is still running
        animation.addUpdateListener(AnimatorUpdateListener { valueAnimator: ValueAnimator ->
            view?.findViewById<TextView>(R.id.categoriesFragmentProgressTextView)?.text = String.format(
                "%d%s",
                valueAnimator.animatedValue as? Int ?: 0,
                "%"
            )
        })
        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                // The value reaches 100 only when at least one to-do exists and every counted
                // to-do has a completedDate; in every other case it stays below 100.
                if (progressPercentage >= 100) {
                    //show checkmark and hide progressTextView
                    view?.findViewById<ImageView>(R.id.categoryDetailCheckImageView)?.visibility = View.VISIBLE
                    view?.findViewById<TextView>(R.id.categoriesFragmentProgressTextView)?.visibility = View.INVISIBLE
                } else {
                    //hide checkmark and show progressTextView
                    view?.findViewById<ImageView>(R.id.categoryDetailCheckImageView)?.visibility = View.INVISIBLE
                    view?.findViewById<TextView>(R.id.categoriesFragmentProgressTextView)?.visibility = View.VISIBLE
                }
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
        animation.start()
    }

    /**
     * Expects a View visibility constant such as View.VISIBLE or View.GONE.
     */
    fun setNoDataVisibility(visibility: Int) {
        requireView().findViewById<TextView>(R.id.noDataTextView).visibility = visibility
        requireView().findViewById<TextView>(R.id.noDataTextView).text = noDataText
    }
}
