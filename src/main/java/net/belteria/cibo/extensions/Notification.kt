package net.belteria.cibo.extensions

import android.content.Intent
import net.belteria.cibo.Notification

/** The notification a tapped system notification carries (NotificationHelper puts it), or null. */
fun Notification.Companion.fromIntent(intent: Intent): Notification? =
    if (intent.getBooleanExtra("IS_CIBO_NOTIFICATION", false))
        /**
         * Only intents flagged IS_CIBO_NOTIFICATION are read. A missing flag or extra gives null.
         */
        intent.getStringExtra("NOTIFICATION")?.let { Notification.fromJson(it) }
    else null
