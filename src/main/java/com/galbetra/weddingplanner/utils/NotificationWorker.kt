/*
 * A WorkManager job that reads the stored incomplete-notification calculation date and, only when
 * one is stored, passes it to SLUtils.setIncompleteNotification.
 */
package com.galbetra.weddingplanner.utils

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.galbetra.weddingplanner.data_source.LocalDataSource
import java.util.Date

class NotificationWorker(val context: Context, val params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        return try {
            initializeNotifications(context)
            Result.success()
        } catch (e: Exception) {
            // Any exception from reading the date or scheduling ends the work as failed, and
            // WorkManager does not retry a failure result.
            Result.failure()
        }
    }

    private fun initializeNotifications(context: Context) {
        val incompleteNotificationCalculationDate: Date? = LocalDataSource.getInstance(context).incompleteNotificationCalculationDate

        // A null date schedules nothing, yet the work still reports success.
        if (incompleteNotificationCalculationDate != null) {
            SLUtils.setIncompleteNotification(context, incompleteNotificationCalculationDate)
        }
    }
}
