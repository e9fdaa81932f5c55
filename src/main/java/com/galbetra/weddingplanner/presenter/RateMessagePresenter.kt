/*
 * Backs the rate-us prompt: building the presenter records that the prompt was shown, "sure"
 * records a rating and opens the app's store listing, and the other exits only close the screen.
 */
package com.galbetra.weddingplanner.presenter

import android.content.Intent
import android.net.Uri
import androidx.constraintlayout.widget.ConstraintLayout
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.RateMessageActivity
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.generateAndStartDialogAnimation

class RateMessagePresenter(var activity: RateMessageActivity) {

    val localDataSource: LocalDataSource

    init {
        localDataSource = LocalDataSource.getInstance(activity.applicationContext)
        // Set at construction, so the prompt counts as shown even if it is dismissed.
        localDataSource.hasShownRate = true
    }

    fun notifyPresenterSureClicked(){
        // hasRated is recorded before the store intent is started, whether or not the user
        // actually rates.
        localDataSource.hasRated = true
        activity.notifyViewStartIntent(getPlayStoreIntent())
        activity.notifyViewFinish()
    }

    private fun getPlayStoreIntent(): Intent {
        val uri: Uri = Uri.parse("market://details?id=com.galbetra.weddingplanner")
        return Intent(Intent.ACTION_VIEW, uri)
    }

    fun notifyPresenterCancelClicked() {
        activity.notifyViewFinish()
    }

    fun notifyPresenterOutsideClicked() {
        activity.notifyViewFinish()
    }

    fun notifyPresenterEnterAnimationComplete() {
        activity.generateAndStartDialogAnimation(activity.findViewById<ConstraintLayout>(R.id.rateUsConstraintLayout))
    }
}
