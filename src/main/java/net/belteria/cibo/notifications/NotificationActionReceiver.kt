package net.belteria.cibo.notifications

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.belteria.cibo.Controller
import net.belteria.cibo.Notification

/**
 * Receives a tapped action of a system notification (NotificationHelper puts NOTIFICATION, ACTION,
 * CODE and MESSAGE_ID), hands it to the controller and removes the notification.
 */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without a NOTIFICATION extra the receiver does nothing, and the notification is not
        // cancelled.
        val notification = intent.getStringExtra("NOTIFICATION")?.let { Notification.fromJson(it) } ?: return
        // A missing CODE is passed on as -1.
        val actionCode = intent.getIntExtra("CODE", -1)
        // With no active controller the action is dropped, but the notification is still removed.
        Controller.active?.handleNotificationAction(notification.code, actionCode)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(intent.getIntExtra("MESSAGE_ID", 0))
    }
}
