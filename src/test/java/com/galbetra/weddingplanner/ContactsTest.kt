/*
 * Robolectric tests for the contacts list, contact detail and contact picker screens. Each test
 * first runs the first-run setup screen with two names, then launches one screen, drives its views
 * by id and shown text, and checks the screen's text, the started intents or what the database
 * holds afterwards. The private helpers find views by walking the whole view tree and look up
 * contacts and categories by name. PhoneBook is registered under the contacts authority, so the
 * import path reads only rows the test inserted. Outgoing intents are read from the activity
 * shadow's queue of started activities, and results are fed back through the shadow.
 */
package com.galbetra.weddingplanner

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galbetra.weddingplanner.activities.ContactsActivity
import com.galbetra.weddingplanner.activities.ContactsDetailActivity
import com.galbetra.weddingplanner.activities.ContactsPickerActivity
import com.galbetra.weddingplanner.activities.InitialSetupActivity
import com.galbetra.weddingplanner.adapters.ContactsPickerRecyclerAdapter
import com.galbetra.weddingplanner.adapters.ContactsPickerSearchRecyclerAdapter
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.fragments.ContactOptionsBottomSheetFragment
import com.galbetra.weddingplanner.fragments.SelectionDialogFragment
import com.galbetra.weddingplanner.model.WeddingContact
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Contacts (tabs, search, add, import, quick actions), contact detail and the contact picker, on the data the
 * first-run setup saves: Anna (bride), Ben (groom), the default categories, vendor roles and other roles, each
 * role with an unnamed contact.
 */
@Config(qualifiers = "w400dp-h1400dp")
class ContactsTest : AppTest() {
    /**
     * A getter rather than a stored value, so each use calls getInstance with the app as it is at
     * that moment instead of holding an instance fetched when the test class was built.
     */
    private val db get() = DBDataSource.getInstance(app)

    /**
     * Every test calls this first, because the helpers below look contacts and categories up by
     * the role and category names this setup saves.
     */
    private fun setUpWedding() {
        val setup = launch(InitialSetupActivity::class.java)
        setup.findViewById<EditText>(R.id.yourNameEditText)!!.setText("Anna")
        setup.findViewById<RadioButton>(R.id.brideYourNameRadioButton)!!.isChecked = true
        setup.findViewById<EditText>(R.id.fianceNameEditText)!!.setText("Ben")
        setup.findViewById<RadioButton>(R.id.groomFianceNameRadioButton)!!.isChecked = true
        // Calls the presenter directly instead of tapping a button; this is the step that saves
        // the wedding data.
        setup.initialSetupPresenter.notifyPresenterOfSetUpCompleted()
        // Lets the work started by the completion run before any later database lookup.
        settle()
        // Drops whatever screen the completed setup launched, so tests that check the next started
        // activity (or that none was started) see only what their own screen starts.
        shadowOf(setup).clearNextStartedActivities()
    }

    /**
     * Returns the first contact whose role object has this name and throws if there is none.
     * Contacts with a null role object never match.
     */
    private fun contact(role: String) = db.weddingContactListWithContactRoleObjects.first { it.contactRoleObject?.roleName == role }

    /**
     * Returns the _id of the first category with this name and throws if there is none; tests
     * compare it with a contact's weddingCategories.
     */
    private fun categoryId(name: String) = db.weddingCategoryList.first { it.categoryName == name }._id

    /** The photographer's contact filled in and saved. */
    private fun namePhotographer(): WeddingContact = contact("Photographer").apply {
        // Phone and email are set so the call and email quick actions have data; the address
        // enables the map action.
        fullName = "Paula Snap"; phone = "555-123-4567"; email = "paula@snap.com"; address = "1 Main St"
        // Saves the same object that apply returns, so callers can use its _id to find the row
        // again.
        db.saveModel(this)
    }

    /**
     * Walks the tree in pre-order, with the view itself first and then each child's subtree, and
     * skips no view for being hidden. A layout holding two text views yields three entries, the
     * layout first.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /** The view with this id that shows this text (a list row, a card). */
    private fun find(root: View, id: Int, text: String): View = all(root).first { it.id == id && text in texts(it) }

    /**
     * The !! makes a missing id fail right here rather than at a later, less clear line.
     */
    private fun <T : View> view(activity: Activity, id: Int): T = activity.findViewById<T>(id)!!

    /**
     * "base model item" is the same extra key that detailContact reads back from intents the list
     * screen starts.
     */
    private fun openDetail(contact: WeddingContact) = launch(ContactsDetailActivity::class.java,
        Intent(app, ContactsDetailActivity::class.java).putExtra("base model item", contact))

