/*
 * Activity for the forgot-password screen, which sends each user action to a
 * SyncForgotPasswordPresenter and offers display methods the presenter calls back. onCreate sets
 * the layout and toolbar, creates the presenter, and then wires the keyboard Done action and
 * button clicks to it. The presenter drives the loading overlay, the two dialogs and closing the
 * screen. Closing through notifyViewToFinishWithResultOK reports RESULT_OK to SyncLoginActivity,
 * which then closes too.
 */
package com.galbetra.weddingplanner.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.presenter.SyncForgotPasswordPresenter
import com.galbetra.weddingplanner.utils.BlurBuilder

import kotlinx.android.synthetic.main.activity_sync_forgot.*

class SyncForgotPasswordActivity : AppCompatActivity() {

    // Assigned in onCreate; the listeners and onResume read it, so it must be set before the first
    // event or resume.
    lateinit var syncForgotPasswordPresenter : SyncForgotPasswordPresenter

    internal var syncForgotListener : View.OnClickListener  = View.OnClickListener {
        syncForgotPasswordPresenter.notifyPresenterOfSyncForgotButtonClicked()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync_forgot)
        setupToolbar()
        // Fades this screen in while the previous one holds still; finish() applies the matching
        // fade-out.
        overridePendingTransition(R.anim.fade_in_short, R.anim.animator_hold)
        syncForgotPasswordPresenter = SyncForgotPasswordPresenter(this)
        initListeners()
        initButton()
    }

    private fun setupToolbar() {
        setSupportActionBar(syncForgotToolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(getDrawable(R.drawable.backarrow))
        // The action bar title is blanked above, so the activity's own title is shown in the
        // layout's TextView instead.
        syncForgotPasswordTitleTextView.text = title
    }

    override fun onResume() {
        super.onResume()
        syncForgotPasswordPresenter.notifyPresenterOfOnResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            syncForgotPasswordPresenter.notifyPresenterCloseClick()
        }
        // The home arrow is reported to the presenter, but the item is still passed to super, and
        // super's result is returned.
        return super.onOptionsItemSelected(item)
    }

    fun initListeners() {
        emailForgotEditText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Gives the presenter both the email field and forgotPasswordTextView. Returning
                // true consumes Done so the default IME handling is skipped; any other action
                // returns false.
                syncForgotPasswordPresenter.notifyPresenterOfIMEDoneClickForEditText(emailForgotEditText, forgotPasswordTextView)
                return@setOnEditorActionListener true
            }
            false
        }
    }

    fun initButton() {
        syncForgotButton.setOnClickListener(syncForgotListener)
        syncForgotBackButton.setOnClickListener { syncForgotPasswordPresenter.notifyPresenterOfBackButtonClick() }
    }

    fun onBackPressed(v: View) {
        super.onBackPressed()
    }

    fun displayInvalidEmailDialog() {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(R.string.oops_title)
        alertDialog.setMessage(getString(R.string.oops_message))

        // The only button just cancels the dialog; nothing else reacts to it.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { dialog, which -> dialog.cancel() }
        alertDialog.show()
    }

    fun displaySuccessForgotDialog() {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(R.string.sent)
        alertDialog.setMessage(getString(R.string.password_reset_message))

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { dialog, which -> dialog.cancel() }
        alertDialog.show()
    }

    fun disableLoadingBlur() {
        blurredLoading.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out_short))
        blurredLoading.visibility = View.GONE
    }

    fun enableLoadingBlur(loadingText : String) {
        // The overlay's background image is the bitmap BlurBuilder returns for this activity with
        // radius 25f.
        blurredLoadingImageView.setImageBitmap(BlurBuilder.blur(this, 25f))
        blurredLoadingTextView.text = loadingText
        blurredLoading.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_short))
        blurredLoading.visibility = View.VISIBLE
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so the exit uses no enter animation (0) and fades this screen
        // out.
        overridePendingTransition(0, R.anim.fade_out_short)
    }


    fun hideKeyboard(view: View) {
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 requests no special hide behaviour; the view's window token must be valid, so the
        // view has to be attached.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun notifyViewToFinishActivity() {
        finish()
    }
    
    // SyncLoginActivity started this screen with FORGOT_PASSWORD_ACTIVITY_RESULT and finishes
    // itself when it receives RESULT_OK.
    fun notifyViewToFinishWithResultOK() {
        setResult(Activity.RESULT_OK)
        finish()
    }

}
