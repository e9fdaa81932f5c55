/*
 * Shows photo roll pages, each with an image and an editable caption. Binding sets the drawable
 * and the caption text, moves the cursor through SLUtils, and shifts the caption by
 * translationOffset while the activity reports its caption and toolbar as hidden. Caption text
 * goes to the presenter when the keyboard's Done action fires; a back key from ExtendedEditText's
 * IME listener is reported separately. Taps on an item hand the holder itself to the presenter.
 */
package com.galbetra.weddingplanner.adapters

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.ViewPhotoRollActivity
import com.galbetra.weddingplanner.inflate
import com.galbetra.weddingplanner.model.WeddingPhoto
import com.galbetra.weddingplanner.utils.ExtendedEditText
import com.galbetra.weddingplanner.utils.SLUtils

class ViewPhotoRollRecyclerAdapter(private val viewPhotoRollActivity: ViewPhotoRollActivity): RecyclerView.Adapter<ViewPhotoRollRecyclerAdapter.ViewHolder>() {

    var weddingPhotoList: MutableList<WeddingPhoto> = ArrayList()
    /**
     * Read once from resources when the adapter is built; getDimension returns the value in
     * pixels.
     */
    val translationOffset = viewPhotoRollActivity.resources.getDimension(R.dimen.view_photo_positive_translation)

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val imageView = itemView.findViewById<ImageView>(R.id.viewPhotoRollImageView)
        val editText = itemView.findViewById<ExtendedEditText>(R.id.viewPhotoRollEditText)
        // Replaced on every bind so that the listeners created in init report the photo currently
        // shown.
        var dataItem: WeddingPhoto? = null

        init {
            itemView.setOnClickListener(imageClickListener(this))
            editText.setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    viewPhotoRollActivity.viewPhotoRollPresenter.notifyPresenterOfCaptionInput(dataItem, editText.text.toString(), editText)
                }
                // Returning false leaves the editor action unconsumed, so the default handling
                // still runs after the presenter is notified.
                false
            }
            editText.setKeyImeChangeListener(object : ExtendedEditText.KeyImeChange{
                override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                    // Compares the event's own keyCode rather than the keyCode parameter.
                    if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                        viewPhotoRollActivity.viewPhotoRollPresenter.notifyPresenterOfEditTextBackPressed(editText)
                    }
                }
            })
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = parent.inflate(R.layout.recycler_view_photo_activity_roll_item,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return weddingPhotoList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Check if other views are hidden
        if (viewPhotoRollActivity.captionAndToolbarAreHidden) {
            // Set on every bind so that recycled holders match the current hidden state instead of
            // keeping an earlier translation.
            holder.editText.translationY = translationOffset
        } else {
            holder.editText.translationY = 0f
        }

        val photo = weddingPhotoList[position]
        holder.dataItem = photo
        holder.imageView.setImageDrawable(weddingPhotoList[position].drawable)

        val photoText: CharSequence? = photo.weddingPhotoDataObject?.photoCaption
        // A null or empty caption clears the field; otherwise a recycled holder would keep the
        // previous photo's caption.
        if (photoText.isNullOrEmpty())
            holder.editText.setText("")
        else
            holder.editText.setText(photoText)
        SLUtils.changeEditTextCursorPosition(holder.editText)
    }

    /**
     * Reports the caption when the field loses focus; focus changes on views that are not EditText
     * are ignored.
     */
    fun captionCompleteListener(viewHolder: ViewHolder): View.OnFocusChangeListener {
        return View.OnFocusChangeListener { view: View, hasFocus: Boolean ->
            if (!hasFocus) {
                if (view is EditText) {
                    viewPhotoRollActivity.viewPhotoRollPresenter.notifyPresenterOfCaptionInput(viewHolder.dataItem, view.text.toString(), view)
                }
            }
        }
    }

    fun imageClickListener(viewHolder: ViewHolder): View.OnClickListener {
        return View.OnClickListener { _ ->
            viewPhotoRollActivity.viewPhotoRollPresenter.notifyPresenterOfImageViewClicked(viewHolder)
        }
    }
}
