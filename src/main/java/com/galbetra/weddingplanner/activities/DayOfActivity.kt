/*
 * An Android screen that shows a wedding-day schedule as a vertical list or, when there is no
 * data, a choice between starting from scratch and using a template. Taps, menu picks, the first
 * layout pass, each resume and the rate screen's result are all handed to a DayOfPresenter built
 * with this activity. The public methods here are what the presenter can call back to swap list
 * contents, run the fade animations, open dialogs, launch other screens or scroll. The adapter,
 * layout manager and smooth scroller are created once in onCreate and reused by every later call.
 */
package com.galbetra.weddingplanner.activities

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.adapters.DayOfRecyclerAdapter
import com.galbetra.weddingplanner.model.WeddingDayOfEntry
import com.galbetra.weddingplanner.presenter.DayOfPresenter

import java.util.Calendar
import java.util.GregorianCalendar

class DayOfActivity : AppCompatActivity() {
    lateinit var adapter: DayOfRecyclerAdapter
    lateinit var layoutManager: LinearLayoutManager
    lateinit var smoothScroller: LinearSmoothScroller
    lateinit var presenter: DayOfPresenter

    var exitActivityAfterReturningFromRateMessageActivity = false

    private val startFromScratchListener = View.OnClickListener {
        presenter.notifyPresenterStartFromScratchTapped()
    }

    private val useTemplateListener = View.OnClickListener {
        presenter.notifyPresenterOfTemplateClicked()
    }

    companion object {
        const val DAY_OF_RECYCLER_ITEM_ICON = 0
        const val DAY_OF_RECYCLER_ITEM_CLEAR = 1
        const val DAY_OF_RECYCLER_ITEM_WEDDING = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_day_of)

