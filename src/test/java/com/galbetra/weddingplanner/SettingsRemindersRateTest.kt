/*
 * Robolectric tests for the settings screen, the to-do reminder alarms and notifications, and the
 * rate prompt. Most tests seed a wedding with runFirstSetup, then drive real activities and check
 * results through the DBDataSource and LocalDataSource singletons and the shadowed AlarmManager
 * and NotificationManager. Alarm tests do not move the clock to the trigger time; fireNextAlarm
 * sends the scheduled PendingIntent directly. The rate tests depend on how many times Settings has
 * been launched.
 */
package com.galbetra.weddingplanner

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galbetra.weddingplanner.activities.MainActivity
import com.galbetra.weddingplanner.activities.PasscodeActivity
import com.galbetra.weddingplanner.activities.RateMessageActivity
import com.galbetra.weddingplanner.activities.SettingsActivity
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.utils.SLUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.work.Configuration
import androidx.work.WorkManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.Date
import java.util.concurrent.Executors

class SettingsRemindersRateTest : AppTest() {
    /**
     * Each of these is a getter rather than a stored value, so every access resolves the singleton
     * or service again against the current app.
     */
    private val db get() = DBDataSource.getInstance(app)
    private val local get() = LocalDataSource.getInstance(app)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Fires the alarm due first, as the system would when its time comes. */
    private fun fireNextAlarm() {
        // Robolectric's nextScheduledAlarm removes the earliest alarm from the shadow's list as it
        // returns it. The !! fails the test when no alarm is scheduled. settle lets whatever the
        // fired intent starts run to the end.
        alarms.nextScheduledAlarm!!.operation!!.send()
        settle()
    }

    @Test
    fun namesAreSavedOnBackAndShownInTheMainHeader() {
        runFirstSetup()
        val settings = launch(SettingsActivity::class.java)
        val yours = settings.findViewById<EditText>(R.id.settingsNameEditText)!!
        // These fields come filled with the names seeded by runFirstSetup.
        assertEquals("Anna", yours.text.toString())
        assertEquals("Ben", settings.findViewById<EditText>(R.id.settingsFianceEditText)!!.text.toString())
        yours.setText("Cara")
        // Saving happens on back press, not while typing, so the database is only checked after
        // this call.
        settings.onBackPressed()
        settle()
        assertTrue(settings.isFinishing)
        assertEquals("Cara", db.getWeddingContactItem(db.weddingInfo.bride).fullName)
        // The header joins the two names as "<yours> & <fiancé>".
        assertEquals("Cara & Ben", openMain().findViewById<TextView>(R.id.mainBrideGroomTextView)!!.text.toString())
    }

