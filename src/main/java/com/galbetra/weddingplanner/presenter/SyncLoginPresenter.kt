/*
 * Runs the sync sign-in screen by pre-filling and locking the e-mail of a previously verified
 * account, logging in with the typed credentials and branching on whether the e-mail is verified.
 * A verified login sets the local setup flags, updates channel ids in stored documents and starts
 * the initial sync. When that sync succeeds, the photo thumbnails are queried and the screen
 * closes with an OK result. An unverified login opens the verify screen instead, and that screen's
 * OK result also closes this one. The loading blur goes up before each asynchronous call and comes
 * down in its callbacks.
 */
package com.galbetra.weddingplanner.presenter

import android.view.View
import android.widget.EditText

import com.google.android.material.textfield.TextInputEditText
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.SyncLoginActivity
import com.galbetra.weddingplanner.auth.AuthSource
import com.galbetra.weddingplanner.auth.InterfaceNetworkCallback
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.utils.SLUtils

class SyncLoginPresenter(val syncLoginActivity: SyncLoginActivity) {


    val localDataSource: LocalDataSource = LocalDataSource.getInstance(syncLoginActivity.applicationContext)
    val dbDataSource: DBDataSource = DBDataSource.getInstance(syncLoginActivity.applicationContext)
    val authSource: AuthSource = AuthSource.getInstance()

    fun notifyPresenterOnCreate() {
        // This font path is passed to the activity, which applies it to the password field.
        val typeface = "fonts/avenir_next_regular.ttf"

        syncLoginActivity.notifyViewSetPasswordTypeface(typeface)
    }

    fun notifyPresenterOfOnResume() {

        val email = localDataSource.getMainEmail()

        // The field is locked only when the verified flag is set and a non-empty e-mail is stored,
        // so a returning verified user signs in with that same address.
        if(localDataSource.getWasPreviouslyVerified() && email != null && email != ""){
            syncLoginActivity.findViewById<TextInputEditText>(R.id.emailLoginEditText).setText(email)
            syncLoginActivity.findViewById<TextInputEditText>(R.id.emailLoginEditText).isEnabled = false
        }

        syncLoginActivity.disableLoadingBlur()

    }

    fun notifyPresenterOfSyncLoginButtonClick() {
        syncLoginActivity.enableLoadingBlur(syncLoginActivity.getString(R.string.verifying_loading))

        val emailString = syncLoginActivity.findViewById<TextInputEditText>(R.id.emailLoginEditText).text.toString()
        val passwordString = syncLoginActivity.findViewById<TextInputEditText>(R.id.passwordLoginEditText).text.toString()

        // Both fields are read as typed, and any login failure shows the invalid-login dialog.
        authSource.login(emailString, passwordString, object : InterfaceNetworkCallback {
            override fun onFailed() {
                syncLoginActivity.disableLoadingBlur()
                syncLoginActivity.displayInvalidLoginDialog()
            }

            override fun onSuccess() {
                // The stored main e-mail is replaced before the verification branch, so it is
                // saved even when verification is still pending.
                localDataSource.setMainEmail(authSource.currentUserEmail)

                if(authSource.isEmailVerified) {
                    processSuccessfulLoginAndPassedVerification()
                } else {
                    processSuccessfulLoginAndFailedVerification()
                }
            }
        })
    }

    fun notifyBackPressed() {
        syncLoginActivity.finish()
    }

    fun notifyPresenterOfSyncForgotButtonClick() {
        syncLoginActivity.startForgotPasswordActivity()
    }

    fun processSuccessfulLoginAndFailedVerification() {
        syncLoginActivity.disableLoadingBlur()
        syncLoginActivity.startVerifyActivity()
    }

    fun processSuccessfulLoginAndPassedVerification() {
        // These flags are set before the sync starts, so they stay set even if the sync callback
        // later reports failure.
        localDataSource.setHasPassedInitialSetupWedding(true)
        localDataSource.setWasPreviouslyVerified(true)
        syncLoginActivity.enableLoadingBlur(syncLoginActivity.getString(R.string.syncing_loading))
        // Channel ids are updated in the stored documents before the initial sync is started.
        dbDataSource.updateChannelIdInAllDBDocuments()
        dbDataSource.startInitialSync(object : InterfaceNetworkCallback{
            override fun onFailed() {
                // On sync failure only the blur is cleared, and the screen stays open for another
                // attempt.
                syncLoginActivity.disableLoadingBlur()
            }

            override fun onSuccess() {
                // The thumbnail list is queried and populated before the activity finishes with an
                // OK result.
                preloadWeddingPhotoDataThumbnail()
                syncLoginActivity.disableLoadingBlur()
                syncLoginActivity.finishWithResultOK()
            }
        })

    }

    private fun preloadWeddingPhotoDataThumbnail() {
        SLUtils.queryAndPopulateWeddingPhotoList(dbDataSource, syncLoginActivity.resources, false)

    }

    /**
     * When the verify screen reports OK, this screen also finishes with OK, which passes the
     * result up to its own caller.
     */
    fun notifyPresenterOfVerifyActivityResultOK() {
        syncLoginActivity.finishWithResultOK()
    }

    fun notifyPresenterOfBackPressedForEditText(editText: EditText, focusedView: View) {
        focusedView.requestFocus()

    }

    fun notifyPresenterOfIMEDoneClickForEditText(editText: EditText, focusedView: View) {
        syncLoginActivity.hideKeyboard(editText)
        focusedView.requestFocus()
    }

}