        // The presenter is assigned first because it is a lateinit property, and any listener or
        // callback that reads it before assignment would throw.
        setupPresenter()
        setupRecycler()
        initClickListeners()
        setupToolbar()

        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_hold)

        // Global layout fires once view sizes are known; removing the listener inside the callback
        // means the presenter hears about only the first pass instead of every later relayout.
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                presenter.notifyPresenterOfOnGlobalLayout()
                window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }

        })
    }

    /**
     * The exit animation is set right after finish so the pending transition applies to this
     * closing screen.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_right)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu can be requested before the screen is resumed, for example while the toolbar is
        // installed during onCreate, and it stays empty then. Later invalidateOptionsMenu calls
        // rebuild it, and the presenter decides whether to inflate it through inflateOptionsMenu.
        if (lifecycle.currentState >= Lifecycle.State.RESUMED) {
            presenter.notifyPresenterOfOptionsInvalidated(
                menuInflater,
                R.menu.menu_day_of,
                menu
            )
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()

        // Data is reloaded on every resume, so returning from the detail or rate screens refreshes
        // the list.
        presenter.notifyPresenterLoadData()
    }

    private fun setupPresenter() {
        presenter = DayOfPresenter(this)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.dayOfToolbar))

        // The title is blanked so the toolbar shows no text beside the custom back button wired up
        // in initClickListeners.
        supportActionBar?.title = ""
    }

    private fun initClickListeners() {
        findViewById<TextView>(R.id.startFromScratchTextView).setOnClickListener(startFromScratchListener)
        findViewById<TextView>(R.id.useTemplateTextView).setOnClickListener(useTemplateListener)

        findViewById<ImageView>(R.id.dayOfToolbarBackButton).setOnClickListener {
            presenter.notifyPresenterBackPressed()
        }
    }

    private fun setupRecycler() {
        layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.dayOfRecyclerView).layoutManager = layoutManager
        adapter = DayOfRecyclerAdapter(this)
        findViewById<RecyclerView>(R.id.dayOfRecyclerView).adapter = adapter
        // One scroller instance is shared by every smoothScrollTo call. Its direction vector comes
        // from the estimated pixel distance, and its speed is 80 divided by the screen density in
        // ms per pixel: at 480 dpi that is about 0.167 ms per pixel, so 600 px takes about 100 ms.
        smoothScroller = object : LinearSmoothScroller(this) {
            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                return PointF(0F, calculateCurrentDistanceToPosition(targetPosition).toFloat())
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
                return displayMetrics?.let { 80F / it.densityDpi } ?: super.calculateSpeedPerPixel(displayMetrics)
            }
        }
    }

    /**
     * Returns false after showing the dialog, and the OK button only dismisses it.
     */
    fun showShareErrorDialog(): Boolean {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.day_of_share_error_msg))
            .setTitle(getString(R.string.day_of_share_error_title))
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            .show()

        return false
    }

    fun startEmailIntent(subject: String, body: String) {
        // ACTION_SENDTO with a bare mailto: URI limits the targets to email apps. The subject is
        // the caller's text followed by a fixed string resource.
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        emailIntent.putExtra(
            Intent.EXTRA_SUBJECT, String.format(
                "%s%s",
                subject,
                getString(R.string.day_of_email_subject)
            )
        )
        emailIntent.putExtra(Intent.EXTRA_TEXT, body)
        // Started through a chooser, which shows its own notice when no mail app is installed.
        startActivity(Intent.createChooser(emailIntent, "Email:"))
    }

    /**
     * Entries are read and written only through the adapter's items property; the activity keeps
     * no list of its own.
     */
    fun setDayOfEntries(entries: ArrayList<Any>) {
        adapter.items = entries
    }

    fun getDayOfEntries(): ArrayList<Any> {
        return adapter.items
    }

    fun notifyViewShowStartFromScratchImageView() {
        findViewById<ImageView>(R.id.startFromScratchActivityImageView).visibility = View.VISIBLE
    }

    /**
     * With data, the chooser fades out while the list fades in. Without data, the chooser is made
     * visible and the same animator is reversed, so the chooser's alpha runs from 0 to 1 and the
     * list's from 1 to 0. A fresh animator is built on each call.
     */
    fun updateUIBasedOnData(willAnimate: Boolean, hasExistingData: Boolean) {
        val useTemplateAnimator = getUseTemplateAnimator()

        // This becomes the chooser's final visibility: VISIBLE when there is no data and INVISIBLE
        // when data exists.
        var animationTargetVisibility: Int = View.VISIBLE
        if (hasExistingData) {
            if (willAnimate) {
                useTemplateAnimator.start()
            }

            findViewById<RecyclerView>(R.id.dayOfRecyclerView).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.dayOfRecyclerView).alpha = 1f

            findViewById<ImageView>(R.id.startFromScratchActivityImageView).visibility = View.INVISIBLE
            animationTargetVisibility = View.INVISIBLE
        } else {
            findViewById<TextView>(R.id.useTemplateTextView).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.useTemplateImageView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.startFromScratchTextView).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.startFromScratchImageView).visibility = View.VISIBLE

            if (willAnimate) {
                useTemplateAnimator.reverse()
            }
        }

        // The end listener is added after start or reverse has been called, which still works
        // because the animation finishes on a later frame. Without animation, the final
        // visibilities are applied at once.
        if (willAnimate) {
            useTemplateAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {/*do nothing*/
                }

                override fun onAnimationEnd(animation: Animator) {
                    setVisibilitiesForEndAnimation(animationTargetVisibility, hasExistingData)
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {}

            })
        } else {
            setVisibilitiesForEndAnimation(animationTargetVisibility, hasExistingData)
        }

        invalidateOptionsMenu()
        // The adapter is left with an empty list whatever the branch, so any entries shown
        // afterwards must be set again through setDayOfEntries.
        setDayOfEntries(ArrayList())
    }

    /**
     * The four chooser views get the target visibility, and the list is visible only when data
     * exists, so after a reversed fade the list stops taking touches.
     */
    private fun setVisibilitiesForEndAnimation(animationTargetVisibility: Int, hasExistingData: Boolean) {
        findViewById<TextView>(R.id.useTemplateTextView).visibility = animationTargetVisibility
        findViewById<ImageView>(R.id.useTemplateImageView).visibility = animationTargetVisibility
        findViewById<TextView>(R.id.startFromScratchTextView).visibility = animationTargetVisibility
        findViewById<ImageView>(R.id.startFromScratchImageView).visibility = animationTargetVisibility

        if (!hasExistingData) {
            findViewById<RecyclerView>(R.id.dayOfRecyclerView).visibility = View.INVISIBLE
        } else {
            findViewById<RecyclerView>(R.id.dayOfRecyclerView).visibility = View.VISIBLE
        }
    }

    /**
     * The animator's value is not read; only the fraction drives the alphas. With
     * DecelerateInterpolator over 500 ms, a fraction of 0.25 gives the chooser views alpha 0.75
     * and the list 0.25.
     */
    private fun getUseTemplateAnimator(): ValueAnimator {
        val valueAnimator = ObjectAnimator.ofFloat(0f, 1f)
        valueAnimator.addUpdateListener {
            findViewById<TextView>(R.id.useTemplateTextView).alpha = 1f - it.animatedFraction
            findViewById<ImageView>(R.id.useTemplateImageView).alpha = 1f - it.animatedFraction
            findViewById<TextView>(R.id.startFromScratchTextView).alpha = 1f - it.animatedFraction
            findViewById<ImageView>(R.id.startFromScratchImageView).alpha = 1f - it.animatedFraction
            findViewById<RecyclerView>(R.id.dayOfRecyclerView).alpha = it.animatedFraction
        }
        valueAnimator.interpolator = DecelerateInterpolator()
        valueAnimator.duration = 500
        return valueAnimator
    }

    /**
     * A faster linear crossfade of 200 ms, from the chooser to the start-from-scratch image. At
     * its end the chooser views are hidden and the list is set to GONE, so it no longer takes
     * layout space.
     */
    private fun getStartFromScratchAnimator(): ValueAnimator {
        val valueAnimator = ObjectAnimator.ofFloat(0f, 1f)
        valueAnimator.addUpdateListener {
            findViewById<TextView>(R.id.useTemplateTextView).alpha = 1f - it.animatedFraction
            findViewById<ImageView>(R.id.useTemplateImageView).alpha = 1f - it.animatedFraction
            findViewById<TextView>(R.id.startFromScratchTextView).alpha = 1f - it.animatedFraction
            findViewById<ImageView>(R.id.startFromScratchImageView).alpha = 1f - it.animatedFraction
            findViewById<ImageView>(R.id.startFromScratchActivityImageView).alpha = it.animatedFraction
        }

        valueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                findViewById<TextView>(R.id.useTemplateTextView).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.useTemplateImageView).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.startFromScratchTextView).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.startFromScratchImageView).visibility = View.INVISIBLE
                findViewById<RecyclerView>(R.id.dayOfRecyclerView).visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {
                findViewById<ImageView>(R.id.startFromScratchActivityImageView).visibility = View.VISIBLE
            }

        })

        valueAnimator.interpolator = LinearInterpolator()
        valueAnimator.duration = 200
        return valueAnimator
    }

    fun updateUIStartFromScratch() {
        getStartFromScratchAnimator().start()
        // The start-from-scratch image is shown right away, which is the same thing the animator's
        // onAnimationStart does, so it is visible even before the first frame.
        notifyViewShowStartFromScratchImageView()

        invalidateOptionsMenu()
    }

    /**
     * Only the positive button reaches the presenter; AlertDialog dismisses itself after either
     * button is pressed.
     */
    fun showClearAllDialog() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.day_of_clear_dialog_msg))
            .setPositiveButton(getString(R.string.day_of_clear_dialog_pos)) { dialog, which ->
                presenter.notifyPresenterClearData()
            }
            .setNegativeButton(getString(R.string.day_of_clear_dialog_neg)) { dialog, which ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * The entry travels under the extra key "WEDDING_DAY_ENTRY_DATA" and is cast to Parcelable so
     * it can be put into the Intent.
     */
    fun startDetailActivity(entry: WeddingDayOfEntry?) {
        startActivity(
            Intent(
                this,
                DayOfDetailActivity::class.java
            ).putExtra("WEDDING_DAY_ENTRY_DATA", entry as Parcelable)
        )
    }

    fun inflateOptionsMenu(inflater: MenuInflater, menuId: Int, menu: Menu) {
        inflater.inflate(menuId, menu)
    }

    fun notifyViewOnBackPressed() {
        onBackPressed()
    }

    /**
     * The tag on startFromScratchTextView holds a Boolean flag in the view itself. Reading it with
     * as? yields null when the tag is unset or is not a Boolean.
     */
    fun notifyViewSetStartFromScratchTag(tag: Boolean?) {
        findViewById<TextView>(R.id.startFromScratchTextView).tag = tag
    }

    fun notifyViewGetStartFromScratchTag(): Boolean? {
        return findViewById<TextView>(R.id.startFromScratchTextView).tag as? Boolean
    }

    /**
     * These three methods only forward item-level and clear-all events to the presenter.
     */
    fun notifyPresenterDayEntryClicked(dayEntry: WeddingDayOfEntry) {
        presenter.notifyPresenterStartDetail(dayEntry)
    }

    fun notifyPresenterStartTimeClicked(dayEntry: WeddingDayOfEntry) {
        presenter.notifyPresenterStartTimeClicked(dayEntry)
    }

    fun notifyPresenterClearAllClicked() {
        presenter.notifyPresenterClearAllClicked()
    }

    /**
     * The target must be set before startSmoothScroll, because the scroller's vector callback
     * reads it to compute the distance.
     */
    fun smoothScrollTo(position: Int) {
        smoothScroller.targetPosition = position
        layoutManager.startSmoothScroll(smoothScroller)
    }

    /**
     * Estimates the distance by assuming every row is as tall as the first fully visible row. With
     * 200 px rows, target 5 and a current offset of 300, the result is 1000 − 300 = 700 px
     * downward. If no row holder is found, the height counts as 0, and the negative offset scrolls
     * back toward the top.
     */
    private fun calculateCurrentDistanceToPosition(targetPosition: Int): Int {
        val topVisibleView =
            findViewById<RecyclerView>(R.id.dayOfRecyclerView).findViewHolderForAdapterPosition(layoutManager.findFirstCompletelyVisibleItemPosition())
        val distanceOfView = topVisibleView?.itemView?.measuredHeight ?: 0
        val itemsToBeScrolled = (targetPosition) * distanceOfView
        return itemsToBeScrolled - findViewById<RecyclerView>(R.id.dayOfRecyclerView).computeVerticalScrollOffset()
    }

    /**
     * After the move, notifyItemChanged rebinds the row now at dest.
     */
    fun notifyRecyclerItemMoved(prev: Int, dest: Int) {
        // Notify the adapter on the next frame
        findViewById<RecyclerView>(R.id.dayOfRecyclerView).post {
            adapter.notifyItemMoved(prev, dest)
            adapter.notifyItemChanged(dest)
        }
    }

    fun notifyRecyclerItemRemoved(position: Int) {
        adapter.notifyItemRemoved(position)
    }

    fun notifyViewStartRateAppActivity() {
        // The result comes back through onActivityResult, which passes only the result code to the
        // presenter.
        startActivityForResult(Intent(this, RateMessageActivity::class.java), AppConstants.RATE_MESSAGE_ACTIVITY_RESULTS)
    }

    /**
     * The calendar is seeded with the entry's start date, so only the hour and minute change and
     * the day is kept. The dialog uses 12-hour mode because is24HourView is false.
     */
    fun showTimePicker(dayEntry: WeddingDayOfEntry) {
        val mcurrentTime = GregorianCalendar()
        mcurrentTime.time = dayEntry.startDate

        val timePicker: TimePickerDialog = object : TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { timePicker, selectedHour, selectedMinute ->
            mcurrentTime.set(Calendar.HOUR_OF_DAY, selectedHour)
            mcurrentTime.set(Calendar.MINUTE, selectedMinute)
            // The chosen hour and minute replace those in the calendar, and its seconds and date
            // stay as they came from startDate.
            presenter.notifyPresenterStartTimeSet(dayEntry, mcurrentTime.time)
        }, mcurrentTime.get(Calendar.HOUR_OF_DAY), mcurrentTime.get(Calendar.MINUTE), false) {
            // Rounding examples: 12 becomes 10, 13 becomes 15, and 58 becomes 60, which is capped
            // to 55. Assigning view.minute may trigger this callback again, but a value that is
            // already rounded maps to itself.
            override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int) {
                super.onTimeChanged(view, hourOfDay, minute)
                // Round the minute to the nearest multiple of 5, at most 55 so it stays in the hour
                view.minute = minOf(55, view.minute / 5 * 5 + if (view.minute % 5 < 3) { 0 } else { 5 })
            }
        }

        timePicker.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The add action asks for the detail screen with null in place of an existing entry.
            R.id.action_add_dayof -> presenter.notifyPresenterStartDetail(null)
            R.id.action_export_dayof -> presenter.notifyViewModelShareTapped()
            // The system home item behaves like the back key and is reported as handled.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results for the rate screen's request code are forwarded to the presenter; others
        // stop at the superclass.
        if (requestCode == AppConstants.RATE_MESSAGE_ACTIVITY_RESULTS) {
            presenter.notifyPresenterOfRateMessageActivityResults(resultCode)
        }
    }
}
