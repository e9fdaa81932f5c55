/*
 * Backs a journal entry detail screen as a passive view for JournalDetailPresenter: user events
 * (buttons, image taps, keyboard Back and Done, date taps, bottom sheet choices, camera and
 * gallery results, permission results) go to the presenter, and the presenter calls back public
 * methods here to fill text, show images and open dialogs. The image state is kept as two tags on
 * journalDetailImageView, a URI and a changed flag, which the presenter reads through the getters.
 * tempPhotoUri survives recreation through the saved instance state so a camera result can still
 * be resolved. Closing always runs a slide-down animation before the real finish.
 */
package com.galbetra.weddingplanner.activities

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.dpToPixels
import com.galbetra.weddingplanner.managers.PermissionManager
import com.galbetra.weddingplanner.model.WeddingJournal
import com.galbetra.weddingplanner.presenter.JournalDetailPresenter
import com.galbetra.weddingplanner.utils.ExtendedEditText
import com.galbetra.weddingplanner.utils.FittedBottomSheetDialog
import com.galbetra.weddingplanner.utils.SLUtils
import kotlinx.android.synthetic.main.activity_journal_detail.*
import java.util.Date

class JournalDetailActivity : AppCompatActivity() {

    companion object {
        val JOURNAL_DIALOG_ENTRY_DATA = "journal_dialog_entry_data"
    }

    /**
     * Public so it can be assigned from outside; a camera result with RESULT_OK hands this value
     * to the presenter, and it is saved and restored around recreation.
     */
    var tempPhotoUri: Uri? = null

    lateinit var journalDetailPresenter: JournalDetailPresenter

    /**
     * Row positions must match the order of the option arrays built in displayImageOptions and
     * displayImageOptionsWithDeleteOption: 0 take photo, 1 library, 2 delete.
     */
    val displayImageBottomSheetClickListener = object :
        FittedBottomSheetDialog.FittedBottomSheetInterface {

        override fun onClick(position: Int) {

            when (position) {

                //TODO: replace with constants
                0 -> {
                    journalDetailPresenter.notifyPresenterOfTakePhoto()
                }
                1 -> {
                    journalDetailPresenter.notifyPresenterOfChooseFromLibrary()
                }
                2 -> {
                    journalDetailPresenter.notifyPresenterOfDeletePhoto()
                }
            }
        }
    }

    /**
     * Only row 0 is handled; the presenter is told before the slide-out close starts.
     */
    private val deleteBottomSheetClickListener = object :
        FittedBottomSheetDialog.FittedBottomSheetInterface {

        override fun onClick(position: Int) {
            when (position) {

                0 -> {
                    journalDetailPresenter.notifyPresenterOfRemoveBottomSheetClick()
                    finishActivityWithAnimation()
                }
            }
        }
    }

    var weddingJournal = WeddingJournal()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Null on a fresh start; otherwise the URI stored in onSaveInstanceState.
        tempPhotoUri = savedInstanceState?.getParcelable("tempPhotoUri")

        setContentView(R.layout.activity_journal_detail)

        // Must be created before setupListeners, which calls notifyOnCreate at once and whose
        // listeners read this lateinit field.
        journalDetailPresenter = JournalDetailPresenter(this)

        ////remove default animation
        overridePendingTransition(0, 0)

