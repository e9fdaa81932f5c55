package com.galbetra.weddingplanner.presenter

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import com.galbetra.weddingplanner.R
import com.galbetra.weddingplanner.activities.MainActivity
import com.galbetra.weddingplanner.data_source.LocalDataSource
import com.galbetra.weddingplanner.data_source.db.DBDataSource
import com.galbetra.weddingplanner.utils.SLUtils
import java.util.Calendar
import java.util.Date
import java.util.Random

class IncompleteTodoPresenter {
    companion object {
        /**
         * Notifications posted here are grouped under this key.
         */
        val GROUP_KEY_TODO = "group_key_todo"
    }

    fun notifyPresenterOfNotificationDisplay(context: Context)  {

        val dbDataSource : DBDataSource = DBDataSource.getInstance(context)
        val localDataSource : LocalDataSource = LocalDataSource.getInstance(context)
        // Cleared before any early return, so the value is null even when nothing is posted.
        localDataSource.incompleteNotificationCalculationDate = null

        val now = Calendar.getInstance()

        val todos = dbDataSource.getWeddingTodoList()
        var todosOverdueForThisMonth = 0

        val currentMonth = now.get(Calendar.MONTH)
        val currentYear = now.get(Calendar.YEAR)

        todos.forEach { todo ->
            val todoDate = Calendar.getInstance()

            todoDate.time = todo.dueDate

            val todoMonth = todoDate.get(Calendar.MONTH)
            val todoYear = todoDate.get(Calendar.YEAR)

            if (todoMonth == currentMonth && todoYear == currentYear && todo.completedDate == null) {
                todosOverdueForThisMonth++
            }
        }

        if (todosOverdueForThisMonth <= 0) return

        // nextInt(3) yields 0, 1 or 2, so one of the three templates is always used.
        val messageFormat =
            when (Random().nextInt(3)) {
                0 -> {
                    val messageTemplate = context.getString(R.string.incomplete_notification_message1)
                    String.format(messageTemplate,
                            todosOverdueForThisMonth.toString(),
                            todosOverdueForThisMonth.generatePluralIfNeeded())
                }

                1 -> {
                    val messageTemplate = context.getString(R.string.incomplete_notification_message2)
                    String.format(messageTemplate,
                            generateNumberOfDaysUntilWeddingDate(dbDataSource).toString(),
                            todosOverdueForThisMonth.toString(),
                            todosOverdueForThisMonth.generatePluralIfNeeded())
                }

                2 -> {
                    val messageTemplate = context.getString(R.string.incomplete_notification_message3)
                    String.format(messageTemplate,
                            generateNameOfFirstUserEntered(dbDataSource),
                            todosOverdueForThisMonth.toString(),
                            todosOverdueForThisMonth.generatePluralIfNeeded())
                }

                else -> ""
            }

        val intent = Intent(context, MainActivity::class.java)

        val pendingIntent = TaskStackBuilder.create(context).run {
            addNextIntentWithParentStack(intent)
            // The fixed request code together with FLAG_UPDATE_CURRENT makes later posts reuse and
            // update the same PendingIntent. Recent Android versions require FLAG_IMMUTABLE or an
            // explicit mutability flag.
            getPendingIntent(101011, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // On Android 8 and later, the notification shows only if a channel with this id exists.
        val builder = NotificationCompat.Builder(context, "notification_wedding_planner_reminder_channel_id")
            .setSmallIcon(R.drawable.ic_notificationhdpi)
            .setContentTitle("Wedding Planner")
            .setContentText(messageFormat)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setGroup(GROUP_KEY_TODO)
            .setAutoCancel(true)

        NotificationManagerCompat.from(context).run {
            // The fixed id makes each new reminder replace the previous one instead of stacking.
            notify(101012, builder.build())
        }
    }

    private fun generateNumberOfDaysUntilWeddingDate(dbDataSource: DBDataSource) : Int {
        val weddingInfo = dbDataSource.getWeddingInfo()

        // The day count comes from SLUtils, comparing the end of the wedding day with midnight
        // today, and is converted with toInt().
        return SLUtils.getNumDaysBetweenTwoDates(
            SLUtils.endOfDay(weddingInfo.weddingDate), SLUtils.midnight(Date())).toInt()
    }

    private fun generateNameOfFirstUserEntered(dbDataSource: DBDataSource) : String {
        val weddingInfo = dbDataSource.getWeddingInfo()

        // With no bride id stored, the template receives an empty name.
        return if (!weddingInfo.bride.isNullOrEmpty()) {
            dbDataSource.getWeddingContactItem(weddingInfo.bride!!).fullName
        } else {
            ""
        }
    }

    private fun Int.generatePluralIfNeeded() : String {
        // Adds "s" only for counts above 1, so 1 gives "" and 3 gives "s". A zero count never
        // reaches here because of the early return.
        return if (this > 1) {
            "s"
        } else {
            ""
        }
    }

}
