/*
 * Robolectric tests of the budget screens: the list, the first total entered on the list, the
 * total detail screen, and the item detail screen for adding, editing and deleting. Each test
 * writes budget items into the DBDataSource singleton, launches an activity, acts through views,
 * dialogs or keys, lets pending work run with settle or advance, and then reads the stored items
 * back to assert. The top-level helpers for wedding setup, bottom sheet rows, alert buttons and
 * the dialog message extend AppTest so other tests in the package can use them. Test steps depend
 * on this order: seed, launch, act, let work run, assert.
 */
package com.galbetra.weddingplanner

import android.app.Activity
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.weddingplanner.activities.BudgetActivity
import com.galbetra.weddingplanner.activities.BudgetDetailActivity
import com.galbetra.weddingplanner.activities.BudgetTotalDetailActivity
import com.galbetra.weddingplanner.activities.InitialSetupActivity
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** Runs the first-run setup as a person finishes it: the couple's names and a wedding date next year. */
internal fun AppTest.setUpWedding(month: Int = Calendar.JUNE, day: Int = 14) {
    // The setup screen is driven through its real views, so later screens find the names and date
    // saved as a finished first run would leave them.
    val setup = launch(InitialSetupActivity::class.java)
    setup.findViewById<EditText>(R.id.yourNameEditText)!!.setText("Anna")
    setup.findViewById<EditText>(R.id.fianceNameEditText)!!.setText("Ben")
    // Adding one to the current year keeps the wedding date in the future whenever the test runs;
    // month is a zero-based Calendar constant, so the default JUNE is 5.
    setup.findViewById<DatePicker>(R.id.datePicker)!!.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, month, day)
    // The presenter is told setup is complete directly, not by pressing a button.
    setup.initialSetupPresenter.notifyPresenterOfSetUpCompleted()
    settle()
    // Clears whatever the setup screen started, so a later follow or peek of started activities
    // sees only what the test itself opens.
    shadowOf(app).clearNextStartedActivities()
}

/** Taps row [position] of the bottom sheet the activity shows last. */
internal fun AppTest.tapSheetRow(position: Int) {
    settle()
    // The latest dialog must be the sheet holding this RecyclerView;
    // findViewHolderForAdapterPosition returns null for a row that is not laid out, and the !!
    // then fails the test.
    val rows = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)!!
    rows.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    settle()
}

/** Presses a button of the alert dialog shown last. */
internal fun AppTest.pressDialogButton(which: Int) {
    // The dialog may be the androidx AlertDialog or the framework one, which are unrelated
    // classes, so each type is cast and asked for its button.
    val dialog = ShadowDialog.getLatestDialog()
    (if (dialog is AlertDialog) dialog.getButton(which) else (dialog as android.app.AlertDialog).getButton(which)).performClick()
    settle()
}

/** The message of the dialog shown last. */
internal fun dialogMessage(): String =
    ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

/**
 * Budget list, total and item screens, run on whatever state each test puts into the database.
 */
class BudgetTest : AppTest() {
    // A getter, so every use asks DBDataSource for its instance for the current app.
    private val db get() = DBDataSource.getInstance(app)

    // apply returns the saved item itself, so a test can compare its _id with what the screens
    // later store.
    private fun saveItem(name: String, amount: Int) = db.createNewWeddingBudgetItem().apply {
        itemName = name
        budgetAmount = amount
        db.saveModel(this)
    }

    // Texts of the list's laid-out rows in display order, headers and amounts included.
    private fun listTexts(budget: BudgetActivity) = texts(budget.findViewById<RecyclerView>(R.id.budgetRecyclerView)!!)

    // Sends a down and then an up event, as one physical press does, so a handler that acts on
    // both would act twice.
    private fun pressKey(view: View, keyCode: Int) {
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        settle()
    }

    // Maps item name to amount; with duplicate names the last item wins, as associate keeps the
    // later pair.
    private fun amounts() = db.weddingBudgetList.associate { it.itemName to it.budgetAmount.toInt() }

    @Test
    fun listShowsTheTotalThenTheItemsByAmount() {
        saveItem("Flowers", 500)
        saveItem("Reception", 3000)
        saveItem("Music", 1200)

        val budget = launch(BudgetActivity::class.java)

        // The total row comes first with the sum, 500 + 3000 + 1200 = 4700 shown as "$ 4,700",
        // then items from largest to smallest amount.
        assertEquals(listOf("Total budget", "$ 4,700", "Reception", "$ 3,000", "Music", "$ 1,200", "Flowers", "$ 500"), listTexts(budget))
    }

