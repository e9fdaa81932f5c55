/*
 * Shows journal photos in a RecyclerView. The first time an entry is bound, its input stream is
 * decoded into a bitmap, which is then cached on that WeddingJournal. A tap on any item notifies
 * the activity's presenter and passes no position or item.
 */
package com.galbetra.weddingplanner.adapters

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.ViewJournalPhotoActivity
import com.galbetra.weddingplanner.inflate
import com.galbetra.weddingplanner.model.WeddingJournal

class ViewPhotoJournalRecyclerAdapter(private val viewJournalPhotoActivity: ViewJournalPhotoActivity): RecyclerView.Adapter<ViewPhotoJournalRecyclerAdapter.ViewHolder>() {

    var weddingJournalList: List<WeddingJournal> = ArrayList()

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val imageView = itemView.findViewById<ImageView>(R.id.viewPhotoRollImageView)

        init {
            itemView.setOnClickListener(imageClickListener())
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = parent.inflate(R.layout.recycler_view_photo_journal_item,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return weddingJournalList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The stream can be read once, so the decoded bitmap is kept on the entry for rebinds and
        // for saving to the library.
        val inputStream = weddingJournalList[position].inputStream
        // If decoding runs out of memory, the image is left empty
        var bitmap: Bitmap? = weddingJournalList[position].bitmap
        try {
            // Decodes only when no bitmap is cached yet; if decodeStream returns null or throws
            // OutOfMemoryError, bitmap stays null.
            if (bitmap == null) bitmap = BitmapFactory.decodeStream(inputStream)
        } catch (e: OutOfMemoryError) { }
        // The result is written back even when it is null, so a failed decode leaves the entry
        // with no bitmap.
        weddingJournalList[position].bitmap = bitmap
        holder.imageView.setImageBitmap(bitmap)
    }

    fun imageClickListener(): View.OnClickListener {
        return View.OnClickListener {
            viewJournalPhotoActivity.presenter.notifyPresenterOfImageViewClicked()
        }
    }
}
