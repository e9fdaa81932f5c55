/*
 * Shows an editable budget total screen that passes each user event to a
 * BudgetTotalDetailPresenter: cancel, recalculate, container taps, text edits, keyboard back and
 * the first layout. The presenter calls back into the public methods to show dialogs, set the
 * result, move focus or show the keyboard. The presenter is created in onCreate before any
 * listener can fire, and before it receives the starting total. Closing always goes through the
 * overridden finish, which plays a slide-down animation and calls actualFinish only when that
 * animation ends.
 */
package com.galbetra.weddingplanner.activities

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.model.WeddingBudgetItem
import com.galbetra.weddingplanner.presenter.BudgetTotalDetailPresenter
import com.galbetra.weddingplanner.utils.ExtendedEditText
import com.galbetra.weddingplanner.utils.SLViewUtils

class BudgetTotalDetailActivity : AppCompatActivity() {

	lateinit var budgetTotalDetailPresenter: BudgetTotalDetailPresenter
	lateinit var weddingBudgetItem: WeddingBudgetItem

	companion object {
		/**
		 * Key of the Int extra read in onCreate as the starting budget total.
		 */
		val BUDGET_TOTAL_DETAIL_ENTRY_DATA = "budget_total_detail_entry_data"
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_budget_total_detail)
		budgetTotalDetailPresenter = BudgetTotalDetailPresenter(this)
		// Zero resources turn off the default enter transition for this screen.
		overridePendingTransition(0, 0)
		setupListeners()

