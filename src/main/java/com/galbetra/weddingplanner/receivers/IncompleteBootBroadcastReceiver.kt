package com.galbetra.weddingplanner.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galbetra.weddingplanner.presenter.IncompleteBootBroadcastReceiverPresenter

/**
 * On BOOT_COMPLETED sets again the incomplete to-dos alarm, which a reboot clears.
 */
class IncompleteBootBroadcastReceiver : BroadcastReceiver() {
    /**
     * Any broadcast delivered here resets the alarm, because the intent's action is never read.
     */
    override fun onReceive(context: Context, intent: Intent) {
        IncompleteBootBroadcastReceiverPresenter().notifyPresenterOfBootBroadcastReceived(context)
    }
}
