package com.galbetra.weddingplanner.presenter

import android.app.NotificationManager
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.loader.content.CursorLoader
import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.StartApp
import com.galbetra.weddingplanner.activities.PasscodeActivity
import com.galbetra.weddingplanner.activities.SettingsActivity
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.managers.PermissionManager
import com.galbetra.weddingplanner.model.BaseModel
import com.galbetra.weddingplanner.model.WeddingInfo
import com.galbetra.weddingplanner.utils.ExtendedEditText
import com.galbetra.weddingplanner.utils.SLUtils
import java.util.Date

class SettingsPresenter(val settingsActivity: SettingsActivity) {
    val localDataSource = LocalDataSource.getInstance(settingsActivity.applicationContext)
    val dbDataSource = DBDataSource.getInstance(settingsActivity.applicationContext)

    init {
        // Cleared each time the settings screen builds its presenter, so the rate check starts
        // fresh for every visit.
        localDataSource.hasShownRate = false
    }

    // event: on layout
    fun notifyPresenterOfOnGlobalLayout() {
        // Passes true, meaning the check runs as the user enters the screen rather than as they
        // leave it.
        processRateMessageAndDisplayIfNeeded(true)
    }

    fun notifyPresenterOfOnCreateCompleted() {

    }

    fun notifyPresenterOfOnResume() {
        this.populateUI()
    }

    /**
     * Returns true only when the rate activity was actually started, and the back handler uses
     * that result to decide whether to finish now or later.
     */
    private fun processRateMessageAndDisplayIfNeeded(isEnteringModule: Boolean): Boolean {
        val context = settingsActivity.applicationContext
        val key = settingsActivity.getString(R.string.rate_settings_key)
        if (SLUtils.shouldDisplayRateMessageAfterCheckingAllFlags(context, key, isEnteringModule)) {
            settingsActivity.notifyViewStartRateAppActivity()
            return true
        }
        return false
    }

    /**
     * Runs on every resume, so changes made in other screens or in system settings appear when the
     * user returns.
     */
    private fun populateUI() {
        updateMusicUi()
        updateNotificationUi()
        updateWeddingInfoUI()
        updatePasscodeUi()
    }

    private fun updatePasscodeUi() {
        // show turn passcode off if passcode is on; otherwise show set passcode
        val passcode = localDataSource.getPasscodeSelection()
        settingsActivity.setPasscodeSelection(passcode)
        // The change-passcode option is shown only while a passcode is set.
        when {
            passcode -> {
                settingsActivity.setPasscodeChangeVisibility(View.VISIBLE)
            }
            else -> {
                settingsActivity.setPasscodeChangeVisibility(View.GONE)
            }
        }
    }

    private fun updateWeddingInfoUI() {
        val weddingInfo = this.dbDataSource.weddingInfo
        val weddingDate = weddingInfo.weddingDate
        // The view receives both the raw Date and its formatted text, and other methods read the
        // chosen date back from this TextView's tag, so the tag value is the one that gets saved.
        val dateString = SLUtils.monthYearFormatEEE.format(weddingInfo.weddingDate)
        this.settingsActivity.updateWeddingDateUI(weddingDate, dateString)

        val brideName = this.dbDataSource.getWeddingContactItem(weddingInfo.bride)
        val groomName = this.dbDataSource.getWeddingContactItem(weddingInfo.groom)
        // The bride contact fills the "your name" field and the groom contact fills the fiance
        // field, and updateWeddingInfoModel reads them back in the same pairing.
        this.settingsActivity.setTextAndTagYourNameEditText(brideName.fullName, brideName._id)
        this.settingsActivity.setTextAndTagFianceNameEditText(groomName.fullName, groomName._id)
    }

    // event: select music button clicked
    fun notifyPresenterOfSelectMusicClick() {
        // Without permission only the request is made, and the picker does not open on this click.
        if (PermissionManager.checkMusicPermission(settingsActivity.applicationContext)) {
            this.settingsActivity.openMusicPicker()
        } else {
            // no permission
            PermissionManager.requestMusicPermission(settingsActivity, PermissionManager.MUSIC_PERMISSION_RESULT_CODE)
        }
    }