		// Without the extra, the total falls back to 100, so the presenter always gets a total even
		// when the caller supplied none.
		val weddingBudgetTotal = intent.getIntExtra(BUDGET_TOTAL_DETAIL_ENTRY_DATA, 100)
		budgetTotalDetailPresenter.notifyPresenterOfOnCreate(weddingBudgetTotal)
	}

	private fun setupListeners() {
		findViewById<Button>(R.id.budgetTotalDetailCancelButton).setOnClickListener {
			budgetTotalDetailPresenter.notifyPresenterOfCancelClick()
		}

		findViewById<TextView>(R.id.budgetTotalDetailRecalculateTextView).setOnClickListener {
			budgetTotalDetailPresenter.notifyPresenterOfRecalculateClick()
		}

		findViewById<ConstraintLayout>(R.id.budgetTotalDetailContainer).setOnClickListener {
			budgetTotalDetailPresenter.notifyPresenterOfBudgetTotalContainerClick()
		}

		// Every change, including one made through the budgetTotalDetailEditText setter, ends with
		// the field rewritten in the presenter's format.
		findViewById<ExtendedEditText>(R.id.budgetTotalDetailEditText).addTextChangedListener(object : TextWatcher {
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
				// Detach while rewriting the text so the watcher does not fire on its own change
				findViewById<ExtendedEditText>(R.id.budgetTotalDetailEditText).removeTextChangedListener(this)
				// The presenter gets the whole current text, including any "$ " prefix written on
				// the previous pass, and the result is shown with a new "$ " prefix.
				findViewById<ExtendedEditText>(R.id.budgetTotalDetailEditText).setText(String.format("$ %s", budgetTotalDetailPresenter.notifyPresenterToFormatBudget(s.toString())))
				// setText moves the caret, so it is put back at the end to keep typing appending.
				findViewById<ExtendedEditText>(R.id.budgetTotalDetailEditText).setSelection(findViewById<ExtendedEditText>(R.id.budgetTotalDetailEditText).text.length)
				findViewById<ExtendedEditText>(R.id.budgetTotalDetailEditText).addTextChangedListener(this)
			}

			override fun afterTextChanged(s: Editable?) {
			}

			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
			}

		})

		findViewById<ExtendedEditText>(R.id.budgetTotalDetailEditText).setKeyImeChangeListener(object : ExtendedEditText.KeyImeChange {
			override fun onKeyIme(keyCode: Int, event: KeyEvent) {
				// Only the back key reaches the presenter; every other key code is ignored.
				if (KeyEvent.KEYCODE_BACK == event.keyCode) {
					budgetTotalDetailPresenter.notifyPresenterOfEditTextBackPressed()
				}
			}
		})

		window.decorView.viewTreeObserver.addOnGlobalLayoutListener(
				object : ViewTreeObserver.OnGlobalLayoutListener {
					override fun onGlobalLayout() {
						budgetTotalDetailPresenter.notifyOnRootLayoutDrawn()
						// The listener removes itself, so notifyOnRootLayoutDrawn runs once, after
						// the first layout pass.
						window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
					}
				})

	}

	/**
	 * Reading returns the displayed text with its prefix. Writing goes through the attached
	 * TextWatcher, so a written value is reformatted.
	 */
	var budgetTotalDetailEditText: String
		get() = findViewById<ExtendedEditText>(R.id.budgetTotalDetailEditText).text.toString()
		set(value) = findViewById<ExtendedEditText>(R.id.budgetTotalDetailEditText).setText(value)

	fun showErrorDialog() {
		val errorDialogBuilder = AlertDialog.Builder(this)
		errorDialogBuilder.setMessage(getString(R.string.budget_total_dialog_error))
		// The dialog can't be cancelled, so it closes only through OK.
		errorDialogBuilder.setCancelable(false)
		errorDialogBuilder.setPositiveButton("OK", { dialog, _ ->
			dialog.dismiss()
		})
		errorDialogBuilder.create().show()
	}

	fun showConfirmationDialog() {
		val confirmationDialogBuilder = AlertDialog.Builder(this)
		confirmationDialogBuilder.setMessage(getString(R.string.budget_total_dialog_confirm))
		confirmationDialogBuilder.setCancelable(true)
		confirmationDialogBuilder.setNegativeButton("Cancel", { dialog, _ ->
			dialog.dismiss()
		})
		// Only this button notifies the presenter. Cancel, back or an outside tap close the dialog
		// without telling it.
		confirmationDialogBuilder.setPositiveButton("Recalculate", { dialog, _ ->
			budgetTotalDetailPresenter.notifyPresenterOfConfirmClick()
			dialog.dismiss()
		})
		confirmationDialogBuilder.create().show()
	}

	fun notifyViewSetResultOK() {
		// Sets the result only; the screen stays open until finish is called.
		setResult(Activity.RESULT_OK)
	}

	/**
	 * Delays the real finish until the slide-down animation ends, so a caller's finish returns
	 * before the activity closes.
	 */
	override fun finish() {
		val slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.animator_slide_down)
		slideDownAnimation.setAnimationListener(object : Animation.AnimationListener {
			override fun onAnimationStart(animation: Animation?) {
			}

			override fun onAnimationEnd(animation: Animation?) {
				// Hides the layout before closing, so it does not reappear at its first position
				// once the animation stops.
				findViewById<ConstraintLayout>(R.id.budgetTotalDetailConstraintLayout).visibility = View.INVISIBLE
				actualFinish()
			}

			override fun onAnimationRepeat(animation: Animation?) {
			}
		})
		findViewById<ConstraintLayout>(R.id.budgetTotalDetailConstraintLayout).startAnimation(slideDownAnimation)
	}

	fun actualFinish() {
		// Calls the base finish directly, since calling finish here would start the animation
		// again.
		super.finish()
		overridePendingTransition(0, R.anim.fade_out_short)
	}

	fun notifyViewToShowKeyboardForBudgetTotal() {
		// Focus and keyboard are handled by SLViewUtils using the application context.
		SLViewUtils.getFocusAndShowKeyboardForEditText(findViewById<ExtendedEditText>(R.id.budgetTotalDetailEditText), applicationContext)
	}

	fun notifyViewToDismissBudgetTotalEditText() {
		// Clears focus only; this method does not hide the keyboard itself.
		findViewById<ExtendedEditText>(R.id.budgetTotalDetailEditText).clearFocus()
	}
}
