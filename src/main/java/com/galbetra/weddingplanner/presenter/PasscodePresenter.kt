/*
 * Runs the passcode screen as a state machine keyed by activity.state, an ordinal of
 * PasscodeStates taken from the "passcode_state" extra. Each completed PIN is handled by state:
 * set then confirm, check, change (old, new, confirm) or turn off. Checks compare against the
 * passcode read once at construction, while activity.temporaryPasscode holds a first entry until
 * it is confirmed. A wrong PIN clears the input, shakes the indicator dots and shows the
 * wrong-passcode text; a failed confirmation also steps back to the previous entry state. Back,
 * pause and cancel behave differently in EnterPasscode, where leaving means closing the app.
 */
package com.galbetra.weddingplanner.presenter

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.galbetra.weddingplanner.AppConstants.PasscodeStates
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.StartApp
import com.galbetra.weddingplanner.activities.PasscodeActivity
import com.galbetra.weddingplanner.data_source.LocalDataSource

class PasscodePresenter(val activity: PasscodeActivity) {

    val localDataSource: LocalDataSource
    /**
     * A snapshot taken at construction; passcodes saved later on this screen are not reflected
     * here.
     */
    val currentPasscode: String
    val animationShake: Animation

    init {
        localDataSource = LocalDataSource.getInstance(activity.applicationContext)
        currentPasscode = localDataSource.getPasscodeString()
        animationShake = AnimationUtils.loadAnimation(activity, R.anim.shake)
    }

    fun notifyPresenterOfOnCreateCompleted() {
        // The bypass flag is consumed once by resetting it; finish() does not return, so the state
        // and title below are still set.
        if (StartApp.mustBypassPasscodeActivity) {
            StartApp.mustBypassPasscodeActivity = false
            activity.finish()
        }

        // A missing extra defaults to EnterPasscode.
        activity.state = activity.intent.getIntExtra("passcode_state", PasscodeStates.EnterPasscode.ordinal)

        changeTitle(activity.state)
    }

    fun notifyPresenterOfPinCompleted(pin: String) {
        // Every completed PIN brings the cancel button back, since typing hides it.
        activity.setCancelButtonVisibility(View.VISIBLE)
        activity.startFadeInCancelButton()

        // Example: SetPasscode with 1234 moves to ReEnterPasscode; 1234 again saves and finishes,
        // while 5678 returns to SetPasscode with a shake.
        if (activity.state == PasscodeStates.SetPasscode.ordinal) {
            activity.temporaryPasscode = pin
            activity.setTitleTextView(activity.getString(R.string.passcode_re_enter_passcode))
            activity.clearPin()
            activity.setVisibilityForWrongPasscodeTextView(View.INVISIBLE)
            activity.state = PasscodeStates.ReEnterPasscode.ordinal
            return
        }
        if (activity.state == PasscodeStates.ReEnterPasscode.ordinal) {
            if (pin == activity.temporaryPasscode) {
                // Confirmation enables the passcode flag and stores the PIN together.
                localDataSource.setPasscodeSelection(true)
                localDataSource.setPasscodeString(pin)
                activity.completeActivityWithSuccessfulResults()
                return
            }
            activity.setTitleTextView(activity.getString(R.string.passcode_set_passcode))
            activity.clearPin()
            activity.findViewById<View>(R.id.indicator_dots).startAnimation(animationShake)
            activity.setVisibilityForWrongPasscodeTextView(View.VISIBLE)
            activity.state = PasscodeStates.SetPasscode.ordinal
            return
        }
        if (activity.state == PasscodeStates.EnterPasscode.ordinal) {
            // A wrong PIN keeps the EnterPasscode state, so retries are unlimited.
            if (pin == currentPasscode) {
                activity.completeActivityWithSuccessfulResults()
                return
            }
            activity.clearPin()
            activity.findViewById<View>(R.id.indicator_dots).startAnimation(animationShake)
            activity.setVisibilityForWrongPasscodeTextView(View.VISIBLE)
            return
        }
        // Changing needs the current passcode first; only a match advances to EnterNewPasscode.
        if (activity.state == PasscodeStates.EnterOldPasscode.ordinal) {
            if (pin == currentPasscode) {
                activity.setTitleTextView(activity.getString(R.string.passcode_enter_new_passcode))
                activity.clearPin()
                activity.setVisibilityForWrongPasscodeTextView(View.INVISIBLE)
                activity.state = PasscodeStates.EnterNewPasscode.ordinal
                return
            }
            activity.clearPin()
            activity.findViewById<View>(R.id.indicator_dots).startAnimation(animationShake)
            activity.setVisibilityForWrongPasscodeTextView(View.VISIBLE)
            return
        }
        if (activity.state == PasscodeStates.EnterNewPasscode.ordinal) {
            activity.temporaryPasscode = pin
            activity.setTitleTextView(activity.getString(R.string.passcode_re_enter_new_passcode))
            activity.clearPin()
            activity.setVisibilityForWrongPasscodeTextView(View.INVISIBLE)
            activity.state = PasscodeStates.ReEnterNewPasscode.ordinal
            return
        }
        if (activity.state == PasscodeStates.ReEnterNewPasscode.ordinal) {
            if (pin == activity.temporaryPasscode) {
                // Only the string is replaced here; the enabled flag is left as it was.
                localDataSource.setPasscodeString(pin)
                activity.completeActivityWithSuccessfulResults()
                return
            }
            activity.setTitleTextView(activity.getString(R.string.passcode_enter_new_passcode))
            activity.clearPin()
            activity.findViewById<View>(R.id.indicator_dots).startAnimation(animationShake)
            activity.setVisibilityForWrongPasscodeTextView(View.VISIBLE)
            activity.state = PasscodeStates.EnterNewPasscode.ordinal
            return
        }
        if (activity.state == PasscodeStates.TurnOffPasscode.ordinal) {
            if (pin == currentPasscode) {
                // Turning off clears both the flag and the stored string.
                localDataSource.setPasscodeSelection(false)
                localDataSource.setPasscodeString("")
                activity.completeActivityWithSuccessfulResults()
                return
            }
            activity.clearPin()
            activity.findViewById<View>(R.id.indicator_dots).startAnimation(animationShake)
            activity.setVisibilityForWrongPasscodeTextView(View.VISIBLE)
            return
        }
    }

