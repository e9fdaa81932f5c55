/*
 * Robolectric tests of the categories list, the category detail tabs for to-dos, notes and
 * contacts, the all to-dos screen with search, and the to-do and note detail screens. Each test
 * saves categories, to-dos, notes or contacts through DBDataSource, opens a screen by launching it
 * or by tapping a list row, and acts through rows, bottom sheets and picker dialogs found by text
 * or id. Where one screen opens another, the started intent is read off the shadow, the target is
 * launched with that intent when it must run, and its result is handed back with receiveResult so
 * the caller reloads. Checks read both the views and the stored data, and reminder alarms read
 * from the shadow AlarmManager.
 */
package com.galbetra.weddingplanner

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galbetra.weddingplanner.activities.CategoriesActivity
import com.galbetra.weddingplanner.activities.ContactsDetailActivity
import com.galbetra.weddingplanner.activities.ContactsPickerActivity
import com.galbetra.weddingplanner.activities.NoteDetailActivity
import com.galbetra.weddingplanner.activities.TodoActivity
import com.galbetra.weddingplanner.activities.TodoDetailActivity
import com.galbetra.weddingplanner.adapters.CategoriesRecyclerAdapter
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.model.WeddingCategory
import com.galbetra.weddingplanner.model.WeddingContact
import com.galbetra.weddingplanner.model.WeddingNote
import com.galbetra.weddingplanner.model.WeddingTodo
import com.galbetra.weddingplanner.model2.CategoriesRecyclerModel
import com.galbetra.weddingplanner.receivers.ReminderTodoBroadcastReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Categories list and detail tabs, all to-dos, to-do detail and note detail, on data saved through
 * DBDataSource first, on a tall screen so that whole lists show.
 */
@Config(qualifiers = "h1000dp")
class CategoriesTodosNotesTest : AppTest() {
    /**
     * A getter, so every use asks DBDataSource for its instance for the current app.
     */
    private val db get() = DBDataSource.getInstance(app)
    /**
     * One day in milliseconds, 86,400,000, used to place due dates relative to now.
     */
    private val day = 24 * 3600_000L

    /**
     * Saves the category at once so its _id can be put on to-dos and notes.
     */
    private fun category(name: String) = WeddingCategory().apply { categoryName = name }.also { db.saveModel(it) }

    /**
     * days may be negative to make a to-do overdue; done stamps completedDate with now.
     */
    private fun todo(name: String, category: WeddingCategory, days: Int, done: Boolean = false) = WeddingTodo().apply {
        toDoName = name
        weddingCategory = category._id
        // days * day multiplies an Int by a Long, so the product is a Long and many days cannot
        // overflow.
        dueDate = Date(System.currentTimeMillis() + days * day)
        if (done) completedDate = Date()
    }.also { db.saveModel(it) }

    /**
     * Reads the stored to-do afresh; null once it has been deleted.
     */
    private fun stored(name: String) = db.weddingTodoList.firstOrNull { it.toDoName == name }

    /**
     * The month header the lists show for a due date days from now, formatted in the default
     * locale, so it matches wherever the test runs.
     */
    private fun month(days: Int) = SimpleDateFormat("MMMM yyyy").format(Date(System.currentTimeMillis() + days * day))

    /** The row of a list that shows [text]. */
    private fun RecyclerView.row(text: String): View =
        (0 until childCount).map { getChildAt(it) }.firstOrNull { text in texts(it) } ?: error("no row '$text' in ${texts(this)}")

    /** Taps the entry [text] of the bottom sheet shown last. */
    private fun clickSheet(text: String) {
        // Finds the first TextView in the sheet with exactly this text anywhere in its view tree.
        settle()
        var view: View = allViews(ShadowDialog.getLatestDialog().window!!.decorView).first { it is TextView && it.text.toString() == text }
        // The click listener may sit on a container, so the search climbs parents until one has a
        // listener; a text with none above it ends in a cast failure.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        settle()
    }

    /**
     * The title view of the appcompat alert shown last, used to tell the two error dialogs apart.
     */
    private fun dialogTitle() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun openCategory(name: String): CategoriesActivity {
        val activity = launch(CategoriesActivity::class.java)
        // Rows are matched by text, so the test does not depend on list position.
        activity.findViewById<RecyclerView>(R.id.categoriesRecyclerView)!!.row(name).performClick()
        advance(1000)
        return activity
    }