    /**
     * Throws if no fragment with that tag is attached, so a tap that failed to open the sheet
     * fails at this call.
     */
    private fun optionsSheet(activity: AppCompatActivity) =
        activity.supportFragmentManager.findFragmentByTag(ContactOptionsBottomSheetFragment.TAG) as ContactOptionsBottomSheetFragment

    private fun detailContact(intent: Intent) = intent.getParcelableExtra<WeddingContact>("base model item")!!

    /**
     * Email defaults to an empty string, so the email field is always overwritten, even when a
     * test only sets a name.
     */
    private fun fill(detail: Activity, name: String, email: String = "") {
        view<EditText>(detail, R.id.contactsDetailNameEditText).setText(name)
        view<EditText>(detail, R.id.contactsDetailEmailEditText).setText(email)
    }

    /** Opens the role list and taps the role with this name. */
    private fun pickRole(detail: Activity, role: String) {
        // Opens the role list, then gives it time to appear before its rows are searched.
        view<View>(detail, R.id.contactRoleContainer).performClick()
        advance(500)
        // Searches from the window's root view, and several roles can share the row id, so the
        // shown name is what picks the row.
        find(detail.window.decorView, R.id.roleContainer, role).performClick()
        advance(500)
    }

    /**
     * Null when no contact has this name; tests use that to check that nothing was saved.
     */
    private fun saved(name: String) = db.weddingContactListWithContactRoleObjects.firstOrNull { it.fullName == name }

    // ContactsActivity

    @Test
    fun vendorsAndOthersTabs() {
        setUpWedding()
        namePhotographer()
        val contacts = launch(ContactsActivity::class.java)
        val vendors = texts(view<View>(contacts, R.id.contactVendorsRecyclerView))
        // The tab labels come first in the list's text, then the photographer row with the name
        // saved for it.
        assertEquals(listOf("Vendors", "Others", "Photographer", "Paula Snap"), vendors.take(4))
        // Florist is listed as a vendor role; Best Man is not.
        assertTrue("Florist" in vendors && "Best Man" !in vendors)

        // Searched from the window's root, so the first Others button in tree order is tapped.
        find(contacts.window.decorView, R.id.contactsOtherButton, "Others").performClick()
        settle()
        // Page 1 of the pager is the Others list.
        assertEquals(1, view<ViewPager>(contacts, R.id.contactsViewPager).currentItem)
        val others = texts(view<View>(contacts, R.id.contactOthersRecyclerView))
        assertTrue("Best Man" in others && "Maid of Honor" in others && "Florist" !in others)
        // The couple themselves appear neither by name nor by their Bride and Groom roles.
        assertTrue(listOf("Anna", "Ben", "Bride", "Groom").none { it in others })
    }

    @Test
    fun searchByNameOrRole() {
        setUpWedding()
        namePhotographer()
        val contacts = launch(ContactsActivity::class.java)
        // Delivers the menu choice straight to the activity, with no toolbar tap.
        contacts.onOptionsItemSelected(RoboMenuItem(R.id.menu_contacts_search_action))
        settle()
        val results = view<View>(contacts, R.id.contactsSearchRecyclerView)
        // Opening search hides the tab pager.
        assertEquals(View.GONE, view<View>(contacts, R.id.contactsViewPager).visibility)

        // Upper case input still matches "Paula Snap", so matching ignores case.
        view<EditText>(contacts, R.id.contactSearchEditText).setText("PAULA")
        settle()
        // A result shows its role, its name and a More label.
        assertEquals(listOf("Photographer", "Paula Snap", "More"), texts(results))
        // "flor" matches the role name; the unnamed Florist contact shows only its role and More.
        view<EditText>(contacts, R.id.contactSearchEditText).setText("flor")
        settle()
        assertEquals(listOf("Florist", "More"), texts(results))

        view<View>(contacts, R.id.contactsMenuCancelTextView).performClick()
        settle()
        assertEquals(View.VISIBLE, view<View>(contacts, R.id.contactsViewPager).visibility)
        // isShown is also false when a parent is hidden, so this holds however the results are
        // hidden.
        assertFalse(results.isShown)
    }

