/*
 * Shows a category's notes in a two-column staggered grid, under a header tinted with the notes
 * colour, using the layout it shares with the to-do screen. newInstance puts the title, position
 * and both listeners straight into fields. onViewCreated builds the adapter before telling the
 * activity that the view is ready, so the activity can call setList and setNoDataVisibility from
 * then on. Plus-icon taps and later showings of the fragment go back to the activity through the
 * state listener.
 */
package com.galbetra.weddingplanner.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.adapters.CategoriesDetailNotesAdapter
import com.galbetra.weddingplanner.interfaces.CategoriesDetailFragmentStateListener
import com.galbetra.weddingplanner.interfaces.NotesAdapterListener
import com.galbetra.weddingplanner.model.WeddingNote

class CategoriesDetailNotesFragment : Fragment() {

    companion object {
        fun newInstance(
            title: String,
            pos: Int,
            listener: NotesAdapterListener,
            activityListener: CategoriesDetailFragmentStateListener
        ): CategoriesDetailNotesFragment {
            val fragment = CategoriesDetailNotesFragment()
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
    var noDataText = "No notes"
    /**
     * Assigned in setupRecyclerView, so calling setList before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: CategoriesDetailNotesAdapter
    lateinit var listener: NotesAdapterListener
    lateinit var activityListener: CategoriesDetailFragmentStateListener


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_categories_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter has to exist before the activity is notified below, because the activity's
        // response may call setList.
        setupRecyclerView()
        setupClickListener()

        requireView().findViewById<TextView>(R.id.categoriesFragmentFragmentTitleTextView).text = title
        requireView().findViewById<ConstraintLayout>(R.id.categoryHeaderConstraint).backgroundTintList = activity?.let { ContextCompat.getColorStateList(it, R.color.colorNotes) }

        activityListener.notifyActivityOnViewCreatedForNotes()

        // This screen shows no progress, so the progress bar from the shared layout is hidden.
        requireView().findViewById<ProgressBar>(R.id.categoriesDetailProgressView).visibility = View.INVISIBLE
        requireView().findViewById<ProgressBar>(R.id.categoriesDetailProgressView).progressDrawable.setTintList(activity?.let { ContextCompat.getColorStateList(it, R.color.colorWhite) })
    }

    /**
     * Sends nothing while the view is null, because onViewCreated sends the same notice once the
     * view exists.
     */
    fun notifyViewOnShown() {
        if (view != null) {
            activityListener.notifyActivityOnViewCreatedForNotes()
        }
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.categoriesFragmentRecyclerView).layoutManager = StaggeredGridLayoutManager(
            2,
            StaggeredGridLayoutManager.VERTICAL
        )
        adapter = CategoriesDetailNotesAdapter(listener)
        requireView().findViewById<RecyclerView>(R.id.categoriesFragmentRecyclerView).adapter = adapter
    }

    private fun setupClickListener() {
        requireView().findViewById<ImageView>(R.id.categoriesPlusIconImageView).setOnClickListener {
            activityListener.notifyActivityAddNotesClicked()
        }
    }

    /**
     * The argument must really be a java.util.ArrayList, because the cast throws
     * ClassCastException for any other List implementation.
     */
    fun setList(list: List<WeddingNote>) {
        adapter.notesList = list as ArrayList<WeddingNote>
    }

    /**
     * Expects a View visibility constant such as View.VISIBLE or View.GONE.
     */
    fun setNoDataVisibility(visibility: Int) {
        requireView().findViewById<TextView>(R.id.noDataTextView).visibility = visibility
        requireView().findViewById<TextView>(R.id.noDataTextView).text = noDataText
    }
}
