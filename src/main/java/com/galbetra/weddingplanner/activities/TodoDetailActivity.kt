package com.galbetra.weddingplanner.activities

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.fragments.CategorySelectionFragment
import com.galbetra.weddingplanner.model.WeddingCategory
import com.galbetra.weddingplanner.model.WeddingTodo
import com.galbetra.weddingplanner.presenter.ToDoDetailPresenter
import com.galbetra.weddingplanner.utils.ExtendedEditText
import com.galbetra.weddingplanner.utils.FittedBottomSheetDialog
import com.galbetra.weddingplanner.utils.RepeatNumberPicker
import com.galbetra.weddingplanner.utils.SLUtils
import com.galbetra.weddingplanner.utils.SLViewUtils

import kotlinx.android.synthetic.main.activity_todo_detail.*

import java.util.Date

class TodoDetailActivity : AppCompatActivity(), CategorySelectionFragment.CategorySelectionInterface {

    /**
     * Runs from 0 to 1, but the update listener only uses animatedFraction. start() therefore
     * slides the form out to the left, and reverse() slides it back.
     */
    val categoryObjectAnimator = ObjectAnimator.ofFloat(0f, 1f)
    /**
     * Set before every start() or reverse() so onAnimationEnd can tell whether the fragment
     * finished showing or hiding. It must be assigned before the animator runs, because it is read
     * only when the animation ends.
     */
    var isReversing = false

    companion object {
        val TODO_DETAIL_ENTRY_DATA = "todo_detail_entry_data"
        /**
         * The same tag adds the category fragment and finds it again in getCategoryFragment, so
         * both uses must stay identical.
         */
        val CATEGORY_SELECTION_FRAGMENT = "category_selection_fragment"
    }

    var tempPhotoUri: Uri? = null

    var weddingTodo: WeddingTodo = WeddingTodo()

