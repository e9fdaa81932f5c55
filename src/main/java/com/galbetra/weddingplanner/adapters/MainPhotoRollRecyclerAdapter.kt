/*
 * Adapts a list of WeddingPhotoInterface items into tiles for the main activity's photo roll.
 * getItemViewType sends BlankPhotoModel2 items to a plain blank tile layout and every other item
 * to the photo layout, and onBindViewHolder follows that same split. Photo holders are bound by
 * subtype: WeddingPhoto shows its drawable and optional caption, AddPhotoModel shows a gray tile
 * with the add-photo icon and text, and BlankPhotoModel shows a bare gray tile. Taps on photo
 * holders pass the holder's current item to the activity's presenter.
 */
package com.galbetra.weddingplanner.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.MainActivity
import com.galbetra.weddingplanner.inflate
import com.galbetra.weddingplanner.model.WeddingPhoto
import com.galbetra.weddingplanner.model2.AddPhotoModel
import com.galbetra.weddingplanner.model2.BlankPhotoModel
import com.galbetra.weddingplanner.model2.BlankPhotoModel2
import com.galbetra.weddingplanner.model2.WeddingPhotoInterface

/**
 * Uses the activity for its color and dimension resources and for mainPresenter when a photo is
 * tapped.
 */
class MainPhotoRollRecyclerAdapter(private val mainActivity: MainActivity):RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    companion object {
        /**
         * Only BlankPhotoModel2 maps to this type; for example, a list of [WeddingPhoto,
         * BlankPhotoModel2] yields types 1 and 0.
         */
        const val VIEW_TYPE_PHOTO_BLANK_2 = 0
        const val VIEW_TYPE_PHOTO_OTHER = 1

    }

    /**
     * Resolved once at construction and reused as the background of every placeholder tile.
     */
    private val gray = ContextCompat.getColor(mainActivity, R.color.gray3)

    /**
     * Starts empty, so getItemCount returns 0 until a list is set.
     */
    private var weddingPhotoInterfaceList =  listOf<WeddingPhotoInterface>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == VIEW_TYPE_PHOTO_BLANK_2){
            bindBlank2PhotoViewHolder(holder,position)
        }
        else{
            bindPhotoViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_PHOTO_BLANK_2){
            val view = parent.inflate(R.layout.recycler_main_activity_photo_roll_blank_2_item, false)
            ViewHolderBlank2Photo(view)
        }
        else {
            val view = parent.inflate(R.layout.recycler_main_activity_photo_roll_item, false)
            ViewHolderPhoto(view)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (weddingPhotoInterfaceList[position] is BlankPhotoModel2){
            VIEW_TYPE_PHOTO_BLANK_2
        }
        else {
            VIEW_TYPE_PHOTO_OTHER
        }
    }

    override fun getItemCount(): Int {
        return weddingPhotoInterfaceList.size
    }

    /**
     * dataItem holds the item most recently bound to this holder, so a tap reports the current
     * item even after the holder is recycled to another position.
     */
    inner class ViewHolderPhoto(itemView: View):RecyclerView.ViewHolder(itemView){
        val photoRollItemImageView = itemView.findViewById<ImageView>(R.id.photoRollItemImageView)!!
        val photoRollCaptionTextView = itemView.findViewById<TextView>(R.id.photoRollCaptionTextView)!!
        val recyclerPhotoRollItemConstraint = itemView.findViewById<ConstraintLayout>(R.id.recyclerPhotoRollItemConstraint)!!
        val addPhotoTextView = itemView.findViewById<TextView>(R.id.addAPhotoTextView)!!
        val addPhotoImageView = itemView.findViewById<ImageView>(R.id.addAPhotoImageView)!!
        var dataItem: WeddingPhotoInterface? = null

        init {
            // One listener per holder, created once; it reads dataItem only at click time.
            photoRollItemImageView.setOnClickListener(photoClickListener(this))

        }
    }

    inner class ViewHolderBlank2Photo(itemView: View):RecyclerView.ViewHolder(itemView){
        val photoRollItemImageView = itemView.findViewById<ImageView>(R.id.photoRollItemBlank2ImageView)!!

        init {
            // photoClickListener forwards only for ViewHolderPhoto, so taps on these blank tiles
            // do nothing.
            photoRollItemImageView.setOnClickListener(photoClickListener(this))
        }
    }

    fun getWeddingPhotoInterfaceList():List<WeddingPhotoInterface>{
        return weddingPhotoInterfaceList
    }

    /**
     * Replaces the reference only; nothing in this method triggers a rebind.
     */
    fun setWeddingPhotoInterfaceList(weddingPhotoInterfaceList: List<WeddingPhotoInterface>){
        this.weddingPhotoInterfaceList = weddingPhotoInterfaceList
    }

    /**
     * The holder may have shown another subtype before, so the image and caption are reset first.
     * Margins are edited on the existing LayoutParams and applied by the assignment at the end.
     */
    fun bindPhotoViewHolder(holder: RecyclerView.ViewHolder, position: Int){
        val wpi = weddingPhotoInterfaceList[position]
        if (holder is ViewHolderPhoto) {
            holder.dataItem = wpi
            // AddPhotoModel and BlankPhotoModel set no drawable afterwards, so their tiles show
            // only the gray background.
            holder.photoRollItemImageView.setImageDrawable(null)
            holder.photoRollCaptionTextView.visibility = TextView.GONE
            val params = holder.photoRollItemImageView.layoutParams as ConstraintLayout.LayoutParams
            if (wpi is WeddingPhoto) {
                holder.photoRollItemImageView.setImageDrawable(wpi.drawable)
                // A holder last bound to a placeholder tile keeps its gray background otherwise.
                holder.photoRollItemImageView.background = null
                // Null when weddingPhotoDataObject is null, which takes the no-caption branch
                // below.
                val caption = wpi.weddingPhotoDataObject?.photoCaption
                // With no caption, the image keeps the standard bottom margin from the dimension
                // resource.
                if (caption.isNullOrEmpty()) {
                    params.setMargins(
                        params.leftMargin, params.topMargin, params.rightMargin,
                        mainActivity.resources.getDimension(R.dimen.main_photo_roll_image_view_margin_bottom).toInt()
                    )
                    holder.photoRollCaptionTextView.visibility = TextView.GONE
                } else {
                    // The caption sits directly under the image, so no bottom margin
                    params.setMargins(
                        params.leftMargin, params.topMargin, params.rightMargin,
                        0
                    )
                    holder.photoRollCaptionTextView.text = caption
                    holder.photoRollCaptionTextView.visibility= TextView.VISIBLE

                }
                // Hides the add-photo overlay that an earlier AddPhotoModel binding may have left
                // visible.
                holder.addPhotoImageView.visibility = ImageView.GONE
                holder.addPhotoTextView.visibility = TextView.GONE

            } else if (wpi is AddPhotoModel) {
                params.setMargins(
                    params.leftMargin, params.topMargin, params.rightMargin,
                    mainActivity.resources.getDimension(R.dimen.main_photo_roll_image_view_margin_bottom).toInt()
                )
                holder.photoRollItemImageView.setBackgroundColor(gray)
                holder.addPhotoImageView.visibility = ImageView.VISIBLE
                holder.addPhotoTextView.visibility = TextView.VISIBLE
                holder.photoRollCaptionTextView.visibility = TextView.GONE
            } else if (wpi is BlankPhotoModel) {
                params.setMargins(
                    params.leftMargin, params.topMargin, params.rightMargin,
                    mainActivity.resources.getDimension(R.dimen.main_photo_roll_image_view_margin_bottom).toInt()
                )
                holder.photoRollItemImageView.setBackgroundColor(gray)
                holder.addPhotoImageView.visibility = ImageView.GONE
                holder.addPhotoTextView.visibility = TextView.GONE
                holder.photoRollCaptionTextView.visibility = TextView.GONE

            }
             // Reassigning the edited params is what makes the new bottom margin take effect on
             // this view.
             holder.photoRollItemImageView.layoutParams = params
        }
    }

    fun bindBlank2PhotoViewHolder(holder: RecyclerView.ViewHolder, position: Int){
        val wpi = weddingPhotoInterfaceList[position]
        // Binds nothing when the holder and item types disagree.
        if (holder is ViewHolderBlank2Photo && wpi is BlankPhotoModel2) {
            holder.photoRollItemImageView.setBackgroundColor(gray)
        }
    }



    /**
     * dataItem is null until the holder is first bound, in which case null is passed to the
     * presenter.
     */
    fun photoClickListener(viewHolder: RecyclerView.ViewHolder) : View.OnClickListener {
        return View.OnClickListener {
            if (viewHolder is ViewHolderPhoto)
                mainActivity.mainPresenter.notifyPresenterOfPhotoClick(viewHolder.dataItem)
        }
    }

}