    @Test
    fun firstTotalAndEnterBuildsTheDefaultItemsOnce() {
        setUpWedding()
        // Ids from before the total is entered, to prove afterwards that every item was created
        // anew rather than updated.
        val oldIds = db.weddingBudgetList.map { it._id }
        // The activity is built by hand so it can also be given window focus, as a screen on
        // display has.
        val budget = Robolectric.buildActivity(BudgetActivity::class.java).setup().windowFocusChanged(true).get()
        settle()
        budget.findViewById<View>(R.id.enterYourBudgetTextView)!!.performClick()
        val input = budget.findViewById<EditText>(R.id.enterYourBudgetEditText)!!
        input.setText("20000")

        input.onEditorAction(EditorInfo.IME_ACTION_DONE)   // the soft keyboard's action key sends ENTER
        settle()

        val items = db.weddingBudgetList
        // Entering a first total replaces the items with 13 defaults.
        assertEquals(13, items.size)
        assertTrue(items.none { it._id in oldIds })
        // 8000 is 40% of 20000; 2400, checked next, is 12%.
        assertEquals(8000, amounts()["Reception"])
        assertEquals(2400, amounts()["Photo + Video"])
        assertEquals(listOf("Total budget", "$ 20,000", "Reception", "$ 8,000"), listTexts(budget).take(4))
        // A valid total shows no error dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun enterWithATotalUnder100NoDigitsOrBeyondTheIntRangeShowsOneErrorPerPressAndSavesNothing() {
        setUpWedding()
        val budget = launch(BudgetActivity::class.java)
        budget.findViewById<View>(R.id.enterYourBudgetTextView)!!.performClick()
        val input = budget.findViewById<EditText>(R.id.enterYourBudgetEditText)!!

        // 99 is below the 100 minimum; each refused press must add exactly one dialog, so the
        // count climbs 1, 2, 3.
        input.setText("99")
        pressKey(input, KeyEvent.KEYCODE_ENTER)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        input.setText("")
        pressKey(input, KeyEvent.KEYCODE_ENTER)
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        // 11 digits exceed the Int maximum of 2147483647 and must be refused rather than wrap.
        input.setText("99999999999")
        pressKey(input, KeyEvent.KEYCODE_ENTER)

        assertEquals(3, ShadowDialog.getShownDialogs().size)
        assertEquals("Please enter a valid amount.", dialogMessage())
        // No amount was written; all() is also true if the list is empty.
        assertTrue(db.weddingBudgetList.all { it.budgetAmount.toInt() == 0 })
    }

    @Test
    fun backInTheTotalInputIsHandledOncePerPressAndKeepsTheScreen() {
        // No wedding is set up here; only the input's show and hide behaviour is checked.
        val budget = launch(BudgetActivity::class.java)
        budget.findViewById<View>(R.id.enterYourBudgetTextView)!!.performClick()

        pressKey(budget.findViewById<EditText>(R.id.enterYourBudgetEditText)!!, KeyEvent.KEYCODE_BACK)
        // Gives delayed UI work time to run before the screen is checked.
        advance(500)

        assertFalse(budget.isFinishing)
        // Back closes the total input and shows the prompt again without leaving the screen.
        assertEquals(View.GONE, budget.findViewById<View>(R.id.enterBudgetConstraintLayout)!!.visibility)
        assertEquals(View.VISIBLE, budget.findViewById<View>(R.id.enterYourBudgetTextView)!!.visibility)
    }

