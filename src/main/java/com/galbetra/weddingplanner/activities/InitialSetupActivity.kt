/*
 * Runs a step-by-step first-run setup screen in which several ConstraintLayouts share one activity
 * and are shown one at a time. Each click, radio change and keyboard Done action is forwarded to
 * InitialSetupPresenter, which calls back into the public getters, setters and transition methods
 * here to read input and move between steps. Forward steps slide the old layout out and the new
 * one in, and backward steps fade the old one out. When the incoming layout starts animating, the
 * helpers make it visible and fire an AnimationCallback. onCreate sets the layout, presenter,
 * display metrics and listeners before telling the presenter that creation has finished.
 */
package com.galbetra.weddingplanner.activities

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.presenter.InitialSetupPresenter
import com.galbetra.weddingplanner.utils.DisabledBackButtonEditText

class InitialSetupActivity : AppCompatActivity() {

    companion object {
        val FAMILY_DIALOG_RESULT: Int = 0
        /**
         * Request code passed to startActivityForResult for the login screen and matched again in
         * onActivityResult.
         */
        val LOGIN_RESULT = 1
    }

    /**
     * Assigned in onCreate; being lateinit, any read before that assignment throws instead of
     * returning null.
     */
    lateinit var initialSetupPresenter: InitialSetupPresenter

