package com.galbetra.weddingplanner.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.presenter.ReminderTodoPresenter

/**
 * Receives a to-do reminder alarm set by SLUtils.setReminderNotification, which puts the to-do id
 * under "notification_family_and_reminder_todo_key".
 */
class ReminderTodoBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Callers of setReminderNotification must pass this same key as extraKey. An alarm without
        // the id stops here.
        val todoId = intent.getStringExtra(AppConstants.NOTIFICATION_FAMILY_AND_REMINDER_TODO_ID_KEY) ?: return
        ReminderTodoPresenter().notifyPresenterOfNotificationDisplay(context, todoId)
    }
}
