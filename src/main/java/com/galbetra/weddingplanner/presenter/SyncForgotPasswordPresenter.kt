/*
 * Drives the password-reset screen by reading the typed e-mail, asking the auth source to send a
 * reset e-mail and mapping the asynchronous result onto the activity's dialogs. A loading blur
 * covers each request, and the callbacks and onResume clear it again. Edit-text focus, keyboard
 * hiding and both ways of leaving the screen are handed straight back to the activity.
 */
package com.galbetra.weddingplanner.presenter

import android.view.View
import android.widget.EditText

import com.google.android.material.textfield.TextInputEditText
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.SyncForgotPasswordActivity
import com.galbetra.weddingplanner.auth.AuthSource
import com.galbetra.weddingplanner.auth.InterfaceNetworkCallback
import com.galbetra.weddingplanner.data_source.db.DBDataSource

class SyncForgotPasswordPresenter(val syncForgotPasswordActivity: SyncForgotPasswordActivity) {

    val dbDataSource: DBDataSource = DBDataSource.getInstance(syncForgotPasswordActivity.applicationContext)
    val authSource: AuthSource = AuthSource.getInstance()

    fun notifyPresenterOfOnResume() {
        // Clearing the blur on resume keeps a returning screen from staying covered by an overlay
        // left from an earlier request.
        syncForgotPasswordActivity.disableLoadingBlur()
    }

    fun notifyPresenterOfSyncForgotButtonClicked() {
        syncForgotPasswordActivity.enableLoadingBlur(syncForgotPasswordActivity.getString(R.string.reset_loading_message))
        val emailString = syncForgotPasswordActivity.findViewById<TextInputEditText>(R.id.emailForgotEditText).text.toString()

        // The e-mail goes out exactly as typed, and every failure shows the invalid-e-mail dialog,
        // whatever its cause.
        authSource.sendPasswordResetEmail(emailString, object : InterfaceNetworkCallback {
            override fun onFailed() {
                syncForgotPasswordActivity.disableLoadingBlur()
                syncForgotPasswordActivity.displayInvalidEmailDialog()
            }

            override fun onSuccess() {
                syncForgotPasswordActivity.displaySuccessForgotDialog()
                syncForgotPasswordActivity.disableLoadingBlur()
            }
        })
    }

    fun notifyPresenterOfBackPressedForEditText(editText: EditText, focusedView: View) {
        focusedView.requestFocus()

    }

    /**
     * Hiding the keyboard and then moving focus to focusedView takes the focus off the edit text.
     */
    fun notifyPresenterOfIMEDoneClickForEditText(editText: EditText, focusedView: View) {
        syncForgotPasswordActivity.hideKeyboard(editText)
        focusedView.requestFocus()
    }

    fun notifyPresenterOfBackButtonClick() {
        syncForgotPasswordActivity.notifyViewToFinishActivity()
    }

    /**
     * Unlike the back button, close finishes the activity with an OK result, so the caller can
     * tell the two exits apart.
     */
    fun notifyPresenterCloseClick() {
        syncForgotPasswordActivity.notifyViewToFinishWithResultOK()
    }
}
