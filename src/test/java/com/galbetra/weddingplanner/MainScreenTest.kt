/*
 * Tests the main screen under Robolectric and holds the helpers other tests share for getting
 * there. runFirstSetup fills in and submits the setup screen, which saves the names and wedding
 * date to the DBDataSource singleton. openMain then launches MainActivity on that data and taps
 * past the welcome view. Each test drives views, taps, pick results and intents, then checks the
 * screen's text and state, the rows in DBDataSource or LocalDataSource, and the activities
 * recorded by the Robolectric shadow. A test that picks a song must call pickableSong first so the
 * fake media store and the shadow player know the song's URI.
 */
package com.galbetra.weddingplanner

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.weddingplanner.activities.*
import com.galbetra.weddingplanner.adapters.MainInnerRecyclerAdapter
import com.galbetra.weddingplanner.adapters.MainOutterRecyclerAdapter
import com.galbetra.weddingplanner.adapters.MainPhotoRollRecyclerAdapter
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.fragments.MusicBottomSheetFragment
import com.galbetra.weddingplanner.model.WeddingPhoto
import com.galbetra.weddingplanner.model.WeddingTodo
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Runs the first-run setup with the two names and the wedding on the day [weddingIn] moves today to
 * (a year on unless told), as the setup screen saves it; the setup screen is then closed. Returns
 * the wedding date.
 */
internal fun AppTest.runFirstSetup(you: String = "Anna", fiance: String = "Ben", weddingIn: Calendar.() -> Unit = { add(Calendar.YEAR, 1) }): Date {
    // setup() drives the setup activity through create, start and resume, so its views and
    // presenter exist before the fields are filled in.
    val controller = Robolectric.buildActivity(InitialSetupActivity::class.java).setup()
    val setup = controller.get()
    // Calendar.getInstance() is today, and the lambda moves it forward; with the default, a day in
    // March becomes the same day in March of the next year.
    val day = Calendar.getInstance().apply(weddingIn)
    setup.findViewById<EditText>(R.id.yourNameEditText)!!.setText(you)
    setup.findViewById<EditText>(R.id.fianceNameEditText)!!.setText(fiance)
    // DatePicker takes a zero-based month, just as Calendar.MONTH returns it, so the month is
    // passed through without adding one.
    setup.findViewById<DatePicker>(R.id.datePicker)!!.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
    // The presenter is called directly instead of tapping a button, and the saving happens from
    // this call.
    setup.initialSetupPresenter.notifyPresenterOfSetUpCompleted()
    settle()
    // The setup screen is paused, stopped and destroyed in lifecycle order so it does not stay
    // alive next to the main screen the test opens next.
    controller.pause().stop().destroy()
    // The date is read back from the database rather than taken from `day`, so callers compare
    // against the value the app actually stored.
    return DBDataSource.getInstance(app).weddingInfo.weddingDate
}

/** Opens the main screen and, on the first run, taps past the welcome view. */
internal fun AppTest.openMain(intent: Intent? = null): MainActivity {
    val main = launch(MainActivity::class.java, intent)
    // The welcome start view is only shown on the first run, so the guard skips the tap on later
    // launches where the view is hidden.
    main.findViewById<View>(R.id.welcomeStartTextView)!!.let { if (it.isShown) it.performClick() }
    settle()
    return main
}

/** The month and year the main screen's header shows, e.g. "March 2026". */
internal fun monthYearOf(date: Date): String = SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(date)

/**
 * Joins the month and year views with one space so the result can be compared directly with the
 * "MMMM yyyy" text from monthYearOf.
 */
internal fun mainHeader(main: MainActivity): String =
    main.findViewById<TextView>(R.id.monthTextView)!!.text.toString() + " " + main.findViewById<TextView>(R.id.yearTextView)!!.text