    /**
     * TurnOffPasscode reuses the enter-passcode title; an ordinal matching no branch leaves the
     * title unchanged.
     */
    private fun changeTitle(state: Int) {

        if (state == PasscodeStates.SetPasscode.ordinal) {
            activity.setTitleTextView(activity.getString(R.string.passcode_set_passcode))
        }
        else if (state == PasscodeStates.ReEnterPasscode.ordinal) {
            activity.setTitleTextView(activity.getString(R.string.passcode_re_enter_passcode))
        }
        else if (state == PasscodeStates.EnterPasscode.ordinal) {
            activity.setTitleTextView(activity.getString(R.string.passcode_enter_passcode))
        }
        else if (state == PasscodeStates.EnterOldPasscode.ordinal) {
            activity.setTitleTextView(activity.getString(R.string.passcode_enter_old_passcode))
        }
        else if (state == PasscodeStates.EnterNewPasscode.ordinal) {
            activity.setTitleTextView(activity.getString(R.string.passcode_enter_new_passcode))
        }
        else if (state == PasscodeStates.ReEnterNewPasscode.ordinal) {
            activity.setTitleTextView(activity.getString(R.string.passcode_re_enter_new_passcode))
        }
        else if (state == PasscodeStates.TurnOffPasscode.ordinal) {
            activity.setTitleTextView(activity.getString(R.string.passcode_enter_passcode))
        }
    }

    fun notifyPresenterOfOnBackPressed() {
        //Only allow user to go back if we aren't in the EnterPasscode state
        if (activity.state != PasscodeStates.EnterPasscode.ordinal) {
            activity.onSuperBackPressed()
        }
    }

    fun notifyPresenterOfOnPause() {
        // Leaving the screen mid-flow ends it with a fail result; in EnterPasscode the screen is
        // kept.
        if (activity.state != PasscodeStates.EnterPasscode.ordinal) {
            activity.completeActivityWithFailResults()
        }
    }

    fun notifyPresenterOfPinChanged(pinLength: Int) {
        // The cancel button shows only when the PIN is empty, so the first digit hides it.
        if (pinLength <= 0) {
            activity.setCancelButtonVisibility(View.VISIBLE)
            activity.startFadeInCancelButton()
        }
        else {
            activity.setCancelButtonVisibility(View.GONE)
        }
    }

    fun notifyPresenterOfPinRemoved() {
        activity.startFadeInCancelButton()
        activity.setCancelButtonVisibility(View.VISIBLE)
    }

    fun notifyPresenterOfCancelButtonClick() {
        // In EnterPasscode cancel asks via a dialog, whose confirm (below) fails the result and
        // closes the app; elsewhere it just finishes.
        if (activity.state == PasscodeStates.EnterPasscode.ordinal) {
            activity.startRemoveDialog()
        }
        else {
            activity.finish()
        }
    }

    fun notifyPresenterOfDialogConfirmClicked() {
        activity.completeActivityWithFailResultsAndCloseApp()
    }
}
