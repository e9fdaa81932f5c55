/*
 * Drives the launch screen, the first-run setup, the passcode screen and the app-wide lock through
 * Robolectric controllers and shadows. seedWedding skips the animated setup steps by calling the
 * setup presenter directly. The type helper presses the keypad's buttons by their text, and the
 * passcode tests follow the screen's state machine through its title and error label after each
 * pin. started reads the next activity each screen launched, and results are checked in the
 * LocalDataSource prefs and DBDataSource singletons. The last test compares the manifest's
 * activities with a hand-built list of intents and opens each one.
 */
package com.galbetra.weddingplanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.weddingplanner.activities.*
import com.galbetra.weddingplanner.auth.AuthSource
import com.galbetra.weddingplanner.auth.InterfaceNetworkCallback
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/**
 * Start (splash and routing), the first-run setup, the passcode screen and the lock that
 * StartApp's lifecycle callbacks put over the app; plus one pass that opens every screen.
 */
class StartSetupPasscodeTest : AppTest() {
    /**
     * Getters resolve the singletons again on each access.
     */
    private val prefs get() = LocalDataSource.getInstance(app)
    private val db get() = DBDataSource.getInstance(app)

    /** Runs the first-run setup through its presenter (Ben as groom, Anna as bride), then closes it. */
    private fun seedWedding() {
        // A controller is used so the setup screen can be destroyed afterwards and not linger
        // under later launches.
        val controller = Robolectric.buildActivity(InitialSetupActivity::class.java).setup()
        val setup = controller.get()
        setup.findViewById<EditText>(R.id.yourNameEditText)!!.setText("Ben")
        // The radio buttons set the roles: the user is the groom and the fiancé the bride.
        setup.findViewById<RadioButton>(R.id.groomYourNameRadioButton)!!.isChecked = true
        setup.findViewById<EditText>(R.id.fianceNameEditText)!!.setText("Anna")
        setup.findViewById<RadioButton>(R.id.brideFianceNameRadioButton)!!.isChecked = true
        // Calling the presenter directly completes setup without stepping through the screen's
        // timed animations.
        setup.initialSetupPresenter.notifyPresenterOfSetUpCompleted()
        controller.pause().stop().destroy()
        settle()
    }

    private fun setPasscode(pin: String) {
        prefs.setPasscodeSelection(true)
        prefs.setPasscodeString(pin)
    }