/** Stands for the system's media store: one song, id 7, "Canon in D". */
class FakeAudioProvider : ContentProvider() {
    /**
     * Returning true reports that the provider loaded.
     */
    override fun onCreate() = true
    /**
     * Every query returns the same single row with id, title and artist columns, whatever the URI,
     * projection, selection or sort. Id 7 is the last path segment of the URI that pickableSong
     * hands out.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?) =
        MatrixCursor(arrayOf(MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST)).apply { addRow(arrayOf(7L, "Canon in D", "Pachelbel")) }
    /**
     * The provider is read-only: it gives no MIME type, insert returns null, and delete and update
     * report zero rows changed.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** Registers the song the picker hands back with the media store and with Robolectric's player. */
internal fun AppTest.pickableSong(): Uri {
    Robolectric.setupContentProvider(FakeAudioProvider::class.java, "media")
    val stored = Uri.parse("content://media/external/audio/media/7")
    // The shadow player only plays sources it has media info for. This entry gives the URI a 60
    // 000 ms duration and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, stored), ShadowMediaPlayer.MediaInfo(60_000, 0))
    return stored
}

/**
 * Every test runs the first setup before opening the main screen, so each one starts from a stored
 * couple, a wedding date and the default to-do plan.
 */
class MainScreenTest : AppTest() {
    /**
     * A getter rather than a stored field, so each use asks DBDataSource for the instance
     * belonging to `app`.
     */
    private val db get() = DBDataSource.getInstance(app)

    @Before
    fun displaySizeAsTheStartScreenSetsIt() {
        // The tests launch MainActivity directly instead of going through the start screen, so the
        // display size is copied into AppConstants here before each test.
        app.resources.displayMetrics.let { AppConstants.DISPLAY_WIDTH = it.widthPixels; AppConstants.DISPLAY_HEIGHT = it.heightPixels }
    }

    /**
     * Gets the month page's holder from the outer list, then the to-do holder at `row` in that
     * page's inner list. The casts throw if either position is not laid out or holds a different
     * kind of view, such as a page that is only text.
     */
    private fun todoHolder(main: MainActivity, page: Int, row: Int): MainInnerRecyclerAdapter.ViewHolderTodo {
        val pageHolder = main.findViewById<RecyclerView>(R.id.mainOutterRecyclerView)!!.findViewHolderForAdapterPosition(page)
                as MainOutterRecyclerAdapter.ViewHolderMainMonth
        return pageHolder.getRecyclerView().findViewHolderForAdapterPosition(row) as MainInnerRecyclerAdapter.ViewHolderTodo
    }

    @Test
    fun headerShowsNamesDaysToGoAndPercentDone() {
        // A wedding 30 days ahead with no to-do checked off gives the "30 days to go" and "0%"
        // asserted below.
        runFirstSetup(weddingIn = { add(Calendar.DAY_OF_MONTH, 30) })
        val main = openMain()
        advance(1_000)
        assertEquals("Anna & Ben", main.findViewById<TextView>(R.id.mainBrideGroomTextView)!!.text.toString())
        assertEquals("30 days to go", main.findViewById<TextView>(R.id.mainDaysToWeddingTextView)!!.text.toString())
        assertEquals("0%", main.findViewById<TextView>(R.id.percentCompleteTextView)!!.text.toString())
    }

    @Test
    fun monthPagesWithDotsScrollToReminderMonthAndHeaderTogglesSheet() {
        val wedding = runFirstSetup()
        val main = openMain()
        // Today's month to the wedding's month, a year later: 13 pages and 13 dots.
        assertEquals(13, main.mainOutterRecyclerAdapter.itemCount)
        assertEquals(13, main.findViewById<RecyclerView>(R.id.mainDotIndicatorRecyclerView)!!.adapter!!.itemCount)
        assertEquals(monthYearOf(Date()), mainHeader(main))
        // On opening, the page for today's month, at index 0, is the selected one.
        assertTrue(main.getMainMonthInterfaceList()[0].getIsCurrentlySelected())

        // Tapping the month expands the sheet, and tapping the right arrow collapses it again.
        main.findViewById<TextView>(R.id.monthTextView)!!.performClick()
        advance(1_000)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, main.bottomSheetBehavior.state)
        tap(main, main.findViewById<ImageView>(R.id.rightArrowImageView)!!)
        advance(1_000)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, main.bottomSheetBehavior.state)

