/*
 * Shows wedding notes in a RecyclerView using one of three layouts: text only, image only, or
 * image with text. The layout is chosen per note from whether it has a bitmap and non-empty text.
 * onBindViewHolder stores the note in the item view's tag before filling the views. Each holder's
 * click listener reads that tag back to tell the NotesAdapterListener which note to edit.
 */
package com.galbetra.weddingplanner.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.interfaces.NotesAdapterListener
import com.galbetra.weddingplanner.model.WeddingNote
import com.galbetra.weddingplanner.utils.SLUtils

class CategoriesDetailNotesAdapter(var listener: NotesAdapterListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Only assigning a new list notifies the adapter; adding to or removing from the current
     * ArrayList does not.
     */
    var notesList: ArrayList<WeddingNote> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Example: a bitmap with text "abc" gives 2, no bitmap gives 0 whatever the text, and a bitmap
     * with empty text gives 1.
     */
    override fun getItemViewType(position: Int): Int {
        val weddingNote = notesList[position]
        if(weddingNote.bitmap != null && weddingNote.noteText.count() > 0) {
            return NOTES_VIEW_TYPE_IMAGE_TEXT
        }
        else {
            return if(weddingNote.bitmap == null) {
                NOTES_VIEW_TYPE_TEXT
            } else {
                NOTES_VIEW_TYPE_IMAGE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The inflater comes from listener.getContext(), not from the parent. The parent is still
        // passed with attach set to false, so layout params are taken from it without adding the
        // view.
        val inflater = LayoutInflater.from(listener.getContext())
        return when(viewType) {
            NOTES_VIEW_TYPE_TEXT -> NotesTextViewHolder(inflater.inflate(R.layout.recycler_category_detail_notes_text, parent, false))
            NOTES_VIEW_TYPE_IMAGE -> NotesImageViewHolder(inflater.inflate(R.layout.recycler_category_detail_notes_image, parent, false))
            NOTES_VIEW_TYPE_IMAGE_TEXT -> NotesTextAndImageViewHolder(inflater.inflate(R.layout.recycler_category_detail_notes_text_and_image, parent, false))
            else -> NotesTextViewHolder(inflater.inflate(R.layout.recycler_category_detail_notes_text, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return notesList.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val weddingNote = notesList[position]
        // The tag is set on every bind so the click listeners, which cast it back to WeddingNote,
        // report the note a recycled view now shows.
        holder.itemView.tag = weddingNote
        // Dispatch is by holder class, and each class corresponds to exactly one layout created in
        // onCreateViewHolder.
        when (holder) {
            is NotesTextViewHolder -> onBindTextViewHolder(holder, weddingNote)
            is NotesImageViewHolder -> onBindImageViewHolder(holder, weddingNote)
            is NotesTextAndImageViewHolder -> onBindTextAndImageViewHolder(holder, weddingNote)
        }
    }

    private fun onBindTextViewHolder(holder: NotesTextViewHolder, weddingNote: WeddingNote) {
        holder.notesText.text = weddingNote.noteText
    }

    /**
     * This is reached only for notes with a bitmap, since types 1 and 2 are chosen only when
     * bitmap is non-null.
     */
    private fun onBindImageViewHolder(holder: NotesImageViewHolder, weddingNote: WeddingNote) {
        holder.notesImage.setImageBitmap(SLUtils.makeRoundedRect(weddingNote.bitmap))
    }

    private fun onBindTextAndImageViewHolder(holder: NotesTextAndImageViewHolder, weddingNote: WeddingNote) {
        holder.notesImage.setImageBitmap(SLUtils.makeRoundedRect(weddingNote.bitmap))
        holder.notesText.text = weddingNote.noteText
    }

    inner class NotesTextViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val notesText = itemView.findViewById<TextView>(R.id.categoryDetailRecyclerTextView)
        init {
            // All three holder types send the same edit event with the tagged note; only their
            // layouts differ.
            itemView.setOnClickListener {
                listener.notifyPresenterOfEditNotesClick(itemView.tag as WeddingNote)
            }
        }
    }

    inner class NotesImageViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val notesImage = itemView.findViewById<ImageView>(R.id.categoryDetailRecyclerImageView)
        init {
            itemView.setOnClickListener {
                listener.notifyPresenterOfEditNotesClick(itemView.tag as WeddingNote)
            }
        }
    }

    inner class NotesTextAndImageViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val notesImage = itemView.findViewById<ImageView>(R.id.categoryNotesAndImageView)
        val notesText = itemView.findViewById<TextView>(R.id.categoryNotesAndImageTextView)
        init {
            itemView.setOnClickListener {
                listener.notifyPresenterOfEditNotesClick(itemView.tag as WeddingNote)
            }
        }
    }

    /**
     * These values are returned by getItemViewType and matched in onCreateViewHolder, where any
     * other value falls back to the text layout.
     */
    companion object {
        const val NOTES_VIEW_TYPE_TEXT = 0
        const val NOTES_VIEW_TYPE_IMAGE = 1
        const val NOTES_VIEW_TYPE_IMAGE_TEXT = 2
    }
}
