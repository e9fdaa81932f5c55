/*
 * Screen for account sync and backup settings, driven by a SyncBackupPresenter that receives the
 * clicks, menu choices and lifecycle events and calls back into the public methods to show
 * dialogs, the loading overlay and the email address, or to move to the login screen. The
 * presenter is created in onCreate after the toolbar and before the click listener is bound, since
 * that listener calls it. A one-shot layout listener tells the presenter when the first layout
 * pass is done. Slide animations are paired: slide in on create, slide out on finish.
 */
package com.galbetra.weddingplanner.activities

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.StartApp
import com.galbetra.weddingplanner.presenter.SyncBackupPresenter
import com.galbetra.weddingplanner.utils.BlurBuilder
import com.galbetra.weddingplanner.utils.FittedBottomSheetDialog

class SyncBackupActivity : AppCompatActivity()
{
    lateinit var syncBackupPresenter : SyncBackupPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync_backup)
        setupToolbar()
        syncBackupPresenter = SyncBackupPresenter(this)
        setupListeners()

        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_hold)

        // The listener removes itself on its first callback, so the presenter is notified once,
        // after the view tree has been laid out, and not on later layout changes.
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                syncBackupPresenter.notifyPresenterOfOnGlobalLayout()
                window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)

            }
        })
    }

    private fun setupToolbar()
    {
        setSupportActionBar(findViewById<Toolbar>(R.id.syncBackupToolbar))
        if(supportActionBar != null)
        {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if(supportActionBar != null)
        {
            supportActionBar!!.setHomeAsUpIndicator(getDrawable(R.drawable.backarrow))
        }
        if(supportActionBar != null)
        {
            supportActionBar!!.title = ""
        }
        // The action bar title is blanked and the activity title is shown in a TextView inside the
        // toolbar layout instead.
        findViewById<TextView>(R.id.toolbarTitleTextView).text = title
    }

    private fun setupListeners()
    {
        findViewById<TextView>(R.id.inviteToSyncImageView).setOnClickListener {
            syncBackupPresenter.notifyPresenterOfInviteToSync()
        }
    }

    fun notifyViewStartRateAppActivity()
    {
        // The result of this request is not handled anywhere in this class.
        startActivityForResult(Intent(this, RateMessageActivity::class.java), AppConstants.RATE_MESSAGE_ACTIVITY_RESULTS)
    }

    override fun onResume() {
        super.onResume()
        syncBackupPresenter.notifyPresenterOfOnResume()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_sync_backup, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The sync menu item and the toolbar up arrow go to the presenter and consume the event;
        // any other item falls back to the default handling.
        return when (item.itemId) {
            R.id.menu_sync_backup -> {
                syncBackupPresenter.notifyPresenterOfSyncClick()
                true
            }
            android.R.id.home ->
            {
                syncBackupPresenter.notifyPresenterOfCancelClick()
                true
            }
        else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Positions match the order of the list built in showLoggedInBottomSheet: 0 is change
     * password, 1 is stop syncing; other positions do nothing.
     */
    val loggedInBottomSheetClickListener = object: FittedBottomSheetDialog.FittedBottomSheetInterface
    {
        override fun onClick(position: Int) {
            when(position)
            {
                0 -> {
                    syncBackupPresenter.notifyPresenterOfChangePassword()
                }
                1 -> {
                    syncBackupPresenter.notifyPresenterOfStopSyncing()
                }
            }
        }
    }

    fun showLoggedInBottomSheet()
    {
        var bottomSheetMainList = arrayOf(getString(R.string.change_password), getString(R.string.stop_syncing))
        // Clicks come back as an index into this array through loggedInBottomSheetClickListener.
        FittedBottomSheetDialog(this).show(bottomSheetMainList, null, loggedInBottomSheetClickListener)
    }

    fun displayChangePasswordDialog()
    {
        val changePasswordDialog: AlertDialog = AlertDialog.Builder(this).create()
        changePasswordDialog.setTitle(R.string.sent)
        changePasswordDialog.setMessage(getString(R.string.password_reset_message))
        // The only button just closes the dialog; nothing is sent back to the presenter.
        changePasswordDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                { dialog, _ -> dialog.cancel() })
        changePasswordDialog.show()
    }

    fun displayStopSyncDialog()
    {
        val stopSyncDialog: AlertDialog = AlertDialog.Builder(this).create()
        stopSyncDialog.setTitle(R.string.logout_message)
        stopSyncDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.logout),
                { dialog, _ ->  syncBackupPresenter.notifyPresenterOfLogoutClicked(); dialog.cancel()} )
        stopSyncDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                { dialog, _ -> dialog.cancel() })
        stopSyncDialog.show()
    }

    fun disableLoadingBlur()
    {
        findViewById<ConstraintLayout>(R.id.blurredLoading).visibility = View.GONE
    }

    fun enableLoadingBlur(loadingText : String)
    {
        findViewById<ConstraintLayout>(R.id.blurredLoading).visibility = View.VISIBLE
        // The bitmap from BlurBuilder fills the overlay image behind the loading text; the overlay
        // stays visible until disableLoadingBlur hides it.
        findViewById<ImageView>(R.id.blurredLoadingImageView).setImageBitmap(BlurBuilder.blur(this, 25f))
        findViewById<TextView>(R.id.blurredLoadingTextView).text = loadingText
    }

    fun startLoginActivityAndFinishThisActivity()
    {
        startActivity(Intent(this, SyncLoginActivity::class.java))
        // Finishing right after the start takes this screen off the back stack, so going back from
        // login does not return here; it also plays the slide-out from finish.
        finish()
    }

    override fun finish()
    {
        super.finish()
        // Runs on every finish, including up navigation and the move to login, reversing the
        // slide-in set in onCreate.
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_right)
    }

    fun setEmailTextView(emailString : String)
    {
        findViewById<TextView>(R.id.emailTextView).text = emailString
    }

    fun sendEmail(subjectString: String, bodyString: String)
    {
        // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps; the body is
        // passed as text converted from HTML.
        val sendIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subjectString)
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyString))
        // With a passcode on, the bypass flag is set before leaving the app for the mail chooser, so
        // the passcode flow can be skipped when the user returns.
        StartApp.setMustBypassPasscodeActivity(syncBackupPresenter.localDataSource.getPasscodeSelection())
        startActivity(Intent.createChooser(sendIntent, "Send e-mail..."))
    }
}