    @Test
    fun addNewContact() {
        setUpWedding()
        // A lifecycle controller is used instead of launch so the test can stop and later resume
        // this screen.
        val screen = Robolectric.buildActivity(ContactsActivity::class.java).setup()
        val contacts = screen.get().also { settle() }
        contacts.onOptionsItemSelected(RoboMenuItem(R.id.menu_contacts_add_action))
        settle()
        optionsSheet(contacts).contentView.findViewById<View>(R.id.newContactCardView).performClick()
        settle()
        // Stops the list screen as if the detail screen had covered it, so restart and resume
        // below are what bring the new contact into view.
        screen.pause().stop()

        val detail = follow(contacts)
        // A new contact opens with an empty name and no delete button.
        assertEquals("", view<EditText>(detail, R.id.contactsDetailNameEditText).text.toString())
        assertEquals(View.GONE, view<View>(detail, R.id.deleteButton).visibility)
        fill(detail, "Dana Beat")
        pickRole(detail, "DJ")
        view<View>(detail, R.id.contactsMainDoneButton).performClick()
        // Gives the Done action time to save and close before the list screen returns.
        advance(1000)
        screen.restart().resume()
        settle()
        // DJ is a vendor role, so the new contact shows in the vendors list after the screen
        // resumes.
        assertTrue("Dana Beat" in texts(view<View>(contacts, R.id.contactVendorsRecyclerView)))
    }

