/*
 * Serves as the passive view of an email-verification screen: onCreate builds the toolbar, creates
 * a SyncVerifyEmailPresenter bound to this activity, and wires the verify, send-again,
 * sign-up-again and back controls to presenter notifications. The presenter then drives the screen
 * through the public methods, which show dialogs, toggle a blurred loading overlay and finish with
 * RESULT_OK. The presenter must exist before initButton and onResume, which the order in onCreate
 * ensures. Entry slides up and every finish slides down.
 */
package com.galbetra.weddingplanner.activities

import android.app.AlertDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.changeStatusBarColor
import com.galbetra.weddingplanner.presenter.SyncVerifyEmailPresenter

class SyncVerifyEmailActivity : AppCompatActivity() {
    companion object {
        val SELECT_MEMBER_ACTIVITY_RESULT = 0
    }

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var syncVerifyEmailPresenter: SyncVerifyEmailPresenter

    /**
     * These listeners are built with the activity but only reach the presenter once clicked, after
     * onCreate has assigned it.
     */
    private val syncVerifyClickListener = View.OnClickListener {
        syncVerifyEmailPresenter.notifyPresenterOfSyncVerifyButtonClick()
    }
    private val syncSendAgainClickListener = View.OnClickListener {
        syncVerifyEmailPresenter.notifyPresenterOfSyncSendAgainButtonClick()
    }
    private val syncLogoutClickListener = View.OnClickListener {
        syncVerifyEmailPresenter.notifyPresenterOfSyncLogoutButtonClick()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync_verify)

        setupToolbar()
        syncVerifyEmailPresenter = SyncVerifyEmailPresenter(this)
        // Called right after setContentView so the screen slides up over a held previous screen.
        overridePendingTransition(
            R.anim.animator_slide_up,
            R.anim.animator_hold
        )
        initButton()

    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.syncVerifyToolbar))
        // The action bar title is blanked so the activity title shows only in the custom toolbar
        // TextView.
        supportActionBar?.title = ""
        findViewById<TextView>(R.id.syncVerifyTitleTextView).text = this.title

    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including the first one after onCreate and each return from
        // another app.
        syncVerifyEmailPresenter.notifyPresenterOfOnResume()
    }

    fun initButton() {
        findViewById<TextView>(R.id.syncVerifyButton).setOnClickListener(syncVerifyClickListener)
        findViewById<TextView>(R.id.syncSendAgainButton).setOnClickListener(syncSendAgainClickListener)
        findViewById<TextView>(R.id.signUpAgainTextView).setOnClickListener(syncLogoutClickListener)
        // The toolbar image and the home menu item both route to notifyPresenterBackClick, leaving
        // the back decision to the presenter.
        findViewById<ImageView>(R.id.syncToolbarBackButton).setOnClickListener {
            syncVerifyEmailPresenter.notifyPresenterBackClick()
        }
    }

    /**
     * The View parameter is ignored; it performs the default back action.
     */
    fun onBackPressed(v: View) {
        super.onBackPressed()
    }

    fun displayResendSuccessDialog() {
        // Both dialogs use a fixed "OK" positive button that only cancels the dialog.
        val alertDialog: AlertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(R.string.sent)
        alertDialog.setMessage(getString(R.string.confirmation_message) + " " + getString(R.string.please_check_message))
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            "OK"
        ) { dialog, _ ->
            dialog.cancel()
        }
        alertDialog.show()
    }

    fun displayNotVerifiedDialog() {
        val alertDialog: AlertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(R.string.not_verified_title)
        alertDialog.setMessage(getString(R.string.not_verified_message))
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            "OK"
        ) { dialog, _ ->
            dialog.cancel()
        }
        alertDialog.show()
    }

    fun disableLoadingBlur() {
        findViewById<RelativeLayout>(R.id.blurredLoading).startAnimation(
            AnimationUtils.loadAnimation(
                this,
                R.anim.fade_out_short
            )
        )
        findViewById<RelativeLayout>(R.id.blurredLoading).visibility = View.GONE
        // Hiding the overlay restores the normal status bar colour that enableLoadingBlur
        // replaced.
        changeStatusBarColor(this, R.color.colorPrimarySync)
    }

    fun enableLoadingBlur(loadingText: String) {
        findViewById<RelativeLayout>(R.id.blurredLoading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.blurredLoadingTextView).text = loadingText
        findViewById<RelativeLayout>(R.id.blurredLoading).startAnimation(
            AnimationUtils.loadAnimation(
                this,
                R.anim.fade_in_short
            )
        )
        // Tints the status bar to match the translucent overlay while loading text is shown.
        changeStatusBarColor(this, R.color.backgroundTransparentOverlayStatusBarSync)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            syncVerifyEmailPresenter.notifyPresenterBackClick()
        }
        // The super result is still returned, so notifying the presenter does not consume the
        // event.
        return super.onOptionsItemSelected(item)
    }

    fun completeActivityWithOKResult() {
        // The result is set before finish so the calling screen receives RESULT_OK.
        setResult(RESULT_OK)
        finish()
    }

    override fun finish() {
        super.finish()
        // Applied after super.finish so every exit, including completeActivityWithOKResult, slides
        // down.
        overridePendingTransition(
            R.anim.animator_hold,
            R.anim.animator_slide_down
        )
    }
}
