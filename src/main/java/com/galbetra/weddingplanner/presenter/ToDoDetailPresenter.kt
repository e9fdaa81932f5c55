package com.galbetra.weddingplanner.presenter

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.TodoDetailActivity
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.getCalendarInstance
import com.galbetra.weddingplanner.generateAndStartDialogAnimation
import com.galbetra.weddingplanner.getDay
import com.galbetra.weddingplanner.getHour
import com.galbetra.weddingplanner.getMinutes
import com.galbetra.weddingplanner.getMonth
import com.galbetra.weddingplanner.getYear
import com.galbetra.weddingplanner.model.WeddingCategory
import com.galbetra.weddingplanner.model.WeddingTodo
import com.galbetra.weddingplanner.utils.ExtendedEditText
import com.galbetra.weddingplanner.utils.SLUtils
import java.util.Calendar

/**
 * Tied to a single activity for its whole life; every view lookup and state read goes through that
 * activity.
 */
class ToDoDetailPresenter(todoDetailActivity: TodoDetailActivity) {
    internal var todoDetailActivity: TodoDetailActivity = todoDetailActivity
    /**
     * Holds one option, the localized remove label.
     */
    var bottomSheetArray: Array<String> = arrayOf(todoDetailActivity.getString(R.string.remove_text))
    /**
     * Taken from getInstance with the application context, so it is not tied to this activity's
     * context.
     */
    internal var dbDataSource: DBDataSource = DBDataSource.getInstance(todoDetailActivity.applicationContext)

    fun notifyOnCreate() {
        val weddingTodo: WeddingTodo? = todoDetailActivity.intent.getParcelableExtra(TodoDetailActivity.TODO_DETAIL_ENTRY_DATA)
        if (weddingTodo != null) {
            populateEntryData(weddingTodo)
            if (todoDetailActivity.intent.getIntExtra("eventtype", AppConstants.EventType.newEvent.value) == AppConstants.EventType.newEvent.value) {
                todoDetailActivity.notifyViewOfNewTodo()
            }
            // A todo without a default todo id is a custom todo
            val defaultToDoID = weddingTodo.defaultToDoID
            if (defaultToDoID.isNullOrEmpty()) {
                todoDetailActivity.notifyViewOfCustomTodo()
            }
        }
    }

    fun populateEntryData(weddingTodo: WeddingTodo) {
        todoDetailActivity.weddingTodo = weddingTodo
        todoDetailActivity.setTodoEditText(weddingTodo.toDoName)
        if (weddingTodo._id.equals("")) {
            todoDetailActivity.findViewById<ConstraintLayout>(R.id.todoDetailDeleteConstraintLayout).visibility = View.GONE
        }
        todoDetailActivity.setDetailTextView(weddingTodo.toDoDescription)
        todoDetailActivity.setDetailLinkTextViewAndUrl(weddingTodo.toDoLinkTitle, weddingTodo.toDoLinkURL)
        if (!weddingTodo.weddingCategory.isNullOrEmpty()) {
            weddingTodo.weddingCategoryObject = dbDataSource.getWeddingCategory(weddingTodo.weddingCategory)
        }
        populateCategoryUi(weddingTodo.weddingCategoryObject)
        todoDetailActivity.setDueDateText(SLUtils.todoDueDate(weddingTodo.dueDate), weddingTodo.dueDate)
        setReminderResult(weddingTodo.reminderValue.toInt(), weddingTodo.reminderType.toInt())
        todoDetailActivity.setNotesEditText(weddingTodo.toDoNotes)
    }

    /**
     * A null category leaves the category text and tag id as they were.
     */
    private fun populateCategoryUi(weddingCategory: WeddingCategory?) {
        if (weddingCategory != null) {
            todoDetailActivity.setCategoryEditTextAndTagId(weddingCategory.categoryName, weddingCategory._id)
            todoDetailActivity.notifyViewOfUpdateIcon(SLUtils.getCategoryIconIdWith(weddingCategory.categoryName))
        }
    }

    /**
     * Seeds the date picker from whatever due date the activity holds now, so repeated edits start
     * from the last choice.
     */
    fun notifyPresenterOfDueDateClick() {
        // Create a calendar from the stored due date
        val calendarInstance = todoDetailActivity.getDueDate().getCalendarInstance()
        val year = calendarInstance.getYear()
        val month = calendarInstance.getMonth()
        val day = calendarInstance.getDay()

        todoDetailActivity.openDatePickerDialog(year, month, day)
    }

    /**
     * Reads back the pair stored by setReminderResult, which uses string resource ids as keys.
     */
    fun notifyPresenterOfReminderClick() {
        // Get the reminder interval and its type for display in the alert
        val interval = todoDetailActivity.getReminderValue(R.string.reminderValue_Int)
        val intervalType = todoDetailActivity.getReminderValue(R.string.reminderType_Int)
        todoDetailActivity.displayReminderDialog(interval, intervalType)
    }

    fun notifyPresenterOfReminderSpinnerResult(value: Int, type: Int) {
        setReminderResult(value, type)
    }

