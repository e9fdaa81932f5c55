/*
 * Passes each incomplete to-dos alarm broadcast to a new IncompleteTodoPresenter, giving it only
 * the context; nothing is read from the intent.
 */
package com.galbetra.weddingplanner.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galbetra.weddingplanner.presenter.IncompleteTodoPresenter

/**
 * Receives the incomplete to-dos alarm set by SLUtils.setIncompleteNotification.
 */
class IncompleteTodoBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        IncompleteTodoPresenter().notifyPresenterOfNotificationDisplay(context)
    }
}
