/*
 * Runs the budget screen, which shows one of three states: a prompt to enter a budget, an input
 * field for the amount, or a list of budget entries. The public display methods switch between
 * these states by changing view visibility. User input, lifecycle events and results from child
 * activities are all passed to a BudgetPresenter, which is built with this activity and can call
 * back into it. The list content lives in the BudgetAdapter, and getBudgetDataList reads it back
 * from there. Inserting a row can start a one-shot smooth scroll, and the presenter is told when
 * that scroll finishes.
 */
package com.galbetra.weddingplanner.activities

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.adapters.BudgetAdapter
import com.galbetra.weddingplanner.model.WeddingBudgetItem
import com.galbetra.weddingplanner.model2.BudgetDataInterface
import com.galbetra.weddingplanner.presenter.BudgetPresenter
import com.galbetra.weddingplanner.utils.SLUtils
import com.galbetra.weddingplanner.utils.SLViewUtils
import com.galbetra.weddingplanner.utils.SpeedyLinearLayoutManager

import kotlinx.android.synthetic.main.activity_budget.*

class BudgetActivity : AppCompatActivity() {

    // Set to true when BACK closes the input field, and back to false just before
    // displayBudgetInput plays the forward animation.
    var isAnimatorReversing: Boolean = false
    // Runs from 0 to 1. setupAnimator attaches its listeners once, and each call to
    // displayBudgetInput starts it again.
    val translationAnimator:ValueAnimator = ObjectAnimator.ofFloat(0f,1f)
    // Set to true when the target row is already on screen, so no scroll is needed; nothing in
    // this class resets it.
    var bindingAnimationNeeded = false
    // Cleared by the delayed runnable in showInsertedItemForScroll.
    var insertedBudgetId:String = ""

    lateinit var budgetPresenter: BudgetPresenter
    lateinit var adapter: BudgetAdapter
    lateinit var layoutManager: SpeedyLinearLayoutManager
    var exitActivityAfterReturningFromRateMessageActivity: Boolean = false