    fun notifyPresenterOfShowPasscodeSwitchClick(isChecked: Boolean) {
        // Every toggle goes through generateAndStartPasscodeActivity, which picks the passcode
        // screen's mode from the stored selection rather than from the switch.
        generateAndStartPasscodeActivity()
    }

    fun generateAndStartPasscodeActivity() {
        val intent = Intent(this.settingsActivity, PasscodeActivity::class.java)
        // A passcode that is on leads to TurnOffPasscode, and one that is off leads to
        // SetPasscode. The mode travels as the enum ordinal under "passcode_state", so reordering
        // PasscodeStates changes what PasscodeActivity receives.
        when (this.localDataSource.getPasscodeSelection()) {
            true -> {
                // turn passcode off
                intent.putExtra("passcode_state", AppConstants.PasscodeStates.TurnOffPasscode.ordinal)
            }
            false -> {
                // set passcode
                intent.putExtra("passcode_state", AppConstants.PasscodeStates.SetPasscode.ordinal)
            }
        }
        this.settingsActivity.openActivity(intent)
    }

    fun notifyPresenterOfChangePasscodeContainerClick() {
        val intent = Intent(this.settingsActivity, PasscodeActivity::class.java)
        // Changing the passcode starts by asking for the old one.
        intent.putExtra("passcode_state", AppConstants.PasscodeStates.EnterOldPasscode.ordinal)
        this.settingsActivity.openActivity(intent)
    }