    private fun CategoriesActivity.page(index: Int): View {
        // Selecting the pager page switches tabs; indexes run 0 to-dos, 1 notes, 2 contacts.
        findViewById<ViewPager>(R.id.categoriesDetailViewPager)!!.currentItem = index
        advance(500)
        val adapter = detailMainFragment!!.adapter
        // Returns the root view of the chosen fragment, so its lookups stay within that tab.
        return listOf(adapter.todoFragment, adapter.notesFragment, adapter.contactsFragment)[index]!!.requireView()
    }

    /**
     * Only alarms whose pending intent targets the to-do reminder receiver, ignoring any other
     * alarm the app sets.
     */
    private fun reminderAlarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == ReminderTodoBroadcastReceiver::class.java.name }

    private fun openTodo(todo: WeddingTodo): TodoDetailActivity = launch(TodoDetailActivity::class.java,
        Intent(app, TodoDetailActivity::class.java).putExtra(TodoDetailActivity.TODO_DETAIL_ENTRY_DATA, todo)
            .putExtra("eventtype", if (todo._id.isEmpty()) AppConstants.EventType.newEvent.value else AppConstants.EventType.editEvent.value))
        .also { advance(1000) }

    /**
     * category may be null, as when an existing note is reopened.
     */
    private fun openNote(note: WeddingNote, category: WeddingCategory?): NoteDetailActivity = launch(NoteDetailActivity::class.java,
        Intent(app, NoteDetailActivity::class.java).putExtra("NOTE_MODEL", note).putExtra("CATEGORY_MODEL", category))
        .also { advance(1000) }

    /** Picks a photo for the note screen from the gallery, the way a person does. */
    private fun pickPhoto(activity: NoteDetailActivity) {
        // Both permissions are granted since the one the app checks depends on the platform level.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.findViewById<View>(R.id.notesDialogCameraIV)!!.performClick()
        clickSheet("Choose from Library")
        val file = File(app.cacheDir, "photo.jpg")
        // Writes a small 40 by 30 red JPEG for the gallery result to point at.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val request = shadowOf(activity).nextStartedActivityForResult
        // Choosing the library must start a pick intent; its result is then returned with the
        // file's Uri.
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    private fun attachments(id: String) =
        listOf("noteImage", "noteThumb").filter { db.getInputStreamFromDocumentId(id, it)?.use { true } == true }

    // ---------------------------------------------------------------- categories list

    @Test
    fun categoriesListShowsProgressNextTodoAndOverdueCount() {
        // Flowers gets one done to-do, one overdue and one upcoming; Rings gets a single done one.
        val flowers = category("Flowers")
        todo("Pick colours", flowers, -10, done = true)
        todo("Order bouquet", flowers, -3)
        todo("Book florist", flowers, 20)
        todo("Buy rings", category("Rings"), -5, done = true)

        val list = launch(CategoriesActivity::class.java).findViewById<RecyclerView>(R.id.categoriesRecyclerView)!!
        val row = list.row("Flowers")
        // 1 of 3 is done, the next is the earliest open one, the overdue "Order bouquet", and 1 is
        // the overdue count.
        assertTrue(texts(row).containsAll(listOf("1/3", "Next: Order bouquet", "1")))
        // a category whose to-dos are all done shows the check and a count instead of the next one
        val rings = list.row("Rings")
        assertTrue("1/1 tasks complete" in texts(rings))
        assertTrue(rings.findViewById<View>(R.id.categoryRecyclerCheckImageView).isShown)
        assertFalse(rings.findViewById<View>(R.id.categoriesOverdueTextView).isShown)

        // a to-do ticked in the category detail shows in the list on the way back
        list.row("Flowers").performClick()
        advance(1000)
        // The list's context is the hosting activity, which the page helper needs.
        val activity = list.context as CategoriesActivity
        activity.page(0).findViewById<RecyclerView>(R.id.categoriesFragmentRecyclerView).row("Order bouquet")
            .findViewById<CheckBox>(R.id.categoriesTodoCheckBox).performClick()
        activity.findViewById<View>(R.id.categoriesDetailBackImageView)!!.performClick()
        advance(1000)
        // Ticking the overdue to-do gives 2/3 and moves the next to the one due in 20 days.
        assertTrue(texts(list.row("Flowers")).containsAll(listOf("2/3", "Next: Book florist")))
    }

    @Test
    fun aCategoryRowWithoutAColourTakesTheAccessoriesColour() {
        val flowers = category("Flowers")
        val list = launch(CategoriesActivity::class.java).findViewById<RecyclerView>(R.id.categoriesRecyclerView)!!
        (list.adapter as CategoriesRecyclerAdapter).categoriesList = arrayListOf(CategoriesRecyclerModel(flowers, "Order bouquet", 0, 0))
        advance(500)
        assertEquals(app.getColor(R.color.categoryAccessories),
            list.row("Flowers").findViewById<TextView>(R.id.categoryNameTextView).currentTextColor)
    }

    @Test
    fun categoriesScreenRecreatedByTheSystemStillOpensACategory() {
        category("Flowers")
        val screen = Robolectric.buildActivity(CategoriesActivity::class.java).setup()
        settle()

        // A system recreate rebuilds the activity; the category row must still open the detail
        // afterwards.
        screen.recreate()
        settle()
        val activity = screen.get()
        activity.findViewById<RecyclerView>(R.id.categoriesRecyclerView)!!.row("Flowers").performClick()
        advance(1000)
        assertEquals("Flowers", activity.detailMainFragment!!.weddingCategory!!.categoryName)
    }

    // ---------------------------------------------------------------- category detail tabs

    @Test
    fun categoryTodoTabMarksDoneAndUndoneSavedAddsAndOpens() {
        val flowers = category("Flowers")
        todo("Book florist", flowers, 20)
        todo("Order bouquet", flowers, 80)
        // A to-do in another category must not appear in this tab.
        todo("Choose a dress", category("Dress"), 20)
        val activity = openCategory("Flowers")
        val page = activity.page(0)
        val list = page.findViewById<RecyclerView>(R.id.categoriesFragmentRecyclerView)
        // Rows are grouped under month headers, and with none done the progress reads 0%.
        assertTrue(texts(page).containsAll(listOf(month(20), "Book florist", month(80), "Order bouquet", "0%")))
        assertFalse("Choose a dress" in texts(page))

        list.row("Book florist").findViewById<CheckBox>(R.id.categoriesTodoCheckBox).performClick()
        advance(1000)
        assertNotNull(stored("Book florist")!!.completedDate)
        // Ticking one of two to-dos stores completedDate and shows 50%.
        assertEquals("50%", page.findViewById<TextView>(R.id.categoriesFragmentProgressTextView).text.toString())
        list.row("Book florist").findViewById<CheckBox>(R.id.categoriesTodoCheckBox).performClick()
        advance(1000)
        // Unticking clears completedDate and the progress returns to 0%.
        assertNull(stored("Book florist")!!.completedDate)
        assertEquals("0%", page.findViewById<TextView>(R.id.categoriesFragmentProgressTextView).text.toString())

        list.row("Order bouquet").findViewById<View>(R.id.recyclerTodoConstraint).performClick()
        val edit = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(TodoDetailActivity::class.java.name, edit.component!!.className)
        assertEquals("Order bouquet", edit.getParcelableExtra<WeddingTodo>(TodoDetailActivity.TODO_DETAIL_ENTRY_DATA)!!.toDoName)
        // Tapping a row opens the to-do in edit mode with the to-do as a parcel.
        assertEquals(AppConstants.EventType.editEvent.value, edit.getIntExtra("eventtype", -1))

        page.findViewById<View>(R.id.categoriesPlusIconImageView).performClick()
        val add = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AppConstants.EventType.newEvent.value, add.intent.getIntExtra("eventtype", -1))
        // the detail screen saves a new to-do and answers OK: the list reloads
        todo("Order boutonnieres", flowers, 20)
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, null)
        settle()
        assertTrue("Order boutonnieres" in texts(page))
    }

    @Test
    fun categoryNotesTabAddsAndOpensNotes() {
        val flowers = category("Flowers")
        db.saveModel(WeddingNote().apply { noteText = "Peonies, not roses"; weddingCategory = flowers._id })
        // A note in another category must not appear in this tab.
        db.saveModel(WeddingNote().apply { noteText = "Dress fitting notes"; weddingCategory = category("Dress")._id })
        val activity = openCategory("Flowers")
        val page = activity.page(1)
        // The selected tab stands apart from the others.
        val tabColours = listOf(R.id.todoRadioButton, R.id.notesRadioButton, R.id.contactsRadioButton).map { activity.findViewById<TextView>(it)!!.currentTextColor }
        // Only the selected notes tab, index 1, has a different text colour.
        assertTrue(tabColours[1] != tabColours[0] && tabColours[0] == tabColours[2])
        assertTrue("Peonies, not roses" in texts(page))
        assertFalse("Dress fitting notes" in texts(page))

        page.findViewById<RecyclerView>(R.id.categoriesFragmentRecyclerView).row("Peonies, not roses").performClick()
        val open = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(NoteDetailActivity::class.java.name, open.component!!.className)
        assertEquals("Peonies, not roses", open.getParcelableExtra<WeddingNote>("NOTE_MODEL")!!.noteText)

        page.findViewById<View>(R.id.categoriesPlusIconImageView).performClick()
        val add = shadowOf(activity).nextStartedActivityForResult
        // the new note is written on the note screen with this category
        val detail = launch(NoteDetailActivity::class.java, add.intent).also { advance(1000) }
        detail.findViewById<EditText>(R.id.notesDetailEditText)!!.setText("Ask about delivery")
        detail.findViewById<View>(R.id.notesDoneButton)!!.performClick()
        advance(1000)
        // The note screen's own result code is passed back, as the system would.
        shadowOf(activity).receiveResult(add.intent, shadowOf(detail).resultCode, null)
        settle()
        assertTrue("Ask about delivery" in texts(page))
    }

    @Test
    fun categoryContactsTabAddsNewAndPicksExistingContact() {
        val flowers = category("Flowers")
        val florist = WeddingContact().apply { fullName = "Flora Bloom" }.also { db.saveModel(it) }
        val activity = openCategory("Flowers")
        val page = activity.page(2)
        // The contact exists but has no category yet, so the tab does not list it.
        assertFalse("Flora Bloom" in texts(page))

        page.findViewById<View>(R.id.categoriesPlusIconImageView).performClick()
        settle()
        // The plus button offers a choice; this card starts a new contact.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.newContactCardView)!!.performClick()
        settle()
        val add = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ContactsDetailActivity::class.java.name, add.component!!.className)
        // The new contact goes to the detail screen as a parcel under this key.
        assertNotNull(add.getParcelableExtra<WeddingContact>("base model item"))

        page.findViewById<View>(R.id.categoriesPlusIconImageView).performClick()
        settle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.weddingContactCardView)!!.performClick()
        settle()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ContactsPickerActivity::class.java.name, pick.intent.component!!.className)
        // The picker is told which category to add the chosen contact to.
        assertEquals(flowers._id, pick.intent.getStringExtra("CATEGORY_ID"))
        // the picker gives the chosen contact this category and answers OK: the tab lists it
        florist.weddingCategories.add(flowers._id)
        db.saveModel(florist)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, null)
        settle()
        assertTrue("Flora Bloom" in texts(page))
    }

    @Test
    fun categoryContactsTabImportsAPhoneContactWhoseAddressHasNoStreet() {
        category("Flowers")
        // Registers the phone book provider from ContactsTest under the contacts authority, so the
        // import reads these rows.
        Robolectric.setupContentProvider(ContactsTest.PhoneBook::class.java, ContactsContract.AUTHORITY)
        val person = app.contentResolver.insert(ContactsContract.Contacts.CONTENT_URI, ContentValues().apply { put(ContactsContract.Contacts.DISPLAY_NAME, "Rosa Bloom") })!!
        // The address has a city but null street, region and postcode.
        app.contentResolver.insert(StructuredPostal.CONTENT_URI, ContentValues().apply {
            put(StructuredPostal.CONTACT_ID, ContentUris.parseId(person)); putNull(StructuredPostal.STREET)
            put(StructuredPostal.CITY, "Springfield"); putNull(StructuredPostal.REGION); putNull(StructuredPostal.POSTCODE)
        })
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val activity = openCategory("Flowers")

        activity.page(2).findViewById<View>(R.id.categoriesPlusIconImageView).performClick()
        settle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.phoneContactCardView)!!.performClick()
        settle()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Returns the person's contact Uri as the phone picker's result.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(person))
        settle()

        val imported = shadowOf(activity).nextStartedActivityForResult.intent.getParcelableExtra<WeddingContact>("base model item")!!
        // The imported contact keeps its display name, and its address comes out empty.
        assertEquals(listOf("Rosa Bloom", ""), listOf(imported.fullName, imported.address))
    }

    // ---------------------------------------------------------------- all to-dos

    @Test
    fun allTodosGroupedByMonthMarkDoneAndSearchEveryWord() {
        val flowers = category("Flowers")
        todo("Book florist", flowers, 20)
        todo("Order bouquet flowers", flowers, 80)
        todo("Book the band", category("Music"), 80)
        val activity = launch(TodoActivity::class.java)
        advance(500)
        val shown = texts(activity)
        assertTrue(shown.containsAll(listOf(month(20), "Book florist", month(80), "Order bouquet flowers", "Book the band")))
        // The header of the earlier month comes before its to-do, which comes before the later
        // month's header.
        assertTrue(shown.indexOf(month(20)) < shown.indexOf("Book florist") && shown.indexOf("Book florist") < shown.indexOf(month(80)))

        val list = activity.findViewById<RecyclerView>(R.id.todoRecyclerView)!!
        list.row("Book florist").findViewById<CheckBox>(R.id.categoriesTodoCheckBox).performClick()
        settle()
        assertNotNull(stored("Book florist")!!.completedDate)

        list.row("Book the band").findViewById<View>(R.id.recyclerTodoConstraint).performClick()
        assertEquals("Book the band", shadowOf(activity).nextStartedActivity
            .getParcelableExtra<WeddingTodo>(TodoDetailActivity.TODO_DETAIL_ENTRY_DATA)!!.toDoName)

        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_todo))
        // The query has two words in mixed case; a match needs every word, ignoring case.
        activity.findViewById<SearchView>(R.id.todoSearchEditText)!!.setQuery("book FLOR", false)
        advance(500)
        val results = texts(activity.findViewById<View>(R.id.todoSearchRecyclerView)!!)
        // Only to-do names are kept, dropping headers and other texts; just one to-do contains
        // both words.
        assertEquals(listOf("Book florist"), results.filter { it.startsWith("Book") || it.startsWith("Order") })
        activity.findViewById<SearchView>(R.id.todoSearchEditText)!!.setQuery("book piano", false)
        advance(500)
        // No to-do has both words, so the empty state shows.
        assertTrue(activity.findViewById<View>(R.id.todoSearchEmptyLayout)!!.isShown)
    }

    @Test
    fun aTodoWithoutACategoryIconShowsTheAccessoriesIcon() {
        todo("Book florist", category("Flowers"), 20)
        val activity = launch(TodoActivity::class.java)
        advance(500)
        // Clears the icon on the adapter's data item so the row must fall back to a default icon.
        activity.toDoAdapter.toDoDataList.filterIsInstance<WeddingTodo>().single().categoryIconId = null
        activity.toDoAdapter.notifyDataSetChanged()
        advance(500)
        val icon = activity.findViewById<RecyclerView>(R.id.todoRecyclerView)!!.row("Book florist").findViewById<ImageView>(R.id.categoriesTodoImageView)
        assertNotNull(icon.drawable)
    }

    // ---------------------------------------------------------------- to-do detail

    @Test
    fun newTodoSavesAllFieldsAndSchedulesReminder() {
        category("Flowers")
        category("Music")
        val activity = openTodo(db.createNewWeddingTodoItem())
        activity.findViewById<EditText>(R.id.todoDetailNameEditText)!!.setText("Book the band")

        // Two months ahead keeps the due date in the future.
        val due = Calendar.getInstance().apply { add(Calendar.MONTH, 2) }
        activity.findViewById<View>(R.id.todoDetailDueEditText)!!.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        settle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(18, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        settle()

        activity.findViewById<View>(R.id.todoDetailReminderContainer)!!.performClick()
        settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).apply {
            // The second picker of the reminder dialog selects the reminder type by its ordinal.
            allViews(window!!.decorView).filterIsInstance<NumberPicker>()[1].value = AppConstants.ReminderType.onTime.ordinal
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        settle()
        assertEquals("On time", activity.findViewById<TextView>(R.id.todoDetailReminderEditText)!!.text.toString())

        activity.findViewById<View>(R.id.todoDetailCategoryConstraintLayout)!!.performClick()
        advance(1000)
        activity.findViewById<RecyclerView>(R.id.categorySelectionRecyclerView)!!.row("Music")
            .findViewById<View>(R.id.categorySelectionContainer).performClick()
        advance(1000)
        assertEquals("Music", activity.findViewById<TextView>(R.id.todoDetailCategoryEditText)!!.text.toString())

        activity.findViewById<EditText>(R.id.todoDetailNotesEditText)!!.setText("Jazz trio")
        activity.findViewById<View>(R.id.todoDetailDoneButton)!!.performClick()
        advance(1000)

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        val saved = stored("Book the band")!!
        assertEquals("Jazz trio", saved.toDoNotes)
        assertEquals(db.weddingCategoryList.first { it.categoryName == "Music" }._id, saved.weddingCategory)
        // The stored due date has the chosen date and time with seconds and milliseconds zeroed.
        val expected = due.apply { set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals(expected.time, saved.dueDate)
        assertEquals(AppConstants.ReminderType.onTime.ordinal, saved.reminderType.toInt())
        // Saving with an on-time reminder schedules exactly one alarm keyed by the to-do's id.
        val alarm = reminderAlarms().single()
        assertEquals(saved._id, shadowOf(alarm.operation).savedIntent.getStringExtra("notification_family_and_reminder_todo_key"))
        // The alarm fires within one minute of the due time.
        assertTrue(Math.abs(alarm.triggerAtTime - expected.timeInMillis) < 60_000)
    }

    @Test
    fun reminderPickersDrawTheirNumbersInBlack() {
        val activity = openTodo(db.createNewWeddingTodoItem())
        activity.findViewById<View>(R.id.todoDetailReminderContainer)!!.performClick()
        settle()
        val pickers = allViews(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<NumberPicker>()
        // Both pickers of the reminder dialog draw in black.
        assertEquals(listOf(Color.BLACK, Color.BLACK), pickers.map { it.textColor })
    }

    @Test
    fun todoDetailRefusesEmptyNameAndMissingCategory() {
        val activity = openTodo(db.createNewWeddingTodoItem())
        activity.findViewById<View>(R.id.todoDetailDoneButton)!!.performClick()
        settle()
        // With no name, the error is about the name; after one is given, it is about the missing
        // category.
        assertEquals(app.getString(R.string.todo_content_title_dialog_error), dialogTitle())
        activity.findViewById<EditText>(R.id.todoDetailNameEditText)!!.setText("Book the band")
        activity.findViewById<View>(R.id.todoDetailDoneButton)!!.performClick()
        settle()
        assertEquals(app.getString(R.string.todo_category_dialog_error), dialogTitle())
        assertFalse(activity.isFinishing)
        // Neither refused save stores a to-do.
        assertTrue(db.weddingTodoList.isEmpty())
    }

    @Test
    fun defaultTodoOpensItsHelpLinkWhileCustomTodoHasNone() {
        val flowers = category("Flowers")
        val url = "https://en.wikipedia.org/wiki/Wedding"
        val default = todo("Set the budget", flowers, 20).apply {
            // A to-do with defaultToDoID, a link title, URL and description acts as a built-in
            // one.
            defaultToDoID = "1"; toDoLinkTitle = "Wedding"; toDoLinkURL = url; toDoDescription = "Agree on a total."
        }
        db.saveModel(default)
        val activity = openTodo(default)
        assertTrue(texts(activity).containsAll(listOf("Wedding", "Agree on a total.")))
        // Tapping the link title opens the URL in a browser view intent.
        activity.findViewById<View>(R.id.todoDetailLinkTitleTextView)!!.performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse(url), browser.data)
        // A to-do without those fields hides the link title.
        assertFalse(openTodo(todo("Call florist", flowers, 20)).findViewById<View>(R.id.todoDetailLinkTitleTextView)!!.isShown)
    }

    @Test
    fun deletingTodoSetsResultCancelsReminderAndLeavesCategoryList() {
        val flowers = category("Flowers")
        val todo = todo("Book florist", flowers, 20).apply { reminderType = AppConstants.ReminderType.onTime.ordinal }
        db.saveModel(todo)
        // saving it once through the detail screen schedules its reminder
        openTodo(todo).findViewById<View>(R.id.todoDetailDoneButton)!!.performClick()
        advance(1000)
        assertEquals(1, reminderAlarms().size)

        val categories = openCategory("Flowers")
        val page = categories.page(0)
        page.findViewById<RecyclerView>(R.id.categoriesFragmentRecyclerView).row("Book florist")
            .findViewById<View>(R.id.recyclerTodoConstraint).performClick()
        val request = shadowOf(categories).nextStartedActivityForResult
        // The detail is launched from the category tab's own request so its result can go back
        // there.
        val detail = launch(TodoDetailActivity::class.java, request.intent).also { advance(1000) }
        detail.findViewById<View>(R.id.todoDetailDeleteConstraintLayout)!!.performClick()
        settle()
        clickSheet(app.getString(R.string.remove_text))
        advance(1000)

        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        assertNull(stored("Book florist"))
        // Deleting also cancels the reminder alarm.
        assertTrue(reminderAlarms().isEmpty())
        shadowOf(categories).receiveResult(request.intent, shadowOf(detail).resultCode, null)
        settle()
        // After the result, the category tab no longer lists the deleted to-do.
        assertFalse("Book florist" in texts(page))
    }

    // ---------------------------------------------------------------- note detail

    @Test
    fun noteWithTextAndPhotoIsStoredThenPhotoRemovedThenNoteDeleted() {
        val flowers = category("Flowers")
        // A new note opened with its category.
        val activity = openNote(db.createNewWeddingNoteItem(), flowers)
        activity.findViewById<EditText>(R.id.notesDetailEditText)!!.setText("Bouquet idea")
        pickPhoto(activity)
        assertTrue(activity.findViewById<View>(R.id.notesDetailImageView)!!.isShown)
        activity.findViewById<View>(R.id.notesDoneButton)!!.performClick()
        advance(1000)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val note = db.getWeddingNoteListByCategory(flowers._id).single()
        assertEquals("Bouquet idea", note.noteText)
        // The photo is stored as both an image and a thumbnail under the note's id.
        assertEquals(listOf("noteImage", "noteThumb"), attachments(note._id))

        // open it again: the photo shows; remove it and save
        val again = openNote(note, null)
        assertTrue(again.findViewById<View>(R.id.notesDetailImageView)!!.isShown)
        again.findViewById<View>(R.id.notesDetailImageView)!!.performClick()
        clickSheet(app.getString(R.string.delete))
        again.findViewById<View>(R.id.notesDoneButton)!!.performClick()
        advance(1000)
        // Removing the photo and saving deletes both attachments.
        assertEquals(emptyList<String>(), attachments(note._id))
        assertFalse(openNote(note, null).findViewById<View>(R.id.notesDetailImageView)!!.isShown)

        val last = openNote(note, null)
        last.findViewById<View>(R.id.notesDeleteConstraintLayout)!!.performClick()
        settle()
        // The first row of the delete sheet confirms; the note is gone and the result is
        // RESULT_OK.
        clickSheet(app.getString(R.string.remove_text))
        advance(1000)
        assertEquals(Activity.RESULT_OK, shadowOf(last).resultCode)
        assertTrue(db.getWeddingNoteListByCategory(flowers._id).isEmpty())
    }

    @Test
    fun noteNeedsTextOrPhoto() {
        val flowers = category("Flowers")
        val activity = openNote(db.createNewWeddingNoteItem(), flowers)
        activity.findViewById<View>(R.id.notesDoneButton)!!.performClick()
        settle()
        // Neither text nor photo: an error alert shows and nothing is stored.
        assertTrue(ShadowDialog.getLatestDialog() is AlertDialog && ShadowDialog.getLatestDialog().isShowing)
        assertTrue(db.getWeddingNoteListByCategory(flowers._id).isEmpty())

        // a photo alone is enough
        ShadowDialog.getLatestDialog().dismiss()
        pickPhoto(activity)
        activity.findViewById<View>(R.id.notesDoneButton)!!.performClick()
        advance(1000)
        val note = db.getWeddingNoteListByCategory(flowers._id).single()

        // but once the photo of a photo-only note is removed, it is refused again
        val again = openNote(note, null)
        again.findViewById<View>(R.id.notesDetailImageView)!!.performClick()
        clickSheet(app.getString(R.string.delete))
        again.findViewById<View>(R.id.notesDoneButton)!!.performClick()
        settle()
        // The save is refused, the screen stays open, and both stored attachments remain.
        assertFalse(again.isFinishing)
        assertEquals(listOf("noteImage", "noteThumb"), attachments(note._id))
    }
}