    // Used once per scroll: smoothScrollTo adds it, and the first SCROLL_STATE_IDLE removes it and
    // tells the presenter the scroll has finished.
    var onScrollListener: RecyclerView.OnScrollListener = object: RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView:RecyclerView, newState:Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                budgetPresenter.notifyPresenterOfSmoothScrollCompleted()
                // Removing itself here keeps later scrolls by the user from sending the presenter
                // extra completion events.
                recyclerView.removeOnScrollListener(this);
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_budget)

        setupToolbar()
        // The adapter and layoutManager lateinit fields must be set before the presenter exists,
        // because a callback such as displayBudgetDataList would otherwise throw
        // UninitializedPropertyAccessException.
        initRecyclerView()
        budgetPresenter = BudgetPresenter(this)
        budgetPresenter.notifyPresenterOfOnCreate()
        setupListeners()
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_hold)

        // Reports only the first global layout, once views have measured sizes, then unregisters
        // itself so the presenter is not called on every later layout.
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(object:ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                budgetPresenter.notifyPresenterOfOnGlobalLayout()
                window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        budgetPresenter.notifyPresenterOfOnResume()
    }

    // The result comes back through onActivityResult under
    // AppConstants.RATE_MESSAGE_ACTIVITY_RESULTS.
    fun notifyViewStartRateAppActivity() {
        val intent = Intent(this, RateMessageActivity::class.java)
        startActivityForResult(intent, AppConstants.RATE_MESSAGE_ACTIVITY_RESULTS)
    }

    private fun initRecyclerView() {
        layoutManager = SpeedyLinearLayoutManager(applicationContext)
        budgetRecyclerView.layoutManager = layoutManager
        adapter = BudgetAdapter(this)
        budgetRecyclerView.adapter = adapter
    }

    override fun onCreateOptionsMenu(menu:Menu):Boolean {
        menuInflater.inflate(R.menu.menu_budget, menu)
        return true
    }

    override fun onOptionsItemSelected(item:MenuItem):Boolean {
        val id = item.itemId
        if (id == R.id.menu_budget) {
            budgetPresenter.notifyPresenterOfAddBudgetClick()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // Moves the action bar title into the custom title view, falling back to the string resource
    // when there is no title. It then blanks the action bar title so the text is not shown twice.
    private fun setupToolbar() {
        setSupportActionBar(budgetToolbar)
        budgetTitleTextView.text = supportActionBar?.title ?: getString(R.string.title_activity_budget)
        supportActionBar?.title = ""
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupListeners() {
        budgetToolbarBackButton.setOnClickListener {
            budgetPresenter.notifyPresenterOfBackButtonClick()
        }

        enterYourBudgetTextView.setOnClickListener {
            budgetPresenter.notifyPresenterOfEnterYourBudgetClick()
        }

        enterYourBudgetEditText.setOnKeyListener { view, keyCode, event ->
            // Each press arrives as a key down and a key up; only the down acts, the up of ENTER
            // and BACK is consumed as well.
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK
            var result = false
            when(keyCode) {
                KeyEvent.KEYCODE_ENTER -> {
                    // Sends the text exactly as displayed, which is already reformatted by the
                    // TextWatcher below.
                    budgetPresenter.notifyPresenterOfNewBudget(enterYourBudgetEditText.text.toString())
                    result = true
                }
                // Slides the prompt back to translationY 0 while the input container moves up by
                // the offset times the animated fraction. For example, with an offset of 264 px
                // and a fraction of 0.5, the container sits at -132. Returning true stops the
                // activity from handling BACK itself.
                KeyEvent.KEYCODE_BACK -> {
                    isAnimatorReversing = true
                    val yTranslationOffset = SLUtils.convertDpiToPx(88f, this)
                    enterYourBudgetTextView.animate()
                        .translationY(0f)
                        .setUpdateListener {
                            // The leading minus applies to the whole when result, so below a
                            // fraction of 0.2 the container sits at -0.2 px.
                            enterBudgetConstraintLayout.translationY = -
                                when {
                                    it.animatedFraction < 0.2 -> 0.2f
                                    else -> yTranslationOffset * it.animatedFraction
                                }
                        }
                        .withStartAction { enterYourBudgetTextView.visibility = View.VISIBLE }
                        .withEndAction { enterBudgetConstraintLayout.visibility = View.GONE }
                        .setDuration(150L).start()
                    result = true
                }
            }
            return@setOnKeyListener result
        }

        // Replaces each edit with the presenter's formatted version of the text.
        enterYourBudgetEditText.addTextChangedListener(object:TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after:Int) {}
            override fun onTextChanged(s: CharSequence, start:Int, before:Int, count:Int) {
                    // setText fires onTextChanged again, so the watcher detaches itself first to
                    // avoid endless recursion, then reattaches at the end.
                    enterYourBudgetEditText.removeTextChangedListener(this)
                    enterYourBudgetEditText.setText(String.format("%s", budgetPresenter.notifyPresenterToFormatBudget(s.toString())))
                    // After setText the cursor would not follow the typed text, so it is moved to
                    // the end.
                    enterYourBudgetEditText.text?.let { enterYourBudgetEditText.setSelection(it.length) }
                    enterYourBudgetEditText.addTextChangedListener(this)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        setupAnimator()
    }

    // Shows a dialog with a single OK button that only dismisses it; the entered text is left as
    // it is.
    fun notifyViewInvalidAmount() {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.budget_total_dialog_error))
                .setPositiveButton("OK") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                .show()
    }

    // OvershootInterpolator drives the value past 1 and back, so both views bounce slightly at the
    // end of the slide.
    private fun setupAnimator(){
        translationAnimator.interpolator = OvershootInterpolator()
        translationAnimator.addUpdateListener(object: ValueAnimator.AnimatorUpdateListener {
            // Starts at -1 and takes enterYourBudgetTextView's measured height on the first frame,
            // then keeps that value for every later run.
            var height = -1

            override fun onAnimationUpdate(animation: ValueAnimator) {
                if ( height < 0 ) {
                    height = enterYourBudgetTextView.measuredHeight
                }

                // The prompt moves down by height times the value while the container moves from
                // -height to 0. For example, with height 100 and value 0.5, the prompt is at 50
                // and the container at -50. A value that is not a Float is treated as 1, which
                // gives the end positions.
                enterYourBudgetTextView.translationY = height * (animation.animatedValue as? Float ?: 1f)
                enterBudgetConstraintLayout.translationY = height * (animation.animatedValue as? Float ?: 1f) - height

                enterYourBudgetTextView.requestLayout()
                enterBudgetConstraintLayout.requestLayout()

                Log.d("BudgetActivity", String.format("translateY: %s\tduration: %s",
                    enterYourBudgetTextView.translationY.toString(), animation.currentPlayTime.toString()))
            }
        })

        translationAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            // Visibility swaps only when the animation starts, so the container is hidden until it
            // begins to slide.
            override fun onAnimationStart(animation: Animator) {
                enterBudgetConstraintLayout.visibility = View.VISIBLE
                enterYourBudgetTextView.visibility = View.GONE
            }
        })
    }

    // Shows the tappable prompt without the input field; enterBudgetConstraintLayout stays visible
    // around it.
    fun displayEnterYourBudget() {
        budgetRecyclerView.visibility = View.GONE
        enterYourBudgetTextView.visibility = View.VISIBLE
        enterYourBudgetEditText.visibility = View.GONE
        enterBudgetConstraintLayout.visibility = View.VISIBLE
    }

    // Focuses the field and opens the keyboard before starting the slide, so the user can type
    // while the input moves into place.
    fun displayBudgetInput() {
        budgetRecyclerView.visibility = View.GONE
        enterYourBudgetTextView.visibility = View.GONE
        enterYourBudgetEditText.visibility = View.VISIBLE
        enterBudgetConstraintLayout.visibility = View.VISIBLE
        enterYourBudgetEditText.requestFocus()
        SLViewUtils.showKeyboardOnly(enterYourBudgetEditText, applicationContext)
        isAnimatorReversing = false
        translationAnimator.start()
    }

    // A needToScrollToPosition of -1 means there is no target row. Otherwise the target either
    // gets a smooth scroll or, if it needs none, sets bindingAnimationNeeded.
    fun displayBudgetDataList(budgetDataList: ArrayList<BudgetDataInterface>, needToScrollToPosition:Int) {
        var performSmoothScrollToPosition = false

        budgetRecyclerView.visibility = View.VISIBLE
        enterYourBudgetTextView.visibility = View.GONE
        enterYourBudgetEditText.visibility = View.GONE
        enterBudgetConstraintLayout.visibility = View.GONE

        if (needToScrollToPosition != -1) {
            // Visibility is checked before the new list is bound, so the first and last visible
            // positions still describe the rows currently on screen.
            if (determineIfScrollIsNeeded(needToScrollToPosition)) {
                performSmoothScrollToPosition = true
            }
            else {
                bindingAnimationNeeded = true
            }
        }

        adapter.budgetDataList = budgetDataList
        adapter.notifyDataSetChanged()

        // The scroll runs after notifyDataSetChanged so the adapter already contains the target
        // position.
        if (performSmoothScrollToPosition) {
            smoothScrollTo(needToScrollToPosition)
        }
    }

    private fun smoothScrollTo(position:Int) {
        // Removing before adding keeps the listener from being registered twice if a second scroll
        // starts before the first reaches idle.
        budgetRecyclerView.removeOnScrollListener(onScrollListener)
        budgetRecyclerView.addOnScrollListener(onScrollListener)
        budgetRecyclerView.smoothScrollToPosition(position)
    }

    // Returns the list the adapter currently holds, which is the one last passed to
    // displayBudgetDataList.
    fun getBudgetDataList(): List<BudgetDataInterface> {
        return adapter.budgetDataList
    }

    // Starts the total-budget detail screen for a result; onActivityResult matches it by
    // REQ_CODE_FOR_TOTAL_BUDGET.
    fun startTotalBudgetDetailActivity(totalBudget: Int) {
        val intent = Intent(this, BudgetTotalDetailActivity::class.java)
        intent.putExtra(BudgetTotalDetailActivity.BUDGET_TOTAL_DETAIL_ENTRY_DATA, totalBudget)
        startActivityForResult(intent, REQ_CODE_FOR_TOTAL_BUDGET)
    }

    // entryData goes into the intent as an extra, and the matching result must carry a MODEL_ID
    // extra.
    fun startBudgetDetailActivity(entryData: WeddingBudgetItem) {
        val intent = Intent(this, BudgetDetailActivity::class.java)
        intent.putExtra(BudgetDetailActivity.BUDGET_DETAIL_ENTRY_DATA, entryData)
        startActivityForResult(intent, REQ_CODE_FOR_BUDGET_DETAIL)
    }

    // Sends the number as a string through the same presenter formatter that the text field uses.
    fun notifyActivityToFormatBudget(budget: Int): String {
        return budgetPresenter.notifyPresenterToFormatBudget(budget.toString())
    }

    fun notifyActivityToFormatBudgetForAdapter(number: Number): String {
        return budgetPresenter.notifyPresenterFormatBudgetForAdapter(number)
    }

    // Overrides the exit transition so every finish slides this screen out to the right.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_right)
    }

    fun notifyViewToHideKeyboard() {
        SLViewUtils.hideKeyboard(enterYourBudgetEditText, applicationContext)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results other than RESULT_OK from the two detail screens are ignored. A detail result
        // without a MODEL_ID extra is also skipped.
        if (resultCode == RESULT_OK) {
            when(requestCode) {
                REQ_CODE_FOR_TOTAL_BUDGET -> budgetPresenter.notifyPresenterOnActivityResultTotalBudget()
                REQ_CODE_FOR_BUDGET_DETAIL -> {
                    val modelId = data?.getStringExtra("MODEL_ID")
                    modelId?.let {
                        budgetPresenter.notifyPresenterOfBudgetDetailResult(it)
                    }
                }
            }

        }

        // rate message activity result
        if (requestCode == AppConstants.RATE_MESSAGE_ACTIVITY_RESULTS) {
            // Forwarded for any result code, because the presenter receives the code itself.
            budgetPresenter.notifyPresenterOfRateMessageActivityResults(resultCode)
        }
    }

    companion object {
        /**
         * Request codes that onActivityResult uses to tell the two detail screens apart.
         */
        const val REQ_CODE_FOR_TOTAL_BUDGET = 0
        const val REQ_CODE_FOR_BUDGET_DETAIL = 1
    }

    // Fades the list in from transparent. willAnimate is set after notifyDataSetChanged, but the
    // RecyclerView rebinds on a later layout pass, so the flag is already set by then.
    fun notifyViewToAnimateRecycler() {
        adapter.notifyDataSetChanged()
        budgetRecyclerView.alpha = 0f
        budgetRecyclerView.animate().alpha(1f).setInterpolator(LinearInterpolator()).start()
        adapter.willAnimate = true
    }

    // After 400 ms, clears insertedBudgetId and rebinds only the row at that position.
    fun showInsertedItemForScroll(position: Int) {
        budgetRecyclerView.postDelayed ({
            insertedBudgetId = ""
            adapter.notifyItemChanged(position)
        }, 400)
    }

    // Returns true when a scroll is needed. It returns false when the new position is already
    // visible, or when the position comes right after the last visible row and the space below
    // that row's top is more than two item heights. For example, with a display height of 1920, y
    // 1500 and an item height of 150, the distance is 420 and the excess is 120, so no scroll
    // happens. With y 1700 the excess is -80, so it scrolls. With no visible rows it returns true.
    private fun determineIfScrollIsNeeded(newItemPosition: Int):Boolean {
        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

        if ( firstVisibleItem != RecyclerView.NO_POSITION && lastVisibleItem != RecyclerView.NO_POSITION ) {
            if (firstVisibleItem <= newItemPosition && newItemPosition <= lastVisibleItem ) {
                return false
            }

            if (lastVisibleItem + 1 == newItemPosition) {
                // The row is looked up by its adapter position; null skips the check.
                val viewHolderView = layoutManager.findViewByPosition(lastVisibleItem)
                viewHolderView?.let {
                    val distanceToBottomOfDisplay = AppConstants.DISPLAY_HEIGHT - it.y
                    val amountToMovePartialRow = distanceToBottomOfDisplay - resources.getDimension(R.dimen.budget_item_height).toInt() * 2

                    if (distanceToBottomOfDisplay > 0 && amountToMovePartialRow > 0) {
                        return false
                    }
                }
            }
        }

        return true
    }

}
