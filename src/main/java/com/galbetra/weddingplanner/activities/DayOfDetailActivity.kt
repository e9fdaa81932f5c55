/*
 * Shows one day-of entry (event name, start and end time, notes) and forwards every tap to a
 * DayOfDetailPresenter, which drives the screen back through the public setters, getters and
 * dialog methods here. onCreate sets the layout, builds the presenter from the launching intent
 * and only then attaches listeners, because those listeners call the lateinit presenter. The start
 * and end dates are kept as Date objects in the tags of the two time text views, and the getters
 * read them back from there. The content panel is pushed down 600dp during setup, and the
 * presenter is told once when the window's first layout pass completes. Every call to finish plays
 * a slide-down animation before the activity really closes.
 */
package com.galbetra.weddingplanner.activities

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.presenter.DayOfDetailPresenter
import com.galbetra.weddingplanner.utils.ExtendedEditText
import com.galbetra.weddingplanner.utils.FittedBottomSheetDialog
import com.galbetra.weddingplanner.utils.SLUtils
import com.galbetra.weddingplanner.utils.SLViewUtils

import java.util.Calendar
import java.util.Date
import java.util.HashMap

class DayOfDetailActivity: AppCompatActivity() {
    /**
     * Removing itself after the first call means the presenter hears notifyOnRootLayoutDrawn only
     * once, not on every later relayout such as keyboard or text changes.
     */
    private val onGlobalLayoutListener = object: ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Notify the presenter
            presenter.notifyOnRootLayoutDrawn()
            // Explicitly remove this listener
            window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this);
        }
    }

    // Bottom Sheet
    private val deleteListener = View.OnClickListener {
        // A new sheet is built on each click, and it has a single option, so position 0 is always
        // the delete entry.
        val deleteSheet = FittedBottomSheetDialog(this)
        deleteSheet.show(arrayOf(getString(R.string.day_of_delete)),
            null,
            deleteBottomSheetClickListener)
    }

    private val deleteBottomSheetClickListener = object: FittedBottomSheetDialog.FittedBottomSheetInterface {
        override fun onClick(position: Int) {
            // Deletion is reported to the presenter before finish, and finish here starts the
            // slide-down animation instead of closing at once.
            if (position == 0) {
                presenter.notifyDelete()
                finish()
            }
        }
    }

    // Clicks
    private val startTimeClickListener = View.OnClickListener {
        // These click lambdas read presenter only when a click arrives, which is after onCreate
        // has assigned it.
        presenter.notifyViewModelStartTimeClicked()
    }

    private val endTimeClickListener = View.OnClickListener {
        presenter.notifyViewModelEndTimeClicked()
    }

    private val cancelClickListener = View.OnClickListener {
        presenter.notifyViewModelCancelClicked()
    }

    private val doneClickListener = View.OnClickListener {
        presenter.notifyViewModelDoneClicked()
    }

    // The Presenter
    private lateinit var presenter: DayOfDetailPresenter

    /*

    ACTIVITY OVERRIDES

     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_day_of_detail)
        // Zero enter and exit animations suppress the system transition, because the screen
        // handles its own entrance by moving the panel.
        overridePendingTransition(0,0)
        // The order matters: setupListeners registers callbacks that use presenter, so presenter
        // must be assigned first.
        setupPresenter()
        setupListeners()
    }

    private fun setupPresenter() {
        presenter = DayOfDetailPresenter(this)
        // The intent is handed over as is, and the presenter reads the entry data from it.
        presenter.notifyViewModelOfObserverSetup(intent)
    }

    /*
    VIEW FUNCTIONS FOR THE PRESENTER
    */

    fun setDeleteViewVisibility(visibility: Int) {
        // The icon and its label always share the same visibility value.
        findViewById<ImageView>(R.id.dayOfDetailDeleteImageView).visibility = visibility
        findViewById<TextView>(R.id.dayOfDetailDeleteTextView).visibility = visibility
    }

    fun setNotesEditText(notes: String) {
        findViewById<ExtendedEditText>(R.id.dayOfDetailNotesEditText).setText(notes)
    }

    fun setEventNameEditText(eventName: String) {
        findViewById<ExtendedEditText>(R.id.dayOfDetailEventEditText).setText(eventName)
    }

    fun setStartDateText(startDateStr: String, startDate: Date) {
        findViewById<TextView>(R.id.dayOfDetailStartTimeTextView).text = startDateStr
        // Storing the Date in the tag lets getStartDateFromView return the exact value instead of
        // parsing the formatted text.
        findViewById<TextView>(R.id.dayOfDetailStartTimeTextView).tag = startDate
    }

    fun setEndDateText(endDateStr: String, endDate: Date?) {
        // A null endDate leaves both the text and the tag untouched, so getEndDateFromView keeps
        // returning whatever tag was set before, or null if none was.
        if (endDate != null) {
            findViewById<TextView>(R.id.dayOfDetailEndTimeTextView).text = endDateStr
            findViewById<TextView>(R.id.dayOfDetailEndTimeTextView).tag = endDate
        }
    }

    fun getStartDateFromView(): Date? {
        // The safe cast gives null when the tag was never set or holds something other than a
        // Date.
        return findViewById<TextView>(R.id.dayOfDetailStartTimeTextView).tag as? Date
    }

    fun getEndDateFromView(): Date? {
        return findViewById<TextView>(R.id.dayOfDetailEndTimeTextView).tag as? Date
    }

    fun getNotesFromView(): String {
        return findViewById<ExtendedEditText>(R.id.dayOfDetailNotesEditText).text.toString()
    }

    fun getEventNameFromView(): String {
        return findViewById<ExtendedEditText>(R.id.dayOfDetailEventEditText).text.toString()
    }

    /**
     * A null map shows nothing. Otherwise a date picker opens, and choosing a date opens a time
     * picker. The final time goes to the presenter as the start or end time depending on
     * is_start_int.
     */
    fun showDateDialog(calObj: HashMap<String, Int>?) {
        // Start with the calendar object
        if (calObj != null) {
            val cal = Calendar.getInstance()
            // A missing key falls back to 0. Months use Calendar's 0-based numbering.
            cal.set(Calendar.YEAR, calObj["cal_year_int"] ?: 0)
            cal.set(Calendar.MONTH, calObj["cal_month_int"] ?: 0)
            cal.set(Calendar.DAY_OF_MONTH, calObj["cal_day_int"] ?: 0)
            cal.set(Calendar.HOUR_OF_DAY, calObj["cal_hour_int"] ?: 0)
            cal.set(Calendar.MINUTE, calObj["cal_minute_int"] ?: 0)

            // All the other items
            val dayEnd = calObj["CAL_NEW_DAY_RANGE"] ?: 0

            // For onTimeSetListener to know which one is start vs End
            val isStart = calObj["is_start_int"] == 1

            // Create a new Date Listener
            val dateListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
                cal.set(Calendar.YEAR, year)
                cal.set(Calendar.MONTH, month)
                cal.set(Calendar.DAY_OF_MONTH,day)

                // Set up the new hour, minute listItem so the user doesn't go back in time (only if this is the same day)
                val dayObj = calObj["START_DAY"]
                // START_DAY is compared with the day of month only. When it matches, the hour and
                // minute floors come from the map, otherwise both floors are 1. Example: START_DAY
                // 12, MIN_HOUR_INT 14 and a pick of the 12th give an hour floor of 14.
                val newHour = if (dayObj == day) (calObj["MIN_HOUR_INT"] ?: 1) else 1
                val newMinute = if (dayObj == day) (calObj["MIN_MINUTE_INT"]?: 1) else 1

                // Create a timeListener listener
                val timeListener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                    cal.set(Calendar.HOUR_OF_DAY, hour)
                    cal.set(Calendar.MINUTE, minute)

                    // cal is one mutable instance captured by both listeners, so by now it holds
                    // the chosen date plus the chosen time.
                    if (isStart) {
                        // Notify the Cal object changed
                        presenter.notifyEventStartTimeChanged(cal.time)
                    } else {
                        // Notify the Cal object changed
                        presenter.notifyEventEndTimeChanged(cal.time)
                    }
                }

                // Create a Dialog now
                val timePicker = object : TimePickerDialog(this, timeListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false) {
                    // Runs on every change of the time wheels, so the snapping and clamping below
                    // apply while the user scrolls.
                    override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int) {
                        super.onTimeChanged(view, hourOfDay, minute)
                        // Round the minute to the nearest multiple of 5, at most 55 so it stays
                        // in the hour
                        val changeMinuteNorm = view.minute % 5
                        // Worked example: 37 gives remainder 2 and base 35, so it stays 35. 38
                        // gives remainder 3, so it becomes 40. 58 would become 60 but is capped at
                        // 55.
                        val changeMinute = (view.minute / 5) * 5
                        val correctMinute = minOf(55, changeMinute + if (changeMinuteNorm < 3) 0 else 5)
                        view.minute = correctMinute

                        // Ensure the time isn't before the minimum time
                        if (hourOfDay < newHour) {
                            // The hour is compared in 24-hour form even though the dialog shows
                            // 12-hour mode. An earlier hour jumps to the floor and a toast is
                            // shown.
                            view.hour = newHour
                            Toast.makeText(
                                this@DayOfDetailActivity,
                                getString(R.string.day_of_detail_end_time_error),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else if (hourOfDay == newHour) {
                            // Only at the floor hour is the snapped minute checked. The floor
                            // minute is set as is, without snapping, so a floor of 14:07 shows 07.
                            if (correctMinute < newMinute) {
                                view.minute = newMinute
                                Toast.makeText(
                                    this@DayOfDetailActivity,
                                    getString(R.string.day_of_detail_end_time_error),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }
                timePicker.show()
            }

            // The picker opens on cal's date before the range shift below changes cal.
            val dateDialog = DatePickerDialog(this, dateListener, cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH))

            // Adjust the min date
            cal.add(Calendar.DAY_OF_MONTH, dayEnd - 7)
            // cal moves by dayEnd − 7 days to set the earliest date. Example: dayEnd 3 gives 4
            // days before the entry's date. The date listener later overwrites year, month and
            // day, and the hour and minute are never shifted, so this move does not leak into the
            // result.
            dateDialog.datePicker.minDate = cal.time.time

            // After the first shift this adds 14 − dayEnd days, so the net shift is always +7. The
            // latest date is therefore 7 days after the entry's date for any dayEnd.
            cal.add(Calendar.DAY_OF_MONTH, 14-dayEnd)
            dateDialog.datePicker.maxDate = cal.time.time

            dateDialog.show()
        }
    }

    fun showAlertDialog(title: String, msg: String) {
        // A one-button dialog whose "OK" button only dismisses it.
        AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                })
                .show()
    }

    /*
    SETUP
    */

    private fun setupListeners() {
        // Day of Time Clicks
        findViewById<TextView>(R.id.dayOfDetailStartTimeTextView).setOnClickListener(startTimeClickListener)
        findViewById<TextView>(R.id.dayOfDetailEndTimeTextView).setOnClickListener(endTimeClickListener)

        // Top Right Buttons
        findViewById<Button>(R.id.dayOfDetailCancelButton).setOnClickListener(cancelClickListener)
        findViewById<Button>(R.id.dayOfDetailDoneButton).setOnClickListener(doneClickListener)

        // Delete Option
        findViewById<ImageView>(R.id.dayOfDetailDeleteImageView).setOnClickListener(deleteListener)
        // The icon and its surrounding container both open the same delete sheet.
        findViewById<ConstraintLayout>(R.id.dayOfDetailDeleteConstraintLayout).setOnClickListener(deleteListener)

        // What happens when you click on feature field
        findViewById<ConstraintLayout>(R.id.dayOfDetailEventContainer).setOnClickListener {
            // Container taps are only reported to the presenter, and any focus or keyboard change
            // comes back through notifyViewToShowKeyboard.
            presenter.notifyPresenterOfEventContainerClick()
        }
        findViewById<ConstraintLayout>(R.id.dayOfDetailStartTimeContainer).setOnClickListener {
            presenter.notifyPresenterOfStartTimeContainerClick()
        }
        findViewById<ConstraintLayout>(R.id.dayOfDetailEndTimeContainer).setOnClickListener {
            presenter.notifyPresenterOfEndTimeContainerClick()
        }
        findViewById<ConstraintLayout>(R.id.dayOfDetailNotesContainer).setOnClickListener {
            presenter.notifyPresenterOfNotesContainerClick()
        }

        // Whenever the backbutton is clicked
        findViewById<ExtendedEditText>(R.id.dayOfDetailNotesEditText).setKeyImeChangeListener(object: ExtendedEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                // ExtendedEditText passes on IME key events. Only the back key is forwarded,
                // together with the edit text it came from.
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    presenter.notifyPresenterOfEditTextBackPressed(findViewById(R.id.dayOfDetailNotesEditText))
                }
            }
        })

        // Whenever the backbutton is clicked
        findViewById<ExtendedEditText>(R.id.dayOfDetailEventEditText).setKeyImeChangeListener(object: ExtendedEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    presenter.notifyPresenterOfEditTextBackPressed(findViewById(R.id.dayOfDetailEventEditText))
                }
            }
        })

        // The layout listener for when layout is drawn
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)

        // Move down 600dp
        findViewById<ConstraintLayout>(R.id.dayofDetailConstraintLayout).translationY = SLUtils.convertDpiToPx(600F, this)
    }

    // Override finish for animations
    override fun finish() {
        // The activity stays open while the panel slides down. It only closes in onAnimationEnd
        // through actualFinish.
        val slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.animator_slide_down)
        slideDownAnimation.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {}

            override fun onAnimationEnd(p0: Animation?) {
                // Hiding the panel keeps it from reappearing at its resting position between the
                // end of the animation and the close.
                findViewById<ConstraintLayout>(R.id.dayofDetailConstraintLayout).visibility = View.INVISIBLE
                actualFinish()
            }
            override fun onAnimationStart(p0: Animation?) {}
        })
        findViewById<ConstraintLayout>(R.id.dayofDetailConstraintLayout).startAnimation(slideDownAnimation)
    }

    fun actualFinish() {
        // Calls the superclass directly, so this path skips the slide animation in the override.
        super.finish()
        // Replaces the default exit transition with a short fade.
        overridePendingTransition(0, R.anim.fade_out_short)
    }

    fun notifyViewToShowKeyboard(editText: EditText) {
        // The keyboard helper receives the application context, not this activity.
        SLViewUtils.getFocusAndShowKeyboardForEditText(editText,this.applicationContext)
    }

    fun notifyViewToDismissEditText(editText: EditText) {
        // Only focus is cleared here; nothing in this method hides the keyboard.
        editText.clearFocus()
    }

    companion object {
        /**
         * A shared string key, reachable as DayOfDetailActivity.WEDDING_DAY_ENTRY_DATA without an
         * instance.
         */
        const val WEDDING_DAY_ENTRY_DATA = "WEDDING_DAY_ENTRY_DATA"
    }
}
