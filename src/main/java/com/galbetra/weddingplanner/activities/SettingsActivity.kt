/*
 * A settings screen for names, the wedding date, passcode, notifications and background music, run
 * as a passive view for SettingsPresenter. Every user action is forwarded to the presenter: taps,
 * switch changes, the back key on the name fields, picker results and permission results. The
 * presenter then calls the public methods here to update widgets, open dialogs or pickers, and
 * start or stop music. The presenter is created in onCreate before any listener is attached. It is
 * told when creation finishes, on each resume, and once after the first layout pass. Music goes
 * through the MediaPlayer held by the StartApp application object, not one owned by this activity.
 */
package com.galbetra.weddingplanner.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.StartApp
import com.galbetra.weddingplanner.managers.PermissionManager
import com.galbetra.weddingplanner.presenter.SettingsPresenter
import com.galbetra.weddingplanner.utils.ExtendedEditText
import com.galbetra.weddingplanner.utils.SLUtils
import com.galbetra.weddingplanner.utils.SLViewUtils
import java.util.Calendar
import java.util.Date

class SettingsActivity : AppCompatActivity() {
    var exitActivityAfterReturningFromRateMessageActivity = false

    /**
     * Assigned in onCreate before initListeners runs, so every listener and lifecycle callback
     * here can reach it. Any use before that assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var settingsPresenter: SettingsPresenter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /** loads the layout when this activity is created */
        setContentView(R.layout.activity_settings)

        /** setup this activities toolbar */
        setupToolbar()

        // Must come before initListeners and notifyPresenterOfOnCreateCompleted, because both read
        // this property.
        settingsPresenter = SettingsPresenter(this)

        initListeners()

        /** call the presenter method to notify it of the current state of this view */
        settingsPresenter.notifyPresenterOfOnCreateCompleted()