    /**
     * Assigned inside setupListeners. Any callback that reads it before onCreate reaches that
     * point throws UninitializedPropertyAccessException.
     */
    lateinit var todoDetailPresenter: ToDoDetailPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before setupListeners, because the synthetic view properties
        // look up views in it.
        setContentView(R.layout.activity_todo_detail)
        setupListeners()
        // Disables the default enter transition; the form instead starts pushed 600dp down, as set
        // in setupListeners.
        overridePendingTransition(0, 0)
        todoDetailPresenter.notifyOnCreate()
    }

    /*
      Sets up all view listeners in one place.
       */
    private fun setupListeners() {
        // create the presenter (the brains behind the mvp pattern)
        todoDetailPresenter = ToDoDetailPresenter(this)

        /*
        Buttons
         */
        todoDetailDoneButton.setOnClickListener {
            // Each listener below only forwards the event. Validation, saving and navigation
            // choices are made by the presenter.
            todoDetailPresenter.notifyPresenterOfPosButtonTap()
        }

        todoDetailCancelButton.setOnClickListener {
            todoDetailPresenter.notifyPresenterOfCancelButtonTap()
        }

        todoDetailDeleteConstraintLayout.setOnClickListener {
            todoDetailPresenter.notifyPresenterOfTrashButtonClick()
        }

        // due date edit text
        todoDetailDueEditText.setOnClickListener {
            // The due field and its container call the same presenter method, as the reminder
            // field and container do, so a tap anywhere on the row behaves the same.
            todoDetailPresenter.notifyPresenterOfDueDateClick()
        }

        todoDetailNameContainer.setOnClickListener {
            todoDetailPresenter.notifyPresenterOfNameContainerClick()
        }

        todoDetailNotesContainer.setOnClickListener {
            todoDetailPresenter.notifyPresenterOfNotesContainerClick()
        }

        todoDetailReminderContainer.setOnClickListener {
            todoDetailPresenter.notifyPresenterOfReminderClick()
        }

        todoDetailDueDateContainer.setOnClickListener {
            todoDetailPresenter.notifyPresenterOfDueDateClick()
        }

        // ExtendedEditText reports IME key events here. Only the back key is forwarded, and it
        // carries the field itself, so one presenter method serves both the name and notes fields.
        todoDetailNameEditText.setKeyImeChangeListener(object : ExtendedEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    todoDetailPresenter.notifyPresenterOfEditTextBackPressed(todoDetailNameEditText)
                }
            }
        })

        todoDetailNotesEditText.setKeyImeChangeListener(object : ExtendedEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    todoDetailPresenter.notifyPresenterOfEditTextBackPressed(todoDetailNotesEditText)
                }
            }
        })

        todoDetailReminderEditText.setOnClickListener {
            todoDetailPresenter.notifyPresenterOfReminderClick()
        }

        todoDetailCategoryConstraintLayout.setOnClickListener {
            todoDetailPresenter.notifyPresenterOfCategoryClick()
        }

        todoDetailLinkTitleTextView.setOnClickListener {
            todoDetailPresenter.notifyPresenterOfLinkTextClick()
        }

        todoDetailFragmentBackButton.setOnClickListener {
            todoDetailPresenter.notifyPresenterOfBackPressedInCategoryFragment()
        }

        // Starts the form 600dp below its resting place. Converting dp to px keeps the offset the
        // same on every screen density: at density 3 it becomes 1800px.
        todoDetailConstraintLayout.setTranslationY(SLUtils.convertDpiToPx(600f, this))

        // Listen for layout operations so the presenter knows when the root layout is drawn
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)

        // Adds the listeners to categoryObjectAnimator exactly once, before any start() or
        // reverse() can run.
        setupCategoryAnimator()

    }

    /**
     * Fires on the first global layout pass and then removes itself, so notifyOnRootLayoutDrawn is
     * called once. Without the removal it would run again on every later layout.
     */
    val onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            todoDetailPresenter.notifyOnRootLayoutDrawn()

            // Remove the global layout listener
            window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    fun setTodoEditText(entryText: String) {
        todoDetailNameEditText.setText(entryText)
    }

    fun setReminderEditText(entryText: String) {
        todoDetailReminderEditText.setText(entryText)
    }

    /**
     * The category id rides on the edit text's tag. getCategoryEditTextTagId returns "" when the
     * tag is unset or is not a String.
     */
    fun setCategoryEditTextAndTagId(entryText: String, id: String) {
        todoDetailCategoryEditText.setText(entryText)
        todoDetailCategoryEditText.tag = id
    }

    fun getCategoryEditTextTagId(): String {
        return todoDetailCategoryEditText.tag as? String? ?: ""
    }

    fun setNotesEditText(entryText: String) {
        todoDetailNotesEditText.setText(entryText)
    }

    fun setDetailTextView(entryText: String) {
        todoDetailDescriptionTextView.text = entryText
    }

    /**
     * The URL is stored in the link view's tag, not its text. The getter below returns "" when the
     * tag is missing, is not a String, or is empty.
     */
    fun setDetailLinkTextViewAndUrl(entryText: String, entryUrl: String) {
        todoDetailLinkTitleTextView.text = entryText
        todoDetailLinkTitleTextView.tag = entryUrl
    }

    fun getDetailLinkTextViewUrl(): String {
        val url = todoDetailLinkTitleTextView.tag
        if (url is String && url.isNotEmpty()) {
            return url
        }
        return ""
    }

    /**
     * The picker starts from the given interval and type. Its result returns through
     * reminderNumberPickerListener to the presenter, not as a return value.
     */
    fun displayReminderDialog(interval: Int, intervalType: Int) {
        val ft = supportFragmentManager
        val dialogFragment = RepeatNumberPicker.newInstance(interval, intervalType, reminderNumberPickerListener)
        dialogFragment.show(ft, "fragment_number_picker")
    }

    /**
     * Interval and interval type are stored as keyed tags on the reminder field. Android's
     * View.setTag(int, Object) requires the key to be an application resource id, so callers must
     * pass one. A key with no Int stored yields 0.
     */
    fun getReminderValue(key: Int): Int {
        val myValue = todoDetailReminderEditText.getTag(key)
        return if (myValue is Int) {
            myValue
        } else {
            0
        }
    }

    fun setReminderValue(key: Int, value: Int) {
        todoDetailReminderEditText.setTag(key, value)
    }

    val reminderNumberPickerListener = object : RepeatNumberPicker.OnRepeatNumberPickerListener {
        override fun onRepeatNumberPicked(interval: Int, intervalType: Int) {
            todoDetailPresenter.notifyPresenterOfReminderSpinnerResult(interval, intervalType)
        }
    }

    /**
     * The display string and the Date travel together: text for the user, the Date in the tag for
     * getDueDate.
     */
    fun setDueDateText(entryDateText: String, date: Date) {
        todoDetailDueEditText.text = entryDateText
        todoDetailDueEditText.tag = date
    }

    /**
     * Falls back to a new Date(), meaning the current moment, when no due date has been stored
     * yet.
     */
    fun getDueDate(): Date {
        val tagDate = todoDetailDueEditText.tag
        if (tagDate is Date) {
            return tagDate
        }
        return Date()
    }

    /**
     * The month is zero-based, as DatePickerDialog expects. The chosen date reaches the presenter
     * through onDateSetListener.
     */
    fun openDatePickerDialog(year: Int, month: Int, day: Int) {
        val datePickerDialog = DatePickerDialog(this, onDateSetListener, year, month, day)
        datePickerDialog.show()
    }

    /**
     * Declared with a getter, so each access builds a new listener object. Every one of them
     * forwards to the same presenter method.
     */
    private val onDateSetListener: DatePickerDialog.OnDateSetListener
        get() = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            todoDetailPresenter.notifyPresenterOfDatePickerResult(year, month, dayOfMonth)
        }

    fun openTimePickerDialog(hour: Int, minutes: Int) {
        // The false argument is is24HourView, so the picker uses a 12-hour clock with AM/PM.
        val timePickerDialog = TimePickerDialog(this, onTimeSetListener, hour, minutes, false)
        timePickerDialog.show()
    }

    private val onTimeSetListener: TimePickerDialog.OnTimeSetListener
        get() = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                todoDetailPresenter.notifyPresenterOfTimePickerResult(hourOfDay, minute)
            }

    fun hideKeyboard(view: View) {
        val inputMethod = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethod.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showDeleteBottomSheet() {
        // The option labels come from the presenter's bottomSheetArray. The click listener only
        // acts on position 0.
        FittedBottomSheetDialog(this).show(todoDetailPresenter.bottomSheetArray, getString(R.string.remove_todo_title), deleteBottomSheetClickListener)
    }

    private val deleteBottomSheetClickListener = object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        override fun onClick(position: Int) {
            // Position 0 removes the to-do. The presenter is notified first, then finish() plays
            // the slide-down before the activity closes. Any other position does nothing.
            if (position == 0) {
                todoDetailPresenter.notifyPresenterOfRemoveBottomSheetClick()
                this@TodoDetailActivity.finish()
            }
        }
    }

    fun showNameErrorDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.todo_content_title_dialog_error))
        builder.setMessage(getString(R.string.todo_content_message_dialog_error))
        // Not cancelable, so the dialog closes only through its OK button, not by back or an
        // outside tap.
        builder.setCancelable(false)
        builder.setPositiveButton(
                "OK"
        ) { dialog, id -> dialog.dismiss() }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    fun showCategoryErrorDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.todo_category_dialog_error))
        builder.setMessage(getString(R.string.todo_category_message_dialog_error))
        // Same pattern as the name error dialog: only OK dismisses it.
        builder.setCancelable(false)
        builder.setPositiveButton(
                "OK"
        ) { dialog, id -> dialog.dismiss() }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Slides the layout down before actually finishing
     */
    override fun finish() {
        // Closing is deferred: the slide-down plays on the form, which is then made invisible, and
        // actualFinish ends the activity. Code that calls finish() therefore sees the activity
        // stay alive until the animation ends.
        val animation = AnimationUtils.loadAnimation(this, R.anim.animator_slide_down)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                todoDetailConstraintLayout.visibility = View.INVISIBLE
                actualFinish()
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        todoDetailConstraintLayout.startAnimation(animation)
    }

    /**
     * Call finish to end activity from non overridden method
     */
    private fun actualFinish() {
        // Calls the superclass directly to avoid re-entering the animated override. The exit
        // transition must be set right after super.finish to replace the default one.
        super.finish()
        overridePendingTransition(0, R.anim.fade_out_short)
    }

    fun openUrl(url: String) {
        // ACTION_VIEW hands the URL to whichever app can open it. If none can, startActivity
        // throws ActivityNotFoundException.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    fun startCategorySelectionFragment() {
        val fragment = CategorySelectionFragment()
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // The enter animation slides the fragment in from the right. The second argument is its
        // exit animation.
        transaction.setCustomAnimations(R.anim.animator_slide_from_right, R.anim.animator_slide_left)
        // add rather than replace, so the form stays underneath and can slide back in when the
        // fragment is removed.
        transaction.add(R.id.todoDetailFrameLayout, fragment, CATEGORY_SELECTION_FRAGMENT)
        // This back stack entry is popped in animateAndFinishCategoryFragment.
        transaction.addToBackStack(null)
        transaction.commit()
        todoDetailTitleTextView.text = getString(R.string.title_activity_categories)
    }

    /**
     * The container and back button become visible before the forward run so they can fade and
     * slide in. onAnimationEnd then hides the form controls.
     */
    fun notifyOfDisplayFragment() {
        todoDetailFrameLayout.visibility = View.VISIBLE
        todoDetailFragmentBackButton.visibility = View.VISIBLE
        isReversing = false
        categoryObjectAnimator.start()
    }

    fun notifyAnimationDisplayFragmentCompleted() {
        todoDetailScrollView.visibility = View.GONE
        todoDetailDeleteConstraintLayout.visibility = View.GONE
        todoDetailCancelButton.visibility = View.GONE
        todoDetailDoneButton.visibility = View.GONE
    }

    fun notifyOfHideFragment() {
        isReversing = true
        // The form is made visible again before reverse(), so it is seen sliding back instead of
        // appearing at the end.
        todoDetailScrollView.visibility = View.VISIBLE
        todoDetailDeleteConstraintLayout.visibility = View.VISIBLE
        todoDetailCancelButton.visibility = View.VISIBLE
        todoDetailDoneButton.visibility = View.VISIBLE
        categoryObjectAnimator.reverse()
    }

    fun notifyViewOfNewTodo() {
        todoDetailDeleteConstraintLayout.visibility = View.GONE
        todoDetailLinkIconImageView.visibility = View.GONE
        todoDetailDescriptionTextView.visibility = View.GONE
        todoDetailLinkTitleTextView.visibility = View.GONE
        todoDetailYellowView.visibility = View.GONE
    }

    fun notifyViewOfUpdateIcon(iconId: Int) {
        todoDetailCategoryImageView.setImageDrawable(getDrawable(iconId))
    }

    fun notifyViewOfCustomTodo() {
        todoDetailLinkIconImageView.visibility = View.GONE
        todoDetailLinkTitleTextView.visibility = View.GONE
        todoDetailDescriptionTextView.visibility = View.GONE
        todoDetailYellowView.visibility = View.GONE
    }

    fun notifyAnimationHideFragmentCompleted() {
        todoDetailFragmentBackButton.visibility = View.GONE
        todoDetailFrameLayout.visibility = View.GONE
    }

    /**
     * The update listener caches the scroll view's width on the first frame, using -1 as the unset
     * value. For width 1080 at fraction 0.5, the scroll view and delete row sit at -540px, cancel
     * and done are at alpha 0.5, and the back button is at alpha 0.5. At fraction 1 they are fully
     * off-screen to the left.
     */
    fun setupCategoryAnimator() {
        categoryObjectAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            var measuredWidth = -1
            override fun onAnimationUpdate(animation: ValueAnimator) {
                if (measuredWidth == -1) {
                    measuredWidth = todoDetailScrollView.measuredWidth
                }
                todoDetailScrollView.translationX = -measuredWidth * animation.animatedFraction
                todoDetailDeleteConstraintLayout.translationX = -measuredWidth * animation.animatedFraction
                todoDetailCancelButton.alpha = 1 - animation.animatedFraction
                todoDetailDoneButton.alpha = 1 - animation.animatedFraction
                todoDetailFragmentBackButton.alpha = animation.animatedFraction
            }
        })
        categoryObjectAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {

            }

            override fun onAnimationEnd(animator: Animator) {
                if (!isReversing) { // finished displaying
                    notifyAnimationDisplayFragmentCompleted()
                } else { // finished hiding
                    notifyAnimationHideFragmentCompleted()
                }
            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        })
    }

    /**
     * The safe cast gives null when no fragment carries the tag or it has another type, so callers
     * must handle null.
     */
    private fun getCategoryFragment(): CategorySelectionFragment? {
        val fragment =
                supportFragmentManager.findFragmentByTag(CATEGORY_SELECTION_FRAGMENT) as? CategorySelectionFragment?
        if (fragment != null) {
            return fragment
        }
        return null
    }

    override fun notifyOfCategorySelection(weddingCategory: WeddingCategory, adapterPosition: Int) {
        todoDetailPresenter.notifyPresenterOfCategorySelection(weddingCategory)
    }

    override fun notifyOfCategorySelectionOnResume() {
        todoDetailPresenter.notifyPresenterOfCategorySelectionOnResume()
    }

    override fun notifyOfCategorySelectionOnCreate() {
        // Called when the fragment is created, so its colour is set before it is shown.
        getCategoryFragment()?.primaryColor = ContextCompat.getColorStateList(this, R.color.colorPrimaryTodo)
    }

    fun animateAndFinishCategoryFragment() {
        val categoryFragment = getCategoryFragment()
        if (categoryFragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            // The arguments are enter, exit, popEnter and popExit animations. This remove is a
            // plain transaction, so the exit slot (0) applies to it.
            transaction.setCustomAnimations(0, 0, R.anim.animator_slide_from_left, 0)
            transaction.remove(categoryFragment).commit()
            // The back stack entry the add pushed is popped too, so the system back button later
            // closes the screen.
            supportFragmentManager.popBackStack()
            todoDetailTitleTextView.text = getString(R.string.todo_detail_title)
        }
    }

    fun setCategoryList(weddingCategoryList: MutableList<WeddingCategory>) {
        // Does nothing when the fragment is absent, for example if the list arrives before the
        // fragment is added or after it is removed.
        getCategoryFragment()?.updateModelListDataForCategoryAdapter(weddingCategoryList)
    }

    override fun onBackPressed() {
        val categoryFragment = getCategoryFragment()
        // While the picker is visible, system back follows the same presenter path as the
        // on-screen back button. Otherwise the default behaviour ends in the animated finish().
        if (categoryFragment != null && categoryFragment.isVisible) {
            todoDetailPresenter.notifyPresenterOfBackPressedInCategoryFragment()
        } else {
            super.onBackPressed()
        }
    }

    fun notifyViewToDismissEditText(editText: android.widget.EditText) {
        // Only drops focus; hiding the keyboard is done separately through hideKeyboard.
        editText.clearFocus()
    }

    fun notifyViewToShowKeyboardForEditText(editText: android.widget.EditText) {
        editText.requestFocus()
        // Focus is requested first so the keyboard attaches to this field.
        SLViewUtils.showKeyboardOnly(editText, applicationContext)
    }
}
