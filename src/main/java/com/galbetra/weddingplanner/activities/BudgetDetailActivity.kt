/*
 * Shows one wedding budget item as an editable sheet with name, budget amount and notes fields,
 * and forwards every tap, keystroke and back press to BudgetDetailPresenter. The presenter calls
 * back into the public setters, getters and show/hide methods to fill fields, read them, open the
 * delete sheet or report errors. onCreate must create the presenter before listeners are wired and
 * before the item from the intent is passed on. The panel starts 600dp below its place, and the
 * presenter is told once when the first layout pass ends. finish is overridden so the panel slides
 * down before the activity really closes through actualFinish.
 */
package com.galbetra.weddingplanner.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.model.WeddingBudgetItem
import com.galbetra.weddingplanner.presenter.BudgetDetailPresenter
import com.galbetra.weddingplanner.utils.ExtendedEditText
import com.galbetra.weddingplanner.utils.FittedBottomSheetDialog
import com.galbetra.weddingplanner.utils.SLUtils
import com.galbetra.weddingplanner.utils.SLViewUtils

class BudgetDetailActivity : AppCompatActivity() {

    /**
     * Lateinit, so any listener or callback that runs before onCreate assigns it would throw.
     */
    lateinit var budgetDetailPresenter : BudgetDetailPresenter
    lateinit var weddingBudgetItem : WeddingBudgetItem

