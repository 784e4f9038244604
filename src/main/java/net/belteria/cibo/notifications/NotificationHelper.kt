/*
 * Delivers notifications either as Android system notifications or, when the app is in the
 * foreground, to the Controller delegates. The constructor registers the channel before any
 * notification is posted. Each system notification opens the app's launcher activity. Each of its
 * actions broadcasts to NotificationActionReceiver, carrying the notification and action as JSON.
 * Two counters give every posted notification and every PendingIntent its own id.
 */
package net.belteria.cibo.notifications

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import net.belteria.cibo.Controller
import net.belteria.cibo.Notification

class NotificationHelper(
    context: net.belteria.common.util.Context,
    private val delegates: Iterable<Controller.Delegate>,
) {
    private val ctx: android.content.Context
    private val manager: NotificationManager
    private val channelID = "net.belteria.cibo.notifications"
    private val channelName = "CiBo Notifications"
    /**
     * This is the id passed to notify and sent as MESSAGE_ID. It is raised only after posting, so
     * the actions carry the id of their own notification.
     */
    private var messageId = 0
    /**
     * This is the request code, raised before each PendingIntent is created. Android treats
     * PendingIntents with equal intents and equal request codes as the same one, and extras are
     * ignored in that comparison. Without distinct codes, later notifications would reuse earlier
     * intents.
     */
    private var pendingIntentId = 0

    init {
        this.ctx = context.ctx

        val manager = this.ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT)

        manager.createNotificationChannel(channel)

        this.manager = manager
    }

    private fun applicationName(context: android.content.Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        // The label resource is used when set. A labelRes of 0 means no resource, so the plain
        // label is read instead.
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(
            stringId
        )
    }

    fun displayNotification(notification: Notification, noDelegate: Boolean = false) {
        // noDelegate forces a system notification even in the foreground.
        if (noDelegate || !this.isInForeground) {
            val applicationInfo = this.ctx.applicationInfo
            val packageManager = this.ctx.packageManager
            val packageName = applicationInfo.packageName

            this.pendingIntentId += 1
            // Takes the launcher activity's class name from the package manager. Both !! throw if
            // the package has no launch intent.
            val intent = Intent(this.ctx, Class.forName(packageManager.getLaunchIntentForPackage(packageName)!!.component!!.className))
            intent.putExtra("IS_CIBO_NOTIFICATION", true)
            intent.putExtra("NOTIFICATION", notification.toJson())
            // FLAG_ONE_SHOT lets each intent fire only once. FLAG_IMMUTABLE keeps its extras from
            // being changed by the sender.
            val pendingIntent = PendingIntent.getActivity(this.ctx, this.pendingIntentId, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

            val builder = NotificationCompat.Builder(this.ctx, channelID)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentTitle(this.applicationName(this.ctx))

            builder.setContentText(notification.text)
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(notification.text))
            builder.setSmallIcon(net.belteria.cibo.notifications.Style.icon(this.ctx))
            builder.setColor(net.belteria.cibo.notifications.Style.color(this.ctx))
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)

            // A null actions list adds no buttons.
            for (action in notification.actions ?: listOf()) {
                this.pendingIntentId += 1

                val actionIntent = Intent(this.ctx, NotificationActionReceiver::class.java)
                actionIntent.putExtra("NOTIFICATION", notification.toJson())
                actionIntent.putExtra("ACTION", action.toJson())
                actionIntent.putExtra("CODE", action.code)
                actionIntent.putExtra("MESSAGE_ID", this.messageId)

                val actionPendingIntent = PendingIntent.getBroadcast(this.ctx, this.pendingIntentId, actionIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
                builder.addAction(this.ctx.applicationInfo.icon, action.title, actionPendingIntent)
            }

            this.manager.notify(this.messageId, builder.build())
            this.messageId += 1
        } else {
            // In the foreground, every delegate is called and nothing is posted to the system.
            for (it in delegates) {
                it.onDisplayNotification(notification)
            }
        }
    }

    fun clearAllNotifications() {
        this.manager.cancelAll()
    }

    /**
     * Reads this process's own importance. Both foreground and visible count as in the foreground.
     */
    private val isInForeground: Boolean
        get() {
            val appProcessInfo = ActivityManager.RunningAppProcessInfo()

            ActivityManager.getMyMemoryState(appProcessInfo)
            return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                    appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
        }

    suspend fun requestPermission(): Boolean {
        return true
    }

}
