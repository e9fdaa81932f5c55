/*
 * Shows one wedding note for editing as a passive view: taps, layout events, permission answers
 * and activity results go to a NotesDetailPresenter, which calls back into the public methods here
 * to change the screen. The note image's state is kept in keyed tags on notesDetailImageView: one
 * holds the chosen Uri and one says whether the image changed. The presenter reads them through
 * notesDialogImageViewUri and getNotesDialogImageViewChangedBoolean. A camera result is read from
 * tempPhotoUri, which is saved across recreation. finish is overridden so the card slides down
 * first, and the real finish happens in actualFinish.
 */
package com.galbetra.weddingplanner.activities

import android.graphics.Bitmap
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.dpToPixels
import com.galbetra.weddingplanner.managers.PermissionManager
import com.galbetra.weddingplanner.model.WeddingNote
import com.galbetra.weddingplanner.presenter.NotesDetailPresenter
import com.galbetra.weddingplanner.utils.FittedBottomSheetDialog
import com.galbetra.weddingplanner.utils.SLUtils

import kotlinx.android.synthetic.main.activity_notes_detail.*

class NoteDetailActivity : AppCompatActivity() {
    // Created in onCreate before setupListeners, so every listener and callback below can reach
    // it.
    lateinit var presenter: NotesDetailPresenter
    // Passed to the presenter as the photo location when the camera returns RESULT_OK; it comes
    // back from the saved state in onCreate.
    var tempPhotoUri: Uri? = null
    var weddingNote: WeddingNote? = null