    /**
     * Every reminder change passes through here, so the display text and the stored value and type
     * always change together.
     */
    fun setReminderResult(value: Int, type: Int) {
        val reminderDisplayText = SLUtils.generateReminderDisplayText(value, type)
        todoDetailActivity.setReminderEditText(reminderDisplayText)
        todoDetailActivity.setReminderValue(R.string.reminderValue_Int, value)
        todoDetailActivity.setReminderValue(R.string.reminderType_Int, type)
    }

    /**
     * Tells the activity a fragment is shown before starting it; the matching hide comes from
     * category selection or back press.
     */
    fun notifyPresenterOfCategoryClick() {
        todoDetailActivity.notifyOfDisplayFragment()
        todoDetailActivity.startCategorySelectionFragment()
    }

    /**
     * Keeps the stored time of day. A stored 14:30:05 with a newly picked day stays 14:30:05, but
     * the milliseconds come from the current clock until the time picker result clears them.
     */
    fun notifyPresenterOfDatePickerResult(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val calendarInstance = Calendar.getInstance()
        val timeStored = todoDetailActivity.getDueDate()
        calendarInstance.set(year, monthOfYear, dayOfMonth, timeStored.hours, timeStored.minutes, timeStored.seconds)

        val dateSelected = calendarInstance.time
        todoDetailActivity.setDueDateText(SLUtils.todoDueDate(dateSelected), dateSelected)

        // Chains straight into the time picker, seeded with the hour and minute just kept.
        todoDetailActivity.openTimePickerDialog(calendarInstance.getHour(), calendarInstance.getMinutes())
    }

    /**
     * Keeps the stored day and replaces the time. A stored 14:30:05.123 with a pick of 9 and 15
     * becomes 09:15:00.000.
     */
    fun notifyPresenterOfTimePickerResult(hourOfDay: Int, minute: Int) {
        val calendarInstance = Calendar.getInstance()
        calendarInstance.time = todoDetailActivity.getDueDate()

        calendarInstance.set(calendarInstance.getYear(), calendarInstance.getMonth(), calendarInstance.getDay(), hourOfDay, minute, 0)
        calendarInstance.set(Calendar.MILLISECOND, 0)
        val dateSelected = calendarInstance.time
        todoDetailActivity.setDueDateText(SLUtils.todoDueDate(dateSelected), dateSelected)
    }

    /**
     * The order matters. The reminder is cancelled using the _id from before the save, and it is
     * scheduled again only after saveModel returns the _id that the notification id is hashed
     * from.
     */
    fun notifyPresenterOfPosButtonTap() {
        // Stay on the screen if an error dialog was shown
        if (checkForErrorsAndDisplayDialogIfNeeded()) return

        // Remove any pending reminder notifications
        cancelReminderNotificationIfNeeded(todoDetailActivity.weddingTodo)

        val entry = todoDetailActivity.weddingTodo
        val todoNameEditText = todoDetailActivity.findViewById<ExtendedEditText>(R.id.todoDetailNameEditText)
        // The name is trimmed, matching the trimmed empty check in validation; the notes below are
        // stored untrimmed.
        entry.toDoName = todoNameEditText.text.toString().trim()

        entry.dueDate = todoDetailActivity.getDueDate()

        // Set the reminder interval and its type
        entry.reminderValue = todoDetailActivity.getReminderValue(R.string.reminderValue_Int)
        entry.reminderType = todoDetailActivity.getReminderValue(R.string.reminderType_Int)

        // Set the category, if a tag id is present
        val categoryTagId = todoDetailActivity.getCategoryEditTextTagId()
        // Validation has already stopped the save when the tag id is null or empty, so by this
        // point the category is set.
        if (!categoryTagId.isNullOrEmpty()) {
            entry.weddingCategory = categoryTagId
        }

        val todoNotesEditText = todoDetailActivity.findViewById<ExtendedEditText>(R.id.todoDetailNotesEditText)
        entry.toDoNotes = todoNotesEditText.text.toString()
        entry._id = dbDataSource.saveModel(entry)

        // Schedule the reminder notification if needed
        processReminderNotificationIfNeeded(todoDetailActivity.weddingTodo)

        // Indicate the entry has been updated, then close the screen
        todoDetailActivity.setResult(Activity.RESULT_OK)
        todoDetailActivity.finish()
    }

    /**
     * The name is checked before the category, so at most one error dialog appears even when both
     * are invalid. A name of only spaces counts as empty.
     */
    private fun checkForErrorsAndDisplayDialogIfNeeded(): Boolean {
        var hasError = false
        val todoNameEditText = todoDetailActivity.findViewById<ExtendedEditText>(R.id.todoDetailNameEditText)
        // Check for an empty name, should not allow entries with empty name
        if (todoNameEditText.text.toString().trim() == "") {
            hasError = true
            todoDetailActivity.showNameErrorDialog()
        } else if (todoDetailActivity.getCategoryEditTextTagId().isNullOrEmpty()) {
            hasError = true
            todoDetailActivity.showCategoryErrorDialog()
        }
        return hasError
    }

    fun notifyPresenterOfCancelButtonTap() {
        todoDetailActivity.finish()
    }