        //setup listeners for click events
        setupListeners()
    }

    // The camera writes to tempPhotoUri, so it is kept if the screen is recreated meanwhile.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("tempPhotoUri", tempPhotoUri)
    }

    //setup listeners for click events
    private fun setupListeners() {

        //set click listener for OK button
        journalDoneButton.setOnClickListener {
            journalDetailPresenter.notifyPresenterOfPosButtonTap()
        }

        //set click listener for cancel button
        journalCancelButton.setOnClickListener {
            journalDetailPresenter.notifyPresenterOfCancelButtonTap()
        }

        //set click listener for image view
        journalDetailImageView.setOnClickListener {
            journalDetailPresenter.notifyPresenterOfImageClick()
        }

        //set click listener for trash button
        journalDeleteConstraintLayout.setOnClickListener {
            journalDetailPresenter.notifyPresenterOfTrashButtonClick()
        }

        journalDetailEditText.setKeyImeChangeListener(object : ExtendedEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {

                    journalDetailPresenter.notifyPresenterOfBackPressedForEditText(journalDetailEditText, journalDetailDateTextView)
                }
            }
        })

        journalDetailEditText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
               journalDetailPresenter.notifyPresenterOfIMEDoneClickForEditText(journalDetailEditText, journalDetailDateTextView)
                true
            } else {
                false
            }
        }

        journalDialogCameraIV.setOnClickListener{
            journalDetailPresenter.notifyPresenterOfCameraIVButtonClick()
        }

        journalDetailDateTextView.setOnClickListener {
            journalDetailPresenter.notifyPresenterOfDueDateEditTextClick()
        }

        //get journal deatils
        journalDetailPresenter.notifyOnCreate()

        // One-shot check after the first layout: when the content is shorter than the scroll view,
        // the edit text is stretched to fill it. Example: scroll height 1000px, camera icon 100px,
        // 18dp at density 2 = 36px gives minHeight 864px.
        journalDetailScrollView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (journalDetailScrollChildConstraintLayout.measuredHeight < journalDetailScrollView.measuredHeight) {

                    journalDetailEditText.minHeight =
                        journalDetailScrollView.measuredHeight - journalDialogCameraIV.height - dpToPixels(18, this@JournalDetailActivity).toInt()
                }

                //remove OnGlobalLayoutListener
                journalDetailScrollView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // Pushes the panel 600dp down before the first draw so it starts off screen; the decor
        // view's first layout then tells the presenter to bring it in.
        journalDetailConstraintLayout.translationY =
            SLUtils.convertDpiToPx(600f, this)

        //add listener to root layout for entrance animation
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                journalDetailPresenter.notifyOnRootLayoutDrawn()

                //remove OnGlobalLayoutListener
                window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Returns the URI tag set by setJournalDialogImageViewAndTag, or null when no tag was set or
     * clearJournalDialogImageViewAndBitmapTagAndUriTag removed it.
     */
    fun getJournalDialogImageViewUri(): Uri? {

        val uriTag = journalDetailImageView.getTag(R.string.image_view_uri)
        if (uriTag is Uri) {
            return uriTag
        } else {
            return null
        }
    }

    /**
     * False after setInitialJournalDialogImageView or when never set; true after a new image or a
     * clear.
     */
    fun getJournalDialogImageViewChangedBoolean(): Boolean {

        val changedTag = journalDetailImageView.getTag(R.string.image_view_uri_changed_boolean)
        if (changedTag is Boolean) {
            return changedTag
        } else {
            return false
        }
    }

    fun setDeleteVisibility(visibility: Int) {
        journalDeleteConstraintLayout.visibility = visibility
    }

    /**
     * Sets the scroll view background to plain white.
     */
    fun nullifyScrollViewBackground() {
        journalDetailScrollView.setBackgroundResource(android.R.color.white)
    }

    fun setJournalDialogImageViewChangedBoolean(hasChanged: Boolean) {

        journalDetailImageView.setTag(R.string.image_view_uri_changed_boolean, hasChanged)
    }

    /**
     * Marks the image as changed so a removed image differs from an untouched one; the edit text
     * then takes the scroll height minus 92dp.
     */
    fun clearJournalDialogImageViewAndBitmapTagAndUriTag() {

        journalDetailImageView.setTag(R.string.image_view_uri, null)
        journalDetailImageView.setTag(R.string.image_view_uri_changed_boolean, true)
        journalDetailImageView.setImageDrawable(null)
        journalDetailImageView.visibility = View.GONE
        journalDetailImageFrameLayout.visibility = View.GONE
        journalDialogCameraIV.visibility = View.VISIBLE

        journalDetailEditText.minHeight = (journalDetailScrollView.measuredHeight - SLUtils.convertDpiToPx(92f, this)).toInt()
    }

    /**
     * Loads a stored image without flagging a change; with a null bitmap the flag is still reset
     * to false and the image stays hidden.
     */
    fun setInitialJournalDialogImageView(bitmap: Bitmap?) {

        journalDetailImageView.setTag(R.string.image_view_uri_changed_boolean, false)

        if (bitmap != null) {
            journalDetailImageView.setImageBitmap(SLUtils.makeRoundedRect(bitmap))
            journalDetailImageView.visibility = View.VISIBLE
            journalDetailImageFrameLayout.visibility = View.VISIBLE
            journalDialogCameraIV.visibility = View.GONE
            journalDetailEditText.minHeight = SLUtils.convertDpiToPx(256f, this).toInt()
        }
    }

    /**
     * Sets both tags so the getters report the new URI and a change.
     */
    fun setJournalDialogImageViewAndTag(bitmap: Bitmap?, uri: Uri) {

        journalDetailImageView.visibility = View.VISIBLE
        journalDetailImageFrameLayout.visibility = View.VISIBLE
        journalDetailImageView.setImageBitmap(SLUtils.makeRoundedRect(bitmap))
        journalDialogCameraIV.visibility = View.GONE

        journalDetailImageView.setTag(R.string.image_view_uri_changed_boolean, true)
        journalDetailImageView.setTag(R.string.image_view_uri, uri)

        journalDetailEditText.minHeight = SLUtils.convertDpiToPx(256f, this).toInt()
    }

    fun setDetailEditText(entryText: String) {

        journalDetailEditText.setText(entryText)
    }

    fun setDetailDateText(entryDateText: String, date: Date) {

        journalDetailDateTextView.text = entryDateText
        journalDetailDateTextView.setTag(date)
    }

    fun displayImageOptions() {

        // Only two rows, so just positions 0 and 1 reach the shared listener; delete (2) is not
        // offered here.
        val options = arrayOf("Take Photo", "Choose from Library")

        val fittedDialog: FittedBottomSheetDialog = FittedBottomSheetDialog(this)
        fittedDialog.show(options, null, displayImageBottomSheetClickListener)
    }

    fun displayImageOptionsWithDeleteOption() {

        val options: Array<String> = arrayOf(
            getString(R.string.take_photo),
            getString(R.string.choose_from_library),
            getString(R.string.delete)
        )

        val fittedDialog: FittedBottomSheetDialog = FittedBottomSheetDialog(this)
        fittedDialog.show(options, null, displayImageBottomSheetClickListener)
    }

    ////////////////////////////////////////////////////Activity Result Handling

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any non-OK result, such as a cancelled picker, is ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == PermissionManager.REQUEST_CODE_FOR_CAMERA) {
                //Take Camera

                journalDetailPresenter.notifyPresenterOfPhotoReceived(tempPhotoUri)
            } else if (requestCode == PermissionManager.REQUEST_CODE_FOR_GALLERY) {
                //Take from gallery

                var selectedImage: Uri? = null

                // The gallery's picked image arrives as the Intent data URI; nothing happens if it
                // is missing.
                if (data != null) selectedImage = data.getData()
                if (selectedImage != null) {
                    journalDetailPresenter.notifyPresenterOfPhotoReceived(selectedImage)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // On a grant the presenter retries the same action; a denial leads to no call.
        val wasAllPermissionsGranted =
            SLUtils.wasAllPermissionsGranted(grantResults = grantResults)

        if (requestCode == PermissionManager.PERMISSION_REQUEST_CODE_CAMERA) {
            if (wasAllPermissionsGranted) {
                journalDetailPresenter.notifyPresenterOfTakePhoto()
            }

        } else if (requestCode == PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY) {
            if (wasAllPermissionsGranted) {
                journalDetailPresenter.notifyPresenterOfChooseFromLibrary()
            }
        }
    }

    fun openDatePickerDialog(year: Int, month: Int, day: Int) {

        val dpd = DatePickerDialog(this, getOnDateSetListener(), year, month, day)
        // Caps the picker at the current moment so future dates cannot be chosen.
        dpd.datePicker.maxDate = Date().time
        dpd.show()

    }

    private fun getOnDateSetListener(): DatePickerDialog.OnDateSetListener {
        // month is zero-based, as DatePicker delivers it.
        return DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            journalDetailPresenter.notifyPresenterOfDatePickerResult(year, month, dayOfMonth)
        }
    }

    fun hideKeyboard(view: View) {

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showDeleteBottomSheet() {

        // Row labels come from the presenter's bottomSheetArray, while only row 0 is acted on by
        // deleteBottomSheetClickListener.
        FittedBottomSheetDialog(this).show(
            journalDetailPresenter.bottomSheetArray,
            getString(R.string.remove_journal_title), deleteBottomSheetClickListener
                                          )
    }

    fun showNameErrorDialog() {

        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.journal_content_message_dialog_error))
        builder.setCancelable(false)
        builder.setPositiveButton("OK") { dialogInterface, which ->
            dialogInterface.dismiss()
        }

        builder.create().show()
    }

    /**
     * Routes every finish call through the slide-down animation.
     */
    override fun finish() {
        finishActivityWithAnimation()
    }

    fun finishActivityWithAnimation() {

        val slideAnimation = AnimationUtils.loadAnimation(this, R.anim.animator_slide_down)
        slideAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                // Hiding the panel at the end keeps it from reappearing at its original position
                // before the activity closes.
                journalDetailConstraintLayout.visibility = View.INVISIBLE

                finishActivityWithoutAnimation()
            }

            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationStart(animation: Animation?) {}
        })

        journalDetailConstraintLayout.startAnimation(slideAnimation)
    }

    fun finishActivityWithoutAnimation() {
        // Must call super.finish; calling finish here would re-enter the overridden finish and
        // start the animation again.
        super.finish()
        //no enter animation, fade out exit animation
        overridePendingTransition(0, R.anim.fade_out_short)
    }
}