    // event: show notification action click
    fun notifyPresenterOfShowNotificationsContainerClick() {
        // On Android O and later, this opens the settings page for this app's reminder channel;
        // earlier versions open the general system settings screen.
        val intent =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, settingsActivity.packageName)
                val notificationManager = settingsActivity.getSystemService(NotificationManager::class.java)
                if (notificationManager != null) {
                    val channel = notificationManager.getNotificationChannel("notification_wedding_planner_reminder_channel_id")
                    putExtra(Settings.EXTRA_CHANNEL_ID, channel.id)
                }
            }
        } else {
            Intent(Settings.ACTION_SETTINGS)
        }
        // Set before leaving for system settings, when a passcode is on, so returning to the app
        // does not demand it.
        StartApp.mustBypassPasscodeActivity = localDataSource.getPasscodeSelection()
        this.settingsActivity.openActivity(intent)
    }

    fun notifyPresenterOfWeddingDateClick() {
        val weddingDateTextView = settingsActivity.findViewById<TextView>(R.id.settingsWeddingDateTextView)
        val tag = weddingDateTextView.tag
        // Only a Date tag seeds the picker; any other tag makes the click do nothing.
        when (tag) {
            is Date -> {
                settingsActivity.showDatePicker(tag)
            }
            else -> {
                // this should never happen
            }
        }
    }

    fun notifyPresenterWeddingDateSet(weddingDate: Date) {
        // The picked date is not written here; it goes to a confirmation dialog, and only
        // notifyPresenterOfNewWeddingDatePostiveButtonClick updates the displayed date.
        this.settingsActivity.showNewWeddingDateDialog(weddingDate)
    }

    // returns true if the notification is allowed in android settings.
    fun isNotificationOnInSystemSettings(): Boolean {
        // On O and later, the answer depends only on the reminder channel's importance, and it is
        // false when no NotificationManager is available. Earlier versions use the app-wide
        // notification switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = settingsActivity.getSystemService(NotificationManager::class.java)
            if (notificationManager != null) {
                val channel = notificationManager.getNotificationChannel("notification_wedding_planner_reminder_channel_id")
                return channel.importance != NotificationManager.IMPORTANCE_NONE
            }
            return false
        }
        else {
            return NotificationManagerCompat.from(settingsActivity.applicationContext).areNotificationsEnabled()
        }
    }

    fun notifyPresenterOfMusicSelection(musicUri: Uri) {
        // Storage swallows its errors, so after a failed lookup the URI read back is whatever was
        // stored before, and that earlier track is the one that plays.
        storeMusicDataUriAndTitle(musicUri)
        val storedUri = localDataSource.getSelectedMusicUri()
        if (storedUri != null) {
            settingsActivity.playMusic(storedUri)
            updateMusicUi()
        }
    }

    // event: user cancels music picker without selecting anything
    fun notifyPresenterOfMusicCancel() {
        // Clears the selection and turns play-on-start off, so a later launch has nothing to
        // start.
        localDataSource.setSelectedMusicUri(null)
        localDataSource.setSelectedMusicTitle("")
        localDataSource.setIsPlayOnStartOn(false)
        settingsActivity.stopMusic()
    }

    /**
     * The container clicks below reuse the same handlers as their buttons, so both targets behave
     * the same way.
     */
    fun notifyPresenterOfMusicContainerClick() {
        notifyPresenterOfSelectMusicClick()
    }

    fun notifyPresenterOfOnStartContainerClick() {
        notifyPresenterOfPlayOnStartClick()
    }

    fun notifyPresenterOfNotificationContainerClick() {
        notifyPresenterOfShowNotificationsContainerClick()
    }

    fun notifyPresenterOfPasscodeContainerClick() {
        generateAndStartPasscodeActivity()
    }

    private fun updateNotificationUi() {
        // show checkmark if turned on
        settingsActivity.setNotificationSelection(isNotificationOnInSystemSettings())
    }

    // update music-related UI button states based on selected music
    private fun updateMusicUi() {
        // This method sets the switch's enabled state, and notifyPresenterOfPlayOnStartClick
        // relies on that state to tell whether music is selected.
        val uri = localDataSource.getSelectedMusicUri()
        val title = localDataSource.getSelectedMusicTitle()
        val playOnStart = localDataSource.getIsPlayOnStartOn()
        if(uri != null) {
            // music has been selected
            settingsActivity.findViewById<Switch>(R.id.playOnStartSwitch).isEnabled = true
            settingsActivity.findViewById<ConstraintLayout>(R.id.settingsOnStartContainer).isClickable = true
            settingsActivity.findViewById<TextView>(R.id.musicSubTextView).text = title
            // While music plays, the icon shows stop with the primary tint; otherwise it shows
            // play with no tint.
            if(settingsActivity.isMusicPlaying()) {
                settingsActivity.findViewById<ImageView>(R.id.settingsPlayIconImageView).setImageResource(R.drawable.stop)
                settingsActivity.findViewById<ImageView>(R.id.settingsPlayIconImageView).backgroundTintList =
                        ContextCompat.getColorStateList(settingsActivity, R.color.colorPrimaryMain)
            } else {
                settingsActivity.findViewById<ImageView>(R.id.settingsPlayIconImageView).setImageResource(R.drawable.play)
                settingsActivity.findViewById<ImageView>(R.id.settingsPlayIconImageView).backgroundTintList = null
            }
            settingsActivity.findViewById<TextView>(R.id.playOnStartTextView).alpha = 1F
            settingsActivity.findViewById<ImageView>(R.id.settingsPlayIconImageView).alpha = 1F
            settingsActivity.findViewById<Switch>(R.id.playOnStartSwitch).alpha = 1F
            settingsActivity.findViewById<Switch>(R.id.playOnStartSwitch).isChecked = playOnStart
        }
        else {
            // no music has been selected
            settingsActivity.findViewById<TextView>(R.id.musicSubTextView).text = settingsActivity.resources.getString(R.string.settings_select_music)

            // With no track, the controls are dimmed to 0.3 alpha, and the switch is unchecked and
            // disabled.
            settingsActivity.findViewById<TextView>(R.id.playOnStartTextView).alpha = 0.3F
            settingsActivity.findViewById<ImageView>(R.id.settingsPlayIconImageView).setImageResource(R.drawable.play)
            settingsActivity.findViewById<ImageView>(R.id.settingsPlayIconImageView).backgroundTintList = null
            settingsActivity.findViewById<ImageView>(R.id.settingsPlayIconImageView).alpha = 0.3F
            settingsActivity.findViewById<Switch>(R.id.playOnStartSwitch).isChecked = false
            settingsActivity.findViewById<Switch>(R.id.playOnStartSwitch).isEnabled = false
            settingsActivity.findViewById<ConstraintLayout>(R.id.settingsOnStartContainer).isClickable = false
            settingsActivity.findViewById<Switch>(R.id.playOnStartSwitch).alpha = 0.3F
        }
    }

    private fun storeMusicDataUriAndTitle(uri: Uri) {
        try {
            val projections = arrayOf(MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST)
            // loadInBackground is called directly, so the query runs on the calling thread.
            val cursorLoader = CursorLoader(settingsActivity.applicationContext, uri, projections, null, null, null)
            val cursor = cursorLoader.loadInBackground()
            if (cursor != null) cursor.use {
                val idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID)
                val titleColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE)
                // The result of moveToFirst is not checked: an empty cursor makes getLong throw,
                // the catch below absorbs it, and both stored values stay as they were.
                cursor.moveToFirst()
                val id = cursor.getLong(idColumnIndex)
                // The stored URI is rebuilt from the row _ID against the external audio
                // collection, so it is a MediaStore audio URI whatever form the picker returned.
                val musicUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)

                //store this for playing on app start
                val storedTitle = cursor.getString(titleColumnIndex)
                // A null title leaves the previous title in place, while the URI is still updated.
                if (storedTitle != null) {
                    localDataSource.setSelectedMusicTitle(storedTitle)
                }

                //store this for playing on app start
                localDataSource.setSelectedMusicUri(musicUri)
            }
        }
        catch (e: Exception) {
            //do nothing; failed attempt to get exact info
        }
    }

    fun notifyPresenterOfStopPlayMusicClick() {
        // Acts as a toggle: if music is playing it stops, otherwise the stored track starts when
        // there is one, and the icon is refreshed in both cases.
        if(settingsActivity.isMusicPlaying()) {
            settingsActivity.stopMusic()
        }
        else {
            localDataSource.getSelectedMusicUri()?.let { settingsActivity.playMusic(it) }
        }
        updateMusicUi()
    }

    fun notifyPresenterOfPlayOnStartClick() {
        // if music has been selected, update the 'on start' flag
        if(settingsActivity.findViewById<Switch>(R.id.playOnStartSwitch).isEnabled) {
            val isChecked = settingsActivity.findViewById<Switch>(R.id.playOnStartSwitch).isChecked
            // Stores the switch's current checked state as the play-on-start flag.
            localDataSource.setIsPlayOnStartOn(isChecked)
            updateMusicUi()
        }
    }

    /**
     * Copies the tag date into the wedding info only when the tag is a Date, and saves both
     * contacts' names from the edit texts. The wedding info is returned unsaved, and the caller
     * saves it.
     */
    fun updateWeddingInfoModel() : WeddingInfo {
        val weddingInfo = this.dbDataSource.weddingInfo
        val weddingDateTextView = settingsActivity.findViewById<TextView>(R.id.settingsWeddingDateTextView)
        val realDate = weddingDateTextView.tag
        when (realDate) {
            is Date -> {
                weddingInfo.weddingDate = realDate
            }
        }
        val brideContact = this.dbDataSource.getWeddingContactItem(weddingInfo.bride)
        val groomContact = this.dbDataSource.getWeddingContactItem(weddingInfo.groom)

        brideContact.fullName = settingsActivity.findViewById<ExtendedEditText>(R.id.settingsNameEditText).text.toString()
        groomContact.fullName = settingsActivity.findViewById<ExtendedEditText>(R.id.settingsFianceEditText).text.toString()

        this.dbDataSource.saveModel(brideContact)
        this.dbDataSource.saveModel(groomContact)

        return weddingInfo
    }

    // if the date was set error-free, and if the date and the dbDataSource's date are different, update the Todo objects
    fun updateTodoDueDatesIfNeeded() {
        val oldDate = this.dbDataSource.weddingInfo.weddingDate
        val weddingDateTextView = this.settingsActivity.findViewById<TextView>(R.id.settingsWeddingDateTextView)
        val newDate = weddingDateTextView.tag

        when (newDate) {
            !is Date -> {
                return
            }
            else -> {
                // ensure that the dates are not the same; otherwise no work needs to be done
                if(SLUtils.areSameDay(oldDate, newDate)) {
                    return
                }
            }
        }
        this.updateWeddingInfoAndWeddingTodoWithNewWeddingDate(newDate)
    }

    fun  notifyPresenterOfBackButtonClick()  {
        // Runs before updateWeddingInfoModel copies the tag date in, so it compares against the
        // date that was stored before this call.
        updateTodoDueDatesIfNeeded()
        // save the db stuff
        val weddingInfo = updateWeddingInfoModel()
        this.dbDataSource.saveModel(weddingInfo)

        // Passes false, meaning the check runs as the user leaves. If the prompt appears,
        // finishing waits for its result; otherwise the screen closes now.
        val messageDisplayed = processRateMessageAndDisplayIfNeeded(false)
        if (messageDisplayed) {
            this.settingsActivity.exitActivityAfterReturningFromRateMessageActivity = true
        }
        else {
            this.settingsActivity.finish()
        }
    }

    fun notifyPresenterOfRateMessageActivityResults(resultCode: Int) {
        // Finishes only when the prompt came from the back press. The flag is cleared first, so a
        // prompt shown on entry never closes the screen.
        if (this.settingsActivity.exitActivityAfterReturningFromRateMessageActivity) {
            this.settingsActivity.exitActivityAfterReturningFromRateMessageActivity = false
            this.settingsActivity.finish()
        }
    }

    fun updateWeddingInfoAndWeddingTodoWithNewWeddingDate(weddingDate: Date) {
        val weddingInfo = this.dbDataSource.weddingInfo

        // The default checklist supplies a month offset for each entry and plan range. The range
        // key comes from populateWeddingInfoObjectAndGetPlanString, which also receives the new
        // date along with the wedding info.
        val jobject = SLUtils.generateInitialDataJObject(this.settingsActivity.resources, this.settingsActivity.packageName)
        val rangeType = SLUtils.populateWeddingInfoObjectAndGetPlanString(weddingInfo, weddingDate)

        val checklist = jobject.getJSONArray("DefaultChecklist")

        val weddingTodoList = this.dbDataSource.weddingTodoList

        for(jIdx in 0 until checklist.length()) {
            val defaultToDo = checklist.getJSONObject(jIdx)
            // Reads the offset for the current plan range from each entry's "Months" object.
            val months = defaultToDo.getJSONObject("Months").getString(rangeType)
            val defaultToDoId = defaultToDo.getString("index")
            for(weddingTodo in weddingTodoList) {
                if(weddingTodo.defaultToDoID == defaultToDoId) { //filter out custom toDo's, as they have null default toDo ids
                    if(weddingTodo.completedDate == null) { // filter out todo's that have been completed
                        // calculate new due date
                        weddingTodo.dueDate = SLUtils.calculateTodoDueDate(weddingInfo.weddingDate, months)
                    }
                }
            }
        }
        this.dbDataSource.saveModel(weddingInfo)
        this.dbDataSource.saveModel(weddingTodoList as List<BaseModel>)
    }

    fun  notifyPresenterOfNewWeddingDatePostiveButtonClick(weddingDate: Date) {
        // Only the display is updated here; nothing is written to the database until the back
        // handler runs.
        val dateString = SLUtils.monthYearFormatEEE.format(weddingDate)
        settingsActivity.updateWeddingDateUI(weddingDate, dateString)
    }

    fun  notifyPresenterOfEditTextBackPressed(extendedEditText: EditText) {
        // The view dismisses the field; the typed text is read back from it on save.
        this.settingsActivity.notifyViewToDismissEditText(extendedEditText)
    }

    fun notifyPresenterOfNameContainerClick() {
        val editText = settingsActivity.findViewById<ExtendedEditText>(R.id.settingsNameEditText)
        // Shows the keyboard for the name field, whose text updateWeddingInfoModel later saves to
        // the bride contact.
        settingsActivity.notifyViewToShowKeyboard(editText)
    }

    fun notifyPresenterOfFianceContainerClick() {
        // Shows the keyboard for the fiance field, whose text is saved to the groom contact.
        val editText = settingsActivity.findViewById<ExtendedEditText>(R.id.settingsFianceEditText)
        settingsActivity.notifyViewToShowKeyboard(editText)
    }
}