    /**
     * Cancels the reminder before deleting, while the entry still has the _id that the
     * notification id comes from.
     */
    fun notifyPresenterOfRemoveBottomSheetClick() {
        val entry = todoDetailActivity.weddingTodo
        // Remove any pending reminder notifications
        cancelReminderNotificationIfNeeded(entry)

        // Delete the entry
        dbDataSource.deleteModel(entry)

        // Indicate the entry has been removed, so the calling screen reloads its list
        todoDetailActivity.setResult(Activity.RESULT_OK)
        todoDetailActivity.finish()
    }

    fun notifyPresenterOfTrashButtonClick() {
        todoDetailActivity.showDeleteBottomSheet()
    }

    /**
     * The notification id is _id.hashCode(), the same id processReminderNotificationIfNeeded uses,
     * so cancelling reaches the scheduled notification. An empty _id skips the cancel.
     */
    private fun cancelReminderNotificationIfNeeded(todo: WeddingTodo) {
        // Remove any pending reminder notifications
        if (!todo._id.isNullOrEmpty()) {
            val todoId = todo._id.hashCode()
            SLUtils.cancelReminderNotification(todoDetailActivity.getApplicationContext(), todoId)
        }
    }

    private fun processReminderNotificationIfNeeded(todo: WeddingTodo) {
        // Process the reminder if the value/type is such that the offset from the due date is in the future
        val reminderValue = todoDetailActivity.getReminderValue(R.string.reminderValue_Int)
        val reminderType = todoDetailActivity.getReminderValue(R.string.reminderType_Int)

        val millis = SLUtils.reminderNotificationOffsetTime(reminderValue, reminderType, todo.dueDate)
        if (millis >= 0) {
            val todoId = todo._id.hashCode()
            SLUtils.setReminderNotification(todoDetailActivity.getApplicationContext(), todoId, millis, "notification_family_and_reminder_todo_key", todo._id)
        }
    }

    /**
     * Requesting focus on another view takes focus away from the edit text; the keyboard is not
     * hidden here, unlike on IME done.
     */
    fun notifyPresenterOfBackPressedForEditText(editText: ExtendedEditText, focusedView: View) {
        // Move focus away from the edit text
        focusedView.requestFocus()
    }

    fun notifyPresenterOfIMEDoneClickForEditText(editText: ExtendedEditText, focusedView: View) {
        // Clicking done on EditText should dump focus, and hide keyboard
        todoDetailActivity.hideKeyboard(editText)
        focusedView.requestFocus()
    }

    /**
     * A null or empty URL makes the link tap do nothing.
     */
    fun notifyPresenterOfLinkTextClick() {
        // If an address is present for the link, open the URL
        val linkUrl: String? = todoDetailActivity.getDetailLinkTextViewUrl()
        if (!linkUrl.isNullOrEmpty()) {
            todoDetailActivity.openUrl(linkUrl)
        }
    }

    /**
     * Rebuilds the checked flags from the database list each time. Only a category whose _id
     * equals the current tag id is checked, and if none match, none is checked.
     */
    fun notifyPresenterOfCategorySelectionOnResume() {
        val categories = dbDataSource.getWeddingCategoryList()
        val categoryTag = todoDetailActivity.getCategoryEditTextTagId()
        for (category in categories) {
            category.isChecked = (category._id == categoryTag)
        }
        todoDetailActivity.setCategoryList(categories)
    }

    /**
     * Closes the fragment, then writes the chosen name and tag id to the view; the save step reads
     * that tag id later.
     */
    fun notifyPresenterOfCategorySelection(weddingCategory: WeddingCategory) {
        todoDetailActivity.animateAndFinishCategoryFragment()
        todoDetailActivity.notifyOfHideFragment()
        populateCategoryUi(weddingCategory)
    }

    fun notifyPresenterOfBackPressedInCategoryFragment() {
        todoDetailActivity.animateAndFinishCategoryFragment()
        todoDetailActivity.notifyOfHideFragment()
    }

    /**
     * Runs the entry animation on the root layout only once it has been drawn.
     */
    fun notifyOnRootLayoutDrawn() {
        val constraintLayout = todoDetailActivity.findViewById<ConstraintLayout>(R.id.todoDetailConstraintLayout)
        todoDetailActivity.generateAndStartDialogAnimation(constraintLayout)
    }

    fun notifyPresenterOfEditTextBackPressed(editText: EditText) {
        todoDetailActivity.notifyViewToDismissEditText(editText)
    }

    /**
     * Both container clicks send their edit text to the activity to open the keyboard.
     */
    fun notifyPresenterOfNameContainerClick() {
        val editText = todoDetailActivity.findViewById<ExtendedEditText>(R.id.todoDetailNameEditText)
        todoDetailActivity.notifyViewToShowKeyboardForEditText(editText)
    }

    fun notifyPresenterOfNotesContainerClick() {
        val editText = todoDetailActivity.findViewById<ExtendedEditText>(R.id.todoDetailNotesEditText)
        todoDetailActivity.notifyViewToShowKeyboardForEditText(editText)
    }
}
