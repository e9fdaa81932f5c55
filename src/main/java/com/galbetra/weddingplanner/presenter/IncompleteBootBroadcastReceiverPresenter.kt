/*
 * Handles a boot broadcast by building a one-time WorkManager request for NotificationWorker and
 * enqueuing it on the default WorkManager instance, with no constraints or input data.
 */
package com.galbetra.weddingplanner.presenter

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.galbetra.weddingplanner.utils.NotificationWorker

class IncompleteBootBroadcastReceiverPresenter {

    fun notifyPresenterOfBootBroadcastReceived(context: Context) {
        val notificationWorkRequest: OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<NotificationWorker>().build()

        WorkManager.getInstance().enqueue(notificationWorkRequest)
    }

}