    // Seeds items summing to 3000 + 1000 = 4000 and taps the total row, which is always at adapter
    // position 0.
    private fun openTotalDetail(): Pair<BudgetActivity, BudgetTotalDetailActivity> {
        saveItem("Reception", 3000)
        saveItem("Custom", 1000)
        val budget = launch(BudgetActivity::class.java)
        budget.findViewById<RecyclerView>(R.id.budgetRecyclerView)!!.findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.recyclerBudgetTotalConstraint)!!.performClick()
        return budget to follow(budget) as BudgetTotalDetailActivity
    }

    @Test
    fun changingTheTotalAndConfirmingRebuildsTheItems() {
        val (_, detail) = openTotalDetail()
        val field = detail.findViewById<EditText>(R.id.budgetTotalDetailEditText)!!
        // The field opens on the current total, formatted like the list.
        assertEquals("$ 4,000", field.text.toString())

        field.setText("30000")
        detail.findViewById<View>(R.id.budgetTotalDetailRecalculateTextView)!!.performClick()
        // Recalculate asks for confirmation first; the positive button accepts it.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        advance(1000)

        // A new total rebuilds the 13 defaults and drops any custom item.
        assertEquals(13, db.weddingBudgetList.size)
        // 40% of 30000 gives 12000 for the reception.
        assertEquals(12000, amounts()["Reception"])
        assertFalse("Custom" in amounts())
        // RESULT_OK tells the budget list to reload.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        assertTrue(detail.isFinishing)
    }

    @Test
    fun aTotalWithNoDigitsOrBeyondTheIntRangeIsRefusedAndNothingChanges() {
        val (_, detail) = openTotalDetail()
        val field = detail.findViewById<EditText>(R.id.budgetTotalDetailEditText)!!
        field.setText("")

        detail.findViewById<View>(R.id.budgetTotalDetailRecalculateTextView)!!.performClick()
        assertEquals("Please enter a valid amount.", dialogMessage())
        field.setText("4294967396")   // 2^32 + 100
        detail.findViewById<View>(R.id.budgetTotalDetailRecalculateTextView)!!.performClick()

        assertEquals("Please enter a valid amount.", dialogMessage())
        // Both refusals leave the stored items exactly as seeded.
        assertEquals(mapOf("Reception" to 3000, "Custom" to 1000), amounts())
        assertFalse(detail.isFinishing)
    }

    @Test
    fun addingAnItemFromTheMenuSavesItAndListsIt() {
        saveItem("Reception", 3000)
        val controller = Robolectric.buildActivity(BudgetActivity::class.java).setup()
        val budget = controller.get()
        settle()

        budget.onOptionsItemSelected(RoboMenuItem(R.id.menu_budget))
        // Kept before follow so the detail's result can later be delivered against the same
        // request.
        val started = shadowOf(budget).peekNextStartedActivity()
        val detail = follow(budget) as BudgetDetailActivity
        // A new item cannot be deleted, so the delete action is hidden.
        assertEquals(View.INVISIBLE, detail.findViewById<View>(R.id.budgetDetailDeleteTextView)!!.visibility)
        detail.findViewById<EditText>(R.id.budgetDetailNameEditText)!!.setText("Photo booth")
        detail.findViewById<EditText>(R.id.budgetDetailBudgetEditText)!!.setText("750")
        detail.findViewById<View>(R.id.budgetDetailDoneButton)!!.performClick()
        advance(1000)

        val saved = db.weddingBudgetList.single { it.itemName == "Photo booth" }
        assertEquals(750, saved.budgetAmount.toInt())
        // The result carries the new item's id under MODEL_ID.
        assertEquals(saved._id, shadowOf(detail).resultIntent.getStringExtra("MODEL_ID"))
        // Hands the detail's result back to the list, then runs a pause and resume, before the
        // list is checked.
        shadowOf(budget).receiveResult(started, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        controller.pause().resume()
        advance(1000)
        // The total becomes 3000 + 750 = 3750 and the new item sorts below the larger reception.
        assertEquals(listOf("Total budget", "$ 3,750", "Reception", "$ 3,000", "Photo booth", "$ 750"), listTexts(budget))
    }

    // Position 0 is the total row, so items start at 1.
    private fun openItem(budget: BudgetActivity, position: Int): BudgetDetailActivity {
        budget.findViewById<RecyclerView>(R.id.budgetRecyclerView)!!.findViewHolderForAdapterPosition(position)!!
            .itemView.findViewById<View>(R.id.recyclerBudgetItemConstraint)!!.performClick()
        return follow(budget) as BudgetDetailActivity
    }

    @Test
    fun editingAnItemSavesTheNewValues() {
        val item = saveItem("Reception", 3000)
        val detail = openItem(launch(BudgetActivity::class.java), 1)
        assertEquals("Reception", detail.findViewById<EditText>(R.id.budgetDetailNameEditText)!!.text.toString())
        assertEquals("$ 3,000", detail.findViewById<EditText>(R.id.budgetDetailBudgetEditText)!!.text.toString())

        detail.findViewById<EditText>(R.id.budgetDetailNameEditText)!!.setText("Venue")
        // An empty amount is stored as 0 rather than refused.
        detail.findViewById<EditText>(R.id.budgetDetailBudgetEditText)!!.setText("")
        detail.findViewById<EditText>(R.id.budgetDetailNotesEditText)!!.setText("Deposit paid")
        detail.findViewById<View>(R.id.budgetDetailDoneButton)!!.performClick()
        advance(1000)

        val saved = db.weddingBudgetList.single()
        assertEquals(listOf(item._id, "Venue", 0, "Deposit paid"), listOf(saved._id, saved.itemName, saved.budgetAmount.toInt(), saved.itemNotes))
        // Editing an existing item finishes with RESULT_CANCELED, unlike adding one.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).resultCode)
        assertTrue(detail.isFinishing)
    }

    @Test
    fun anItemWithABlankNameIsNotSaved() {
        saveItem("Reception", 3000)
        val detail = openItem(launch(BudgetActivity::class.java), 1)
        // Spaces only count as a blank name.
        detail.findViewById<EditText>(R.id.budgetDetailNameEditText)!!.setText("  ")

        detail.findViewById<View>(R.id.budgetDetailDoneButton)!!.performClick()

        assertEquals("Please enter a name for the budget item.", dialogMessage())
        assertEquals("Reception", db.weddingBudgetList.single().itemName)
        assertFalse(detail.isFinishing)
    }

    @Test
    fun deletingAnItemFromTheSheetRemovesIt() {
        saveItem("Reception", 3000)
        saveItem("Music", 1200)
        // Position 2 is the smaller Music item, below Reception.
        val detail = openItem(launch(BudgetActivity::class.java), 2)

        detail.findViewById<View>(R.id.budgetDetailDeleteTextView)!!.performClick()
        // The first row of the delete sheet confirms removal.
        tapSheetRow(0)
        advance(1000)

        // Only the other item remains, and the detail screen closes.
        assertEquals(listOf("Reception"), db.weddingBudgetList.map { it.itemName })
        assertTrue(detail.isFinishing)
    }
}