    /** Types the pin on the keypad's digit buttons. */
    private fun type(passcode: Activity, pin: String) {
        // Walks the keypad view tree depth-first and collects every Button. Each digit is then
        // matched to the first button whose text equals it; first throws if no button has that
        // digit.
        val keys = mutableListOf<Button>()
        fun collect(v: View) {
            if (v is Button) keys.add(v) else if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(passcode.findViewById(R.id.pinLockView)!!)
        pin.forEach { digit -> keys.first { it.text == digit.toString() }.performClick() }
        // settle lets the passcode screen react to the completed pin before the test reads its
        // title or error.
        settle()
    }

    private fun title(passcode: Activity) = passcode.findViewById<TextView>(R.id.titleTextView)!!.text.toString()
    private fun errorShown(passcode: Activity) = passcode.findViewById<View>(R.id.passcodeDoesNotMatchTextView)!!.visibility == View.VISIBLE
    /**
     * Returns null when nothing was started. Reading it consumes the entry, so a second call sees
     * the next one.
     */
    private fun started(from: Activity) = shadowOf(from).nextStartedActivity?.component?.className

    @Test
    fun launchShowsSplashThenRoutesToSetupOrMain() {
        // Zeroing the width first means the check below proves StartActivity writes the display
        // width itself.
        AppConstants.DISPLAY_WIDTH = 0
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val start = Robolectric.buildActivity(StartActivity::class.java, launcher).setup().get()
        assertEquals(StartActivity::class.java.name, launcher.component!!.className)
        assertEquals(start.resources.displayMetrics.widthPixels, AppConstants.DISPLAY_WIDTH)
        val splash = start.findViewById<View>(R.id.weddingPlannerLayout)!!
        // The splash starts hidden. Main-looper tasks run one at a time until it shows, so its
        // fade animation is still attached when read.
        assertFalse(splash.isShown)
        val looper = shadowOf(Looper.getMainLooper())
        while (!splash.isShown) looper.runOneTask()
        val fade = splash.animation as AlphaAnimation
        assertEquals(AnimationUtils.loadAnimation(app, R.anim.fade_in_short).duration, fade.duration)
        // Three seconds covers the splash delay before routing.
        advance(3_000)
        // Without the setup flag, the launch screen goes to first-run setup and finishes.
        assertEquals(InitialSetupActivity::class.java.name, started(start))
        assertTrue(start.isFinishing)

        // With the flag set, the same launch goes to MainActivity.
        prefs.setHasPassedInitialSetupWedding(true)
        val again = launch(StartActivity::class.java)
        advance(3_000)
        assertEquals(MainActivity::class.java.name, started(again))
    }

    @Test
    fun passcodeUnlocksAtStartAndLocksAgainOnReturnFromBackground() {
        seedWedding()
        setPasscode("1234")
        // A controller keeps the launch screen alive so the lock's result can be delivered back to
        // it.
        val startController = Robolectric.buildActivity(StartActivity::class.java).setup()
        val start = startController.get()
        advance(3_000)
        // With a passcode set, the launch screen asks for the lock screen for a result instead of
        // routing straight on.
        val lockIntent = shadowOf(start).nextStartedActivityForResult.intent
        val lockController = Robolectric.buildActivity(PasscodeActivity::class.java, lockIntent).setup()
        val lock = lockController.get()
        assertEquals("Enter passcode", title(lock))
        // A wrong pin shows the error and leaves the lock screen open.
        type(lock, "9999")
        assertTrue(errorShown(lock))
        assertFalse(lock.isFinishing)
        type(lock, "1234")
        assertEquals(Activity.RESULT_OK, shadowOf(lock).resultCode)
        assertTrue(lock.isFinishing)
        // The order copies a real return from the lock screen: pause the start screen, destroy the
        // lock, deliver RESULT_OK, clear earlier starts so started only sees what follows, then
        // resume.
        startController.pause()
        lockController.pause().stop().destroy()
        shadowOf(start).receiveResult(lockIntent, Activity.RESULT_OK, null)
        shadowOf(app).clearNextStartedActivities()
        startController.resume()
        settle()
        assertEquals(MainActivity::class.java.name, started(start))

        // StartApp's LifecycleHandler: the app's first visible screen after the background is locked.
        startController.pause().stop().destroy()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        assertEquals(PasscodeActivity::class.java.name, started(main.get()))
        // Sending Main to the background and back puts the lock screen over it again.
        main.pause().stop()
        main.restart().start().resume()
        settle()
        assertEquals(PasscodeActivity::class.java.name, started(main.get()))
    }

    @Test
    fun setupSeedsTheWeddingAndOpensMain() {
        val setup = launch(InitialSetupActivity::class.java)
        val picker = setup.findViewById<DatePicker>(R.id.datePicker)!!
        // The setup date picker starts one year from today.
        val inAYear = Calendar.getInstance().apply { add(Calendar.YEAR, 1) }
        assertEquals(listOf(inAYear.get(Calendar.YEAR), inAYear.get(Calendar.MONTH), inAYear.get(Calendar.DAY_OF_MONTH)),
            listOf(picker.year, picker.month, picker.dayOfMonth))
        setup.findViewById<View>(R.id.setupWeddingButton)!!.performClick()
        // The timed advances let each setup step's animation and delayed move to the next step
        // finish.
        advance(3_000)
        setup.findViewById<RadioButton>(R.id.groomYourNameRadioButton)!!.performClick()
        // IME_ACTION_DONE submits the name, the same as the keyboard's done key.
        setup.findViewById<EditText>(R.id.yourNameEditText)!!.apply { setText("Ben"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        advance(1_000)
        assertEquals("Ben", setup.findViewById<TextView>(R.id.helloNameTextView)!!.text.toString())
        advance(3_000)
        // Once the user has chosen groom, the fiancé step comes with bride already selected.
        assertTrue(setup.findViewById<RadioButton>(R.id.brideFianceNameRadioButton)!!.isChecked)
        setup.findViewById<EditText>(R.id.fianceNameEditText)!!.apply { setText("Anna"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        advance(3_000)
        assertTrue(setup.findViewById<View>(R.id.dateLayout)!!.isShown)
        setup.findViewById<View>(R.id.dateConfirmedButton)!!.performClick()
        advance(1_000)

        // The raw initial_data JSON is the source of every expected default below, so these checks
        // follow changes to that file.
        val json = JSONObject(app.resources.openRawResource(R.raw.initial_data).bufferedReader().readText())
        // Returns the sorted strings of an array, or one named field of each object in the array.
        fun names(key: String, field: String? = null) = json.getJSONArray(key).let { a ->
            (0 until a.length()).map { if (field == null) a.getString(it) else a.getJSONObject(it).getString(field) }.sorted()
        }
        val info = db.weddingInfo
        val wedding = Calendar.getInstance().apply { time = info.weddingDate }
        assertEquals(listOf(picker.year, picker.month, picker.dayOfMonth),
            listOf(wedding.get(Calendar.YEAR), wedding.get(Calendar.MONTH), wedding.get(Calendar.DAY_OF_MONTH)))
        val categories = db.weddingCategoryIdHashMap
        assertEquals(names("Categories"), categories.values.map { it.categoryName }.sorted())
        val checklist = json.getJSONArray("DefaultChecklist").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val todos = db.weddingTodoList
        assertEquals(checklist.size, todos.size)
        for (todo in todos) {
            val default = checklist.first { it.getString("index") == todo.defaultToDoID }
            // Each due date is the wedding date minus the integer stored under the "12" key of
            // that entry's "Months" object.
            val due = Calendar.getInstance().apply { time = info.weddingDate; add(Calendar.MONTH, -default.getJSONObject("Months").getInt("12")) }
            // The to-do name serves as the failure message.
            assertEquals(todo.toDoName, due.time, todo.dueDate)
            assertEquals(default.getString("Category"), categories[todo.weddingCategory]!!.categoryName)
        }
        val vendors = db.contactRolesVendors
        assertEquals(names("DefaultVendors", "Vendor"), vendors.map { it.roleName }.sorted())
        val contacts = db.weddingContactList
        // Every default vendor role has at least one contact.
        assertTrue(vendors.all { role -> contacts.any { it.contactRole == role._id } })
        assertEquals((names("OtherRoles") + listOf("Bride", "Groom")).sorted(), db.contactRolesOthers.map { it.roleName }.sorted())
        assertEquals(names("DefaultBudgetItems", "Category"), db.weddingBudgetList.map { it.itemName }.sorted())
        // info.bride points at the user's contact, which here has the Groom role, and info.groom
        // at the fiancé's contact, which has the Bride role.
        val you = db.getWeddingContactItem(info.bride)
        val fiance = db.getWeddingContactItem(info.groom)
        assertEquals(listOf("Ben", "Groom"), listOf(you.fullName, db.getContactRoleFromId(you.contactRole).roleName))
        assertEquals(listOf("Anna", "Bride"), listOf(fiance.fullName, db.getContactRoleFromId(fiance.contactRole).roleName))
        assertTrue(prefs.getHasPassedInitialSetupWedding())
        assertEquals(MainActivity::class.java.name, started(setup))
        assertTrue(setup.isFinishing)
    }

    @Test
    fun emptyNameShowsTheErrorDialogAndStays() {
        val setup = launch(InitialSetupActivity::class.java)
        setup.findViewById<View>(R.id.setupWeddingButton)!!.performClick()
        advance(3_000)
        // Submitting with the name field left empty.
        setup.findViewById<EditText>(R.id.yourNameEditText)!!.onEditorAction(EditorInfo.IME_ACTION_DONE)
        advance(3_000)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The dialog's text is collected from its window's view tree.
        assertTrue(texts(dialog.window!!.decorView).contains("Please enter a name"))
        // The screen stays on the name step and never reaches the hello step.
        assertTrue(setup.findViewById<View>(R.id.yourNameLayout)!!.isShown)
        assertFalse(setup.findViewById<View>(R.id.helloLayout)!!.isShown)
    }

    @Test
    fun loginToExistingAccountRoutesByLoginState() {
        val setup = launch(InitialSetupActivity::class.java)
        setup.findViewById<View>(R.id.loginExistingButton)!!.performClick()
        val login = shadowOf(setup).nextStartedActivityForResult
        assertEquals(SyncLoginActivity::class.java.name, login.intent.component!!.className)
        // A RESULT_OK from the login screen sends setup to MainActivity.
        shadowOf(setup).receiveResult(login.intent, Activity.RESULT_OK, null)
        assertEquals(MainActivity::class.java.name, started(setup))

        // After an account is created with an unverified email, the login button opens the
        // verify-email screen instead of the login screen.
        AuthSource.getInstance().createAccount("anna@example.com", "secret12", object : InterfaceNetworkCallback {
            override fun onSuccess() {}
            override fun onFailed() {}
        })
        settle()
        val unverified = launch(InitialSetupActivity::class.java)
        unverified.findViewById<View>(R.id.loginExistingButton)!!.performClick()
        assertEquals(SyncVerifyEmailActivity::class.java.name, started(unverified))

        // Once the email is verified, the login button goes straight to Main and also marks setup
        // as passed.
        FirebaseAuth.getInstance().markEmailVerified("anna@example.com")
        val verified = launch(InitialSetupActivity::class.java)
        verified.findViewById<View>(R.id.loginExistingButton)!!.performClick()
        assertEquals(MainActivity::class.java.name, started(verified))
        assertTrue(verified.isFinishing)
        assertTrue(prefs.getHasPassedInitialSetupWedding())
    }

    @Test
    fun setPasscodeFromSettingsAsksTwiceAndShowsMismatch() {
        seedWedding()
        val settings = launch(SettingsActivity::class.java)
        // Before the passcode steps, the test visits the system settings, the music picker and the
        // photo roll's library picker, and cancels the library picker with nothing chosen.
        settings.findViewById<View>(R.id.settingsNotificationContainer)!!.performClick() // to the system settings and back
        settings.openMusicPicker()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val main = openMain()
        main.findViewById<View>(R.id.mainPhotoRollAddButton)!!.performClick()
        settle()
        // The item at position 1 of the photo dialog's list starts the library picker.
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)!!.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val picker = shadowOf(main).nextStartedActivityForResult // the library picker, left with nothing chosen
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        settle()
        // Clearing the queued starts makes sure the next started activity is the passcode screen.
        shadowOf(settings).clearNextStartedActivities()
        settings.findViewById<View>(R.id.passcodeLayout)!!.performClick()
        val passcode = follow(settings)
        assertFalse(passcode.isFinishing)
        assertEquals("Set a passcode", title(passcode))
        // The first pin is asked for twice. A mismatch goes back to the first step with the error
        // shown and stores nothing.
        type(passcode, "1234")
        assertEquals("Re-enter the passcode", title(passcode))
        type(passcode, "4321")
        assertEquals("Set a passcode", title(passcode))
        assertTrue(errorShown(passcode))
        assertFalse(prefs.getPasscodeSelection())
        // Two matching entries store the pin, turn the passcode on and finish with RESULT_OK.
        type(passcode, "1234")
        type(passcode, "1234")
        assertEquals(Activity.RESULT_OK, shadowOf(passcode).resultCode)
        assertTrue(passcode.isFinishing)
        assertEquals(listOf(true, "1234"), listOf(prefs.getPasscodeSelection(), prefs.getPasscodeString()))
    }

    @Test
    fun turnOffPasscodeNeedsTheCurrentPin() {
        seedWedding()
        setPasscode("1234")
        val settings = launch(SettingsActivity::class.java)
        settings.findViewById<View>(R.id.passcodeLayout)!!.performClick()
        val passcode = follow(settings)
        // A wrong current pin shows the error and leaves the passcode on.
        type(passcode, "1111")
        assertTrue(errorShown(passcode))
        assertTrue(prefs.getPasscodeSelection())
        type(passcode, "1234")
        assertTrue(passcode.isFinishing)
        // Turning the passcode off stores an empty string as the pin.
        assertEquals(listOf(false, ""), listOf(prefs.getPasscodeSelection(), prefs.getPasscodeString()))
    }

    @Test
    fun changePasscodeStepsThroughOldNewAndReEnter() {
        seedWedding()
        setPasscode("1234")
        val settings = launch(SettingsActivity::class.java)
        settings.findViewById<View>(R.id.changePasscodeLayout)!!.performClick()
        val passcode = follow(settings)
        assertEquals("Enter your old passcode", title(passcode))
        // A wrong old pin shows the error and stays on the same step.
        type(passcode, "0000")
        assertTrue(errorShown(passcode))
        assertEquals("Enter your old passcode", title(passcode))
        type(passcode, "1234")
        assertEquals("Enter your new passcode", title(passcode))
        type(passcode, "5678")
        assertEquals("Re-enter your new passcode", title(passcode))
        // A mismatched re-entry goes back to the new-pin step and keeps the old pin stored.
        type(passcode, "5679")
        assertEquals("Enter your new passcode", title(passcode))
        assertEquals("1234", prefs.getPasscodeString())
        type(passcode, "5678")
        type(passcode, "5678")
        assertEquals(Activity.RESULT_OK, shadowOf(passcode).resultCode)
        assertEquals("5678", prefs.getPasscodeString())
    }

    @Test
    fun cancelOnTheLockScreenAsksAndClosesTheApp() {
        setPasscode("1234")
        val lock = launch(PasscodeActivity::class.java)
        // Back is ignored on the lock screen; only its cancel button can leave it.
        lock.onBackPressed()
        assertFalse(lock.isFinishing)
        lock.findViewById<View>(R.id.cancelButton)!!.performClick()
        // This is the platform AlertDialog, not the appcompat one used elsewhere in these tests.
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(texts(dialog.window!!.decorView).contains("Close the app without entering the passcode?"))
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(lock.isFinishing)
        // Confirming closes the lock screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).resultCode)

        // Elsewhere (setting a passcode) cancel just closes the screen.
        val set = launch(PasscodeActivity::class.java,
            Intent(app, PasscodeActivity::class.java).putExtra("passcode_state", AppConstants.PasscodeStates.SetPasscode.ordinal))
        set.findViewById<View>(R.id.cancelButton)!!.performClick()
        // In SetPasscode mode, cancel closes the screen directly.
        assertTrue(set.isFinishing)
    }

    @Test
    fun everyActivityOfTheManifestOpensWithItsLayout() {
        seedWedding()
        val todo = db.weddingTodoList.first()
        val category = db.weddingCategoryList.first()
        // Picks the putExtra overload by runtime type and casts arrays to String arrays. Values of
        // any other type are skipped without error.
        fun intent(c: Class<out Activity>, vararg extras: Pair<String, Any>) = Intent(app, c).apply {
            for ((key, value) in extras) when (value) {
                is Parcelable -> putExtra(key, value)
                is Int -> putExtra(key, value)
                is String -> putExtra(key, value)
                is Array<*> -> putExtra(key, value.map { it as String }.toTypedArray())
            }
        }
        // Each screen that needs input gets the extras it reads on open, built from the seeded
        // data.
        val screens = listOf(
            intent(StartActivity::class.java), intent(MainActivity::class.java), intent(InitialSetupActivity::class.java),
            intent(PasscodeActivity::class.java), intent(BudgetActivity::class.java),
            intent(BudgetDetailActivity::class.java, BudgetDetailActivity.BUDGET_DETAIL_ENTRY_DATA to db.weddingBudgetList.first()),
            intent(BudgetTotalDetailActivity::class.java, BudgetTotalDetailActivity.BUDGET_TOTAL_DETAIL_ENTRY_DATA to 20000),
            intent(CategoriesActivity::class.java), intent(ContactsActivity::class.java),
            intent(ContactsDetailActivity::class.java, "base model item" to db.weddingContactList.first()),
            intent(ContactsPickerActivity::class.java, "CATEGORY_ID" to category._id, "CONTACT_LIST" to arrayOf<String>()),
            intent(DayOfActivity::class.java),
            intent(DayOfDetailActivity::class.java, "WEDDING_DAY_ENTRY_DATA" to db.createNewWeddingDayOfEntryItem()),
            intent(JournalActivity::class.java),
            intent(JournalDetailActivity::class.java, JournalDetailActivity.JOURNAL_DIALOG_ENTRY_DATA to db.createNewWeddingJournalItem()),
            intent(NoteDetailActivity::class.java, "NOTE_MODEL" to db.createNewWeddingNoteItem(), "CATEGORY_MODEL" to category),
            intent(RateMessageActivity::class.java), intent(SettingsActivity::class.java), intent(SyncBackupActivity::class.java),
            intent(SyncCreateActivity::class.java), intent(SyncForgotPasswordActivity::class.java), intent(SyncLoginActivity::class.java),
            intent(SyncVerifyEmailActivity::class.java), intent(TodoActivity::class.java),
            intent(TodoDetailActivity::class.java, TodoDetailActivity.TODO_DETAIL_ENTRY_DATA to todo, "eventtype" to AppConstants.EventType.editEvent.value),
            intent(ViewJournalPhotoActivity::class.java), intent(ViewPhotoRollActivity::class.java))
        // Comparing against the manifest's declared activities makes any activity missing from
        // this list fail the test.
        val declared = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_ACTIVITIES)
            .activities!!.map { it.name }.sorted()
        assertEquals(declared, screens.map { it.component!!.className }.sorted())
        for (screen in screens) {
            @Suppress("UNCHECKED_CAST")
            val activity = launch(Class.forName(screen.component!!.className) as Class<Activity>, screen)
            // A child under android.R.id.content means the screen inflated its layout; the class
            // name serves as the failure message.
            assertTrue(screen.component!!.className, activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount > 0)
        }
    }
}
