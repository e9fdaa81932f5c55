/*
 * Backs the e-mail verification screen by showing the signed-in user's address and rechecking
 * verification status with the auth source on request. A verified result records local flags,
 * updates channel ids in stored documents, starts a sync and closes the screen with an OK result.
 * Resending the verification e-mail and logging out are the other actions. A resend shows a dialog
 * only on success, and logout closes the screen straight away.
 */
package com.galbetra.weddingplanner.presenter

import android.widget.TextView

import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.SyncVerifyEmailActivity
import com.galbetra.weddingplanner.auth.AuthSource
import com.galbetra.weddingplanner.auth.InterfaceNetworkCallback
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource

class SyncVerifyEmailPresenter(val syncVerifyEmailActivity: SyncVerifyEmailActivity) {

    val localDataSource: LocalDataSource = LocalDataSource.getInstance(syncVerifyEmailActivity.applicationContext)
    val dbDataSource: DBDataSource = DBDataSource.getInstance(syncVerifyEmailActivity.applicationContext)
    val authSource: AuthSource = AuthSource.getInstance()

    fun notifyPresenterOfOnResume() {
        syncVerifyEmailActivity.findViewById<TextView>(R.id.emailAddressTextView).text = getUserEmailAddress()
        syncVerifyEmailActivity.disableLoadingBlur()
    }

    /**
     * A null or empty current e-mail yields an empty string, so the text view is blanked instead
     * of being handed null.
     */
    fun getUserEmailAddress(): String {
        val holder = authSource.currentUserEmail
        return if(holder == null || holder.isEmpty()) {
            ""
        } else {
            holder
        }
    }

    fun notifyPresenterOfSyncVerifyButtonClick() {

        syncVerifyEmailActivity.enableLoadingBlur(syncVerifyEmailActivity.getString(R.string.verifying_loading))

        // The reload refreshes the verified flag. A failed reload and a successful reload that
        // still reads unverified both show the same not-verified dialog.
        authSource.reloadIsEmailVerified(object : InterfaceNetworkCallback{
            override fun onFailed() {
                syncVerifyEmailActivity.displayNotVerifiedDialog()
                syncVerifyEmailActivity.disableLoadingBlur()
            }

            override fun onSuccess() {
                if(authSource.isEmailVerified) {
                    // This branch mirrors the verified path of login, but it starts an ordinary
                    // sync rather than the initial sync and does not wait for the sync before
                    // closing with OK.
                    localDataSource.setMainEmail(authSource.currentUserEmail)
                    localDataSource.setWasPreviouslyVerified(true)
                    localDataSource.setHasPassedInitialSetupWedding(true)
                    dbDataSource.updateChannelIdInAllDBDocuments()
                    dbDataSource.startSync()
                    syncVerifyEmailActivity.disableLoadingBlur()
                    syncVerifyEmailActivity.completeActivityWithOKResult()
                } else {
                    syncVerifyEmailActivity.displayNotVerifiedDialog()
                    syncVerifyEmailActivity.disableLoadingBlur()
                }
            }
        })
    }

    fun notifyPresenterBackClick() {
        syncVerifyEmailActivity.finish()
    }

    fun notifyPresenterOfSyncSendAgainButtonClick() {
        syncVerifyEmailActivity.enableLoadingBlur(syncVerifyEmailActivity.getString(R.string.resending_loading))

        authSource.sendEmailVerification(object : InterfaceNetworkCallback{
            override fun onFailed() {
                // A failed resend only clears the blur and shows no dialog.
                syncVerifyEmailActivity.disableLoadingBlur()
            }

            override fun onSuccess() {
                syncVerifyEmailActivity.displayResendSuccessDialog()
                syncVerifyEmailActivity.disableLoadingBlur()
            }

        })
    }

    fun notifyPresenterOfSyncLogoutButtonClick() {
        // Both logout callbacks are empty, so the result is ignored and the activity finishes as
        // soon as the call is made.
        authSource.logout(object : InterfaceNetworkCallback{
            override fun onFailed() {}

            override fun onSuccess() {}

        })
        syncVerifyEmailActivity.finish()
    }
}