    /**
     * Starts as the resources' metrics object and is then filled with the default display's
     * metrics, which getCenterVerticalDisplayPx reads.
     */
    lateinit var displayMetrics: DisplayMetrics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_initial_setup)
        // Uses the short fade for the incoming screen; 0 means no exit animation for the screen
        // being left.
        overridePendingTransition(R.anim.fade_in_short, 0)

        initialSetupPresenter = InitialSetupPresenter(this)

        displayMetrics = this@InitialSetupActivity.resources.displayMetrics
        // Must run before the presenter is notified below, because the presenter may ask for the
        // display centre.
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        initListeners()

        // Called last so the presenter finds the layout inflated, listeners attached and metrics
        // filled.
        initialSetupPresenter.notifyPresenterOfOnCreateCompleted()
    }

    override fun onResume() {
        super.onResume()


    }

    /**
     * These are property initializers, created before onCreate runs. The lambdas read
     * initialSetupPresenter only when clicked, so the lateinit has been assigned by then.
     */
    internal var setupNewClickListener: View.OnClickListener = View.OnClickListener { _ -> initialSetupPresenter.notifyPresenterOfSetupNewClick() }
    internal var loginExistingClickListener: View.OnClickListener = View.OnClickListener { _ -> initialSetupPresenter.notifyPresenterOfLoginExistingClick() }

    fun initSyncButton() {
    }

    private fun initListeners() {
        findViewById<TextView>(R.id.setupWeddingButton).setOnClickListener(setupNewClickListener)
        findViewById<TextView>(R.id.loginExistingButton).setOnClickListener(loginExistingClickListener)

        findViewById<RadioGroup>(R.id.yourNameRadioGroup).setOnCheckedChangeListener { group, checkedId ->
            initialSetupPresenter.notifyPresenterOfYourNameRadioGroupCheckedChange(checkedId)
        }

        // Returns true only for the Done action, marking it handled; any other editor action
        // returns false and keeps the default behaviour.
        findViewById<DisabledBackButtonEditText>(R.id.yourNameEditText).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                initialSetupPresenter.notifyPresenterOfIMEDoneClickOfYourNameEditText()
                true
            } else {
                false
            }
        }

        findViewById<RadioGroup>(R.id.fianceNameRadioGroup).setOnCheckedChangeListener { group, checkedId ->
            initialSetupPresenter.notifyPresenterOfFianceNameRadioGroupCheckedChange(checkedId)
        }

        findViewById<DisabledBackButtonEditText>(R.id.fianceNameEditText).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                initialSetupPresenter.notifyPresenterOfIMEDoneClickOfFianceNameEditText()
                true
            } else {
                false
            }
        }

        findViewById<ImageView>(R.id.fianceNameBackButton).setOnClickListener {
            initialSetupPresenter.notifyPresenterOfFianceBackButtonClick()
        }

        findViewById<ImageView>(R.id.dateBackButton).setOnClickListener {
            initialSetupPresenter.notifyPresenterOfDateBackButtonClick()
        }

        findViewById<ImageView>(R.id.dateConfirmedButton).setOnClickListener {
            initialSetupPresenter.notifyPresenterOfDateConfirmedClick()
        }
    }

    // region GETTERS AND SETTERS

    fun getCenterVerticalDisplayPx(): Int {
        // Integer division truncates, so a height of 1920 gives 960 and 1921 also gives 960.
        return (displayMetrics.heightPixels / 2)
    }

    /**
     * Reads the checked state straight from the view; nothing here caches it.
     */
    fun notifyViewGetBrideYourRadioButton(): Boolean = findViewById<RadioButton>(R.id.brideYourNameRadioButton).isChecked
    fun notifyViewSetGroomFianceRadioButton(value: Boolean) {
        findViewById<RadioButton>(R.id.groomFianceNameRadioButton).isChecked = value
    }
    fun notifyViewSetBrideFianceRadioButton(value: Boolean) {
        findViewById<RadioButton>(R.id.brideFianceNameRadioButton).isChecked = value
    }

    // endregion

    // region VIEW FUNCTIONS

    fun onBackPressed(v: View) {
        // The View parameter is unused; it only gives the method the shape of a click handler. It
        // then runs the normal back handling.
        super.onBackPressed()
    }

    fun getTextFromYourNameEditText(): String {
        // Returns an empty string when nothing has been typed; no trimming is done here.
        return findViewById<DisabledBackButtonEditText>(R.id.yourNameEditText).text.toString()
    }

    fun setTextForHelloNameTextView(text: String) {
        findViewById<TextView>(R.id.helloNameTextView).text = text
    }

    fun getTextFromFianceNameEditText(): String {
        return findViewById<DisabledBackButtonEditText>(R.id.fianceNameEditText).text.toString()
    }

    // endregion

    // region ANIMATION FUNCTIONS

    fun transitionToCongratsLayout() {
        // Fades the congratulations layout from alpha 0 to 1 over 300 ms. It is made VISIBLE only
        // when the fade starts, so it cannot show at full opacity beforehand.
        val congratsFadeIn = ObjectAnimator.ofFloat(findViewById<ConstraintLayout>(R.id.congratulationsLayout), "alpha", 0f, 1f).apply {
            addListener(object: Animator.AnimatorListener{
                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {

                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationStart(animation: Animator) {
                    findViewById<ConstraintLayout>(R.id.congratulationsLayout).visibility = View.VISIBLE
                }
            })
            duration = 300
        }

        // Fades the first layout out over 200 ms. At the end it sets the layout to GONE so it
        // takes no space, and then notifies the presenter.
        val firstLayoutFadeOut = ObjectAnimator.ofFloat(findViewById<ConstraintLayout>(R.id.firstLayout), "alpha", 1f, 0f).apply {
            addListener(object: Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    findViewById<ConstraintLayout>(R.id.firstLayout).visibility = View.GONE

                    // This fires when the 200 ms fade-out ends, not after the 300 ms fade-in that
                    // follows it.
                    initialSetupPresenter.notifyPresenterOfCongratsAnimationFinished()
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {}
            })
            duration = 200
        }

        AnimatorSet().apply {
            // after() makes the fade-out run first and the fade-in follow, so the whole sequence
            // lasts about 500 ms.
            play(congratsFadeIn).after(firstLayoutFadeOut)
            start()
        }
    }

    /**
     * Despite its method name, the slide helpers below call it when the incoming layout's
     * animation starts, not when it ends.
     */
    interface AnimationCallback {
        fun onAnimationEnd()
    }

    fun transitionToYourNameLayout(onAnimationFinishedListener: AnimationCallback) {
        val fromLayout = findViewById<ConstraintLayout>(R.id.congratulationsLayout)
        val toLayout = findViewById<ConstraintLayout>(R.id.yourNameLayout)
        animateLeftRightTransitions(fromLayout, toLayout, onAnimationFinishedListener)
    }

    fun transitionToHelloLayout(onAnimationFinishedListener: AnimationCallback) {
        val fromLayout = findViewById<ConstraintLayout>(R.id.yourNameLayout)
        val toLayout = findViewById<ConstraintLayout>(R.id.helloLayout)
        animateLeftRightTransitions(fromLayout, toLayout, onAnimationFinishedListener)
    }

    fun transitionToFianceNameLayout(onAnimationFinishedListener: AnimationCallback) {
        val fromLayout = findViewById<ConstraintLayout>(R.id.helloLayout)
        val toLayout = findViewById<ConstraintLayout>(R.id.fianceNameLayout)
        animateLeftRightTransitions(fromLayout, toLayout, onAnimationFinishedListener)
    }

    fun transitionToDateLayout(onAnimationFinishedListener: AnimationCallback) {
        val fromLayout = findViewById<ConstraintLayout>(R.id.fianceNameLayout)
        val toLayout = findViewById<ConstraintLayout>(R.id.dateLayout)
        // An offset of 1400 gives the incoming slide a startOffset of 100 + 1400 = 1500 ms.
        animateLeftRightTransitions(fromLayout, toLayout, onAnimationFinishedListener, 1400)
    }

    fun transitionBackToYourNameLayout(onAnimationFinishedListener: AnimationCallback) {
        val fromLayout = findViewById<ConstraintLayout>(R.id.fianceNameLayout)
        val toLayout = findViewById<ConstraintLayout>(R.id.yourNameLayout)
        // Backward steps pass 500, so the incoming layout waits 100 + 500 = 600 ms before sliding
        // in.
        animateBackToTransitions(fromLayout, toLayout, onAnimationFinishedListener, 500)
    }

    fun transitionBackToFianceLayout(onAnimationFinishedListener: AnimationCallback) {
        val fromLayout = findViewById<ConstraintLayout>(R.id.dateLayout)
        val toLayout = findViewById<ConstraintLayout>(R.id.fianceNameLayout)
        animateBackToTransitions(fromLayout, toLayout, onAnimationFinishedListener, 500)
    }

    fun transitionFromDateToEndOfSetup(onAnimationFinishedListener: AnimationCallback) {
        // Slides the date layout left over 400 ms. The layout is set to GONE when the animation
        // starts, and the callback runs only when it ends, unlike the other transitions.
        val animation = AnimationUtils.loadAnimation(this@InitialSetupActivity, R.anim.animator_slide_left).apply {
            setAnimationListener(object: Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    onAnimationFinishedListener.onAnimationEnd()
                }

                override fun onAnimationStart(animation: Animation?) {
                    findViewById<ConstraintLayout>(R.id.dateLayout).visibility = View.GONE
                }
            })
            duration = 400
        }

        findViewById<ConstraintLayout>(R.id.dateLayout).startAnimation(animation)
    }

    // region SLIDE ANIMATION HELPERS

    private fun animateLeftRightTransitions(fromLayout: View, toLayout: View, animationCallback: AnimationCallback?, offset: Int = 0) {
        // Incoming half: slides in from the right over 400 ms with a mild overshoot (tension 0.6).
        // It is delayed by 100 ms plus the caller's offset, e.g. 100 ms with the default offset of
        // 0.
        val animationTo = AnimationUtils.loadAnimation(this@InitialSetupActivity, R.anim.animator_slide_from_right)
                .apply {
                    setAnimationListener(object: Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                        }

                        override fun onAnimationStart(animation: Animation?) {
                            // Making the target visible here keeps it hidden during the
                            // startOffset delay. The caller's callback is fired at the same
                            // moment.
                            toLayout.visibility = View.VISIBLE
                            animationCallback?.onAnimationEnd()
                        }
                    })
                    duration = 400
                    startOffset = 100 + offset.toLong()
                    interpolator = OvershootInterpolator(0.6f)
                }

        // Outgoing half: a 300 ms slide to the left. Its start listener hides the old layout and
        // starts the incoming animation, chaining the two halves.
        val animationFrom = AnimationUtils.loadAnimation(this@InitialSetupActivity, R.anim.animator_slide_left)
                .apply {
                    setAnimationListener(object: Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) { }

                        override fun onAnimationEnd(animation: Animation?) { }

                        override fun onAnimationStart(animation: Animation?) {
                            fromLayout.visibility = View.GONE

                            toLayout.startAnimation(animationTo)
                        }
                    })
                    duration = 300
                }

        // Only the outgoing animation is started directly; the incoming one is started from its
        // listener above.
        fromLayout.startAnimation(animationFrom)
    }

    private fun animateBackToTransitions(fromLayout: View, toLayout: View, animationCallback: AnimationCallback?, offset: Int = 0) {
        // Same structure as animateLeftRightTransitions, except that the new layout slides in from
        // the left for backward navigation.
        val animationTo = AnimationUtils.loadAnimation(this@InitialSetupActivity, R.anim.animator_slide_from_left)
                .apply {
                    setAnimationListener(object: Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                        }

                        override fun onAnimationStart(animation: Animation?) {
                            toLayout.visibility = View.VISIBLE
                            animationCallback?.onAnimationEnd()
                        }
                    })
                    duration = 400
                    startOffset = 100 + offset.toLong()
                    interpolator = OvershootInterpolator(0.6f)
                }

        // The old layout fades out over 300 ms instead of sliding, using the AppCompat fade-out
        // resource.
        val animationFrom = AnimationUtils.loadAnimation(this@InitialSetupActivity, R.anim.abc_fade_out)
                .apply {
                    setAnimationListener(object: Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) { }

                        override fun onAnimationEnd(animation: Animation?) { }

                        override fun onAnimationStart(animation: Animation?) {
                            fromLayout.visibility = View.GONE

                            toLayout.startAnimation(animationTo)
                        }
                    })
                    duration = 300
                }

        fromLayout.startAnimation(animationFrom)
    }

    fun showKeyboardForEditText(editText: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT asks for the keyboard without forcing it. The view is expected to be the
        // one that should receive focus.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboardForEditText(editText: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hiding uses the view's window token, so the view must be attached to a window; the flags
        // are 0.
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    // endregion

    // endregion

    // region ACTIVITY/INTENT FUNCTIONS

    fun startSyncLoginActivity() {
        // The login screen's result comes back through onActivityResult with LOGIN_RESULT.
        startActivityForResult(Intent(this@InitialSetupActivity, SyncLoginActivity::class.java), LOGIN_RESULT)
    }

    fun startMainActivity() {
        startActivity(Intent(this@InitialSetupActivity, MainActivity::class.java))
    }

    fun startMainActivityAndEndThisActivity() {
        startMainActivity()

        // Finishing after starting MainActivity removes this screen from the back stack, so Back
        // does not return to setup.
        finish()
    }

    fun startSyncVerifyActivity() {
        startActivity(Intent(this@InitialSetupActivity, SyncVerifyEmailActivity::class.java))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes, and a cancelled login, are ignored without notifying the presenter.
        if (requestCode == LOGIN_RESULT && resultCode == Activity.RESULT_OK) {
            initialSetupPresenter.notifyPresenterOfSuccessfulLogin()
        }
    }

    // endregion

    // region DIALOG FUNCTIONS

    fun showMissingNameDialog() {
        val builder = AlertDialog.Builder(this@InitialSetupActivity)
        builder.setTitle(getString(R.string.initial_content_title_dialog_error))
        // Not cancelable, so the dialog closes only through its OK button.
        builder.setCancelable(false)

        builder.setPositiveButton("OK") { dialog, which -> dialog.dismiss() }

        builder.create().show()
    }

    // endregion

    fun getYourNameSelectedRadioButton(): Int {
        // Returns the checked button's position among all the group's children. With nothing
        // checked, the checked id is -1, the lookup finds no view and the result is -1.
        return findViewById<RadioGroup>(R.id.yourNameRadioGroup)
                .indexOfChild(findViewById(findViewById<RadioGroup>(R.id.yourNameRadioGroup).checkedRadioButtonId))
    }

    /**
     * Maps the child index to a type: 0 gives Bride, 1 gives Groom, and any other value, including
     * -1 when nothing is checked, also gives Bride.
     */
    fun getYourPeopleType(): AppConstants.PeopleType {
        return when(findViewById<RadioGroup>(R.id.yourNameRadioGroup)
                .indexOfChild(findViewById(findViewById<RadioGroup>(R.id.yourNameRadioGroup).checkedRadioButtonId))) {
            0 -> AppConstants.PeopleType.Bride
            1 -> AppConstants.PeopleType.Groom
            else -> AppConstants.PeopleType.Bride
        }
    }

    /**
     * Uses the same index mapping as getYourPeopleType, applied to the fiance group, so an
     * unchecked group also gives Bride.
     */
    fun getFiancePeopleType(): AppConstants.PeopleType {
        return when(findViewById<RadioGroup>(R.id.fianceNameRadioGroup)
                .indexOfChild(findViewById(findViewById<RadioGroup>(R.id.fianceNameRadioGroup).checkedRadioButtonId))) {
            0 -> AppConstants.PeopleType.Bride
            1 -> AppConstants.PeopleType.Groom
            else -> AppConstants.PeopleType.Bride
        }
    }
}
