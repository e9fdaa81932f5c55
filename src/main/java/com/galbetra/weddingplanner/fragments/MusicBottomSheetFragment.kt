/*
 * Shows the music controls as a bottom sheet: a song-choice label, a play-on-start switch and a
 * play/stop button. setupDialog inflates the layout, routes each control's click to the
 * ClickListener as a position index, and installs the view in the dialog. On every resume, the
 * sheet asks the hosting MainActivity to refresh it, and the activity replies through the update
 * methods, which rewrite the widgets. Those methods all read contentView, so setupDialog must run
 * before any of them.
 */
package com.galbetra.weddingplanner.fragments

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.MainActivity
import kotlinx.android.synthetic.main.bottom_sheet_dialog_main_music.view.*

/**
 * Instance of the bottom sheet that represents the music options
 * of the app.
 */
class MusicBottomSheetFragment : BottomSheetDialogFragment() {

    companion object {
        val TAG = this::class.java.simpleName
    }

    interface ClickListener {
        fun onClick(position: Int)
    }

    // Declarations for dialogs.
    lateinit var contentView: View

    // Set through show(); a sheet the system recreates takes it from its MainActivity in
    // setupDialog instead.
    lateinit var clickListener: ClickListener

    //region Life cycle methods.
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        if (!this::clickListener.isInitialized) {
            // The cast requires the host activity to be a MainActivity.
            this.clickListener = (this.activity as MainActivity).musicBottomSheetClickListener
        }

        this.contentView = View.inflate(this.context, R.layout.bottom_sheet_dialog_main_music, null)

        // Report clicks as positions: 0 = choose a song, 1 = play on start switch, 2 = play button.
        this.contentView.chooseASongTextView.setOnClickListener {
            this.clickListener.onClick(0)
        }
        this.contentView.playOnStartSwitch.setOnClickListener {
            this.clickListener.onClick(1)
        }
        this.contentView.playButton.setOnClickListener {
            this.clickListener.onClick(2)
        }

        // Listener that removes itself after the first layout pass.
        this.contentView.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // This must come before the parent lookup below, because contentView has no parent until
        // the dialog attaches it.
        dialog.setContentView(this.contentView)

        (this.contentView.parent as View).setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onResume() {
        super.onResume()

        // This runs on the first display and after every return to the foreground, so the widgets
        // reflect MainActivity's current music state each time.
        requestUIUpdate()
    }
    //endregion

    //region Action methods.
    /**
     * Stores the listener for the bottom sheet's clicks and shows it.
     *
     * @param clickListener  Listener notified of the clicked option.
     */
    fun show(manager: FragmentManager, tag: String?, clickListener: ClickListener) {
        // This is assigned before super.show because setupDialog runs later, when the dialog is
        // created. It then finds the listener already set and skips the fallback to the activity.
        this.clickListener = clickListener

        super.show(manager, tag)
    }
    //endregion

    //region Animation methods.
    fun animateDialog(contentView: View) {
        generateAndStartBottomSheetAnimation(contentView.cardViewLayout)
    }

    fun generateAndStartBottomSheetAnimation(view: View) {
        val springForce = SpringForce()
        // A damping ratio below 1 lets the card overshoot and settle with a brief bounce. A
        // stiffness of 350 keeps the motion fairly soft.
        springForce.dampingRatio = 0.77f
        springForce.stiffness = 350.0f

        val springAnimationCard = SpringAnimation(view, DynamicAnimation.TRANSLATION_Y)
        springAnimationCard.spring = springForce
        // The spring starts from the view's current translationY and settles at 1 px. A card moved
        // down to 600 px, for example, springs back up to 1.
        springAnimationCard.animateToFinalPosition(1.0f)
    }
    //endregion

    //region UI methods.
    fun requestUIUpdate() {
        (this.activity as MainActivity).notifyViewOfMusicFragmentUIUpdateRequest()
    }

    // This and the other update methods throw if called before setupDialog has initialized
    // contentView.
    fun updateTitleText(string: String) {
        this.contentView.chooseASongTextView.text = string
    }

    fun updateOnStartCheckedSelection(isChecked: Boolean) {
        this.contentView.playOnStartSwitch.isChecked = isChecked
    }

    fun updatePlayButton(isPlaying: Boolean) {

        if (isPlaying) {
            // If the fragment is detached, context is null, so the tint becomes null instead of a
            // crash.
            this.contentView.playButton.backgroundTintList = this.context?.let { ContextCompat.getColorStateList(it, R.color.colorPrimaryMain) }
            this.contentView.playButton.setImageDrawable(this.activity?.getDrawable(R.drawable.ic_stop_black_24dp))
            this.contentView.playButton.imageTintList = this.context?.let { ContextCompat.getColorStateList(it, R.color.white) }
        } else {
            this.contentView.playButton.backgroundTintList = null
            this.contentView.playButton.setImageDrawable(this.activity?.getDrawable(R.drawable.ic_play_arrow_black_24dp))
            this.contentView.playButton.imageTintList = this.context?.let { ContextCompat.getColorStateList(it, R.color.colorPrimaryMain) }
        }
    }

    fun updateSongChosenState(hasMusicData: Boolean) {
        if (hasMusicData) {
            this.contentView.playButton.alpha = 1.0f
            this.contentView.playOnStartSwitch.alpha = 1.0f
            this.contentView.playOnStartSwitch.isEnabled = true

            this.contentView.playOnStartTextView.alpha = 1.0f
        } else {
            // The play button is only dimmed and stays enabled, so it still reports position 2
            // when clicked.
            this.contentView.playButton.alpha = 0.3f
            this.contentView.playOnStartSwitch.alpha = 0.3f
            this.contentView.playOnStartTextView.alpha = 0.3f
            // Unchecking here does not notify clickListener, because only user clicks reach the
            // OnClickListener.
            this.contentView.playOnStartSwitch.let {
                it.isEnabled = false
                it.isChecked = false
            }
        }
    }
    //endregion
}