    companion object {
        /**
         * Intent extra key for the Parcelable WeddingBudgetItem this screen shows.
         */
        val BUDGET_DETAIL_ENTRY_DATA = "budget_detail_entry_data"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_budget_detail)
        // Built before setupListeners and before the intent item is read, because both paths use
        // this lateinit property.
        budgetDetailPresenter = BudgetDetailPresenter(this)
        // Passing 0, 0 turns off the window's default enter animation.
        overridePendingTransition(0, 0)
        setupListeners()
        // If the extra is missing or null, let is skipped and the presenter never receives an
        // item.
        intent.getParcelableExtra<WeddingBudgetItem?>(BUDGET_DETAIL_ENTRY_DATA)?.let {
            budgetDetailPresenter.notifyPresenterOfWeddingBudgetItem(it)
        }
    }

    private fun setupListeners(){
        findViewById<Button>(R.id.budgetDetailCancelButton).setOnClickListener {
            budgetDetailPresenter.notifyPresenterOfCancelClick()
        }
        findViewById<Button>(R.id.budgetDetailDoneButton).setOnClickListener {
            budgetDetailPresenter.notifyPresenterOfDoneClick()
        }

        findViewById<ConstraintLayout>(R.id.budgetDetailNameContainer).setOnClickListener {
            budgetDetailPresenter.notifyPresenterOfNameContainerClick()
        }

        findViewById<ConstraintLayout>(R.id.budgetDetailNotesContainer).setOnClickListener {
            budgetDetailPresenter.notifyPresenterOfNotesContainerClick()
        }

        findViewById<ConstraintLayout>(R.id.budgetDetailBudgetContainer).setOnClickListener {
            budgetDetailPresenter.notifyPresenterOfBudgetContainerClick()
        }

        // The icon and the label share one listener, which only asks the presenter; the actual
        // deletion waits for the bottom sheet choice.
        findViewById<ImageView>(R.id.budgetDetailDeleteImageView).setOnClickListener(onDeleteClickListener)
        findViewById<TextView>(R.id.budgetDetailDeleteTextView).setOnClickListener(onDeleteClickListener)

        findViewById<ExtendedEditText>(R.id.budgetDetailBudgetEditText).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) { }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                // Every edit is reformatted by the presenter and redisplayed with a "$ " prefix.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    // The watcher detaches itself first because the setText below would fire
                    // onTextChanged again and recurse without end.
                    findViewById<ExtendedEditText>(R.id.budgetDetailBudgetEditText).
                        removeTextChangedListener(this)

                    val value = budgetDetailPresenter.notifyPresenterFormatBudget(s.toString())
                    // If the presenter returns a value v, the field shows "$ v", so the raw text
                    // read next time already carries the prefix.
                    findViewById<ExtendedEditText>(R.id.budgetDetailBudgetEditText).
                    setText(String.format("$ %s", value))

                    // setText leaves the cursor at the start, so it is moved to the end to let
                    // typing continue naturally.
                    findViewById<ExtendedEditText>(R.id.budgetDetailBudgetEditText).
                    setSelection(findViewById<ExtendedEditText>(R.id.budgetDetailBudgetEditText).text.length)

                    // Reattached so the next keystroke is formatted again.
                    findViewById<ExtendedEditText>(R.id.budgetDetailBudgetEditText).
                    addTextChangedListener(this)
                }
            })

        // The panel is pushed 600dp down, converted to pixels for the screen density, so it starts
        // out of view.
        findViewById<ConstraintLayout>(R.id.budgetDetailConstraintLayout).translationY =
            SLUtils.convertDpiToPx(600f, this)

        // Runs after the first layout pass, when view sizes are known, then removes itself so the
        // presenter is notified only once.
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                budgetDetailPresenter.notifyOnRootLayoutDrawn()
                window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // ExtendedEditText reports keys seen while the keyboard is open; only BACK is forwarded,
        // together with the field it came from.
        findViewById<ExtendedEditText>(R.id.budgetDetailNameEditText).setKeyImeChangeListener(
            object : ExtendedEditText.KeyImeChange {
                override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                    if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    budgetDetailPresenter.notifyPresenterOfEditTextBackPressed(
                        findViewById<ExtendedEditText>(R.id.budgetDetailNameEditText))
                    }
                }
            })

        findViewById<ExtendedEditText>(R.id.budgetDetailBudgetEditText).setKeyImeChangeListener(
            object : ExtendedEditText.KeyImeChange {
                override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                    if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                        budgetDetailPresenter.notifyPresenterOfEditTextBackPressed(
                            findViewById<ExtendedEditText>(R.id.budgetDetailBudgetEditText))
                    }
                }
            })

        findViewById<ExtendedEditText>(R.id.budgetDetailNotesEditText).setKeyImeChangeListener(
            object : ExtendedEditText.KeyImeChange {
                override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                    if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                        budgetDetailPresenter.notifyPresenterOfEditTextBackPressed(
                            findViewById<ExtendedEditText>(R.id.budgetDetailNotesEditText))
                    }
                }
            })
    }

    /**
     * Position 0 of the presenter's bottomSheetArray means confirm: the model is deleted and the
     * overridden finish animates the panel out. Any other position is ignored.
     */
    private val deleteBottomSheetClickListener = object : FittedBottomSheetDialog.
    FittedBottomSheetInterface {
        override fun onClick(position: Int) {
            if (position == 0) {
                budgetDetailPresenter.notifyPresenterOfDeleteModel()
                finish()
            }
        }
    }

    val onDeleteClickListener = View.OnClickListener {
        budgetDetailPresenter.notifyPresenterOfDeleteClick()
    }

    /**
     * The presenter fills and reads the three fields through these accessors.
     */
    fun setBudgetDetailItemEditText(value : String) {
        findViewById<ExtendedEditText>(R.id.budgetDetailNameEditText).setText(value)
    }

    fun getBudgetDetailItemEditText(): String {
        return findViewById<ExtendedEditText>(R.id.budgetDetailNameEditText).text.toString()
    }

    /**
     * This setText also triggers the budget TextWatcher, so the string is reformatted and gains
     * the "$ " prefix.
     */
    fun setBudgetDetailBudgetEditText(stringValue : String) {
        findViewById<ExtendedEditText>(R.id.budgetDetailBudgetEditText).setText(stringValue)
    }

    /**
     * Returns the text as displayed, including the "$ " prefix added by the watcher.
     */
    fun getBudgetDetailBudgetEditText(): String {
        return findViewById<ExtendedEditText>(R.id.budgetDetailBudgetEditText).text.toString()
    }

    fun setBudgetDetailNotesEditText(value : String) {
        findViewById<ExtendedEditText>(R.id.budgetDetailNotesEditText).setText(value)
    }

    fun getBudgetDetailNotesEditText(): String {
        return findViewById<ExtendedEditText>(R.id.budgetDetailNotesEditText).text.toString()
    }

    /**
     * The options come from the presenter; the user's pick goes to deleteBottomSheetClickListener.
     */
    fun showDeleteBottomSheet(){
        val fittedBottomSheetDialog = FittedBottomSheetDialog(this)
        fittedBottomSheetDialog.show(budgetDetailPresenter.bottomSheetArray,
            getString(R.string.remove_budget_title),
            deleteBottomSheetClickListener)
    }

    /**
     * INVISIBLE rather than GONE keeps their layout space, so surrounding views do not shift.
     */
    fun hideDeleteItems() {
        findViewById<ConstraintLayout>(R.id.budgetDetailDeleteConstraintLayout).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.budgetDetailDeleteImageView).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.budgetDetailDeleteTextView).visibility = View.INVISIBLE
    }

    fun showErrorDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.budget_content_title_dialog_error))
        builder.setMessage(getString(R.string.budget_content_message_dialog_error))
        // Not cancelable, so the dialog can only be closed with its OK button.
        builder.setCancelable(false)
        builder.setPositiveButton("OK") { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Every finish call, including the one after a delete, first plays the slide-down animation;
     * the activity ends only when it completes.
     */
    override fun finish() {
        val animSlideDown = AnimationUtils.loadAnimation(this,
            R.anim.animator_slide_down)
        animSlideDown.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                /**
                 * We want this view to be invisible AFTER we finish the animation but BEFORE
                 * we actually finish the activity.
                 */
                findViewById<ConstraintLayout>(R.id.budgetDetailConstraintLayout).visibility = View.INVISIBLE
                // Calling finish here instead would start the animation again and never close the
                // activity.
                actualFinish()
            }
            override fun onAnimationRepeat(animation: Animation?) {}
        })

        findViewById<ConstraintLayout>(R.id.budgetDetailConstraintLayout).
            startAnimation(animSlideDown)
    }

    // This allows us to actually call Activity.finish()
    fun actualFinish() {
        super.finish()
        // Replaces the default exit transition with a short fade-out.
        overridePendingTransition(0, R.anim.fade_out_short)
    }

    fun notifyViewToShowKeyboard(editText : EditText){
        // Focus and keyboard handling are delegated to SLViewUtils with the application context.
        SLViewUtils.getFocusAndShowKeyboardForEditText(editText, applicationContext)
    }

    fun notifyViewToDismissEditText(editText: EditText) {
        // Only focus is cleared here; nothing in this method hides the keyboard.
        editText.clearFocus()
    }
}