        /** this function over rides the default animation for transitioning from one scene to
         * another on a device/emulator. In this particular instance for this view, the animator
         * slides in from the right as it enters/starts the activity.
         */
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_hold)

        /**
         * this code listens for the layout to be completed. once it is completed, it notifies the
         * presenter a single time and then removes itself.
         */
        this.window.decorView.viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    // Without the removal below, this would run again on every later layout pass,
                    // such as keyboard or visibility changes, and repeat the presenter call.
                    override fun onGlobalLayout() {
                            settingsPresenter.notifyPresenterOfOnGlobalLayout()

                            window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)


                    }
                })

    }

    fun notifyViewStartRateAppActivity() {
        val intent = Intent(this, RateMessageActivity::class.java)
        // Its outcome comes back through onActivityResult under the same request code, where the
        // resultCode is handed to the presenter.
        startActivityForResult(intent, AppConstants.RATE_MESSAGE_ACTIVITY_RESULTS)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The home branch matches but runs nothing, so every item, home included, ends in the
        // superclass result.
        when (item.itemId) {
            android.R.id.home -> {

            }

        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The title text view is filled from the activity title, because the action bar's own title is
     * blanked.
     */
    private fun setupToolbar() {
        /** I want to override the top action bar, so I need to
        find it inside the view.
         **/
        val toolbar: Toolbar? = findViewById(R.id.settingsToolbar)

        /** i'm setting the toolbar as the action bar */
        setSupportActionBar(toolbar)

        /** i clear the default title because the toolbar shows its own title view */
        val ab = supportActionBar
        if (ab != null) {
            ab.setTitle("")
        }

        /** i use this so that i can set the default title from the
        manifest file.
         **/
        findViewById<TextView>(R.id.settingsTitleTextView)
                .text = title
    }

    /** this method is called whenever the activity comes to the foreground. It notifies the
     * presenter so that the view can be refreshed, and keeps the keyboard hidden.
     */
    override fun onResume() {
        super.onResume()

        settingsPresenter.notifyPresenterOfOnResume()


        hideKeyboard()
    }

    fun hideKeyboard() {
        this.window.setSoftInputMode(WindowManager
                .LayoutParams
                .SOFT_INPUT_STATE_HIDDEN)


    }

    /** sets up the click and key listeners of the settings views, each forwarding to the presenter.
     */
    private fun initListeners() {
        // Inside this callback isChecked already holds the switch's new state, so the isPressed
        // check is what lets a touch through. A change made in code by setPasscodeSelection
        // happens while the switch is not pressed.
        findViewById<Switch>(R.id.passcodeSwitch).setOnCheckedChangeListener({ switchView, isChecked ->

            if (switchView.isPressed || switchView.isChecked != isChecked) {
                settingsPresenter.notifyPresenterOfShowPasscodeSwitchClick(isChecked)
            }
        })

        /** click listener */
        findViewById<ConstraintLayout>(R.id.changePasscodeLayout).setOnClickListener { view ->

            settingsPresenter.notifyPresenterOfChangePasscodeContainerClick()
        }

        // This text view consumes its own tap, so a tap on it does not also reach its surrounding
        // notification container listener.
        findViewById<TextView>(R.id.notificationsEnableDisableTextView).setOnClickListener { view ->
            settingsPresenter.notifyPresenterOfShowNotificationsContainerClick()
        }

        findViewById<TextView>(R.id.musicSubTextView).setOnClickListener({ view ->
            settingsPresenter.notifyPresenterOfSelectMusicClick()
        })

        findViewById<ImageView>(R.id.settingsPlayIconImageView).setOnClickListener { view ->
            settingsPresenter.notifyPresenterOfStopPlayMusicClick()
        }

        // A click listener rather than a checked-change listener, so only taps reach the
        // presenter, not isChecked being set in code.
        findViewById<Switch>(R.id.playOnStartSwitch).setOnClickListener { view ->
            settingsPresenter.notifyPresenterOfPlayOnStartClick()
        }

        // Both this text view and settingsWeddingDateContainer lead to the same presenter call.
        // Whichever view receives the tap handles it, giving one call per tap.
        findViewById<TextView>(R.id.settingsWeddingDateTextView).setOnClickListener { view ->
            settingsPresenter.notifyPresenterOfWeddingDateClick()
        }

        // Goes through the presenter like the system back key in onBackPressed, so the presenter
        // decides whether to leave.
        findViewById<ImageView>(R.id.settingsToolbarBackButton).setOnClickListener {
            settingsPresenter.notifyPresenterOfBackButtonClick()
        }

        findViewById<ConstraintLayout>(R.id.settingsNameContainer).setOnClickListener({ view ->
            settingsPresenter.notifyPresenterOfNameContainerClick()
        })

        findViewById<ConstraintLayout>(R.id.settingsFianceContainer).setOnClickListener({ view ->
            settingsPresenter.notifyPresenterOfFianceContainerClick()
        })

        findViewById<ConstraintLayout>(R.id.settingsWeddingDateContainer).setOnClickListener({ view ->
            settingsPresenter.notifyPresenterOfWeddingDateClick()
        })

        findViewById<ConstraintLayout>(R.id.passcodeLayout).setOnClickListener({ view ->
            settingsPresenter.notifyPresenterOfPasscodeContainerClick()
        })

        findViewById<ConstraintLayout>(R.id.settingsNotificationContainer).setOnClickListener({ view ->
            settingsPresenter.notifyPresenterOfNotificationContainerClick()
        })

        findViewById<ConstraintLayout>(R.id.settingsMusicContainer).setOnClickListener ({ view ->
            settingsPresenter.notifyPresenterOfMusicContainerClick()
        })

        findViewById<ConstraintLayout>(R.id.settingsOnStartContainer).setOnClickListener ({ view ->
            settingsPresenter.notifyPresenterOfOnStartContainerClick()
        })

        // Only a back key event is forwarded. The field is looked up again and passed on so the
        // presenter knows which of the two name fields lost the keyboard.
        findViewById<ExtendedEditText>(R.id.settingsNameEditText).setKeyImeChangeListener(object: ExtendedEditText.KeyImeChange{
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                if(KeyEvent.KEYCODE_BACK == event.keyCode){
                    settingsPresenter.notifyPresenterOfEditTextBackPressed(findViewById<ExtendedEditText>(R.id.settingsNameEditText))
                }
            }

        })

        findViewById<ExtendedEditText>(R.id.settingsFianceEditText).setKeyImeChangeListener(
                object: ExtendedEditText.KeyImeChange{
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                if(KeyEvent.KEYCODE_BACK == event.keyCode){
                    settingsPresenter.notifyPresenterOfEditTextBackPressed(findViewById<ExtendedEditText>(R.id.settingsFianceEditText))
                }
            }

        })
    }

    companion object {
        /** request codes; the numbers mustn't repeat. */
        val MUSIC_PICKER_RESULT_CODE = 0
        /**
         * Not the constant compared in onRequestPermissionsResult, which reads
         * PermissionManager.MUSIC_PERMISSION_RESULT_CODE.
         */
        val MUSIC_PERMISSION_RESULT_CODE = 1
    }


    fun setPasscodeSelection(selected: Boolean) {
        // Writes only when the state differs. The checked listener above ignores changes that do
        // not come from a press.
        if (findViewById<Switch>(R.id.passcodeSwitch).isChecked != selected) {
            findViewById<Switch>(R.id.passcodeSwitch).isChecked = selected
        }
    }

    fun setPasscodeChangeVisibility(visibility: Int) {
        findViewById<ConstraintLayout>(R.id.changePasscodeLayout).visibility = visibility
        // The divider takes the opposite state of the change-passcode row. For example, GONE for
        // the row shows the divider. Any other value, such as View.INVISIBLE, leaves the divider
        // as it was.
        when (visibility) {
            View.GONE ->{
                findViewById<View>(R.id.settingsDetailPasscodeDivider).visibility = View.VISIBLE
            }
            View.VISIBLE ->{
                findViewById<View>(R.id.settingsDetailPasscodeDivider).visibility = View.GONE
            }

        }
    }

    /**
     * Starts whatever Intent the presenter builds, without waiting for a result.
     */
    fun openActivity(intent: Intent) {
        startActivity(intent)
    }

    fun openMusicPicker() {
        val intent = Intent(Intent.ACTION_PICK,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)

        // The picker takes the user out of the app; this flag tells the app not to demand the
        // passcode when the user comes back from it. Raised only when a passcode is on.
        StartApp.setMustBypassPasscodeActivity(settingsPresenter.localDataSource.getPasscodeSelection())

        // The chosen track, or a cancel, arrives in onActivityResult under
        // MUSIC_PICKER_RESULT_CODE.
        startActivityForResult(intent, MUSIC_PICKER_RESULT_CODE)
    }

    /**
     * Only the label text changes here; any stored notification setting is handled elsewhere.
     */
    fun setNotificationSelection(isEnabled: Boolean) {
        if (isEnabled) {
            findViewById<TextView>(R.id.notificationsEnableDisableTextView)
                    .setText(getString(R.string.settings_notifications_enabled))
        } else {
            findViewById<TextView>(R.id.notificationsEnableDisableTextView)
                    .setText(getString(R.string.settings_notifications_disabled))
        }
    }


    /**
     * Its signature suits an XML onClick handler. Unlike the no-argument override below, it goes
     * straight to the platform back handling without the presenter.
     */
    fun onBackPressed(v: View) {
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // When every permission was granted, the presenter re-runs the same path as a tap on the
        // music text. For example, grantResults of [GRANTED] retries the pick, while [DENIED] does
        // nothing further.
        if (requestCode == PermissionManager.MUSIC_PERMISSION_RESULT_CODE) {
            /**
             * grantResults:
             *        The grant results for the corresponding permissions
             *        which is either @link PackageManager.PERMISSION_GRANTED}
             *        or @link PackageManager.PERMISSION_DENIED}. Never null.
             */
            if (SLUtils.wasAllPermissionsGranted(grantResults)) {
                settingsPresenter.notifyPresenterOfSelectMusicClick()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == MUSIC_PICKER_RESULT_CODE) {
            // Both a cancelled picker and an OK result without a URI are reported as a cancel. For
            // example, backing out of the picker gives RESULT_CANCELED and leads to
            // notifyPresenterOfMusicCancel.
            if (resultCode == Activity.RESULT_OK && data != null && data.data != null) {
                settingsPresenter.notifyPresenterOfMusicSelection(data.data!!)
            } else {
                settingsPresenter.notifyPresenterOfMusicCancel()
            }
        }

        // The same request code as in notifyViewStartRateAppActivity; it must not collide with
        // the music request codes.
        if (requestCode == AppConstants.RATE_MESSAGE_ACTIVITY_RESULTS){
            settingsPresenter.notifyPresenterOfRateMessageActivityResults(resultCode)
        }
    }

    /**
     * Plays the URI on a loop through the application-wide player, so playback is not tied to this
     * activity's lifecycle.
     */
    fun playMusic(uri: Uri) {
        try {

            var mainApp = application
            // If the application object is not a StartApp, the call silently does nothing.
            if (mainApp is StartApp) {

                /** getting the media player */
                val mediaPlayer = mainApp.mediaPlayer
                // reset() returns the player to its idle state from any state, including stopped,
                // which setDataSource requires. This is what lets a track be played again after
                // stopMusic.
                mediaPlayer.reset()


                /** setting the defaults for it. */
                mediaPlayer.setDataSource(applicationContext, uri)
                mediaPlayer.isLooping = true
                // prepare() is the synchronous form, so it returns only once the source is ready,
                // and start() follows directly. Any exception thrown by these steps is caught
                // below and nothing reaches the presenter.
                mediaPlayer.prepare()
                mediaPlayer.start()
            }

        } catch (e: Exception) {

        }
    }

    fun stopMusic() {
        try {
            val mainApp = application
            if (mainApp is StartApp) {
                // stop() leaves the player stopped. The next playMusic call resets it before
                // loading a source again.
                mainApp.mediaPlayer.stop()
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Reports false when the application object is not a StartApp.
     */
    fun isMusicPlaying(): Boolean {
        var mainApp = application
        if (mainApp is StartApp) {
            return mainApp.mediaPlayer.isPlaying
        }
        return false
    }

    /**
     * Does not call super, so this activity closes only if the presenter ends it, for example
     * through finish().
     */
    override fun onBackPressed() {
        settingsPresenter.notifyPresenterOfBackButtonClick()
    }

    /**
     * The calendar is seeded from the current wedding date, both for the picker's starting values
     * and as the base for the result.
     */
    fun showDatePicker(weddingDate: Date) {
        val calendar = Calendar.getInstance()
        calendar.time = weddingDate

        val datePicker = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            val newDate = calendar.time
            
            settingsPresenter.notifyPresenterWeddingDateSet(newDate)
            
        },
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        // Uses the current moment as the lower bound, so days before today cannot be chosen.
        datePicker.datePicker.minDate = Date().time
        datePicker.show()

    }

    fun updateWeddingDateUI(date: Date, dateString: String) {
        findViewById<TextView>(R.id.settingsWeddingDateTextView).text = dateString
        // Keeps the Date object on the view next to its formatted text, so the value can be read
        // back without parsing the string.
        findViewById<TextView>(R.id.settingsWeddingDateTextView).tag = date
    }

    fun setTextAndTagYourNameEditText(text: String, id: String) {
        findViewById<ExtendedEditText>(R.id.settingsNameEditText).setText(text)
        // The tag carries the given id string, separate from the visible text.
        findViewById<ExtendedEditText>(R.id.settingsNameEditText).tag = id

        // Runs after setText, so the cursor is adjusted for the text just set.
        SLUtils.changeEditTextCursorPosition(findViewById<ExtendedEditText>(R.id.settingsNameEditText))


    }

    fun setTextAndTagFianceNameEditText(text: String, id: String) {
        findViewById<ExtendedEditText>(R.id.settingsFianceEditText).setText(text)
        findViewById<ExtendedEditText>(R.id.settingsFianceEditText).tag = id

        SLUtils.changeEditTextCursorPosition(findViewById<ExtendedEditText>(R.id.settingsFianceEditText))
    }

    override fun finish() {
        super.finish()

        // Called after super.finish so the exit animation applies to this close. It mirrors the
        // slide-in set in onCreate.
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_right)
    }

    fun showNewWeddingDateDialog(weddingDate: Date) {
        val alertDialog : AlertDialog.Builder  =  AlertDialog.Builder(this)
        alertDialog.setTitle(getString(R.string.settings_date_dialog_title))
        alertDialog.setMessage(getString(R.string.settings_date_dialog_message))
        // Back presses and outside taps do not close the dialog, so only its two buttons end it.
        alertDialog.setCancelable(false)
        alertDialog.setNegativeButton(getString(R.string.cancel), DialogInterface.OnClickListener { dialogInterface, i ->
            dialogInterface.dismiss()
        })
        alertDialog.setPositiveButton(getString(R.string.settings_date_dialog_positive_button), DialogInterface.OnClickListener { dialogInterface, i ->
            settingsPresenter.notifyPresenterOfNewWeddingDatePostiveButtonClick(weddingDate)
            dialogInterface.dismiss()
        })

        alertDialog.create().show()
    }

    fun notifyViewToDismissEditText(editText: EditText) {
        // Only removes focus; hiding the keyboard is left to other calls.
        editText.clearFocus()
    }

    fun notifyViewToShowKeyboard(editText: EditText) {
        // Passes the application context, which SLViewUtils uses to bring up the keyboard for the
        // field.
        SLViewUtils.getFocusAndShowKeyboardForEditText(editText, applicationContext)
    }

}
