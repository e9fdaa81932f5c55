package com.galbetra.weddingplanner.presenter

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import com.galbetra.weddingplanner.AppConstants
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.MainActivity
import com.galbetra.weddingplanner.data_source.db.DBDataSource

class ReminderTodoPresenter {
    companion object {
        val GROUP_KEY_TODO = "group_key_todo"
    }

    fun notifyPresenterOfNotificationDisplay(context: Context, todoId:String) {
        val dbDataSource = DBDataSource.getInstance(context)
        val todo = dbDataSource.getWeddingTodoWithId(todoId) ?: return

        val smallIcon = R.drawable.ic_notificationhdpi
        // SettingsPresenter looks up this same channel id when it reads or opens the reminder
        // channel's settings.
        val channelId = "notification_wedding_planner_reminder_channel_id"

        val notificationIntent = Intent(context, MainActivity::class.java)
        notificationIntent.putExtra(AppConstants.Main_SCROLL_DATE, todo.dueDate)

        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addNextIntentWithParentStack(notificationIntent)
        // FLAG_UPDATE_CURRENT replaces the due date extra on an existing PendingIntent with the
        // same request code, and FLAG_IMMUTABLE is required by newer Android versions.
        val notificationPendingIntent = stackBuilder.getPendingIntent(todo.hashCode(), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(context, channelId)
        val msg = "Reminder: ${todo.toDoName}"
        builder.setSmallIcon(smallIcon)
                .setContentTitle("Wedding Planner")
                .setContentText(msg)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                // set the intent that will fire when the user taps the notification
                .setContentIntent(notificationPendingIntent)
                .setGroup(GROUP_KEY_TODO)
                .setAutoCancel(true) // removes notification once the user touches it

        // build and issue the notification
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        notificationManagerCompat.notify(todo.hashCode(), builder.build()) // this line triggers the actual display
    }
}
