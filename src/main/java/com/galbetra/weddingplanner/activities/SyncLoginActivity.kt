/*
 * Login screen that forwards taps and keyboard Done actions to a SyncLoginPresenter and offers
 * methods the presenter calls to show the loading overlay or an error dialog, or to launch the
 * verify and forgot-password screens. Child results come back through onActivityResult and are
 * routed by request code. A verify OK is handed to the presenter and any other verify result
 * closes login. A selection OK is passed up as RESULT_OK, and a forgot-password OK closes login.
 * The screen slides up on entry and slides down in finish().
 */
package com.galbetra.weddingplanner.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.presenter.SyncLoginPresenter
import com.galbetra.weddingplanner.utils.BlurBuilder

import kotlinx.android.synthetic.main.activity_sync_login.*

class SyncLoginActivity : AppCompatActivity() {

    // Request codes matched in onActivityResult; each branch compares only requestCode, so the
    // values must stay distinct.
    companion object {

        val VERIFY_ACTIVITY_RESULT = 0
        val SELECTION_ACTIVITY_RESULT = 1
        val FORGOT_PASSWORD_ACTIVITY_RESULT = 2
    }

    lateinit var syncLoginPresenter: SyncLoginPresenter

    internal var syncLoginClickListener: View.OnClickListener = View.OnClickListener {
        syncLoginPresenter.notifyPresenterOfSyncLoginButtonClick()
    }

    internal var syncForgotClickListener: View.OnClickListener = View.OnClickListener {
        syncLoginPresenter.notifyPresenterOfSyncForgotButtonClick()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync_login)
        setupToolbar()
        initSyncButton()
        initListeners()

        // The listeners are attached before this assignment; that is fine because they read the
        // property only when an event fires, after onCreate returns.
        syncLoginPresenter = SyncLoginPresenter(this)
        syncLoginPresenter.notifyPresenterOnCreate()

        overridePendingTransition(R.anim.animator_slide_up, R.anim.animator_hold)
    }

    private fun setupToolbar() {
        setSupportActionBar(syncLoginToolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(getDrawable(R.drawable.backarrow))
        syncLoginTitleTextView.text = title
    }

    fun notifyViewSetPasswordTypeface(typefacePath: String) {
        // Loads a new Typeface from the app assets at the given path on each call.
        passwordLoginEditTextLayout.setTypeface(Typeface.createFromAsset(assets, typefacePath))
    }

    override fun onResume() {
        super.onResume()
        syncLoginPresenter.notifyPresenterOfOnResume()
    }


    fun initSyncButton() {
        syncLoginButton.setOnClickListener(syncLoginClickListener)
        forgotPasswordTextView.setOnClickListener(syncForgotClickListener)
    }

    fun initListeners() {
        passwordLoginEditText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Passes the field together with its layout. Returning true consumes Done so the
                // default IME action is skipped.
                syncLoginPresenter.notifyPresenterOfIMEDoneClickForEditText(passwordLoginEditText, passwordLoginEditTextLayout)
                return@setOnEditorActionListener true
            }
            false
        }

        emailLoginEditText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                syncLoginPresenter.notifyPresenterOfIMEDoneClickForEditText(emailLoginEditText, emailLoginEditTextLayout)
                return@setOnEditorActionListener true
            }
            false
        }
    }

    fun onBackPressed(v: View) {
        super.onBackPressed()
    }

    fun disableLoadingBlur() {
        // Posted to the UI thread so the presenter may call this from another thread;
        // enableLoadingBlur has no such wrapper and must be called on the UI thread.
        runOnUiThread {
            blurredLoading.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out_short))
            blurredLoading.visibility = View.GONE
        }
    }

    fun enableLoadingBlur(loadingText: String) {
        blurredLoadingImageView.setImageBitmap(BlurBuilder.blur(this, 25f))
        blurredLoadingTextView.text = loadingText
        blurredLoading.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_short))
        blurredLoading.visibility = View.VISIBLE
    }

    fun startVerifyActivity() {
        var intent = Intent(this, SyncVerifyEmailActivity::class.java)
        startActivityForResult(intent, VERIFY_ACTIVITY_RESULT)
    }

    fun startForgotPasswordActivity() {
        var intent = Intent(this, SyncForgotPasswordActivity::class.java)
        startActivityForResult(intent, FORGOT_PASSWORD_ACTIVITY_RESULT)
    }

    fun displayInvalidLoginDialog() {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(R.string.invalid_title)
        alertDialog.setMessage(getString(R.string.invalid_message))

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { dialog, which -> dialog.cancel() }
        alertDialog.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's home arrow is routed to the presenter's back handling, not handled
            // here.
            syncLoginPresenter.notifyBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // For example, if the verify screen returns RESULT_CANCELED, login closes as well instead
        // of showing the form again.
        if (requestCode == SyncLoginActivity.VERIFY_ACTIVITY_RESULT) {
            if (resultCode == RESULT_OK) {
                syncLoginPresenter.notifyPresenterOfVerifyActivityResultOK()
            } else {
                finish()
            }
        }

        if (requestCode == SyncLoginActivity.SELECTION_ACTIVITY_RESULT) {
            if (resultCode == RESULT_OK) {
                // Passes the success up to whatever started login.
                finishWithResultOK()
            } else {
                finish()
            }
        }

        // Only an OK result closes login; any other forgot-password result leaves this screen
        // showing.
        if (requestCode == FORGOT_PASSWORD_ACTIVITY_RESULT && resultCode == RESULT_OK) {
            finish()
        }
    }

    override fun finish() {
        super.finish()
        // Reverses the slide-up entry from onCreate.
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_down)
    }

    fun finishWithResultOK() {
        // Set before finish so the caller receives RESULT_OK in its onActivityResult.
        setResult(Activity.RESULT_OK)
        finish()
    }

    fun hideKeyboard(view: View) {
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

}