    // Shared by both image-option sheets. Positions follow the label order of their arrays, so
    // position 2 (delete) can only come from the three-item sheet of
    // displayImageOptionsWithDeleteOption.
    val displayImageBottomSheetClickListener: FittedBottomSheetDialog.FittedBottomSheetInterface = object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        override fun onClick(position: Int) {
            when (position) {
                0 -> // Take a photo!
                    presenter.notifyPresenterOfTakePhoto()
                1 -> // Choose from library!
                    presenter.notifyPresenterOfChooseFromLibrary()
                2 -> {
                    // Delete!
                    presenter.notifyPresenterOfDeletePhoto()
                }
            }
        }
    }

    // Only position 0 acts. It tells the presenter, sets RESULT_OK, and then calls the overridden
    // finish, so the result is set before the slide-down starts. Any other position does nothing
    // here.
    private val deleteBottomSheetClickListener: FittedBottomSheetDialog.FittedBottomSheetInterface = object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        override fun onClick(position: Int) {
            if (position == 0) {
                presenter.notifyPresenterOfRemoveBottomSheetClick()
                this@NoteDetailActivity.setResult(RESULT_OK)
                this@NoteDetailActivity.finish()
            }
        }
    }

    companion object {
        const val NOTE_MODEL: String = "NOTE_MODEL"
        const val CATEGORY_MODEL: String = "CATEGORY_MODEL"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything else, so a camera result delivered after the activity was
        // recreated still finds the Uri.
        tempPhotoUri = savedInstanceState?.getParcelable("tempPhotoUri")
        setContentView(R.layout.activity_notes_detail)
        presenter = NotesDetailPresenter(this)
        // Turns off the system enter animation; instead the card is placed 600 dp below its spot
        // in setupListeners.
        overridePendingTransition(0, 0)
        setupListeners()
    }

    // The camera writes to tempPhotoUri, so it is kept if the screen is recreated meanwhile.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("tempPhotoUri", tempPhotoUri)
    }

    private fun setupListeners() {
        // Runs once, after the first layout. If the content is shorter than the scroll view, the
        // edit text is stretched to fill the rest. Example: scroll view 1000 px, camera icon 150
        // px, 20 dp at density 2 = 40 px, so the minimum height becomes 810 px. The listener is
        // removed whether or not the stretch happened.
        notesDetailScrollView!!.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (notesDetailScrollChildConstraintLayout!!.getMeasuredHeight() < notesDetailScrollView!!.getMeasuredHeight()) {
                    // We need to understand how much space is already taken up by notesDialogCameraIV
                    val height = (notesDetailScrollView!!.getMeasuredHeight() - notesDialogCameraIV!!.getMeasuredHeight() - dpToPixels(20, this@NoteDetailActivity).toInt())
                    notesDetailEditText!!.setMinimumHeight(height)
                }

                notesDetailScrollView!!.getViewTreeObserver().removeOnGlobalLayoutListener(this)
            }
        })
        // Pushes the card 600 dp down (1800 px at density 3) so that it starts off-screen.
        notesDetailConstraintLayout!!.setTranslationY(SLUtils.convertDpiToPx(600f, this))

        // Fires after the whole window's first layout, so the presenter only hears about it once
        // the views have sizes. The listener then removes itself so later layouts don't repeat the
        // call.
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                presenter.notifyOnRootLayoutDrawn()

                window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // Each listener below only forwards the tap; what it does is decided by the presenter.
        notesDoneButton?.let {
            it.setOnClickListener {
                presenter.notifyPresenterOfDoneTapped()
            }
        }

        notesCancelButton.let {
            it.setOnClickListener {
                presenter.notifyPresenterCancelTapped()
            }
        }

        notesDetailImageView.let {
            it.setOnClickListener {
                presenter.notifyPresenterOfImageClick()
            }
        }

        notesDeleteConstraintLayout.let {
            it.setOnClickListener {
                presenter.notifyDeleteLayoutClick()
            }
        }

        notesDialogCameraIV.let {
            it.setOnClickListener {
                presenter.notifyPresenterOfCameraIVButtonClick()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Asks for focus on the done button every time the screen resumes, which takes focus away
        // from notesDetailEditText if the button can take it.
        notesDoneButton.requestFocus()
    }

    fun notifyViewUpdateDescriptionText(text: String) {
        notesDetailEditText!!.setText(text)
    }

    fun nullifyScrollViewBackground() {
        notesDetailScrollView!!.setBackgroundResource(android.R.color.white)
    }

    // Two-item sheet with no title, so only positions 0 and 1 can reach
    // displayImageBottomSheetClickListener.
    fun displayImageOptions() {
        val bottomSheetStringArray: Array<String> = arrayOf("Take Photo", "Choose from Library")
        val notesImageOptionsBottomSheetDialog: FittedBottomSheetDialog = FittedBottomSheetDialog(this)
        notesImageOptionsBottomSheetDialog.show(bottomSheetStringArray, null, displayImageBottomSheetClickListener)
    }

    fun displayImageOptionsWithDeleteOption() {
        val bottomSheetStringArray: Array<String> = arrayOf<String>(getString(R.string.take_photo), getString(R.string.choose_from_library), getString(R.string.delete))
        val notesImageOptionsBottomSheetDialog: FittedBottomSheetDialog = FittedBottomSheetDialog(this)
        notesImageOptionsBottomSheetDialog.show(bottomSheetStringArray, null, displayImageBottomSheetClickListener)
    }

    // The note's stored image: the changed flag is set to false, and no Uri tag is written. A null
    // bitmap leaves the view untouched.
    fun notifyViewInitialUpdateImage(noteImage: Bitmap?) {
        if (noteImage != null) {
            notesDetailImageView!!.setTag(R.string.image_view_uri_changed_boolean, false)
            notesDetailImageView!!.setImageBitmap(SLUtils.makeRoundedRect(noteImage))
            notesDetailImageView!!.visibility = View.VISIBLE
            notesDetailImageFrameLayout!!.visibility = View.VISIBLE
            notesDialogCameraIV!!.visibility = View.GONE
            notesDetailEditText!!.setMinimumHeight(SLUtils.convertDpiToPx(256f, this).toInt())
        }
    }

    // A newly picked image: the changed flag is set to true, and the Uri is stored under its key,
    // which is where notesDialogImageViewUri reads it.
    fun notifyViewUpdateImage(noteImage: Bitmap?, uri: Uri) {
        if (noteImage != null) {
            notesDetailImageView!!.setImageBitmap(SLUtils.makeRoundedRect(noteImage))
            notesDetailImageView!!.visibility = View.VISIBLE
            notesDetailImageFrameLayout!!.visibility = View.VISIBLE
            notesDialogCameraIV!!.visibility = View.GONE
            notesDetailImageView!!.setTag(R.string.image_view_uri_changed_boolean, true)
            notesDetailImageView!!.setTag(R.string.image_view_uri, uri)
            // Also sets the plain unkeyed tag; the getter reads only the keyed one.
            notesDetailImageView!!.tag = uri
            notesDetailEditText!!.setMinimumHeight(SLUtils.convertDpiToPx(256f, this).toInt())
        }
    }

    // Removing the image counts as a change, so the flag is set to true and the Uri tag is
    // cleared. notesDialogImageViewUri then returns null.
    fun clearNotesDialogImageViewAndBitmapTagAndUriTag() {
        // Clear out the tag!
        notesDetailImageView!!.setTag(R.string.image_view_uri, null)
        notesDetailImageView!!.setTag(R.string.image_view_uri_changed_boolean, true)
        // Make image view invisible!
        notesDetailImageView!!.setImageDrawable(null)
        notesDetailImageView!!.visibility = View.GONE
        notesDetailImageFrameLayout!!.visibility = View.GONE
        notesDialogCameraIV!!.visibility = View.VISIBLE
        // Uses the scroll view's last measured height minus 92 dp. Example: 1000 px at density 2
        // gives 1000 − 184 = 816 px.
        val height = (notesDetailScrollView!!.getMeasuredHeight() - SLUtils.convertDpiToPx(92f, this)).toInt()
        notesDetailEditText!!.setMinimumHeight(height)
    }

    // Null when no Uri tag is set or the tag is not a Uri, because of the safe cast.
    val notesDialogImageViewUri: Uri?
        get() {
            var notesDetailImageViewUri: Uri? = null
            notesDetailImageView.let {
                notesDetailImageViewUri = it.getTag(R.string.image_view_uri) as? Uri
            }

            return notesDetailImageViewUri
        }

    fun setNoteDialogImageViewChangedBoolean(hasChanged: Boolean) {
        notesDetailImageView!!.setTag(R.string.image_view_uri_changed_boolean, hasChanged)
    }

    // False when the flag was never set, for example before any image was shown.
    fun getNotesDialogImageViewChangedBoolean(): Boolean {
        val tag = notesDetailImageView!!.getTag(R.string.image_view_uri_changed_boolean)
        if (tag is Boolean) {
            return tag
        }

        return false
    }

    fun showNameErrorDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)

        builder.setTitle(getString(R.string.journal_content_title_dialog_error))
        builder.setMessage(getString(R.string.category_note_error))

        // Not cancelable, so only OK closes the dialog.
        builder.setCancelable(false)

        builder.setPositiveButton("OK") { dialog, id ->
            dialog.dismiss()
        }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    fun showDeleteBottomSheet() {
        val bottomSheet: FittedBottomSheetDialog = FittedBottomSheetDialog(this)
        // Labels come from presenter.bottomSheetArray; deleteBottomSheetClickListener treats
        // position 0 as the confirm choice.
        bottomSheet.show(presenter.bottomSheetArray, getString(R.string.remove_note_title), deleteBottomSheetClickListener)
    }

    fun setDeleteVisibility(visibility: Int) {
        notesDeleteConstraintLayout!!.visibility = visibility
    }

    // Only RESULT_OK is handled, so a cancelled camera or gallery does nothing. For the camera,
    // the photo location is tempPhotoUri, which may be null. For the gallery, the Uri comes from
    // the result intent, and a null Uri is ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                PermissionManager.REQUEST_CODE_FOR_CAMERA -> {
                    // The Camera returned a photo result
                    presenter.notifyPresenterOfPhotoReceived(tempPhotoUri)
                }
                PermissionManager.REQUEST_CODE_FOR_GALLERY -> {
                    // The Gallery returned a photo result
                    val uri: Uri? = data?.data

                    if (uri != null) {
                        presenter.notifyPresenterOfPhotoReceived(uri)
                    }
                }
            }
        }
    }

    // When every permission is granted, the take-photo or library action is run again through the
    // presenter; a denial does nothing.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val wasAllPermissionsGranted = SLUtils.wasAllPermissionsGranted(grantResults)

        when (requestCode) {
            PermissionManager.PERMISSION_REQUEST_CODE_CAMERA -> {
                if (wasAllPermissionsGranted) {
                    presenter.notifyPresenterOfTakePhoto()
                }
            }
            PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY -> {
                if (wasAllPermissionsGranted) {
                    presenter.notifyPresenterOfChooseFromLibrary()
                }
            }
        }
    }

    // Every finish, including the one in deleteBottomSheetClickListener, first plays the
    // slide-down. The activity ends only in onAnimationEnd, through actualFinish.
    override fun finish() {
        val animationSlideDown = AnimationUtils.loadAnimation(this, R.anim.animator_slide_down)
        animationSlideDown.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                notesDetailConstraintLayout.visibility = View.INVISIBLE

                actualFinish()
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        notesDetailConstraintLayout.startAnimation(animationSlideDown)
    }

    // Calls the base finish directly; calling finish here would start the slide-down again. The
    // fade-out replaces the default exit transition.
    fun actualFinish() {
        super.finish()

        overridePendingTransition(0, R.anim.fade_out_short)
    }
}
