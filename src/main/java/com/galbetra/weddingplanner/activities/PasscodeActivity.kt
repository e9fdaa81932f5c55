/*
 * Runs passcode entry as a view driven by PasscodePresenter. PinLockView events (complete,
 * emptied, changed) and the cancel and back presses go to the presenter. The presenter calls back
 * to change the title, clear the PIN, show the mismatch text, open the remove dialog or end the
 * screen with a result.
 */
package com.galbetra.weddingplanner.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.appcompat.app.AppCompatActivity

import com.andrognito.pinlockview.PinLockListener
import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.presenter.PasscodePresenter

import kotlinx.android.synthetic.main.activity_passcode.*

class PasscodeActivity: AppCompatActivity() {
    lateinit var presenter: PasscodePresenter
    // Kept as the enum's ordinal Int; it starts at EnterNewPasscode and is not changed in this
    // class.
    var state: Int = AppConstants.PasscodeStates.EnterNewPasscode.ordinal
    var temporaryPasscode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passcode)
        presenter = PasscodePresenter(this)
        cancelButton!!.setOnClickListener {
            presenter.notifyPresenterOfCancelButtonClick()
        }
        // The dots are attached so the indicator follows each digit entered.
        pinLockView!!.attachIndicatorDots(indicator_dots)
        pinLockView!!.setPinLockListener(object : PinLockListener {
            override fun onComplete(pin: String) {
                presenter.notifyPresenterOfPinCompleted(pin)
            }

            override fun onEmpty() {
                presenter.notifyPresenterOfPinRemoved()
            }

            override fun onPinChange(pinLength: Int, intermediatePin: String) {
                presenter.notifyPresenterOfPinChanged(pinLength)
            }
        })

        // Called last, once the views and listeners are set up.
        presenter.notifyPresenterOfOnCreateCompleted()
    }

    override fun onPause() {
        super.onPause()

        presenter.notifyPresenterOfOnPause()
    }

    fun setTitleTextView(text: String) {
        titleTextView!!.text = text
    }

    fun clearPin() {
        pinLockView!!.resetPinLockView()
    }

    fun setVisibilityForWrongPasscodeTextView(visibilty: Int) {
        passcodeDoesNotMatchTextView!!.visibility = visibilty
    }

    // The back press is only forwarded; default back happens only if the presenter calls
    // onSuperBackPressed.
    override fun onBackPressed() {
        presenter.notifyPresenterOfOnBackPressed()
    }

    fun onSuperBackPressed() {
        super.onBackPressed()
    }

    fun completeActivityWithSuccessfulResults() {
        setResult(Activity.RESULT_OK)

        finish()
    }

    fun completeActivityWithFailResults() {
        setResult(Activity.RESULT_CANCELED)

        finish()
    }

    fun completeActivityWithFailResultsAndCloseApp() {
        setResult(Activity.RESULT_CANCELED)

        // finishAffinity also closes the activities below this one in the task that share its
        // affinity.
        finishAffinity()
    }

    fun setCancelButtonVisibility(visibility: Int) {
        cancelButton!!.visibility = visibility
    }

    fun startFadeInCancelButton() {
        val animation: Animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_short)
        // The fade-in starts 300 ms after the call.
        animation.startOffset = 300
        cancelButton!!.startAnimation(animation)
    }

    fun startRemoveDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.passcode_dialog_message))
                .setPositiveButton(getString(R.string.yes), DialogInterface.OnClickListener { dialog, id ->
                    presenter.notifyPresenterOfDialogConfirmClicked()
                    dialog.cancel()
                })
                .setNegativeButton(getString(R.string.no), DialogInterface.OnClickListener { dialog, id ->
                    dialog.cancel()
                })
        builder.create().show()
    }
}