    @Test
    fun newWeddingDateMovesTheOpenDefaultTodosWithIt() {
        runFirstSetup()
        // The next lines set up three cases: a default open to-do, a default to-do already
        // completed, and a custom to-do that has no default schedule.
        val todos = db.weddingTodoList
        val budget = todos.first { it.toDoName == "Set the budget" }
        val done = todos.first { it.toDoName == "Plan the wedding day timeline" }.apply { completedDate = Date() }
        db.saveModel(done)
        val custom = db.createNewWeddingTodoItem().apply { toDoName = "Buy rings"; dueDate = Date() }
        db.saveModel(custom)

        val settings = launch(SettingsActivity::class.java)
        settings.findViewById<TextView>(R.id.settingsWeddingDateTextView)!!.performClick()
        // This date is 425 days ahead, so 12 months before it still falls in the future.
        val newDay = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 365 + 60) }
        // Clicking the date row opens a DatePickerDialog, and its OK button opens a confirmation
        // AlertDialog; accepting that dialog is what moves the to-dos.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(newDay.get(Calendar.YEAR), newDay.get(Calendar.MONTH), newDay.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(SLUtils.monthYearFormatEEE.format(newDay.time), settings.findViewById<TextView>(R.id.settingsWeddingDateTextView)!!.text.toString())
        settings.onBackPressed()
        settle()

        // The new date is only stored once back is pressed.
        assertTrue(SLUtils.areSameDay(newDay.time, db.weddingInfo.weddingDate))
        // "Set the budget" is due 12 months before the wedding.
        val expected = Calendar.getInstance().apply { time = newDay.time; add(Calendar.MONTH, -12) }.time
        assertTrue(SLUtils.areSameDay(expected, db.getWeddingTodoWithId(budget._id).dueDate))
        // The completed default and the custom to-do keep their due dates unchanged.
        assertEquals(done.dueDate, db.getWeddingTodoWithId(done._id).dueDate)
        assertEquals(custom.dueDate, db.getWeddingTodoWithId(custom._id).dueDate)
    }

    @Test
    fun notificationRowShowsTheChannelStateAndOpensItsSettings() {
        runFirstSetup()
        val settings = launch(SettingsActivity::class.java)
        val label = settings.findViewById<TextView>(R.id.notificationsEnableDisableTextView)!!
        // The reminder channel as the app creates it reads as enabled.
        assertEquals("Enabled", label.text.toString())
        settings.findViewById<View>(R.id.settingsNotificationContainer)!!.performClick()
        val opened = shadowOf(settings).nextStartedActivity
        // The row opens the system's per-channel settings screen, with the channel id passed as an
        // extra.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(AppConstants.NOTIFICATION_WEDDING_PLANNER_REMINDER_CHANNEL_ID, opened.getStringExtra(Settings.EXTRA_CHANNEL_ID))

        val manager = app.getSystemService(NotificationManager::class.java)!! // the user turns the reminders off
        // Registering the channel again with IMPORTANCE_NONE is the state that a new Settings
        // launch shows as "Disabled".
        manager.createNotificationChannel(NotificationChannel(AppConstants.NOTIFICATION_WEDDING_PLANNER_REMINDER_CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_NONE))
        val again = launch(SettingsActivity::class.java)
        assertEquals("Disabled", again.findViewById<TextView>(R.id.notificationsEnableDisableTextView)!!.text.toString())
    }

    @Test
    fun passcodeSwitchSetsOrTurnsOffThePasscodeAndTheRowChangesIt() {
        runFirstSetup()
        val settings = launch(SettingsActivity::class.java)
        // The change-passcode row stays hidden while no passcode is set.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.changePasscodeLayout)!!.visibility)
        val switch = settings.findViewById<Switch>(R.id.passcodeSwitch)!!
        switch.isPressed = true // a tap
        switch.performClick()
        val set = shadowOf(settings).nextStartedActivity
        assertEquals(PasscodeActivity::class.java.name, set.component!!.className)
        // The passcode mode travels as an enum ordinal. A default of -1 makes a missing extra fail
        // the comparison.
        assertEquals(AppConstants.PasscodeStates.SetPasscode.ordinal, set.getIntExtra("passcode_state", -1))

        // The passcode is written straight into prefs, so the next launch sees it as already on.
        local.setPasscodeSelection(true)
        local.setPasscodeString("1234")
        val locked = launch(SettingsActivity::class.java)
        shadowOf(locked).clearNextStartedActivities() // the lock screen over it
        assertTrue(locked.findViewById<Switch>(R.id.passcodeSwitch)!!.isChecked)
        assertEquals(View.VISIBLE, locked.findViewById<View>(R.id.changePasscodeLayout)!!.visibility)
        locked.findViewById<View>(R.id.passcodeLayout)!!.performClick()
        // With a passcode on, tapping the passcode row asks to turn it off, and the change row
        // starts by asking for the old passcode.
        assertEquals(AppConstants.PasscodeStates.TurnOffPasscode.ordinal, shadowOf(locked).nextStartedActivity.getIntExtra("passcode_state", -1))
        locked.findViewById<View>(R.id.changePasscodeLayout)!!.performClick()
        assertEquals(AppConstants.PasscodeStates.EnterOldPasscode.ordinal, shadowOf(locked).nextStartedActivity.getIntExtra("passcode_state", -1))
    }

    @Test
    fun musicPermissionGrantedOpensTheSongPicker() {
        runFirstSetup()
        val settings = launch(SettingsActivity::class.java)
        // Tapping the music row requests a permission before doing anything else; the !! below
        // fails if no request was made.
        settings.findViewById<View>(R.id.musicSubTextView)!!.performClick()
        val request = shadowOf(settings).lastRequestedPermission!!
        // This drains the queue of started-for-result intents until it finds an ACTION_PICK intent
        // or the queue runs out. Each call consumes the entries it skips.
        fun picker() = generateSequence { shadowOf(settings).nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_PICK }
        assertNull(picker())
        // Robolectric does not answer permission requests on its own. The test grants the
        // permission in the shadow and then delivers the callback by hand.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val picker = picker()!!
        assertEquals(SettingsActivity.MUSIC_PICKER_RESULT_CODE, picker.requestCode)
    }

    @Test
    fun chosenSongPlaysStopsAndFollowsTheAppToTheBackgroundAndBack() {
        runFirstSetup()
        // Granting audio access up front lets the container tap go straight to the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val song = pickableSong()
        // The player belongs to the StartApp application, so it outlives the activity and can be
        // checked across lifecycle changes.
        val player = (app as StartApp).mediaPlayer
        // A controller is used here instead of launch so the test can pause, stop, restart and
        // resume the same activity.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val settings = controller.get()
        settle()
        settings.findViewById<View>(R.id.settingsMusicContainer)!!.performClick()
        val picker = shadowOf(settings).nextStartedActivityForResult
        // A RESULT_OK carrying the song's Uri is delivered as the picker's result.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(song))
        settle()
        assertEquals("Canon in D", settings.findViewById<TextView>(R.id.musicSubTextView)!!.text.toString())
        assertTrue(player.isPlaying)
        // The play icon toggles playback, so a click here pauses the song.
        settings.findViewById<View>(R.id.settingsPlayIconImageView)!!.performClick()
        assertFalse(player.isPlaying)

        // The activity goes to the background and comes back.
        controller.pause().stop()
        controller.restart().resume()
        settle()
        assertTrue(player.isPlaying) // play on start is on by default
        // Stopping the activity pauses playback again.
        controller.pause().stop()
        assertFalse(player.isPlaying)
    }

    @Test
    fun incompleteTodosAlarmIsSetInTheBackgroundAndPostsANotification() {
        runFirstSetup() // "Set the budget" is due today
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        // While MainActivity is in the foreground, no alarm stays scheduled.
        assertNull(alarms.peekNextScheduledAlarm()) // cancelled in the foreground
        controller.pause().stop()
        val alarm = alarms.peekNextScheduledAlarm()!!
        // Worked example: midnight today, plus one day, plus 8 hours gives 08:00 tomorrow.
        val tomorrow8 = Calendar.getInstance().apply { time = SLUtils.midnight(Date()); add(Calendar.DAY_OF_MONTH, 1); add(Calendar.HOUR_OF_DAY, 8) }
        assertEquals(tomorrow8.timeInMillis, alarm.triggerAtTime)
        // A calculation date is stored while the alarm is pending, and it is cleared once the
        // alarm has fired.
        assertNotNull(local.incompleteNotificationCalculationDate)

        fireNextAlarm()
        val posted = notifications.allNotifications.single()
        assertTrue(shadowOf(posted).contentText.toString().contains("1 to-do left this month"))
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
        assertNull(local.incompleteNotificationCalculationDate)
    }

    @Test
    fun incompleteTodosAlarmPostsNothingWhenThisMonthIsDone() {
        runFirstSetup()
        // This completes the only to-do due this month. The alarm fired below is already scheduled
        // after setup; the !! inside fireNextAlarm would fail otherwise.
        db.saveModel(db.weddingTodoList.first { it.toDoName == "Set the budget" }.apply { completedDate = Date() })
        fireNextAlarm()
        assertTrue(notifications.allNotifications.isEmpty())
        // The stored date is cleared even when nothing is posted.
        assertNull(local.incompleteNotificationCalculationDate)
    }

    @Test
    fun todoReminderNotificationOpensTheMainScreenAtItsMonth() {
        runFirstSetup()
        val todo = db.weddingTodoList.first { it.toDoName == "Plan the wedding day timeline" }
        // The reminder carries the to-do's id under the reminder key, which is how the
        // notification finds the to-do's name and due date.
        SLUtils.setReminderNotification(app, todo._id.hashCode(), 60_000, AppConstants.NOTIFICATION_FAMILY_AND_REMINDER_TODO_ID_KEY, todo._id)
        fireNextAlarm()
        val posted = notifications.allNotifications.single()
        assertEquals("Reminder: Plan the wedding day timeline", shadowOf(posted).contentText.toString())
        val opens = shadowOf(posted.contentIntent).savedIntent
        // The open intent carries the to-do's due date under Main_SCROLL_DATE. The main screen
        // then shows that month in its header.
        assertEquals(todo.dueDate, opens.getSerializableExtra(AppConstants.Main_SCROLL_DATE))
        assertEquals(monthYearOf(todo.dueDate), mainHeader(openMain(opens)))
    }

    @Test
    fun afterARebootTheIncompleteTodosAlarmIsSetAgain() {
        // On a device work-runtime's merged-in InitializationProvider starts WorkManager with the
        // process; here the test does, on threads it can wait for.
        Class.forName("androidx.work.impl.WorkManagerImpl").let { impl ->
            listOf("sDelegatedInstance", "sDefaultInstance").forEach { impl.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        }
        // Two single-thread executors run work and tasks, so the test can wait for each of them to
        // go idle.
        val threads = listOf(Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor())
        WorkManager.initialize(app, Configuration.Builder().setExecutor(threads[0]).setTaskExecutor(threads[1]).build())
        val calculated = Date()
        // This is the state left by an alarm that was pending before the reboot.
        local.incompleteNotificationCalculationDate = calculated
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Ten rounds: advance the main looper by 100 ms, then submit an empty task to each
        // executor and wait for it. On a single-thread executor, get() returns only after every
        // earlier queued task has finished.
        repeat(10) { advance(100); threads.forEach { it.submit { }.get() } }
        threads.forEach { it.shutdown() }
        // The alarm is scheduled again for 08:00 on the day after the stored date, not after
        // today.
        val tomorrow8 = Calendar.getInstance().apply { time = SLUtils.midnight(calculated); add(Calendar.DAY_OF_MONTH, 1); add(Calendar.HOUR_OF_DAY, 8) }
        assertEquals(tomorrow8.timeInMillis, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    /** Opens Settings [times] times; returns the last one. (Robolectric's "next" started activity is the latest.) */
    private fun visitSettings(times: Int): SettingsActivity {
        // Each launch counts as one visit to Settings. In these tests the third visit is the one
        // that starts the rate prompt.
        repeat(times - 1) { launch(SettingsActivity::class.java) }
        return launch(SettingsActivity::class.java)
    }

    @Test
    fun ratePromptSureRecordsTheRatingAndOpensTheStore() {
        runFirstSetup()
        val settings = visitSettings(3)
        // The prompt is started for a result, so it is read from the for-result queue.
        val prompt = shadowOf(settings).nextStartedActivityForResult
        assertEquals(RateMessageActivity::class.java.name, prompt.intent.component!!.className)
        val rate = launch(RateMessageActivity::class.java, prompt.intent)
        // hasShownRate is set as soon as the prompt opens, before any button is pressed.
        assertTrue(local.hasShownRate)
        rate.findViewById<View>(R.id.sureButton)!!.performClick()
        // Advancing one second lets the delayed work after the button click run.
        advance(1_000)
        assertTrue(local.hasRated)
        // Sure opens the store page for the app's package.
        assertEquals(Uri.parse("market://details?id=com.galbetra.weddingplanner"), shadowOf(rate).nextStartedActivity.data)
        assertTrue(rate.isFinishing)
    }

    @Test
    fun ratePromptCancelClosesAndItIsNotShownAgain() {
        runFirstSetup()
        val settings = visitSettings(3)
        // Here the prompt's intent is taken from the plain started-activity queue.
        val rate = launch(RateMessageActivity::class.java, shadowOf(settings).nextStartedActivity)
        shadowOf(app).clearNextStartedActivities()
        rate.findViewById<View>(R.id.cancelButton)!!.performClick()
        advance(1_000)
        assertTrue(rate.isFinishing)
        assertNull(shadowOf(rate).nextStartedActivity)
        assertFalse(local.hasRated)
        // One more visit to Settings starts nothing, so the prompt is not shown again after
        // Cancel.
        assertNull(shadowOf(visitSettings(1)).nextStartedActivity)
    }

    @Test
    fun ratePromptIsNotShownOnceRated() {
        runFirstSetup()
        // With hasRated already set, three visits start no prompt.
        local.hasRated = true
        shadowOf(app).clearNextStartedActivities()
        assertNull(shadowOf(visitSettings(3)).nextStartedActivity)
    }
}