        // A second main screen, launched with Main_SCROLL_DATE set to the wedding date, opens on
        // the last page, index 12 of 13. That page shows the ring image.
        val fromReminder = openMain(Intent(app, MainActivity::class.java).putExtra(AppConstants.Main_SCROLL_DATE, wedding))
        assertEquals(monthYearOf(wedding), mainHeader(fromReminder))
        assertTrue(fromReminder.getMainMonthInterfaceList()[12].getIsCurrentlySelected())
        assertEquals(View.VISIBLE, fromReminder.findViewById<ImageView>(R.id.ringImageView)!!.visibility)
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp") // the pages show below the collapsed sheet's header
    fun aFingerPullingAMonthPageDownMovesTheSheetUpToItsCapAndItSpringsBack() {
        runFirstSetup(weddingIn = { add(Calendar.YEAR, 2) }) // the first page says when the first to-do is
        val main = openMain()
        val sheet = main.findViewById<View>(R.id.mainBottomSheetConstraintLayout)!!
        val page = main.findViewById<View>(R.id.mainOutterRecyclerView)!!
        // The touch point is centred across the page and 10 px below its top, in window
        // coordinates, because the events go to the decor view.
        val at = IntArray(2).also { page.getLocationInWindow(it) }
        val x = at[0] + page.width / 2f
        val y = at[1] + 10f
        // One downTime is shared by every event, so DOWN, the MOVEs and UP form a single gesture.
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, dy: Float) {
            main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y + dy, 0))
            // Idling the main looper after each event lets posted work finish before the sheet's
            // translation is read.
            shadowOf(Looper.getMainLooper()).idle()
        }
        touch(MotionEvent.ACTION_DOWN, 0f)
        // The finger moves 20, 40 and 60 px, then twice the cap. With a 50 px cap the expected
        // translations would be 20, 40, 50 and 50.
        for (dy in listOf(20f, 40f, 60f, 2 * main.maxPullDownInCollapsedInPixels)) {
            touch(MotionEvent.ACTION_MOVE, dy)
            assertEquals(minOf(dy, main.maxPullDownInCollapsedInPixels), sheet.translationY, 0.5f)
        }
        // The finger lifts past the cap; two seconds later the sheet must be back at 0 and still
        // collapsed.
        touch(MotionEvent.ACTION_UP, 2 * main.maxPullDownInCollapsedInPixels)
        advance(2_000)
        assertEquals(0f, sheet.translationY, 0.5f)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, main.bottomSheetBehavior.state)
    }

    @Test
    fun monthsBeforeTheFirstTodoAndMonthsWithoutTodosSayThat() {
        runFirstSetup(weddingIn = { add(Calendar.YEAR, 2) })
        val main = openMain()
        // The earliest due date among the stored to-dos, which the first page is expected to name.
        val firstTodo = db.weddingTodoList.minOf { it.dueDate }
        // From today to the wedding two years on.
        assertEquals(25, main.mainOutterRecyclerAdapter.itemCount)
        // Before the first to-do, page 0 holds a plain TextView rather than a month of to-dos.
        val firstPage = main.findViewById<RecyclerView>(R.id.mainOutterRecyclerView)!!.findViewHolderForAdapterPosition(0)!!.itemView as TextView
        assertEquals("Your first to-do is in " + SimpleDateFormat("MMMM", Locale.getDefault()).format(firstTodo), firstPage.text.toString())
        // The plan has no to-do 5 or 6 months before the wedding.
        main.scrollMainOutterRecyclerToPostion(24 - 5)
        settle()
        // Index 24 is the wedding month, so index 19 is five months before it. The page was
        // scrolled to first because only laid-out positions have a holder.
        val emptyMonth = main.findViewById<RecyclerView>(R.id.mainOutterRecyclerView)!!.findViewHolderForAdapterPosition(24 - 5)!!.itemView as TextView
        assertEquals("No to-dos this month", emptyMonth.text.toString())
    }

    @Test
    fun checkingATodoOffSavesItAndUpdatesPercentAndPage() {
        runFirstSetup()
        val main = openMain()
        val holder = todoHolder(main, 0, 0)
        // The id is read before the click, because the row is rebound after the change.
        val todoId = holder.dataItem!!._id
        holder.todoCheckBox.performClick()
        advance(1_000)
        assertNotNull(db.getWeddingTodoWithId(todoId).completedDate)
        // 1 of the 12 default to-dos is done.
        assertEquals("8%", main.findViewById<TextView>(R.id.percentCompleteTextView)!!.text.toString())
        // A fresh holder is fetched, since the page rebinds after the update.
        assertTrue(todoHolder(main, 0, 0).todoCheckBox.isChecked)

        // A second click unchecks the to-do, which clears completedDate and brings the percentage
        // back to 0%.
        todoHolder(main, 0, 0).todoCheckBox.performClick()
        advance(1_000)
        assertNull(db.getWeddingTodoWithId(todoId).completedDate)
        assertEquals("0%", main.findViewById<TextView>(R.id.percentCompleteTextView)!!.text.toString())
    }

    @Test
    fun openingATodoEditsItAndTheAddButtonMakesANewOne() {
        runFirstSetup()
        val main = openMain()
        val holder = todoHolder(main, 0, 0)
        holder.itemView.findViewById<View>(R.id.recyclerTodoConstraint)!!.performClick()
        // nextStartedActivity removes the intent from the shadow's queue, so the later call sees
        // only the add button's intent.
        val edit = shadowOf(main).nextStartedActivity
        assertEquals(TodoDetailActivity::class.java.name, edit.component!!.className)
        assertEquals(AppConstants.EventType.editEvent.value, edit.getIntExtra("eventtype", -1))
        assertEquals(holder.dataItem!!._id, edit.getParcelableExtra<WeddingTodo>(TodoDetailActivity.TODO_DETAIL_ENTRY_DATA)!!._id)

        main.findViewById<View>(R.id.mainTodoAddButton)!!.performClick()
        val add = shadowOf(main).nextStartedActivity
        assertEquals(TodoDetailActivity::class.java.name, add.component!!.className)
        assertEquals(AppConstants.EventType.newEvent.value, add.getIntExtra("eventtype", -1))
    }

    @Test
    fun overdueBannerCountsOpenPastTodosAndJumpsToTheFirst() {
        runFirstSetup()
        val twoMonthsAgo = Calendar.getInstance().apply { add(Calendar.MONTH, -2) }.time
        // The overdue to-do is saved before the main screen opens, so it is loaded with the rest.
        db.saveModel(db.createNewWeddingTodoItem().apply { toDoName = "Book the venue"; dueDate = twoMonthsAgo })
        val main = openMain()
        // The banner appears, but the screen still opens on today's month.
        assertEquals(monthYearOf(Date()), mainHeader(main))
        // The new to-do and the default one due today.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.overdueTodoConstraintLayout)!!.visibility)
        assertEquals("2", main.findViewById<TextView>(R.id.numberOfOverdueTodoTextView)!!.text.toString())

        // Tapping the banner scrolls back to the month of the oldest overdue to-do, where the new
        // to-do is the first row.
        main.findViewById<View>(R.id.overdueTodoConstraintLayout)!!.performClick()
        advance(2_000)
        assertEquals(monthYearOf(twoMonthsAgo), mainHeader(main))
        assertEquals("Book the venue", todoHolder(main, 0, 0).todoName.text.toString())
    }

    @Test
    fun photoFromTheGalleryIsSavedShownAndOpensTheViewer() {
        runFirstSetup()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val file = File(app.cacheDir, "roll.png")
        // A 40×30 PNG in the cache directory stands in for the gallery image that gets picked.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val main = openMain()

        main.findViewById<View>(R.id.mainPhotoRollAddButton)!!.performClick()
        settle()
        // The dialog offers options in a list; position 1 is "Choose from Library".
        val options = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)!!
        assertEquals("Choose from Library", (options.findViewHolderForAdapterPosition(1)!!.itemView as TextView).text.toString())
        options.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        // Delivers RESULT_OK with the file's URI to the screen, as the gallery would.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Clearing the queue means the peek below sees only activities started by the taps that
        // follow.
        shadowOf(main).clearNextStartedActivities()
        settle()

        // single() fails unless exactly one photo row was saved.
        val photo = db.weddingPhotoList.single()
        // The photo's binaryData holds the id of its data row, and that row points back through
        // weddingPhoto, as the next assert checks.
        val photoData = db.getWeddingPhotoDataFromId(photo.binaryData)
        assertEquals(photo._id, photoData.weddingPhoto)
        assertNotNull(db.getFullSizeImageAttachment(photoData._id, com.galbetra.weddingplanner.model.WeddingPhotoData.IMAGE_ATTACHMENT))
        // Top blank, the photo, then the add tile.
        val shown = main.mainPhotoRollRecyclerAdapter.getWeddingPhotoInterfaceList()
        assertEquals(photo._id, (shown[1] as WeddingPhoto)._id)
        assertNotNull((shown[1] as WeddingPhoto).drawable)

        val roll = main.findViewById<RecyclerView>(R.id.mainPhotoRollRecyclerView)!!
        val tile = roll.findViewHolderForAdapterPosition(1) as MainPhotoRollRecyclerAdapter.ViewHolderPhoto
        // The photo spans the roll less its side margins.
        assertEquals(roll.width - 2 * main.resources.getDimensionPixelSize(R.dimen.main_photo_roll_image_view_margin_sides), tile.photoRollItemImageView.width)
        // The first tap only uncovers the roll, so nothing may start yet; the second tap opens the
        // viewer with the photo id as the "id" extra.
        tile.photoRollItemImageView.performClick() // uncovers the roll
        settle()
        assertNull(shadowOf(main).peekNextStartedActivity())
        tile.photoRollItemImageView.performClick()
        val viewer = shadowOf(main).nextStartedActivity
        assertEquals(ViewPhotoRollActivity::class.java.name, viewer.component!!.className)
        assertEquals(photo._id, viewer.getStringExtra("id"))
    }

    @Test
    fun musicSheetChoosesPlaysAndStopsASong() {
        runFirstSetup()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val song = pickableSong()
        // The app's shared player is the one the music sheet drives.
        val player = (app as StartApp).mediaPlayer
        val main = openMain()
        tap(main, main.findViewById<View>(R.id.mainPhotoRollMusicButton)!!) // it straddles the sheet's top edge
        settle()
        // The sheet is found by its tag in the activity's fragment manager.
        val sheet = main.supportFragmentManager.findFragmentByTag(MusicBottomSheetFragment.TAG) as MusicBottomSheetFragment
        sheet.contentView.findViewById<TextView>(R.id.chooseASongTextView)!!.performClick()
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/audio/media/7")))
        settle()

        // The chosen URI is stored in LocalDataSource, and the sheet shows the title the fake
        // provider returned.
        assertEquals(song, LocalDataSource.getInstance(app).getSelectedMusicUri())
        assertEquals("Canon in D", sheet.contentView.findViewById<TextView>(R.id.chooseASongTextView)!!.text.toString())
        // Choosing a song starts playback, and each tap on the play button toggles it.
        assertTrue(player.isPlaying)
        sheet.contentView.findViewById<View>(R.id.playButton)!!.performClick()
        assertFalse(player.isPlaying)
        sheet.contentView.findViewById<View>(R.id.playButton)!!.performClick()
        assertTrue(player.isPlaying)
    }

    @Test
    fun musicSheetShownAgainAfterTheScreenIsRecreatedStillChoosesASong() {
        runFirstSetup()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // A controller is built here instead of calling launch, so the test can recreate the
        // activity later.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        screen.get().findViewById<View>(R.id.welcomeStartTextView)!!.let { if (it.isShown) it.performClick() }
        settle()
        tap(screen.get(), screen.get().findViewById<View>(R.id.mainPhotoRollMusicButton)!!)

        // recreate destroys and rebuilds the activity, and the fragment manager restores the
        // sheet, so `main` must be fetched again.
        screen.recreate()
        settle()
        val main = screen.get()
        val sheet = main.supportFragmentManager.findFragmentByTag(MusicBottomSheetFragment.TAG) as MusicBottomSheetFragment
        // The restored sheet must still start the picker from the new activity.
        sheet.contentView.findViewById<TextView>(R.id.chooseASongTextView)!!.performClick()
        assertEquals(Intent.ACTION_PICK, shadowOf(main).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun drawerOpensEachScreen() {
        runFirstSetup()
        val main = openMain()
        tap(main, main.findViewById<View>(R.id.mainMenuButton)!!)
        // The drawer slides in as frames are drawn.
        val canvas = android.graphics.Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // Ten steps of 100 ms, each drawing the decor view onto a 1×1 canvas, move the drawer
        // animation forward frame by frame.
        repeat(10) { advance(100); main.window.decorView.draw(canvas) }
        assertTrue(main.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawerLayout)!!.isDrawerOpen(androidx.core.view.GravityCompat.START))
        val screens = mapOf(R.id.allToDosDrawerContainer to TodoActivity::class.java, R.id.categoriesDrawerContainer to CategoriesActivity::class.java,
            R.id.contactsDrawerContainer to ContactsActivity::class.java, R.id.budgetDrawerContainer to BudgetActivity::class.java,
            R.id.journalDrawerContainer to JournalActivity::class.java, R.id.dayOfDrawerContainer to DayOfActivity::class.java,
            R.id.settingsDrawerContainer to SettingsActivity::class.java)
        // Each item can be scrolled to and shows its label whole.
        for (id in screens.keys + listOf(R.id.syncBackupDrawerContainer, R.id.feedbackMenuItemTextView, R.id.privacyPolicyMenuItemTextView)) {
            val item = main.findViewById<View>(id)!!
            // With immediate set to true, the drawer's scrolling parent jumps straight to the
            // item.
            item.requestRectangleOnScreen(Rect(0, 0, item.width, item.height), true)
            // An item is either the label itself or a container whose first child is the label.
            val label = item as? TextView ?: (item as ViewGroup).getChildAt(0) as TextView
            val shown = Rect()
            // The label counts as whole when its visible rectangle is exactly its full height; a
            // clipped label has a shorter visible rectangle.
            assertTrue(label.getGlobalVisibleRect(shown) && label.height > 0 && shown.height() == label.height)
        }
        // mapOf keeps insertion order, so the screens are clicked in the order listed.
        for ((id, screen) in screens) {
            main.findViewById<View>(id)!!.performClick()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun syncAndBackupIsRoutedByTheLoginState() {
        runFirstSetup()
        val main = openMain()
        val sync = main.findViewById<View>(R.id.syncBackupDrawerContainer)!!
        // Removes the next started intent from the queue and returns its class name, so each check
        // sees only the latest click.
        fun opened(): String = shadowOf(main).nextStartedActivity.component!!.className

        // With nothing set up yet, the item opens account creation; once verified before, login. A
        // created user who is not yet verified gets the verify-email screen, and a verified one
        // gets backup.
        sync.performClick()
        assertEquals(SyncCreateActivity::class.java.name, opened())
        LocalDataSource.getInstance(app).setWasPreviouslyVerified(true)
        sync.performClick()
        assertEquals(SyncLoginActivity::class.java.name, opened())
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("anna@example.com", "secret1")
        sync.performClick()
        assertEquals(SyncVerifyEmailActivity::class.java.name, opened())
        FirebaseAuth.getInstance().markEmailVerified("anna@example.com")
        sync.performClick()
        assertEquals(SyncBackupActivity::class.java.name, opened())
    }

    @Test
    fun feedbackAppStoreShareAndPrivacyOpenTheirIntents() {
        runFirstSetup()
        val main = openMain()
        // Clicks the item and removes the intent it started from the queue.
        fun click(id: Int): Intent {
            main.findViewById<View>(id)!!.performClick()
            return shadowOf(main).nextStartedActivity
        }
        val feedback = click(R.id.feedbackMenuItemTextView)
        assertEquals(Intent.ACTION_SENDTO, feedback.action)
        assertEquals("mailto", feedback.data!!.scheme)
        // The app-store item opens the market details page for the app's own package.
        assertEquals(Uri.parse("market://details?id=com.galbetra.weddingplanner"), click(R.id.appStoreMenuItemTextView).data)
        val share = click(R.id.shareAppMenuItemTextView)
        // The share item wraps an ACTION_SEND intent in a chooser. Its text carries the Google
        // Play link for the package.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val sent = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains(AppConstants.GOOGLE_PLAY_URL + "com.galbetra.weddingplanner"))
        val privacy = click(R.id.privacyPolicyMenuItemTextView)
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals(Uri.parse(AppConstants.PRIVACY_URL), privacy.data)
    }

    @Test
    fun welcomeViewShowsOnTheFirstRunOnly() {
        runFirstSetup()
        // launch is used rather than openMain so the welcome view is not tapped past.
        val main = launch(MainActivity::class.java)
        val welcome = main.findViewById<View>(R.id.mainWelcomeViewConstraintLayout)!!
        assertEquals(View.VISIBLE, welcome.visibility)
        // While the welcome view shows, the bottom sheet is hidden; tapping start swaps the two.
        assertEquals(View.GONE, main.findViewById<View>(R.id.mainBottomSheetConstraintLayout)!!.visibility)
        main.findViewById<View>(R.id.welcomeStartTextView)!!.performClick()
        assertEquals(View.GONE, welcome.visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mainBottomSheetConstraintLayout)!!.visibility)

        // A fresh launch keeps the welcome view hidden, because it was dismissed on the first run.
        val again = launch(MainActivity::class.java)
        assertEquals(View.GONE, again.findViewById<View>(R.id.mainWelcomeViewConstraintLayout)!!.visibility)
    }
}