    @Test
    fun importAsksForContactsPermissionFirst() {
        setUpWedding()
        val contacts = launch(ContactsActivity::class.java)
        contacts.onOptionsItemSelected(RoboMenuItem(R.id.menu_contacts_add_action))
        settle()
        optionsSheet(contacts).contentView.findViewById<View>(R.id.phoneContactCardView).performClick()
        settle()
        // Without the contacts permission, tapping the phone card requests READ_CONTACTS instead
        // of opening the phone book.
        val asked = shadowOf(contacts).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_CONTACTS), asked.requestedPermissions)
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(contacts).nextStartedActivity.action)

        // The permission is granted in the shadow before the callback, so any permission check the
        // activity makes then succeeds.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        contacts.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Once the grant arrives, the activity starts a pick intent for a contact.
        assertEquals(Intent.ACTION_PICK, shadowOf(contacts).nextStartedActivity.action)
    }

    /** The phone book, as the app queries it: tables of rows the test inserts, read back by id or contact_id. */
    class PhoneBook : ContentProvider() {
        /**
         * Rows are grouped by table key. Each row is a copy of the inserted values plus an _id.
         */
        private val tables = mutableMapOf<String, MutableList<ContentValues>>()
        /**
         * The key is the path with numeric segments removed, so ".../contacts/1" and
         * ".../contacts" share the "contacts" table. This lets a query on a single contact's uri
         * read the table that contact was inserted into.
         */
        private fun table(uri: Uri) = tables.getOrPut(uri.pathSegments.filter { it.toLongOrNull() == null }.joinToString("/")) { mutableListOf() }
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val rows = table(uri)
            // The _id is the 1-based position in its table, and it replaces any _id the caller
            // put. The third insert into a table gets _id 3.
            rows.add(ContentValues(values).apply { put(BaseColumns._ID, rows.size + 1L) })
            // The appended id equals the _id just stored, since the list size now counts the new
            // row.
            return ContentUris.withAppendedId(uri, rows.size.toLong())
        }
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
            // A numeric last segment selects one row by _id. For table uris there is none, and no
            // _id filter applies.
            val id = uri.lastPathSegment?.toLongOrNull()?.toString()
            // The selection string is ignored; only the first argument is compared, as a string,
            // with the contact_id column that the phone, email and postal rows all set. A row
            // stored with contact_id 1L matches the argument "1".
            val rows = table(uri).filter { (id == null || it.getAsString(BaseColumns._ID) == id) && (args == null || it.getAsString(Phone.CONTACT_ID) == args[0]) }
            // Columns are the union of the matching rows' keys. A row without a column gets null
            // in that cell, and no matches give a cursor with no columns and no rows.
            val columns = rows.flatMap { it.keySet() }.distinct().toTypedArray()
            return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row.get(it) }) } }
        }
        override fun getType(uri: Uri): String? = null
        /**
         * Delete and update change nothing and report zero rows.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /** Puts Rosa Bloom in the phone book with a phone, an email and one postal row of [street], [city], [region], [postcode]. */
    private fun phoneBookContact(street: String?, city: String?, region: String?, postcode: String?): Uri {
        // Registers PhoneBook under the contacts authority, so the app's resolver queries on
        // contacts uris reach these rows.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        val resolver = app.contentResolver
        val person = resolver.insert(ContactsContract.Contacts.CONTENT_URI, ContentValues().apply { put(ContactsContract.Contacts.DISPLAY_NAME, "Rosa Bloom") })!!
        // The id comes from the uri that insert returned; it links the phone, email and postal
        // rows to this person.
        val id = ContentUris.parseId(person)
        resolver.insert(Phone.CONTENT_URI, ContentValues().apply { put(Phone.CONTACT_ID, id); put(Phone.NUMBER, "+1 (555) 987-6543") })
        resolver.insert(Email.CONTENT_URI, ContentValues().apply { put(Email.CONTACT_ID, id); put(Email.ADDRESS, "rosa@bloom.com") })
        // Null arguments are stored as nulls, so the app reads null for those postal columns.
        resolver.insert(StructuredPostal.CONTENT_URI, ContentValues().apply {
            put(StructuredPostal.CONTACT_ID, id); put(StructuredPostal.STREET, street)
            put(StructuredPostal.CITY, city); put(StructuredPostal.REGION, region); put(StructuredPostal.POSTCODE, postcode)
        })
        // With the permission already granted, tapping the phone card goes straight to the pick
        // intent.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        return person
    }

    private fun pickFromPhoneBook(person: Uri): WeddingContact {
        val contacts = launch(ContactsActivity::class.java)
        contacts.onOptionsItemSelected(RoboMenuItem(R.id.menu_contacts_add_action))
        settle()
        optionsSheet(contacts).contentView.findViewById<View>(R.id.phoneContactCardView).performClick()
        settle()
        // Taken as a start for result, so the reply below goes back through the activity's result
        // callback.
        val pick = shadowOf(contacts).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Answers the pick with the person's uri, as the system picker would.
        shadowOf(contacts).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(person))
        settle()

        // After the import the list screen opens the detail screen with the imported contact in
        // the extra.
        return detailContact(shadowOf(contacts).nextStartedActivity)
    }

    @Test
    fun importFromPhoneBook() {
        setUpWedding()
        val imported = pickFromPhoneBook(phoneBookContact("2 Rose Ln", "Springfield", "IL", "62701"))

        assertEquals("Rosa Bloom", imported.fullName)
        // "+1 (555) 987-6543" comes back as "1-555-987-6543": the plus and parentheses are gone,
        // and the digit groups are joined by hyphens.
        assertEquals("1-555-987-6543", imported.phone)
        assertEquals("rosa@bloom.com", imported.email)
        // The street is followed by a space and a newline, then city, a comma, region, a space and
        // postcode: "2 Rose Ln", "Springfield", "IL", "62701" give the string shown.
        assertEquals("2 Rose Ln \nSpringfield,IL 62701", imported.address)
    }

    @Test
    fun importOfAnAddressWithoutStreetOrFullCityLineKeepsTheRest() {
        setUpWedding()
        val imported = pickFromPhoneBook(phoneBookContact(null, "Springfield", null, null))

        // With only a city given the address comes back empty, while name, phone and email are
        // still imported.
        assertEquals(listOf("Rosa Bloom", "1-555-987-6543", "rosa@bloom.com", ""), listOf(imported.fullName, imported.phone, imported.email, imported.address))
    }

    @Test
    fun fillEmptyRole() {
        setUpWedding()
        val florist = contact("Florist")
        val contacts = launch(ContactsActivity::class.java)
        // Tapping an unnamed role row opens the options sheet rather than the detail screen.
        find(view(contacts, R.id.contactVendorsRecyclerView), R.id.roleContainer, "Florist").performClick()
        settle()
        optionsSheet(contacts).contentView.findViewById<View>(R.id.newContactCardView).performClick()
        settle()

        val detail = follow(contacts)
        // The detail screen starts with the tapped role and that role's category already filled
        // in.
        assertEquals("Florist", view<TextView>(detail, R.id.contactsDetailRoleTextView).text.toString())
        assertEquals("Flowers", view<TextView>(detail, R.id.contactsDetailCategoriesTextView).text.toString())
        fill(detail, "Flora Petal")
        view<View>(detail, R.id.contactsMainDoneButton).performClick()
        advance(1000)
        // single fails if the save created a second Florist contact.
        assertEquals("Flora Petal", db.weddingContactList.single { it.contactRole == florist.contactRole }.fullName)
        // The saved contact keeps the empty contact's _id, so the existing record was filled in.
        assertEquals(florist._id, saved("Flora Petal")!!._id)
    }

    @Test
    fun openContact() {
        setUpWedding()
        namePhotographer()
        val contacts = launch(ContactsActivity::class.java)
        // A row with a saved name is matched by its filled container, which opens the contact
        // directly.
        find(view(contacts, R.id.contactVendorsRecyclerView), R.id.contactFilledContainer, "Paula Snap").performClick()
        settle()

        val detail = follow(contacts)
        assertEquals("Paula Snap", view<EditText>(detail, R.id.contactsDetailNameEditText).text.toString())
        assertEquals("Photographer", view<TextView>(detail, R.id.contactsDetailRoleTextView).text.toString())
        assertEquals("555-123-4567", view<EditText>(detail, R.id.contactsDetailPhoneEditText).text.toString())
        // An existing contact shows the delete button; a new one hides it.
        assertEquals(View.VISIBLE, view<View>(detail, R.id.deleteButton).visibility)
    }

    @Test
    fun quickActionsCallAndEmail() {
        setUpWedding()
        namePhotographer()
        // Registers an activity for the exact dial intent the phone button builds, so the intent
        // counts as handled.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:555-123-4567")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "dialer"; name = "Dialer" } })
        val contacts = launch(ContactsActivity::class.java)
        // The filled container's parent is the whole row, which also holds the more button and the
        // action buttons.
        val row = find(view(contacts, R.id.contactVendorsRecyclerView), R.id.contactFilledContainer, "Paula Snap").parent as View
        tap(contacts, row.findViewById<View>(R.id.recyclerContactsMoreImageView))
        advance(500)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.contactMenuContainer).visibility)
        // A height check is used because a collapsed view can still report VISIBLE.
        assertTrue(row.findViewById<View>(R.id.contactMenuContainer).height > 0) // the opened row does not collapse

        tap(contacts, row.findViewById<View>(R.id.phoneButton))
        val dial = shadowOf(contacts).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:555-123-4567", dial.dataString)

        row.findViewById<View>(R.id.emailButton).performClick()
        // The email action is wrapped in a chooser, and the SENDTO intent travels in the chooser's
        // EXTRA_INTENT.
        val mail = shadowOf(contacts).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertArrayEquals(arrayOf("paula@snap.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }

    @Test
    fun quickActionsNeedTheFieldAndAnApp() {
        setUpWedding()
        // Only name and address are saved, so phone, email and chat have nothing to act on.
        contact("Photographer").apply { fullName = "Paula Snap"; address = "1 Main St"; db.saveModel(this) }
        val contacts = launch(ContactsActivity::class.java)
        val row = find(view(contacts, R.id.contactVendorsRecyclerView), R.id.contactFilledContainer, "Paula Snap").parent as View
        // The phone button is dimmed to 0.3 alpha when the contact has no phone.
        assertEquals(0.3f, row.findViewById<View>(R.id.phoneButton).alpha)

        row.findViewById<View>(R.id.phoneButton).performClick()
        row.findViewById<View>(R.id.emailButton).performClick()
        row.findViewById<View>(R.id.chatButton).performClick()
        row.findViewById<View>(R.id.mapButton).performClick()
        // None of the four taps starts an activity. The map tap has an address but no maps app to
        // use it.
        assertNull(shadowOf(contacts).nextStartedActivity)
        // The latest toast is the one the map tap shows.
        assertEquals("Please install Google Maps to use this feature.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun callWithoutADialerDoesNothing() {
        setUpWedding()
        namePhotographer()
        // No dial activity is registered in this test, so the phone tap finds no app to handle the
        // dial intent.
        shadowOf(app).checkActivities(true)   // starting an intent no app handles throws, as on a device
        val contacts = launch(ContactsActivity::class.java)
        val row = find(view(contacts, R.id.contactVendorsRecyclerView), R.id.contactFilledContainer, "Paula Snap").parent as View

        row.findViewById<View>(R.id.phoneButton).performClick()

        // The tap records no intent and does not close the screen.
        assertNull(shadowOf(contacts).nextStartedActivity)
        assertFalse(contacts.isFinishing)
    }

    // ContactsDetailActivity

    @Test
    fun detailSavesRoleThenContact() {
        setUpWedding()
        // Starts from a fresh contact from the data source, so every field begins empty.
        val detail = openDetail(db.createNewWeddingContactItem())
        fill(detail, "Dana Beat", "dana@beat.com")
        view<EditText>(detail, R.id.contactsDetailPhoneEditText).setText("555-000-1111")
        view<EditText>(detail, R.id.contactsDetailAddressEditText).setText("3 Song St")
        pickRole(detail, "DJ")
        assertEquals("DJ", view<TextView>(detail, R.id.contactsDetailRoleTextView).text.toString())
        // Picking DJ also fills in that role's categories.
        assertEquals("Music, Reception", view<TextView>(detail, R.id.contactsDetailCategoriesTextView).text.toString())

        view<View>(detail, R.id.contactCategoriesContainer).performClick()
        advance(500)
        // Toggles two categories: Reception off, Flowers on.
        find(detail.window.decorView, R.id.categorySelectionContainer, "Reception").performClick()
        find(detail.window.decorView, R.id.categorySelectionContainer, "Flowers").performClick()
        view<View>(detail, R.id.categoryBackButton).performClick()
        advance(500)
        assertEquals("Flowers, Music", view<TextView>(detail, R.id.contactsDetailCategoriesTextView).text.toString())

        view<View>(detail, R.id.contactsMainDoneButton).performClick()
        advance(1000)
        val dana = saved("Dana Beat")!!
        assertEquals("DJ", dana.contactRoleObject!!.roleName)
        assertEquals(listOf("555-000-1111", "3 Song St", "dana@beat.com"), listOf(dana.phone, dana.address, dana.email))
        // Compared as sets, so the order of the stored ids does not matter.
        assertEquals(setOf(categoryId("Flowers"), categoryId("Music")), dana.weddingCategories.toSet())
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        // Saving ends the screen with RESULT_OK.
        assertTrue(detail.isFinishing)
    }

    @Test
    fun roleListsSplitVendorsAndOthers() {
        setUpWedding()
        val detail = openDetail(contact("Best Man"))
        view<View>(detail, R.id.contactRoleContainer).performClick()
        advance(500)
        val pager = view<ViewPager>(detail, R.id.roleViewPager)
        // For a contact with an Others role, the role list opens on page 1.
        assertEquals(1, pager.currentItem)
        // Each page has its own list with the same id, so the shown role names tell the two lists
        // apart.
        val others = all(pager).first { "Best Man" in texts(it) && it.id == R.id.contactRoleRecyclerView }
        assertTrue("Bridesmaid" in texts(others) && listOf("Bride", "Groom", "DJ").none { it in texts(others) })
        // The contact's current role carries a check mark.
        assertEquals(View.VISIBLE, find(others, R.id.roleContainer, "Best Man").findViewById<View>(R.id.roleCheckImageView).visibility)

        view<View>(detail, R.id.contactsVendorButton).performClick()
        settle()
        assertEquals(0, pager.currentItem)
        val vendors = all(pager).first { "DJ" in texts(it) && it.id == R.id.contactRoleRecyclerView }
        assertTrue("Best Man" !in texts(vendors))
    }

    @Test
    fun customRoleIsSavedWithTheContact() {
        setUpWedding()
        val detail = openDetail(db.createNewWeddingContactItem())
        fill(detail, "Bea Cake")
        view<View>(detail, R.id.contactRoleContainer).performClick()
        advance(500)
        // The add button opens a dialog fragment tagged "New Role Title".
        view<View>(detail, R.id.roleAddButton).performClick()
        settle()
        val dialog = (detail as AppCompatActivity).supportFragmentManager.findFragmentByTag("New Role Title") as SelectionDialogFragment
        dialog.customView!!.findViewById<EditText>(R.id.newRoleEditText).setText("Baker")
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        advance(1000)
        assertEquals("Baker", view<TextView>(detail, R.id.contactsDetailRoleTextView).text.toString())
        // The new role is not yet stored as a role after the dialog is confirmed.
        assertTrue(db.contactRolesVendors.none { it.roleName == "Baker" })

        view<View>(detail, R.id.contactsMainDoneButton).performClick()
        advance(1000)
        val bea = saved("Bea Cake")!!
        assertEquals("Baker", bea.contactRoleObject!!.roleName)
        // The new role is stored as a vendor role when the contact is saved.
        assertTrue(bea.contactRoleObject!!.vendor)
        // single also proves that exactly one Baker role was stored, and that the contact points
        // at it.
        assertEquals(bea.contactRole, db.contactRolesVendors.single { it.roleName == "Baker" }._id)
    }

    @Test
    fun afterTheRoleListsOwnBackTheSystemBackClosesTheScreen() {
        setUpWedding()
        val detail = openDetail(contact("Best Man"))
        view<View>(detail, R.id.contactRoleContainer).performClick()
        advance(500)
        // Closes the role list with its own back button.
        view<View>(detail, R.id.roleBackButton).performClick()
        advance(1000)

        // The system back then closes the screen and is not taken by the already closed role list.
        detail.onBackPressed()
        advance(1000)
        assertTrue(detail.isFinishing)
    }

    @Test
    fun newRoleDialogIsNotBroughtBackEmptyWhenTheScreenIsRecreated() {
        setUpWedding()
        val screen = Robolectric.buildActivity(ContactsDetailActivity::class.java,
            Intent(app, ContactsDetailActivity::class.java).putExtra("base model item", db.createNewWeddingContactItem())).setup()
        settle()
        view<View>(screen.get(), R.id.contactRoleContainer).performClick()
        advance(500)
        view<View>(screen.get(), R.id.roleAddButton).performClick()
        settle()

        // Recreates the activity while the new role dialog is open.
        screen.recreate()
        settle()
        // The dialog does not come back after recreation.
        assertNull(screen.get().supportFragmentManager.findFragmentByTag("New Role Title"))
        // The role list still works on the recreated screen.
        pickRole(screen.get(), "DJ")
        assertEquals("DJ", view<TextView>(screen.get(), R.id.contactsDetailRoleTextView).text.toString())
    }

    @Test
    fun invalidEmailIsRefused() {
        setUpWedding()
        val detail = openDetail(db.createNewWeddingContactItem())
        // "eve@mail" has no dot after the at sign, and it is refused.
        fill(detail, "Eve Mail", "eve@mail")
        pickRole(detail, "Caterer")
        view<View>(detail, R.id.contactsMainDoneButton).performClick()
        advance(1000)

        assertEquals("Invalid email", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        // The refused save stores nothing, and the screen stays open.
        assertNull(saved("Eve Mail"))
        assertFalse(detail.isFinishing)
    }

    @Test
    fun nameAndRoleAreRequired() {
        setUpWedding()
        val detail = openDetail(db.createNewWeddingContactItem())
        view<View>(detail, R.id.contactsMainDoneButton).performClick()
        settle()
        // With every field empty, the name is checked before the role.
        assertEquals("Missing name", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        fill(detail, "Nora Role")
        view<View>(detail, R.id.contactsMainDoneButton).performClick()
        settle()
        // Once a name is set, the missing role is reported next.
        assertEquals("Missing role", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        assertNull(saved("Nora Role"))
        assertFalse(detail.isFinishing)
    }

    @Test
    fun detailKeepsEditsWhenTheAppReturns() {
        setUpWedding()
        val paula = namePhotographer()
        val screen = Robolectric.buildActivity(ContactsDetailActivity::class.java,
            Intent(app, ContactsDetailActivity::class.java).putExtra("base model item", paula)).setup()
        settle()
        view<EditText>(screen.get(), R.id.contactsDetailPhoneEditText).setText("555-999-0000")
        // Takes the screen through the background and back.
        screen.pause().stop().restart().resume()
        settle()
        // The edited phone is still shown after the return, not reloaded from the saved contact.
        assertEquals("555-999-0000", view<EditText>(screen.get(), R.id.contactsDetailPhoneEditText).text.toString())
    }

    @Test
    fun deleteContact() {
        setUpWedding()
        val paula = namePhotographer()
        // Reads the contact back by _id so the screen gets the stored record.
        val detail = openDetail(db.weddingContactList.first { it._id == paula._id })
        view<View>(detail, R.id.deleteButton).performClick()
        settle()
        val sheet: Dialog = ShadowDialog.getLatestDialog()
        // The delete button shows a sheet whose list contains "Delete contact"; its first child is
        // the choice tapped.
        find(sheet.window!!.decorView, R.id.recyclerView, "Delete contact").let { (it as ViewGroup).getChildAt(0).performClick() }
        advance(1000)

        assertNull(saved("Paula Snap"))
        // The record is gone by _id, not only by name.
        assertTrue(db.weddingContactList.none { it._id == paula._id })
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        assertTrue(detail.isFinishing)
    }

    @Test
    fun cancelSavesNothing() {
        setUpWedding()
        val paula = namePhotographer()
        val detail = openDetail(db.weddingContactList.first { it._id == paula._id })
        view<EditText>(detail, R.id.contactsDetailNameEditText).setText("Changed Name")
        view<View>(detail, R.id.contactsMainCancelButton).performClick()
        advance(1000)

        assertTrue(detail.isFinishing)
        // Cancel closes with RESULT_CANCELED and leaves the saved name unchanged.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).resultCode)
        assertEquals("Paula Snap", db.weddingContactList.first { it._id == paula._id }.fullName)
    }

    // ContactsPickerActivity

    private fun openPicker(categoryId: String, used: Array<String> = arrayOf()) = launch(ContactsPickerActivity::class.java,
        Intent(app, ContactsPickerActivity::class.java).putExtra("CATEGORY_ID", categoryId).putExtra("CONTACT_LIST", used))

    @Test
    fun pickerAddsContactToCategory() {
        setUpWedding()
        val paula = namePhotographer()
        val music = categoryId("Music")
        val picker = openPicker(music)
        // Tapping a named contact in the picker adds the category to that contact.
        find(view(picker, R.id.contactVendorsRecyclerView), R.id.contactFilledContainer, "Paula Snap").performClick()
        settle()

        // The category id is added to the contact's stored weddingCategories.
        assertTrue(music in db.weddingContactList.first { it._id == paula._id }.weddingCategories)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertTrue(picker.isFinishing)
    }

    @Test
    fun pickerListsOnlyNamedContactsNotInTheCategory() {
        setUpWedding()
        val paula = namePhotographer()
        contact("Best Man").apply { fullName = "Sam Best"; db.saveModel(this) }
        // Paula's _id is passed as already in the category, so she is left out.
        val picker = openPicker(categoryId("Music"), arrayOf(paula._id))
        // With Paula left out, the vendors list shows only its tab labels; unnamed role contacts
        // are never listed.
        assertEquals(listOf("Vendors", "Others"), texts(view<View>(picker, R.id.contactVendorsRecyclerView)))
        // The Others list shows only the Best Man row, under its saved name.
        assertEquals(listOf("Vendors", "Others", "Best Man", "Sam Best"), texts(view<View>(picker, R.id.contactOthersRecyclerView)))
    }

    @Test
    fun pickerSearch() {
        setUpWedding()
        namePhotographer()
        contact("Best Man").apply { fullName = "Sam Best"; db.saveModel(this) }
        val picker = openPicker(categoryId("Music"))
        picker.onOptionsItemSelected(RoboMenuItem(R.id.menu_contacts_search_action))
        settle()
        // "best" matches the role name and the contact name.
        view<EditText>(picker, R.id.contactSearchEditText).setText("best")
        settle()
        assertEquals(listOf("Best Man", "Sam Best"), texts(view<View>(picker, R.id.contactsSearchRecyclerView)))
        view<EditText>(picker, R.id.contactSearchEditText).setText("")
        settle()
        // An empty query lists every named contact.
        assertEquals(listOf("Best Man", "Sam Best", "Photographer", "Paula Snap"), texts(view<View>(picker, R.id.contactsSearchRecyclerView)))
    }

    @Test
    fun pickerIgnoresATapOnARowWhileItsListIsRedrawn() {
        setUpWedding()
        val paula = namePhotographer()
        val music = categoryId("Music")
        val picker = openPicker(music)
        val vendors = view<View>(picker, R.id.contactVendorsRecyclerView)
        val row = find(vendors, R.id.contactFilledContainer, "Paula Snap")
        // Tapping the Vendors tab redraws the list while the old row is still held.
        find(vendors, R.id.contactsVendorButton, "Vendors").performClick()
        // A tap on the row held from before the redraw adds nothing.
        row.performClick()
        picker.onOptionsItemSelected(RoboMenuItem(R.id.menu_contacts_search_action))
        settle()
        view<EditText>(picker, R.id.contactSearchEditText).setText("paula")
        settle()
        val result = find(view(picker, R.id.contactsSearchRecyclerView), R.id.contactFilledContainer, "Paula Snap")
        // Changing the query redraws the results before the old result is tapped.
        view<EditText>(picker, R.id.contactSearchEditText).setText("paul")
        result.performClick()
        settle()

        assertFalse(picker.isFinishing)
        // Neither stale tap finished the picker or added the category.
        assertFalse(music in db.weddingContactList.first { it._id == paula._id }.weddingCategories)
    }

    @Test
    fun pickerRowsClearTheRoleOfAContactWithoutOne() {
        setUpWedding()
        namePhotographer()
        // This contact has no role and is never saved; it is only bound into existing rows.
        val noRole = WeddingContact().apply { fullName = "Rita Norole" }
        val picker = openPicker(categoryId("Music"))
        val vendors = view<RecyclerView>(picker, R.id.contactVendorsRecyclerView)
        val holder = vendors.findContainingViewHolder(find(vendors, R.id.contactFilledContainer, "Paula Snap"))!!
        val adapter = vendors.adapter as ContactsPickerRecyclerAdapter
        adapter.list = adapter.list + noRole
        // The new contact is bound into the holder that showed Paula, so the row must clear the
        // role text left over from her.
        adapter.onBindViewHolder(holder, adapter.list.size - 1)
        // Only the name remains once the role text is cleared.
        assertEquals(listOf("Rita Norole"), texts(holder.itemView))

        picker.onOptionsItemSelected(RoboMenuItem(R.id.menu_contacts_search_action))
        settle()
        view<EditText>(picker, R.id.contactSearchEditText).setText("paula")
        settle()
        val results = view<RecyclerView>(picker, R.id.contactsSearchRecyclerView)
        val result = results.findContainingViewHolder(find(results, R.id.contactFilledContainer, "Paula Snap"))!!
        val searchAdapter = results.adapter as ContactsPickerSearchRecyclerAdapter
        // The same check for the search list, through its displayedList.
        searchAdapter.displayedList.add(noRole)
        searchAdapter.onBindViewHolder(result, searchAdapter.displayedList.size - 1)
        assertEquals(listOf("Rita Norole"), texts(result.itemView))
    }

    @Test
    fun pickerDoneClosesWithoutResult() {
        setUpWedding()
        val picker = openPicker(categoryId("Music"))
        // Done without picking anything closes the picker with RESULT_CANCELED.
        view<View>(picker, R.id.contactsDoneTextView).performClick()
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).resultCode)
    }
}
