/*
 * Drives the sync and backup screen for a signed-in account. The constructor clears the stored
 * hasShownRate flag, and after the first global layout the rate prompt check runs with the
 * entering-module flag set. Each resume refreshes the shown account email from the auth source.
 * The password reset, logout and invite actions all read that same current email. Reset sends a
 * reset mail behind a loading overlay, logout stores the email as the main email, and invite
 * composes a mail with a store link and the account to log in with.
 */
package com.galbetra.weddingplanner.presenter

import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.SyncBackupActivity
import com.galbetra.weddingplanner.auth.AuthSource
import com.galbetra.weddingplanner.auth.InterfaceNetworkCallback
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.utils.SLUtils

class SyncBackupPresenter(val syncBackupActivity: SyncBackupActivity) {
    val localDataSource: LocalDataSource = LocalDataSource.getInstance(syncBackupActivity.applicationContext)

    val dbDataSource: DBDataSource = DBDataSource.getInstance(syncBackupActivity.applicationContext)

    val authSource: AuthSource = AuthSource.getInstance()

    /**
     * This runs on every construction, so each new presenter resets the flag held in local data.
     */
    init {
        localDataSource.hasShownRate = false
    }

    fun notifyPresenterOfOnCreate() {}

    fun notifyPresenterOfOnGlobalLayout() {
        processRateMessageAndDisplayIfNeeded(true)
    }

    /**
     * SLUtils makes the decision using this module's rate key. When it says yes, the view opens
     * the rate screen and the method returns true; otherwise it returns false.
     */
    private fun processRateMessageAndDisplayIfNeeded(isEnteringModule: Boolean): Boolean {
        var ratePopupDisplayed = false

        val applicationContext = syncBackupActivity.applicationContext

        val rateModuleKey = syncBackupActivity.getString(R.string.rate_sync_backup_key)

        val displayNow = SLUtils.shouldDisplayRateMessageAfterCheckingAllFlags(
            applicationContext,
            rateModuleKey,
            isEnteringModule
        )

        if (displayNow) {
            syncBackupActivity.notifyViewStartRateAppActivity()

            ratePopupDisplayed = true
        }

        return ratePopupDisplayed
    }

    fun notifyPresenterOfCancelClick() {
        syncBackupActivity.finish()
    }

    fun notifyPresenterOfOnResume() {
        populateEmailUi()
    }

    private fun populateEmailUi() {
        val currentUserEmail = authSource.currentUserEmail

        if (!currentUserEmail.isNullOrEmpty()) {
            syncBackupActivity.setEmailTextView(currentUserEmail)
        }
    }

    fun notifyPresenterOfSyncClick() {
        syncBackupActivity.showLoggedInBottomSheet()
    }

    fun notifyPresenterOfChangePassword() {
        val currentUserEmail = authSource.currentUserEmail

        if (!currentUserEmail.isNullOrEmpty()) {
            val loadingMessageString = syncBackupActivity.getString(R.string.reset_loading_message)

            syncBackupActivity.enableLoadingBlur(loadingMessageString)

            // Both outcomes remove the loading overlay, and only success shows the confirmation
            // dialog.
            authSource.sendPasswordResetEmail(currentUserEmail, object : InterfaceNetworkCallback {
                override fun onSuccess() {
                    syncBackupActivity.displayChangePasswordDialog()

                    syncBackupActivity.disableLoadingBlur()
                }

                override fun onFailed() {
                    syncBackupActivity.disableLoadingBlur()
                }
            })
        }
    }

    fun notifyPresenterOfStopSyncing() {
        syncBackupActivity.displayStopSyncDialog()
    }

    fun notifyPresenterOfLogoutClicked() {
        val currentUserEmail = authSource.currentUserEmail

        // The email is stored before logout is attempted, so it is saved whether or not logout
        // succeeds.
        localDataSource.setMainEmail(currentUserEmail)

        // Sync is stopped only after a successful logout, and only then does the screen switch to
        // login.
        authSource.logout(object : InterfaceNetworkCallback {
            override fun onSuccess() {
                dbDataSource.stopSync()

                syncBackupActivity.startLoginActivityAndFinishThisActivity()
            }

            override fun onFailed() {}
        })
    }

    fun notifyPresenterOfInviteToSync() {
        val resources = syncBackupActivity.resources

        val format = resources.getString(R.string.invite_subject)

        // WeddingInfo.bride holds the contact id of the person who set up the wedding.
        val brideName = dbDataSource.getWeddingContactItem(dbDataSource.weddingInfo.bride).fullName

        val subject = String.format(format, brideName)

        val shareLink = AppConstants.GOOGLE_PLAY_URL + syncBackupActivity.applicationContext.packageName

        var email: String? = authSource.currentUserEmail

        if (email.isNullOrEmpty()) {
            email = "email"
        }

        // The first %s receives the store link built from the package name. The second receives
        // the account email, or the literal word email when the account has none.
        val body = String.format(emailBody, shareLink, email)

        syncBackupActivity.sendEmail(subject, body)
    }

    companion object {
        /**
         * Lines are joined with HTML line breaks, and the text has exactly two %s slots that the
         * invite fills in order.
         */
        val emailBody = "1. Download Wedding Planner : %s<br><br>" +
            "2. Once you've opened the app, tap \"Log in to existing\" during setup.<br><br>" +
            "3. Log in with %s and the shared password (ask me!)"
    }
}
